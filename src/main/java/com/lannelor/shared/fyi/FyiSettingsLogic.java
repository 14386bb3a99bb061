/*
 * Connects a settings provider to an adapter that moves FYI configuration between its data object
 * and the view. Construction restores the provider's subscription data, merged with any saved
 * instance state, and pushes it to the view. saveConfig first scrapes the view back into the data,
 * then asks the subscription to persist only if something changed.
 */
package com.lannelor.shared.fyi;

import android.os.Bundle;

import com.lannelor.shared.R;
import com.lannelor.shared.gcm.GcmAvailability;

public class FyiSettingsLogic {

    public final IFyiSettingsProvider m_provider;
    public final FyiSettingsAdapter m_adapter;
    public Bundle m_bundle;

    public FyiSettingsLogic(IFyiSettingsProvider provider, Bundle savedInstanceState) {
        m_provider = provider;
        m_adapter = createAdapter(provider);
        m_bundle = savedInstanceState;
        updateFromFyiConfig();
    }

    public FyiSettingsAdapter createAdapter(IFyiSettingsProvider provider) {
        return new FyiSettingsAdapter(provider, R.layout.fyi_settings_push_notifications);
    }

    public void onResumeGuarded(){
        m_adapter.applyDataToView();
    }


    public void updateFromFyiConfig(){
        FyiSettingsSubscriptionLogic.FYIConfigurationData data = m_provider.fyiSubscription().getData();

        m_adapter.restore(data, m_bundle);
        // Saved state is applied only once, so later refreshes restore from the configuration data
        // alone.
        m_bundle = null;
        m_adapter.applyDataToView();
    }

    public void onSaveInstanceStateGuarded(Bundle savedInstanceState){
        m_adapter.scrapeDataFromView(savedInstanceState);
    }

    public void saveConfig(){
        m_adapter.scrapeDataFromView(null);
        m_provider.fyiSubscription().saveFyiConfigIfChanged();
    }

    public void updateGcmAvailabilityInfo(GcmAvailability gcmAvailability) {
        m_adapter.setupPushNotificationsRow(gcmAvailability);
    }
}
