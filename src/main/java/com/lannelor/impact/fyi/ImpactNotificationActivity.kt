/*
 * Hosts the Impact notification screen. It wires back navigation on every toolbar, hides the
 * navigation menu and trade launchpad, and hands its intent extras to the fragment.
 */
package com.lannelor.impact.fyi

import android.os.Bundle
import com.lannelor.activity.fyi.BaseNotificationActivity
import com.lannelor.handydsa.R

class ImpactNotificationActivity : BaseNotificationActivity<ImpactNotificationFragment>() {

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        twsToolbars.forEach{ it.navigationView?.setOnClickListener { onBackPressed() } }
    }

    override fun createFragment(): ImpactNotificationFragment {
        return ImpactNotificationFragment().apply {
            // The fragment gets the launch extras as its arguments; this can be null if the intent
            // had no extras.
            arguments = intent.extras
        }
    }

    override fun allowShowNavMenu() = false

    override fun customTitleLayoutId() = R.layout.window_title_nofyi_back

    override fun enableImpactTradeLaunchpad(): Boolean {
    return false
  }
}
