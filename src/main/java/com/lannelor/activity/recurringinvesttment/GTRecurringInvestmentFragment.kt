package com.lannelor.activity.recurringinvesttment

import com.lannelor.handydsa.R
import layouts.Layouts
import layouts.RowLayoutList
import rows.Row

/**
 * Recurring investment list that drops row dividers and reuses the order row layout with its own
 * row set.
 */
class GTRecurringInvestmentFragment : BaseRecurringInvestmentFragment() {

    override fun removeDivider() = true

    override fun placeHolderIconRes() = R.drawable.ic_global_no_results_found

    override fun rowLayoutRes() = R.layout.impact_cd_order_row

    override fun rowLayout(): RowLayoutList<Row<*, *>> {
        return Layouts.getImpactRecurringInvestmentsLayout()
    }
}
