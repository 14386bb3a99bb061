/*
 * Gives MtaActLogic access to the host activity's views, its alert subscription and its Activity.
 */
package com.lannelor.shared.activity.mta;

import alerts.AlertInfo;

import android.app.Activity;
import android.view.View;

public interface IMtaProvider 
{
    View findViewById(int id);
    IMtaSubscription subscription();
    void addContract();
    void updateFromAlertInfo(AlertInfo alertinfo);
    void alertSubmited();
    Activity getActivity();
}
