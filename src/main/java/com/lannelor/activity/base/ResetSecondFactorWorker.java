/*
 * Task queued through AWorker by SecondFactorSelectDialog that calls
 * IbKeyPlatformUtils.resetSecondFactor for the chosen user and factor, then reports the outcome in
 * one long toast.
 */
package com.lannelor.activity.base;

import android.widget.Toast;

import com.lannelor.activity.ibkey.IbKeyPlatformUtils;
import com.connection.util.BaseUtils;

import utils.S;

public class ResetSecondFactorWorker implements Runnable {
	public final/* inner */SecondFactorSelectDialog owner;
	public final String factor;
	
	public ResetSecondFactorWorker( SecondFactorSelectDialog owner, String factor) {
		this.owner = owner;
		this.factor = factor;
	}

	public void run() {
		String msg;
		try {
			String result = IbKeyPlatformUtils.resetSecondFactor( owner.userName, factor);
			S.err( "resetSecondFactor result = " + result);
			// A result equal to "true" gives the applied message; anything else is shown raw, so a
			// result of "false" yields "resetSecondFactor result=false".
			msg = BaseUtils.equals( "true", result) 
					? "applied: user=" + owner.userName +"; factor=" + factor 
					: "resetSecondFactor result=" + result;
		} catch (Exception e) {
			msg = "resetSecondFactor error: " + e;
			S.err( msg, e);
		}
		// This line is reached after either branch or the exception, so every run ends in exactly
		// one showToastInUi call.
		owner.owner.owner.manager.showToastInUi(owner.owner.activity, msg, Toast.LENGTH_LONG);
	}
}
