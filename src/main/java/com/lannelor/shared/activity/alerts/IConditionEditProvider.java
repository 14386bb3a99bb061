package com.lannelor.shared.activity.alerts;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import control.Price;

/**
 * Gives a condition editor access to its activity, intent, caption, the chosen percent and price,
 * price rule processing, its subscription and its views.
 */
public interface IConditionEditProvider  {

	Activity getActivity();

	Intent getIntent();

	void setCaption(String value);

	int getSelectedPercent();

	Price getSelectedPrice();

	void processPriceRules();

	void discardAndFinish();

	IConditionEditorSubscription getTheSubscription();

	View findViewById(int i);

}
