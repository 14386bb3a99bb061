/*
 * Creates the settings subscription for the IServer web app. Before the subscription is returned,
 * the fragment copies the contract id-exchange and parent-preset flag onto it from its arguments,
 * which TradingSettingsActivity fills from its intent extras.
 */
package com.lannelor.activity.trades;

import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.shared.activity.base.BaseSubscription;

import melneno.WebAppType;

public class TradingSettingsFragment extends WebDrivenFragment<TradingSettingsSubscription> {

    @Override
    public WebAppType webappType() {
        return WebAppType.IServer;
    }

    @Override public TradingSettingsSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        TradingSettingsSubscription subscription = new TradingSettingsSubscription(key);
        subscription.conidEx(getArguments().getString("com.lannelor.activity.conidExchange"));
        // A missing flag argument defaults to false.
        subscription.setOpenParentPresetIfSpecificIsMissing(getArguments().getBoolean("com.lannelor.activity.trading.settings.oppisim", false));
        return subscription;
    }

    @Override
    public String loggerName() {
        return "TradingSettingsFragment";
    }
}
