/*
 * A placeholder row with no order data and marked auxiliary, used for a "see all" entry that
 * carries the contract details data; its layout depends on whether the build is an impact build.
 */
package com.lannelor.activity.contractdetails4.section.orders

import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.liveorders.LiveOrderRow

import control.AllowedFeatures

class LiveOrderSeeAllRow(cdData: ContractDetailsData) : LiveOrderRow(null, null) {
    @JvmField
    val m_cdData: ContractDetailsData = cdData

    override fun auxiliary() = true

    fun cdData() = m_cdData

    companion object {
        fun rowLayoutId() =
            if (AllowedFeatures.impactBuild())
                R.layout.contract_details_3_order_see_all_row
            else
                R.layout.contract_details_4_order_see_all_row
    }
}
