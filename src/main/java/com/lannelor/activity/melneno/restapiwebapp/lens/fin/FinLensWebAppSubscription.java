/*
 * Subscription for the fin lens web app. It extends the impact lens subscription with fin lens URL
 * logic and a shortcut for the show-quote action.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.fin;

import account.Account;

import android.app.Activity;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.BaseDisplayRule;
import com.lannelor.shared.web.FinLensDisplayRule;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import org.json.JSONObject;

public class FinLensWebAppSubscription extends ImpLensWebAppSubscription {

	public FinLensWebAppSubscription(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder holder, Account account) {
		super(key, holder, account);
	}

	@Override
	public RestWebAppUrlLogic newLogicInstance() {
		return new FinLensWebAppUrlLogic(this, getOrCreateWebAppInitData());
	}

	@Override
	public void processShowQuoteAction(JSONObject info) {
		if (info != null) {
			// optString yields an empty string, not null, when the key is absent.
			String conidEx = info.optString("conidEx");
			RestWebAppDataHolder holder = webAppInitData();
			// Init data can be null; in that case, or when the rule is missing, the parent handles
			// the quote as usual.
			if (holder != null && BaseDisplayRule.isRulePresent(FinLensDisplayRule.OPENED_FROM_CD, holder.displayRules())) {
				Activity activity = activity();
				// Opened from the contract details of the same contract: just go back to it
				if (activity != null && BaseUtils.equals(conidEx, activity.getIntent().getStringExtra("com.lannelor.activity.conidExchange"))) {
					activity.finish();
					return;
				}
			}
		}

		// Reached whenever the shortcut does not apply: null info, no rule, no activity, or a
		// different contract.
		super.processShowQuoteAction(info);
	}

	@Override
	public String loggerName() {
		return "FinLensWebAppSubscription";
	}

}
