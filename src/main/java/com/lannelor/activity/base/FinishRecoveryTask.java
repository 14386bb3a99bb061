/*
 * Task queued through AWorker by PinDialog that calls finishRecovery on the shared IBKey with the
 * SMS response from the earlier dialog and the PIN just entered, reporting through
 * FinishRecoveryCallback.
 */
package com.lannelor.activity.base;

import android.widget.Toast;

import utils.S;

public class FinishRecoveryTask implements Runnable {
	public final/* inner classes */PinDialog owner;
	public final String pin;

	public FinishRecoveryTask(PinDialog owner, String pin) {
		this.owner = owner;
		this.pin = pin;
	}

	public void run() {
		try {
			owner.owner.owner.owner.owner.owner.owner.owner.owner.ibKey.finishRecovery( true,
					owner.smsResponse, pin, new FinishRecoveryCallback( this));
		} catch (Exception e) {
			// A thrown exception ends the flow with a long toast instead of a callback.
			S.err("finishRecovery exception=" + e, e);
			owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.manager.showToastInUi(
					owner.owner.owner.owner.owner.owner.owner.owner.owner.owner.activity,
					"finishRecovery exception: " + e, Toast.LENGTH_LONG);
		}
	}
}
