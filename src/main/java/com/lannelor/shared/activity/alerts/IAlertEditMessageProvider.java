/*
 * Lists the activity-side calls an alert editor needs for results, the launching intent, numbered
 * dialogs and view lookup.
 */
package com.lannelor.shared.activity.alerts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

public interface IAlertEditMessageProvider {

	void setResult(int resultCode);

	Intent getIntent();

	void showTheDialog(int dialogId);

	Activity getActivity();

	void setResult(int resultCode, Intent data);

	View findViewById(int i);
}
