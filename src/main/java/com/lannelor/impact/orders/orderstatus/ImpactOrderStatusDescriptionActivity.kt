/*
 * Hosts the order-status description fragment in a single-fragment activity whose title layout has
 * only a back button. It opts out of the nav menu and trade launchpad, and supports wide screen,
 * theming and transparency.
 */
package com.lannelor.impact.orders.orderstatus

import android.os.Bundle
import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.handydsa.R

class ImpactOrderStatusDescriptionActivity() : BaseSingleFragmentActivity<ImpactOrderStatusDescriptionFragment>()
{

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)

        // The toolbar may be absent, in which case no handler is set; otherwise tapping navigation
        // acts like the system back.
        val nav = twsToolbar?.navigationView
        nav?.setOnClickListener { onBackPressed() }
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun supportsWideScreen(): Boolean = true

    override fun supportsTheming(): Boolean = true

    override fun enableImpactTradeLaunchpad() = false

    override fun isTransparent(): Boolean = true

    override fun createFragment(): ImpactOrderStatusDescriptionFragment {
        return ImpactOrderStatusDescriptionFragment()
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_back
    }
}
