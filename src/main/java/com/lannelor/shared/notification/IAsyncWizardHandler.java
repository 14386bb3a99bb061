/*
 * Wizard listener that can re-show its current wizard on the given activity.
 */
package com.lannelor.shared.notification;

import android.app.Activity;

import notify.IAsyncWizardListener;

public interface IAsyncWizardHandler extends IAsyncWizardListener {
	void updateShownWizard(Activity activity);
}
