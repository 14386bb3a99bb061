/*
 * Shows a single donation receipt inside a themed activity with a custom back-title layout, no
 * wide-screen support, no nav menu and no trade launchpad. The activity's intent extras become the
 * container fragment's arguments, and that fragment passes them on to the receipt child.
 */
package com.lannelor.activity.donations

import android.os.Bundle
import android.view.View

import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.handydsa.R

class ImpactDonationReceiptActivity : BaseSingleFragmentActivity<ImpactDonationReceiptContainerFragment>() {

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        val toolbar = twsToolbar
        // The toolbar's navigation view closes the screen instead of going up a level.
        toolbar?.navigationView?.setOnClickListener({ view: View -> finish() })

        toolbar?.titleText = ""
    }

    override fun createFragment(): ImpactDonationReceiptContainerFragment {
        val fragment = ImpactDonationReceiptContainerFragment()
        // Passing the intent extras through is what lets the receipt child later find its donation
        // data under its argument key.
        fragment.setArguments(intent.extras)
        return fragment
    }

    override fun supportsTheming() 
        = true

    override fun enableImpactTradeLaunchpad() 
        = false

    override fun supportsWideScreen() 
        = false
        
    override fun showNavMenu(): Boolean 
        = false

    override fun customTitleLayoutId() 
        = R.layout.window_title_nofyi_privacy_back
}
