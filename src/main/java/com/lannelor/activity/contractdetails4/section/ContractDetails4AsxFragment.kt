/*
 * A fragment that shows the ASX product data section and keeps it hidden until the record first
 * carries ASX product data. updateFromRecordUi fills the container one time, guarded by
 * uiInitialized, and then reveals the view. onDestroyViewGuarded clears both the view and the
 * flag, so a recreated view is filled again. Its subscription is the plain section subscription
 * built from the fragment logic's section descriptor.
 */
package com.lannelor.activity.contractdetails4.section

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails2.AsxCdSectionWrapper
import com.lannelor.activity.contractdetails4.ContractDetails4BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.util.BaseUIUtil

import control.MktDataChangesSet
import control.Record

import java.util.concurrent.atomic.AtomicBoolean

class ContractDetails4AsxFragment : ContractDetails4BaseFragment<ContractDetails4SectionSubscription>() {

    var contentView: View? = null
    val uiInitialized: AtomicBoolean = AtomicBoolean(false)

    override fun loggerName(): String = "ContractDetails4AsxFragment"

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val inflatedView = inflater.inflate(R.layout.contract_details_4_asx_section, container, false)
        // Starts gone, so an empty section never shows before data arrives.
        BaseUIUtil.visibleOrGone(inflatedView, false)
        contentView = inflatedView
        return inflatedView
    }

    override fun updateFromRecordUi(record: Record, changes: MktDataChangesSet?) {
        contentView?.let { view ->
            val asxProductData = record.asxProductData()
            // The flag is only set once data is present, because the null check comes first and
            // stops the evaluation; updates that arrive without data leave it false. After the
            // first fill, later record changes do not rebuild the rows.
            if (asxProductData != null && !uiInitialized.getAndSet(true)) {
                val container = view.findViewById<ViewGroup>(R.id.container)
                AsxCdSectionWrapper.inflateLayoutAndFillData(
                    layoutInflater,
                    container,
                    R.layout.contract_details_4_asx_data_row,
                    record)
                BaseUIUtil.visibleOrGone(view, true)
            }
        }
    }

    override fun onDestroyViewGuarded() {
        contentView = null
        // Reset together with contentView, so the next inflated view is filled on its first update
        // that has data.
        uiInitialized.set(false)
        super.onDestroyViewGuarded()
    }

    /**
     * Builds the section subscription from the fragment logic's own descriptor; extraData is not
     * used.
     */
    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsData,
        vararg extraData: Any?
    ): ContractDetails4SectionSubscription =
        ContractDetails4SectionSubscription(
            key = key,
            fragLogic = fragLogic,
            cdData = contractDetailsData,
            sectionDescriptor = fragLogic.sectionDescriptor)
}
