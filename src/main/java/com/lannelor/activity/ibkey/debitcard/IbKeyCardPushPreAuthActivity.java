/*
 * Hosts IbKeyCardPushPreAuthHostFragment for a pushed pre-authorization request, in its own task.
 * createStartIntent packs the bundle built by the host fragment's createBundle into the intent
 * under ARGUMENTS, and createHostFragment unpacks it as that fragment's arguments, so the activity
 * must be started with such an intent.
 */
package com.lannelor.activity.ibkey.debitcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannelor.activity.ibkey.IbKeyActivity;

import utils.S;

public class IbKeyCardPushPreAuthActivity extends IbKeyActivity<IbKeyCardPushPreAuthHostFragment> {
	//region Constants
	//========================================
	private static final String ARGUMENTS = "com.lannelor.activity.ibkey.debitcard.Arguments";
	//endregion

	@Override
	public boolean runInSeparateTask() {
		return true;
	}

	@Override
	public IbKeyCardPushPreAuthHostFragment createHostFragment() {
		S.debug("IbKeyCardPushPreAuthActivity.createHostFragment()");
		IbKeyCardPushPreAuthHostFragment fragment = new IbKeyCardPushPreAuthHostFragment();
		// An intent that was not built by createStartIntent has no such extra, and then the
		// fragment gets null arguments.
		Bundle arguments = getIntent().getBundleExtra(ARGUMENTS);
		fragment.setArguments(arguments);
		return fragment;
	}

	//region Public start method
	//========================================
	public static Intent createStartIntent(Context context, String amount, String merchant, String deviceName, String description) {
		Intent intent = new Intent(context, IbKeyCardPushPreAuthActivity.class);
		Bundle arguments = IbKeyCardPushPreAuthHostFragment.createBundle(amount, merchant, deviceName, description);
		intent.putExtra(ARGUMENTS, arguments);
		return intent;
	}

	public static void startIbKeyCardPushPreAuthActivity(Context context, String amount, String merchantName, String deviceName, String description) {
		// Builds the intent with createStartIntent and starts it immediately; use
		// createStartIntent directly when the intent itself is needed.
		context.startActivity(createStartIntent(context, amount, merchantName, deviceName, description));
	}
	//endregion
}
