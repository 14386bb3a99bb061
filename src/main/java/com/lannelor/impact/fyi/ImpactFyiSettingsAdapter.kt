/*
 * Builds the FYI settings screen with Impact layouts. The outer adapter uses the Impact
 * push-notification layout. For each settings section, createAdapter builds an inner adapter that
 * changes only the section layout and passes the config, section data, container, listener and
 * provider to the base adapter unchanged.
 */
package com.lannelor.impact.fyi

import android.view.ViewGroup
import com.lannelor.handydsa.R
import com.lannelor.shared.fyi.FyiSettingsAdapter
import com.lannelor.shared.fyi.FyiSettingsSubscriptionLogic
import com.lannelor.shared.fyi.IFyiSettingsProvider
import feature.fyi.lib.configuration.FYIConfiguration

class ImpactFyiSettingsAdapter(provider: IFyiSettingsProvider) : FyiSettingsAdapter(provider, R.layout.impact_fyi_settings_push_notifications) {

    class ImpactFyiSettingAdapter(fyiConfig: FYIConfiguration, configurationData: FyiSettingsSubscriptionLogic.FYIConfigurationData, sectionData: FyiSettingsSubscriptionLogic.FYISectionData,
                                  parent: ViewGroup, listener: FyiSettingsAdapter.OnChangedListener, provider: IFyiSettingsProvider)
        : FyiSettingsAdapter.BaseFyiSettingAdapter(fyiConfig, configurationData, sectionData, parent, listener, provider) {

        /**
         * This is the only change from BaseFyiSettingAdapter: each section row uses the Impact
         * layout.
         */
        override fun sectionLayoutResource()= R.layout.impact_fyi_setting
        }

    override fun createAdapter(fyiConfig: FYIConfiguration, configurationData: FyiSettingsSubscriptionLogic.FYIConfigurationData,
                               sectionData: FyiSettingsSubscriptionLogic.FYISectionData, container: ViewGroup,
                               listener: FyiSettingsAdapter.OnChangedListener, provider: IFyiSettingsProvider): FyiSettingsAdapter.BaseFyiSettingAdapter {
        return ImpactFyiSettingAdapter(fyiConfig, configurationData, sectionData, container, listener, provider)
    }
}
