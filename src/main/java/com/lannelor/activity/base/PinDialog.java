/*
 * Last text prompt of recovery: it holds the SMS response typed in SmsResponseDialog and, on OK,
 * queues FinishRecoveryTask with it and the entered PIN.
 */
package com.lannelor.activity.base;

import android.content.Context;

import com.lannelor.activity.base.PrivateHotKeyManager.EditTextDialog;
import com.lannelor.shared.app.AWorker;

public class PinDialog extends EditTextDialog {
	public final/* inner classes */SmsResponseDialog owner;
	public final String smsResponse;

	public PinDialog(SmsResponseDialog owner, Context context, String message, String smsResponse) {
		// Following the owner chain from SmsResponseDialog reaches RecoveryTask, whose manager is
		// the enclosing instance EditTextDialog needs.
		owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.manager.super(context, message);
		this.owner = owner;
		this.smsResponse = smsResponse;
	}

	public void onOK(String pin) {
		AWorker.instance().addTask(new FinishRecoveryTask( this, pin));
	}
}
