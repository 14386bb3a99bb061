/*
 * First text prompt of recovery, opened by ShowUserNamePromptTask; the entered user name goes
 * straight into a new PasswordDialog on the same activity, with no key call in between.
 */
package com.lannelor.activity.base;

import android.content.Context;

import com.lannelor.activity.base.PrivateHotKeyManager.EditTextDialog;

public class RecoveryUserNameDialog extends EditTextDialog {
	public final/* inner */ShowUserNamePromptTask owner;

	public RecoveryUserNameDialog( ShowUserNamePromptTask owner, Context context, String message) {
		owner.owner.owner.owner.manager.super(context, message);
		this.owner = owner;
	}

	public void onOK(String userName) {
		new PasswordDialog(this, owner.owner.owner.activity, "Password", userName);
	}
}
