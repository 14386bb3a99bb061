/*
 * Lets an activity supply its ro/rw switch logic, state mask, subscription key and the activity
 * itself. It also provides helpers that build intents with the com.lannelor.RO_RW_UPGRADE_ACTION
 * action, either to start an activity or to show a dialog, each tagged with the caller's
 * originator.
 */
package com.lannelor.shared.activity.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import utils.S;

public interface IRoRwSwitchContextProvider {
	
	/**
	 * Return ro rw switch logic for this activity
	 */
	IRoRwCallback roRwSwitchLogic();
	ActivityStateMask states();
	
	public BaseSubscription.SubscriptionKey createSubscriptionKey();
	public Activity getActivity();
	
	// keys from this list cannot be included into intent
	// because they may overwrite standard keys
	public final static List m_forbiddenIntentKeys = Collections.unmodifiableList(
			Arrays.asList(
					"com.lannelor.base.RO_RW.originator",
					"com.lannelor.base.RO_RW.activityclass",
					"com.lannelor.base.RO_RW.activitybundle",
					"com.lannelor.base.RO_RW.startForResultCode"));

	/**
	 * The target class travels by name. The bundle, flags and result code are added only when
	 * non-null, and setFlags replaces any flags rather than adding to them.
	 */
	public static Intent prepareIntentToStartActivity(	Class clazz, Bundle data, String originator, 
			Integer flags, Integer startForResultCode, Bundle extras) {

		Intent intent = new Intent("com.lannelor.RO_RW_UPGRADE_ACTION");
		intent.putExtra("com.lannelor.base.RO_RW.originator", originator);
		intent.putExtra("com.lannelor.base.RO_RW.activityclass", clazz.getName());
		if (data != null) 
			intent.putExtra("com.lannelor.base.RO_RW.activitybundle", data);
		if (flags != null) {
			intent.setFlags(flags.intValue());
		}
		if (startForResultCode != null) {
			intent.putExtra("com.lannelor.base.RO_RW.startForResultCode", startForResultCode.intValue());
		}
		if (extras != null) {
			Set keySet= extras.keySet();
			for (Iterator it = keySet.iterator(); it.hasNext();) {
				String key = (String)it.next();
				// A single forbidden key drops the whole extras bundle: the error is logged and
				// the intent is returned with its other values but no extras.
				if (m_forbiddenIntentKeys.contains(key)) {
					S.err("IRoRwSwitchContextProvider.prepareIntentToStartActivity key = " 
							+ key + " is forbidden. Data bundle will not included into intent");
					return intent;
				}
			}
			intent.putExtras(extras);
		}
		return intent;
	}

	/**
	 * Carries only the originator and the dialog id, with no target class.
	 */
	public static Intent prepareIntentToShowDialog(String originator, int dialogId) {
		Intent intent = new Intent("com.lannelor.RO_RW_UPGRADE_ACTION");
		intent.putExtra("com.lannelor.base.RO_RW.originator", originator);
		intent.putExtra("com.lannelor.base.RO_RW.dialogId", dialogId);
		return intent;
	}
}
