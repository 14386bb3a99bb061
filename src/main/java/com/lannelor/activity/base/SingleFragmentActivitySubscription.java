/*
 * Subscription for single-fragment activities that passes its key and true to BaseSubscription and
 * makes bind, unbind, onSubscribe and onUnsubscribe no-ops.
 */
package com.lannelor.activity.base;

import android.app.Activity;

import com.lannelor.shared.activity.base.BaseSubscription;

/**
 * BaseSubscription for SingleFragmentActivity.
 */
public class SingleFragmentActivitySubscription extends BaseSubscription {

	public SingleFragmentActivitySubscription(SubscriptionKey key) {
		super(key, true);
	}

	@Override
	public void bind(Activity activity) {

	}

	@Override
	public void unbind(Activity activity) {

	}

	@Override
	public void onSubscribe() {

	}

	@Override
	public void onUnsubscribe() {

	}
}
