/*
 * Sets up the shared bond section base fragment for the bond description section. Items are
 * stacked in one column by a LinearLayoutManager, and each is drawn with the horizontal field
 * layout. The section has a reduced and an extended field list under the BOND_DESCRIPTION title.
 * Its subscription is the plain section subscription, built from the frag logic's section
 * descriptor.
 */
package com.lannelor.activity.contractdetails4.section.bonds

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.contractdetails.BondDataField
import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription

class ContractDetails4BondDescriptionFragment : ContractDetails4BondBaseSectionFragment<ContractDetails4SectionSubscription>() {

    override fun createSubscriptionImpl(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        contractDetailsData: ContractDetailsData,
        vararg extraData: Any?
    ): ContractDetails4SectionSubscription {

        return ContractDetails4SectionSubscription(key, fragLogic, contractDetailsData, fragLogic.sectionDescriptor)
    }

    override fun rvLayoutManager(context: Context): RecyclerView.LayoutManager {
        return LinearLayoutManager(context)
    }

    /**
     * Both lists are built with EXCLUDE_NEXT_OPTION, so the collapsed and expanded lists apply the
     * same exclusion.
     */
    override fun collapsedFields(): List<BondDataField> {
        return BondDataField.descriptionSectionReducedList(BondDataField.EXCLUDE_NEXT_OPTION)
    }

    override fun expandedFields(): List<BondDataField> {
        return BondDataField.descriptionSectionExtendedList(BondDataField.EXCLUDE_NEXT_OPTION)
    }

    override fun bondFieldLayoutRes(): Int {
        return R.layout.contract_details_4_bond_horizontal_field
    }

    override fun expandingFields(): Boolean {
        return true
    }

    override fun loggerName(): String {
        return "ContractDetails4BondDescriptionFragment"
    }

    override fun sectionTitleRes(): Int {
        return R.string.BOND_DESCRIPTION
    }
}
