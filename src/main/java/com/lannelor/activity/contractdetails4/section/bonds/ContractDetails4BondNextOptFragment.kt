/*
 * Shows the bond's next option date in a small view that stays hidden until a date is known. Each
 * record update reads NEXT_OPTION and compares it with the last value seen. Only when the value
 * changes does it write the text and make the view visible.
 */
package com.lannelor.activity.contractdetails4.section.bonds

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannelor.activity.contractdetails.BondDataField
import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails4.ContractDetails4BaseFragment
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import control.MktDataChangesSet
import control.Record

class ContractDetails4BondNextOptFragment : ContractDetails4BaseFragment<ContractDetails4SectionSubscription>() {

    /**
     * The last next-option value seen by updateFromRecordUi. It starts as null, so the first
     * non-null date counts as a change.
     */
    var optNextDate: String? = null
    var textView: TextView? = null
    var contentView: View? = null

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsData,
        vararg extraData: Any?
    ): ContractDetails4SectionSubscription {

        return ContractDetails4SectionSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.contract_details_4_bond_next_option, container, false)
        textView = view.findViewById(R.id.text_next_option_value)
        // Hidden from the start; only updateFromRecordUi makes it visible.
        BaseUIUtil.visibleOrGone(view, false)

        contentView = view
        return view
    }

    override fun updateFromRecordUi(record: Record, changes: MktDataChangesSet?) {
        val optNextDate = BondDataField.NEXT_OPTION.value(record)
        // BaseUtils.equals gates the work, so repeated updates with the same date leave the views
        // untouched.
        if (!BaseUtils.equals(this.optNextDate, optNextDate)) {
            this.optNextDate = optNextDate
            contentView?.run {
                val optNextDateNew = optNextDate
                // When BaseUtils.isNotNull rejects the new value, the cached value still changes,
                // but the text and visibility stay as they were.
                if (BaseUtils.isNotNull(optNextDateNew)) {
                    textView?.run { setText(optNextDateNew) }
                    BaseUIUtil.visibleOrGone(this, true)
                }
            }
        }
    }

    override fun loggerName(): String {
        return "ContractDetails4BondNextOptFragment"
    }
}
