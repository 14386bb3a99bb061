/*
 * Extends the base edit provider with alert editor screen callbacks for condition selection,
 * button refresh, submission, dialogs, finishing and refilling fields from an AlertInfo.
 */
package com.lannelor.shared.activity.alerts;

import alerts.AlertInfo;

import android.content.Intent;

import com.lannelor.shared.activity.orders.IBaseEditProvider;

public interface IAlertEditProvider extends IBaseEditProvider{
	public void showConditionSelect(String contDetailsString);

	public void checkButtons();
	
	public IAlertEditBaseSubscription getTheSubscription();

	void alertSubmitted();

	void showDialog(int id);

	void finish();

	Intent getIntent();

	void updateFromAlertInfo(AlertInfo alertInfo);
}
