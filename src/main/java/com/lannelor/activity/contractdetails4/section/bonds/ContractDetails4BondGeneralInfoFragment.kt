/*
 * Shows the bond's general information as a two-column grid and titles the section with the
 * issuer's company name. On subscribe, its own subscription asks for the contract details of a
 * bond or bill. When the details arrive they are stored on the record and the fragment is
 * refreshed on the UI thread, so updateFromRecordUi can pick up the company name. The same field
 * list is returned for both the collapsed and the expanded case, and expandingFields returns
 * false.
 */
package com.lannelor.activity.contractdetails4.section.bonds

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.contractdetails.BondDataField
import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.app.BaseTwsPlatform
import com.connection.util.BaseUtils
import contract.ContractDetails
import contract.IContractDetailsProcessor
import contract.SecType
import control.MktDataChangesSet
import control.Record
import mktdata.FlagsHolder
import mktdata.MktDataField
import mktdata.UDataFlagMask

class ContractDetails4BondGeneralInfoFragment : ContractDetails4BondBaseSectionFragment<ContractDetails4BondGeneralInfoFragment.ContractDetails4BondGeneralInfoSubscription>() {

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsData,
        vararg extraData: Any?
    ): ContractDetails4BondGeneralInfoSubscription {

        return ContractDetails4BondGeneralInfoSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    override fun updateFromRecordUi(record: Record, changes: MktDataChangesSet?) {

        // The base class fills the grid first. The title is set only when the record's contract
        // details carry a company name; otherwise the earlier title stays.
        super.updateFromRecordUi(record, changes)

        val companyName = record.getOrCreateContractDetails().companyName()
        if (BaseUtils.isNotNull(companyName)) {
            setSectionTitle(companyName)
        }
    }

    override fun rvLayoutManager(context: Context): RecyclerView.LayoutManager {
        return GridLayoutManager(context, 2)
    }

    override fun collapsedFields(): List<BondDataField> {
        return BondDataField.GENERAL_EXTENDED
    }

    override fun expandedFields(): List<BondDataField> {
        return BondDataField.GENERAL_EXTENDED
    }

    override fun bondFieldLayoutRes(): Int {
        return R.layout.contract_details_4_bond_vertical_field
    }

    override fun expandingFields(): Boolean {
        return false
    }

    override fun loggerName(): String {
        return "ContractDetails4BondGeneralInfoFragment"
    }

    override fun sectionTitleRes(): Int {
        // Returns 0 instead of a string resource; the visible title comes from the company name
        // set in updateFromRecordUi.
        return 0
    }

    /**
     * A section subscription that also fetches contract details for bonds and bills, and stops
     * asking once an answer has come back.
     */
    class ContractDetails4BondGeneralInfoSubscription(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        cdData: ContractDetailsData,
        sectionDescriptor: ContractDetails4SectionDescriptor
    )
        : ContractDetails4SectionSubscription(key, fragLogic, cdData, sectionDescriptor)
    {

        // Set once the contract details request has been answered, successfully or not
        @JvmField
        var m_contractDetailsRequested = false

        override fun loggerName(): String {
            return "ContractDetails4BondGeneralInfoSubscription"
        }

        override fun onSubscribeImpl() {

            val secType = SecType.get(mktLogic.record.secType())
            // The flag is set only inside the UI-thread callbacks. A re-subscribe before the
            // answer arrives therefore sends another request. After a success or a failure, no
            // further request is made.
            if (SecType.isBondOrBill(secType) && !m_contractDetailsRequested) {

                requestContractDetails()
            }
        }

        fun requestContractDetails() {

            val contractDetailsProcessor = object : IContractDetailsProcessor {

                override fun onTypeMenu(details: ContractDetails) {
                    // The details are stored on the record before the UI refresh is posted, so the
                    // refresh reads the new company name.
                    mktLogic.record.contractDetails(details)
                    BaseTwsPlatform.invokeInUIThread {
                        m_contractDetailsRequested = true
                        mktLogic.fragment?.updateFromRecordUi(mktLogic.record, null)
                    }
                }

                override fun fail(message: String) {
                    BaseTwsPlatform.invokeInUIThread {
                        // A failure also sets the flag, so a failed request is not retried on
                        // later subscribes.
                        m_contractDetailsRequested = true
                    }
                }

            }

            // The flag mask holds only MktDataField.CATEGORY and is sent in Base64 form.
            val flags = UDataFlagMask.createFromBits(FlagsHolder(MktDataField.CATEGORY))
            val base64Flags = UDataFlagMask.toBase64Stream(flags)

            mktLogic.record.requestContractDetailsForced(contractDetailsProcessor, base64Flags)
        }
    }
}
