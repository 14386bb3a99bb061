/*
 * Handles the outcome of finishRecovery: success starts reportToServer on the shared IBKey with
 * the PIN the user typed, and failure shows a long toast holding the error.
 */
package com.lannelor.activity.base;

import AlvoVik.BasicBinaryCallback;
import AlvoVik.KeyCallbackError;

import android.widget.Toast;

import utils.S;

public class FinishRecoveryCallback implements BasicBinaryCallback {
	public final/* inner classes */FinishRecoveryTask owner;

	public FinishRecoveryCallback(FinishRecoveryTask owner) {
		this.owner = owner;
	}

	public void success(boolean startSuccess) {
		// Ten owners back runs through FinishRecoveryTask, PinDialog and the other stages to
		// EligibilityCallback, whose ibKey has been in use since the eligibility check;
		// startSuccess goes only into the S.err message.
		S.err("finishRecovery.success() result=" + startSuccess);
		// start reportToServer
		owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.ibKey.reportToServer( true,
				owner.pin, new ReportToServerCallback( this));
	}

	public void fail(KeyCallbackError keyError) {
		S.err("finishRecovery.fail() error=" + keyError);
		// Twelve owners lead to RecoveryTask for the manager, and eleven lead to
		// EligibilityCheckTask for the activity.
		owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.manager.showToastInUi(
				owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.activity,
				"finishRecovery.fail() error=" + keyError, Toast.LENGTH_LONG);
	}
}
