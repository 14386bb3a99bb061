/*
 * Recurring investment list in the impact style: it uses the HSBC or default row layout, impact
 * columns, and always removes the divider.
 */
package com.lannelor.activity.recurringinvesttment

import com.lannelor.handydsa.R
import com.lannelor.shared.ui.table.BaseLayoutManager
import com.lannelor.shared.ui.table.Layout
import control.AllowedFeatures

class ImpactRecurringInvestmentFragment : BaseRecurringInvestmentFragment() {

    override fun rowLayoutRes() = if (AllowedFeatures.useHsbcUi()) R.layout.impact_hsbc_order_row else R.layout.impact_cd_order_row
    override fun rowLayout(): Layout = BaseLayoutManager.getImpactRecurringInvestmentsLayout()
    /**
     * Uses the global no-results icon when global trader is enabled.
     */
    override fun placeHolderIconRes() = if (AllowedFeatures.globalTrader()) R.drawable.ic_global_no_results_found else R.drawable.ic_no_results_found
    override fun removeDivider(): Boolean = true
}
