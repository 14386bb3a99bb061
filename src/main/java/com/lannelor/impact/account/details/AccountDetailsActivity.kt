/*
 * Hosts a single account details fragment as a full-screen screen and passes the launching
 * intent's extras on as the fragment's arguments. It hands subscription handling to that fragment.
 * Tapping the toolbar's navigation view just finishes the activity.
 */
package com.lannelor.impact.account.details

import android.os.Bundle
import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription

class AccountDetailsActivity : BaseSingleFragmentActivity<AccountDetailsFragment>() {

    override fun getSubscription(): BaseSubscription {
        // The non-null assertion requires the fragment to exist before the base class asks for the
        // subscription.
        return fragment()!!.getOrCreateSubscription()
    }

    override fun createFragment(): AccountDetailsFragment {
        // The extras are handed over as they are, so the fragment sees exactly what the intent
        // carried.
        return AccountDetailsFragment().also { it.arguments = intent.extras }
    }


    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        twsToolbar?.navigationView?.setOnClickListener { finish() }
    }

    override fun supportsWideScreen(): Boolean  = true

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun customTitleLayoutId() = R.layout.window_title_nofyi_privacy_back
}
