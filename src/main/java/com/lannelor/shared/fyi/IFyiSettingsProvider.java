package com.lannelor.shared.fyi;

import android.view.View;

import com.lannelor.shared.gcm.GcmAvailability;

/** The FYI settings screen as its logic and adapter see it */
public interface IFyiSettingsProvider {
	IFyiSettingsSubscription fyiSubscription();

	View findViewById(int id);

	void onFyiSettings(FyiSettingsSubscriptionLogic.FYIConfigurationData fyiData);

	void gcmAvailabilityUpdated(GcmAvailability gcmAvailability);

	boolean showGcmUnavailabilityReason();

	void showGcmUnavailabilityReason(boolean show);
}
