/*
 * Choice dialog listing second-factor options for the user name typed in
 * SecondFactorUserNameDialog. Selecting one shows a short toast and queues ResetSecondFactorWorker
 * with the chosen string.
 */
package com.lannelor.activity.base;

import android.content.Context;
import android.widget.Toast;

import com.lannelor.activity.base.PrivateHotKeyManager.ComboDialog;
import com.lannelor.shared.app.AWorker;

public class SecondFactorSelectDialog extends ComboDialog {
	public final/* inner */SecondFactorUserNameDialog owner;
	public final String userName;

	public SecondFactorSelectDialog( SecondFactorUserNameDialog owner, Context owningActivity,
	                          String title, String[] options, String userName) {
		// ComboDialog is an inner class of PrivateHotKeyManager, so the manager from
		// ResetSecondFactorTask is supplied as the enclosing instance.
		owner.owner.manager.super(owningActivity, title, options);
		this.owner = owner;
		this.userName = userName;
	}

	@Override
	public void onSelected(String factorString) {
		Toast.makeText(owner.activity, "queried...", Toast.LENGTH_SHORT).show();
		AWorker.instance().addTask(new ResetSecondFactorWorker( this, factorString));
	}
}
