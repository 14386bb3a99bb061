/*
 * Hosts a single DividendsFragment in the impact container. Creation parses the intent extras into
 * ContractDetailsData to title every toolbar with the contract symbol. The toolbar's expanded
 * state is saved under "toolbar_expanded" so the next creation can restore it.
 */
package com.lannelor.impact.dividends

import android.os.Bundle
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseFragmentActivity
import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L

class DividendsActivity : BaseSingleFragmentActivity<DividendsFragment>() {
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setRootContainerType(BaseActivity.ContainerType.IMPACT)
        super.onCreateGuarded(savedInstanceState)

        // Missing extras abort creation here; the same bundle is later handed whole to the
        // fragment.
        val data = ContractDetailsData(
            intent.extras ?: throw IllegalArgumentException("Activity has no extras in bundle"),
            false
        )

        twsToolbars.forEach { toolbar ->
            toolbar.navigationView?.setOnClickListener {
                onBackPressed()
            }
            toolbar.setTitleText(
                L.getString(
                    R.string.DIVIDEND_HISTORY_TITLE,
                    data.symbol
                )
            )
        }

        // On first launch savedInstanceState is null, so the expanded flag passed is null; after a
        // restore it defaults to true when the key is absent.
        setBehaviors(
            BaseFragmentActivity.ToolbarBehavior.SHRINK,
            true,
            savedInstanceState?.getBoolean("toolbar_expanded", true)
        )
    }

    override fun createFragment(): DividendsFragment = DividendsFragment.newInstance(intent.extras!!)

    override fun onSaveInstanceStateGuarded(outState: Bundle?) {
        super.onSaveInstanceStateGuarded(outState)
        // Nothing is saved when there is no collapser; the key must match the one read in
        // onCreateGuarded.
        twsToolbarCollapser?.let {outState?.putBoolean("toolbar_expanded", it.isExpanded)}
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_impact_dividend_collapsible
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun allowShowNavMenu(): Boolean {
        return false
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }
}
