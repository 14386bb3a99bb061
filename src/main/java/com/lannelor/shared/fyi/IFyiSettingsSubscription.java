package com.lannelor.shared.fyi;

/** The subscription of the FYI settings screen: the configuration it got and saving the changes */
public interface IFyiSettingsSubscription {
	FyiSettingsSubscriptionLogic.FYIConfigurationData getData();

	void saveFyiConfigIfChanged();
}
