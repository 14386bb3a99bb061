/*
 * Receives the result of checkRecoveryEligibility on the IBKey created by EligibilityCheckTask,
 * and keeps that key in ibKey so every later recovery stage reaches the same instance through its
 * owner chain. Success hands ShowUserNamePromptTask to invokeInUIThread to open the user-name
 * prompt; failure ends the flow with a long toast.
 */
package com.lannelor.activity.base;

import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;
import AlvoVik.RecoveryEligibilityCallback;

import android.widget.Toast;

import com.lannelor.shared.app.BaseTwsPlatform;

import utils.S;

public class EligibilityCallback implements RecoveryEligibilityCallback {
	public final/* inner classes */EligibilityCheckTask owner;
	public final IBKey ibKey;

	public EligibilityCallback(EligibilityCheckTask owner, IBKey ibKey) {
		this.owner = owner;
		this.ibKey = ibKey;
	}

	public void success(boolean eligibility, boolean fromStandalone) {
		S.err("checkRecoveryEligibility.success() eligibility=" + eligibility
				+";fromStandalone=" + fromStandalone);
		// present username dialog
		BaseTwsPlatform.invokeInUIThread(new ShowUserNamePromptTask( this));
	}

	public void fail(KeyCallbackError keyError) {
		S.err("checkRecoveryEligibility.fail() error=" + keyError);
		owner.owner.manager.showToastInUi( owner.activity, "checkRecoveryEligibility.fail() error=" + keyError, Toast.LENGTH_LONG);
	}
}
