/*
 * Extends the shared price panel for contract details. It hides the snapshot and adds a quote info
 * permission bar, which gets the same record updates as the panel.
 */
package com.lannelor.activity.contractdetails

import android.view.View

import androidx.fragment.app.FragmentActivity

import com.lannelor.activity.contractdetails2.ContractDetailsActivity2

import control.Record

class ContractDetailsPricePanelViewModel(activity: FragmentActivity, pricePanel: View, contractDetailsData: ContractDetailsData)
    : PricePanelViewModel(activity, pricePanel, contractDetailsData.data().contractInfo(), false) {

    val m_quoteInfoPermissionBar: ContractDetailsActivity2.QuoteInfoPermissionBar

    init {
        // The snapshot is forced hidden before the permission bar is attached.
        setForceHiddenSnapshot()

        m_quoteInfoPermissionBar = ContractDetailsActivity2.QuoteInfoPermissionBar(pricePanel, activity, contractDetailsData.record())
    }

    override fun updateFromRecord(record: Record, updateMask: Int) {
        super.updateFromRecord(record, updateMask)

        // The panel updates itself first, and then the permission bar gets the same market data.
        m_quoteInfoPermissionBar.updateMarketData(record)
    }
}
