/*
 * Web app fragment for the fin lens, built on the impact lens fragment. It hides its title in
 * impact builds and creates fin lens subscriptions bound to the current account.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens.fin;

import android.os.Bundle;

import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.web.RestWebAppDataHolder;

import control.AllowedFeatures;
import control.Control;

public class FinLensWebAppFragment extends ImpLensWebAppFragment<FinLensWebAppSubscription> {

	public static FinLensWebAppFragment getFinLensFragmentInstance(Bundle args) {
		FinLensWebAppFragment finLensFragment = new FinLensWebAppFragment();
		finLensFragment.setArguments(args);
		return finLensFragment;
	}

	@Override
	public String getTitle() {
		// In impact builds the title is an empty string; otherwise the localized fin lens label is
		// returned.
		if (AllowedFeatures.impactBuild()) {
			return "";
		}
		return L.getString(R.string.FIN_LENS);
	}

	@Override
	public FinLensWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder holder) {
		// The account is read from the shared Control instance when the subscription is created,
		// not passed in by the caller.
		return new FinLensWebAppSubscription(key, holder, Control.instance().account());
	}

	@Override
	public String loggerName() {
		return "FinLensWebAppFragment";
	}

}
