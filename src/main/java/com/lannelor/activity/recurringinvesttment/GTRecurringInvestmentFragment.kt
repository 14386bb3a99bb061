/*
 * Configures BaseRecurringInvestmentFragment to hide the row divider and use a no-results icon, an
 * order-row layout and the impact recurring investments table layout.
 */
package com.lannelor.activity.recurringinvesttment

import com.lannelor.handydsa.R
import com.lannelor.shared.ui.table.BaseLayoutManager
import com.lannelor.shared.ui.table.Layout

class GTRecurringInvestmentFragment : BaseRecurringInvestmentFragment() {

    override fun removeDivider() = true

    override fun placeHolderIconRes() = R.drawable.ic_global_no_results_found

    override fun rowLayoutRes() = R.layout.impact_cd_order_row

    override fun rowLayout(): Layout {
        return BaseLayoutManager.getImpactRecurringInvestmentsLayout()
    }
}
