/*
 * Callbacks EditFiltersActLogic uses to reach its Activity, launch Intent, dialogs and window
 * caption.
 */
package com.lannelor.shared.activity.scanners;

import android.app.Activity;
import android.content.Intent;

public interface IEditFiltersProvider {
    void showDialog(int dialogId);

    Activity getActivity();

    Intent getIntent();

    void setWindowCaption(int resourceStrId);
}
