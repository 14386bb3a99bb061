/*
 * Shows the app's configuration screen by hosting a ConfigurationFragment with the nav menu
 * visible. It starts the screen for a result with extras naming the preference to scroll to and
 * whether it came from the nav menu. The result comes back under the CONFIGURATION request code.
 */
package com.lannelor.activity.config

import android.app.Activity
import android.content.Intent

import settings.ImpactSettingsHost
import utils.ActivityRequestCodes

class ConfigurationActivity : PreferenceFragmentActivity<ConfigurationFragment>(), ImpactSettingsHost {

    override fun showNavMenu(): Boolean {
        return true
    }

    override fun createFragment(): ConfigurationFragment {
        return ConfigurationFragment()
    }

    companion object {

        @JvmStatic
        fun startConfigurationActivityForResult(activity: Activity, targetPreferenceItemId: String, fromNavMenu: Boolean) {
            val intent = Intent(activity, ConfigurationActivity::class.java)
                .putExtra("from_nav_menu", fromNavMenu)
                .putExtra("CONFIGURATION_SCROLL_TO_GIVEN_PREFERENCE", targetPreferenceItemId)
            activity.startActivityForResult(intent, ActivityRequestCodes.CONFIGURATION)
        }
    }

    /**
     * Hands the sync to the hosted fragment; if fragment() gives null, nothing happens.
     */
    override fun syncAutoReconnectPreference() {
        fragment()?.syncRequiredPreference()
    }
}
