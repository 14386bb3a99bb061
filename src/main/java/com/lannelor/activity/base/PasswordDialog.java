/*
 * Second text prompt of recovery: it keeps the user name from RecoveryUserNameDialog and, once a
 * password is entered, queues StartRecoveryTask with both.
 */
package com.lannelor.activity.base;

import android.content.Context;

import com.lannelor.activity.base.PrivateHotKeyManager.EditTextDialog;
import com.lannelor.shared.app.AWorker;

public class PasswordDialog extends EditTextDialog {
	public final/* inner classes */RecoveryUserNameDialog owner;
	public final String userName;

	public PasswordDialog(RecoveryUserNameDialog owner, Context context, String message, String userName) {
		// EditTextDialog is an inner class of PrivateHotKeyManager, so the superclass constructor
		// needs the manager, reached through the owner chain, as its enclosing instance.
		owner.owner.owner.owner.owner.manager.super(context, message);
		this.owner = owner;
		this.userName = userName;
	}

	public void onOK(String password) {
		AWorker.instance().addTask(new StartRecoveryTask( this, password));
	}
}
