/*
 * Builds the push pre-auth controller from saved state and this fragment's arguments, and passes
 * createBundle on to the controller so callers build those arguments with the keys the controller
 * reads.
 */
package com.lannelor.activity.ibkey.debitcard;

import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyHostFragment;
import com.lannelor.ibkey.model.debitcard.IbKeyCardPushModel;

import utils.S;

/**
 * Hosts the debit card push pre-authorization flow.
 */
public class IbKeyCardPushPreAuthHostFragment extends IbKeyHostFragment<IbKeyCardPushPreAuthController, IbKeyCardPushModel> {

	public static Bundle createBundle(String rpm, String merchant, String amount, String currency) {
		return IbKeyCardPushPreAuthController.createBundle(rpm, merchant, amount, currency);
	}
	
	public IbKeyCardPushPreAuthHostFragment() {
		super();
	}

	/**
	 * The bundle parameter is saved state, while getArguments must be the bundle made by
	 * createBundle.
	 */
	@Override public IbKeyCardPushPreAuthController createController(Bundle bundle, int containerId) {
		S.debug(IbKeyCardPushPreAuthHostFragment.class.getSimpleName() + ".createController()");
		return new IbKeyCardPushPreAuthController(bundle, this, containerId, getArguments());
	}
}
