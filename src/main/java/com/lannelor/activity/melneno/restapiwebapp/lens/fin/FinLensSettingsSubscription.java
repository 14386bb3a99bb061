/*
 * Settings subscription for the fin lens web app. It hands the key and holder straight to the
 * settings base and builds fin lens URL logic.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.fin;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.activity.melneno.restapiwebapp.lens.settings.BaseLensSettingsWebAppSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

public class FinLensSettingsSubscription extends BaseLensSettingsWebAppSubscription {

	public FinLensSettingsSubscription(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder holder) {
		super(key, holder);
	}

	@Override
	public RestWebAppUrlLogic newLogicInstance() {
		// Each call makes a new logic object bound to this subscription and to its init data, so
		// URLs are built for the fin lens type.
		return new FinLensWebAppUrlLogic(this, getOrCreateWebAppInitData());
	}

}
