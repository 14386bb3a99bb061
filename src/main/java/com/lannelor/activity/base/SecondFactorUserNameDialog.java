/*
 * User-name prompt of the second-factor reset; on OK it opens SecondFactorSelectDialog, offering
 * IbKeyPlatformUtils.FACTORS for that name.
 */
package com.lannelor.activity.base;

import android.app.Activity;
import android.content.Context;

import com.lannelor.activity.base.PrivateHotKeyManager.EditTextDialog;
import com.lannelor.activity.ibkey.IbKeyPlatformUtils;

public class SecondFactorUserNameDialog extends EditTextDialog {
	public final/* inner */ResetSecondFactorTask owner;
	/**
	 * Kept apart from the context so the next dialog and the worker's toast can reach the activity
	 * through owner.
	 */
	public final Activity activity;

	public SecondFactorUserNameDialog( ResetSecondFactorTask owner, Context context, String message,
	                            Activity activity) {
		owner.manager.super(context, message);
		this.owner = owner;
		this.activity = activity;
	}

	@Override
	public void onOK(String userName) {
		new SecondFactorSelectDialog( this, activity, "Second Factor",
				IbKeyPlatformUtils.FACTORS, userName);
	}
}
