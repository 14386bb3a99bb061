/*
 * Subscription for the impact lens web app that binds an account and builds impact lens URL logic;
 * the fin lens subscription extends it.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.impact;

import account.Account;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.activity.melneno.restapiwebapp.lens.LensWebAppCommonSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

public class ImpLensWebAppSubscription extends LensWebAppCommonSubscription {

	public ImpLensWebAppSubscription(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder holder, Account account) {
		super(key, holder);
		// The account is set only after the base constructor returns, so it is not available
		// during base construction.
		account(account);
	}

	@Override
	public RestWebAppUrlLogic newLogicInstance() {
		return new ImpLensWebAppUrlLogic(this, getOrCreateWebAppInitData());
	}

}
