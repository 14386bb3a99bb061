/*
 * Text prompt for the SMS response, opened after startRecovery succeeds; the entered text passes
 * unchanged to a new PinDialog, and no key call happens until the PIN is given.
 */
package com.lannelor.activity.base;

import android.content.Context;

import com.lannelor.activity.base.PrivateHotKeyManager.EditTextDialog;

public class SmsResponseDialog extends EditTextDialog {
	public final/* inner classes */ShowSmsPromptTask owner;

	public SmsResponseDialog(ShowSmsPromptTask owner, Context context, String message) {
		owner.owner.owner.owner.owner.owner.owner.owner.owner.manager.super( context, message);
		this.owner = owner;
	}

	public void onOK(String smsResponse) {
		new PinDialog(this, owner.owner.owner.owner.owner.owner.owner.owner.activity,
				"PIN", smsResponse);
	}
}
