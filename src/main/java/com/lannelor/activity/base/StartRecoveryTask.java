/*
 * Task queued through AWorker by PasswordDialog that calls startRecovery on the shared IBKey with
 * the entered user name and password, reporting through StartRecoveryCallback.
 */
package com.lannelor.activity.base;

import android.widget.Toast;

import utils.S;

public class StartRecoveryTask implements Runnable {
	public final/* inner classes */PasswordDialog owner;
	public final String password;

	public StartRecoveryTask(PasswordDialog owner, String password) {
		this.owner = owner;
		this.password = password;
	}

	@Override
	public void run() {
		try {
			// Four owners back is EligibilityCallback, which holds the key created for the
			// eligibility check.
			owner.owner.owner.owner.ibKey.startRecovery( true, owner.userName, password,
					new StartRecoveryCallback(this));
		} catch (Exception e) {
			S.err("startRecovery exception=" + e, e);
			owner.owner.owner.owner.owner.owner.manager.showToastInUi(
					owner.owner.owner.owner.owner.activity,
					"startRecovery exception: " + e, Toast.LENGTH_LONG);
		}
	}
}
