/*
 * Settings subscription for the impact lens web app, which builds impact lens URL logic.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.impact;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.activity.melneno.restapiwebapp.lens.settings.BaseLensSettingsWebAppSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.Lens;
import com.lannelor.shared.web.RestWebAppDataHolder;

public class ImpLensSettingsWebAppSubscription extends BaseLensSettingsWebAppSubscription {

	public ImpLensSettingsWebAppSubscription(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder holder) {
		// The holder is narrowed to the impact lens settings relative URL before it reaches the
		// base; a null holder is passed on as null instead of being dereferenced.
		super(key, holder == null ? null : holder.relUrl(Lens.IMPACT.settingsRelativeURL()));
	}

	@Override
	public RestWebAppUrlLogic newLogicInstance() {
		return new ImpLensWebAppUrlLogic(this, getOrCreateWebAppInitData());
	}

}
