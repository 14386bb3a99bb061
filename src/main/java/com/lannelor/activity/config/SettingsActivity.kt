/*
 * Settings activity that inflates its own layout and passes the fragment holder and app bar to the
 * base class. Its companion opens it on a given sub-screen, but a paid read-only user must first
 * pass full authentication for screens that need it. It also passes auto-reconnect changes to the
 * security fragment, but only when that fragment is the one on screen.
 */
package com.lannelor.activity.config

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.RoRwSwitchLogic
import com.lannelor.shared.activity.config.SettingScreen
import com.lannelor.shared.activity.configmenu.IPageConfigurable
import com.lannelor.shared.app.BaseClient

/**
 * Implementation of the Settings screen
 */
class SettingsActivity : BaseSettingsActivity(), IPageConfigurable {

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setContentView(R.layout.settings)
        // Both fields are assigned before super.onCreateGuarded, so they are already set while the
        // base setup runs.
        m_fragmentHolder = findViewById(R.id.nav_host_fragment)
        m_appbar = findViewById<View>(R.id.appBarLayout) as ViewGroup
        super.onCreateGuarded(savedInstanceState)

        setupTitleHandling()
    }

    /**
     * Reads the current destination of the nav host. If it is not a SecuritySettingFragment, or
     * there is no fragment, the as? cast gives null and nothing happens.
     */
    override fun syncAutoReconnectPreference() {
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
            ?.childFragmentManager
            ?.primaryNavigationFragment as? SecuritySettingFragment)
            ?.syncRequiredPreference()
    }

    override fun customTitleLayoutId(): Int = R.layout.window_title_tws_settings

    override fun configItemsPresent(): Boolean = allowFeedback()

    override fun dismissPageConfigurationDialog() {
        super<BaseSettingsActivity>.dismissPageConfigurationDialog()
    }

    companion object {
        @JvmStatic
        fun startConfigurationActivityWithSubScreen(activity: Activity, targetPreferenceScreen: SettingScreen) {
            // Example: a read-only paid user opening a screen whose needAuthentication() is true
            // goes through full auth; if either condition is false, the screen opens at once.
            if (BaseClient.instance().isReadOnlyPaidUser && targetPreferenceScreen.needAuthentication()) {
                // The launch is passed as a callback to the full-auth logic instead of being run
                // here.
                RoRwSwitchLogic.startFullAuthIfNeeded(activity, null, {
                    startConfigurationActivityInt(activity, targetPreferenceScreen)
                }, null, null)
            } else {
                startConfigurationActivityInt(activity, targetPreferenceScreen)
            }
        }

        /**
         * Skips the authentication check. The sub-screen goes in by its id under a fixed extra
         * key, which the receiving side must read with the same key.
         */
        fun startConfigurationActivityInt(activity: Activity, screen: SettingScreen) {
            val intent = Intent(activity, SettingsActivity::class.java)
                .putExtra("com.lannelor.configuration.settings_sub_screen", screen.id)
            activity.startActivity(intent)
        }
    }
}
