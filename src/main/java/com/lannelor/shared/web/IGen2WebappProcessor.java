/*
 * Gives web-app helpers the hosting activity and a loading error code.
 */
package com.lannelor.shared.web;

import android.app.Activity;

public interface IGen2WebappProcessor {
    Activity getActivity();
    Integer loadingErrorCode();
}
