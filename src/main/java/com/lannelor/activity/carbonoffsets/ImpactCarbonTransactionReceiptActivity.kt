/*
 * Hosts the receipt fragment as a single-fragment screen without wide-screen support or the nav
 * menu. It passes the launching intent's extras on as the fragment's arguments. On create, the
 * toolbar navigation view closes the screen and the title is set.
 */
package com.lannelor.activity.carbonoffsets

import android.os.Bundle
import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L

class ImpactCarbonTransactionReceiptActivity : BaseSingleFragmentActivity<ImpactCarbonTransactionReceiptFragment>() {
    override fun supportsWideScreen(): Boolean = false
    override fun supportsTheming(): Boolean = true
    override fun allowShowNavMenu(): Boolean = false
    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun createFragment(): ImpactCarbonTransactionReceiptFragment {
        val fragment = ImpactCarbonTransactionReceiptFragment()
        // The fragment reads its transaction and library JSON from these extras with
        // requireArguments(), which throws if no arguments were set.
        fragment.arguments = intent.extras
        return fragment
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        twsToolbar?.navigationView?.setOnClickListener {
            finish()
        }

        twsToolbar?.setTitleText(L.getString(R.string.TRANSACTION_STATUS))
    }


    override fun customTitleLayoutId(): Int = R.layout.window_title_nofyi_privacy_back

}
