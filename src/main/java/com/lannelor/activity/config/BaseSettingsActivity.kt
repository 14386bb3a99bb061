/*
 * Hosts the settings navigation graph. Toolbar titles follow the current destination, and tapping
 * the toolbar's navigation view goes back. setupTitleHandling looks up the NavController, so it
 * must be called once the layout holding R.id.nav_host_fragment is in place. Dialog requests go
 * first to the fragment currently shown in the nav host when it is a BaseCommonSettingFragment. If
 * that fragment returns null or is of another type, the superclass handles the request.
 */
package com.lannelor.activity.config

import android.app.Dialog
import android.os.Bundle
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.Navigation
import com.lannelor.activity.base.BaseFragmentActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.config.IConfigurationScreen

abstract class BaseSettingsActivity : BaseFragmentActivity<BaseSubscription?>(),
    IConfigurationScreen {

    abstract override fun syncAutoReconnectPreference()

    override fun allowShowNavMenu() = false

    fun setupTitleHandling() {
        // Throws IllegalStateException if no NavController is found for this id.
        val navController = Navigation.findNavController(this, R.id.nav_host_fragment)

        navController.addOnDestinationChangedListener{ controller: NavController, destination: NavDestination, _: Bundle? ->
            destinationChanged(destination, controller)
        }

        // go back when the toolbar's navigation view gets tapped
        getTwsToolbars().forEach {
            it.getNavigationView()?.setOnClickListener { onBackPressed() }
        }
    }

    /**
     * Open so subclasses can also react to navigation. It is also called for the current
     * destination when the listener is registered.
     */
    open fun destinationChanged(destination: NavDestination, navController: NavController) {
        // update the titles
        twsToolbars.forEach { it.setTitleText("${destination.label}") }
    }

    override fun onCreateDialog(id: Int, args: Bundle?): Dialog? {
        // find the configuration screen that will maybe handle the dialog
         val configurationScreen = supportFragmentManager
                                        .findFragmentById(R.id.nav_host_fragment)
                                        ?.childFragmentManager
                                        ?.primaryNavigationFragment

        if (configurationScreen is BaseCommonSettingFragment) {
            @Suppress("INCOMPATIBLE_ANDROID")

            val dialog = configurationScreen.onCreateDialog(id, args, this)
            // A null result from the fragment falls back to the activity's own dialog handling.
            if (dialog == null) {
                return super.onCreateDialog(id, args)
            } else {
                return dialog
            }
        }

        return super.onCreateDialog(id, args)
    }

    override fun supportsTheming() = true

    override fun enableImpactTradeLaunchpad() = false

    override fun supportsWideScreen() = true
}
