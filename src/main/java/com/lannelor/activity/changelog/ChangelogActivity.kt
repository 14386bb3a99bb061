/*
 * Hosts the changelog screen as a single fragment shown full screen, with the navigation menu and
 * launchpad turned off and wide-screen and theming support turned on.
 */
package com.lannelor.activity.changelog

import android.os.Bundle

import com.lannelor.activity.base.BaseSingleFragmentActivity

class ChangelogActivity : BaseSingleFragmentActivity<ChangelogFragment>() {

    override fun createFragment(): ChangelogFragment {
        return ChangelogFragment.newInstance()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Requested before the base onCreateGuarded runs, so the base setup already sees the
        // fullscreen feature.
        setFeatureFullscreen()
        super.onCreateGuarded(savedInstanceState)
    }

    override fun allowShowNavMenu(): Boolean = false

    override fun supportsWideScreen() = true

    override fun supportsTheming() = true

    override fun enableImpactTradeLaunchpad(): Boolean = false
}
