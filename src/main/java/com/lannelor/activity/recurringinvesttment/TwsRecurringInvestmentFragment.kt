/*
 * Sets up the recurring investment list screen: its table layout, row resource and empty-state
 * icon. Row dividers are kept, because removeDivider returns false.
 */
package com.lannelor.activity.recurringinvesttment

import com.lannelor.handydsa.R
import com.lannelor.shared.activity.configmenu.IPageConfigurable
import com.lannelor.shared.ui.table.BaseLayoutManager
import com.lannelor.shared.ui.table.Layout

class TwsRecurringInvestmentFragment : BaseRecurringInvestmentFragment(), IPageConfigurable {

    override fun rowLayout(): Layout {
        return BaseLayoutManager.getRecurringInvestmentsLayout()
    }

    override fun placeHolderIconRes(): Int {
        return R.drawable.ibkr_empty_colored
    }

    override fun removeDivider(): Boolean {
        return false
    }

    override fun rowLayoutRes(): Int {
        return R.layout.recurring_investment_row
    }
}
