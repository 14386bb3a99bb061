/*
 * Settings activity for the IMPACT container. It inflates impact_settings and hands the nav host
 * and app bar to BaseSettingsActivity before that class's onCreateGuarded runs. It then sets a
 * shrinking toolbar and title handling. It forwards auto-reconnect syncing to the security
 * fragment only when that fragment is the nav host's primary fragment. It also expands the toolbar
 * when navigating to any destination that has a previous back stack entry.
 */
package com.lannelor.impact.setting

import android.os.Bundle

import androidx.navigation.NavController
import androidx.navigation.NavDestination

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseFragmentActivity
import com.lannelor.activity.config.BaseSettingsActivity
import com.lannelor.handydsa.R

class ImpactSettingsActivity : BaseSettingsActivity() {


    override fun onCreateGuarded(savedInstanceState: Bundle?) {

        setRootContainerType(BaseActivity.ContainerType.IMPACT)

        setContentView(R.layout.impact_settings)
        // These fields are assigned before super.onCreateGuarded, so they are set when the base
        // setup runs.
        m_fragmentHolder = findViewById(R.id.nav_host_fragment)
        m_appbar = findViewById(R.id.appBarLayout)

        super.onCreateGuarded(savedInstanceState)

        setBehaviors(BaseFragmentActivity.ToolbarBehavior.SHRINK, true)

        setupTitleHandling()

    }

    override fun syncAutoReconnectPreference() {
        val navFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)
        val curFragment = navFragment?.childFragmentManager?.primaryNavigationFragment
        // On any other destination the call does nothing.
        if (curFragment is ImpactSecuritySettingFragment) {
            curFragment.syncRequiredPreference()
        }
    }

    override fun destinationChanged(destination: NavDestination, navController: NavController) {
        super.destinationChanged(destination, navController)
        // At the root destination (no previous entry), the toolbar state is left to
        // ImpactMainSettingsFragment's own restore logic.
        if (navController.previousBackStackEntry != null) {
            twsToolbarCollapser?.setExpanded(true, true)
        }
    }

    override fun customTitleLayoutId() = R.layout.window_title_impact_simple_collapsible_noprivacy


}
