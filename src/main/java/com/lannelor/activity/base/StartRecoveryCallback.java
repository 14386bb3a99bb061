/*
 * Handles the outcome of startRecovery: success hands ShowSmsPromptTask to invokeInUIThread to
 * open the SMS-response prompt, and failure ends the flow with a long toast holding the error.
 */
package com.lannelor.activity.base;

import AlvoVik.BasicBinaryCallback;
import AlvoVik.KeyCallbackError;

import android.widget.Toast;

import com.lannelor.shared.app.BaseTwsPlatform;

import utils.S;

public class StartRecoveryCallback implements BasicBinaryCallback {
	public final/* inner classes */StartRecoveryTask owner;

	public StartRecoveryCallback(StartRecoveryTask owner) {
		this.owner = owner;
	}

	public void success(boolean startSuccess) {
		S.err("startRecovery.success() result=" + startSuccess);
		// present sms-response dialog
		BaseTwsPlatform.invokeInUIThread(new ShowSmsPromptTask( this));
	}

	public void fail(KeyCallbackError keyError) {
		S.err("startRecovery.fail() error=" + keyError);
		// Seven owners lead to RecoveryTask for the manager, and six lead to EligibilityCheckTask
		// for the activity.
		owner.owner.owner.owner.owner.owner.owner.manager.showToastInUi(
				owner.owner.owner.owner.owner.owner.activity,
				"startRecovery.fail() error=" + keyError, Toast.LENGTH_LONG);
	}
}
