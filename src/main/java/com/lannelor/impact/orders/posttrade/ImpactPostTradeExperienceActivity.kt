/*
 * Hosts the post-trade experience fragment full-width without the nav menu and acts as its
 * provider. The fragment gets the launch intent's extras, receives this activity when registered,
 * and supplies the subscription, while dismissal acts as a back press.
 */
package com.lannelor.impact.orders.posttrade

import android.content.Context
import androidx.fragment.app.Fragment
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.orders.BasePostTradeExperienceActivity
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.app.CounterMgr

class ImpactPostTradeExperienceActivity
    : BasePostTradeExperienceActivity<ImpactPostTradeExperienceFragment>(), ImpactPostTradeProvider {

    override fun supportsWideScreen() = true

    override fun allowShowNavMenu() = false

    override fun createFragment(): ImpactPostTradeExperienceFragment {
        return ImpactPostTradeExperienceFragment.newInstance().apply {
            arguments = intent.extras
        }
    }

    override fun registerFragment(childFragment: Fragment) {
        super.registerFragment(childFragment)
        (fragment() as ImpactPostTradeExperienceFragment).m_provider = this
    }

    override fun onPause() {
        super.onPause()
        // Counted only when the activity is really closing, not on a temporary pause.
        if (isFinishing) {
            CounterMgr.increase(CounterMgr.CounterType.ORDER_SUBMIT)
        }
    }

    override fun getSubscription(): BaseSubscription {
        // fragment() must already be non-null here.
        return fragment()!!.getOrCreateSubscription()
    }

    override fun onDismiss() {
        onBackPressed()
    }

    override fun activity(): BaseActivity<*> = this

    // Uses the interface's default context rather than the activity's own.
    override fun context(): Context = super<ImpactPostTradeProvider>.context()
}
