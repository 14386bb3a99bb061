/*
 * Extends the price select header with a symbol line that shows the record's contract description
 * together with an exchange label that accounts for overnight trading.
 */
package com.lannelor.activity.orders

import android.app.Activity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.activity.orders.PriceSelectHeaderAdapter
import com.lannelor.shared.util.BaseUIUtil

import contract.ContractInfo

import control.Record

/**
 * Price Select Header Adapter With Symbol
 */
class PriceSelectHeaderAdapterWithSymbol(activity: Activity, root: View, clickListener: View.OnClickListener, flag: Boolean, record: Record) :
        PriceSelectHeaderAdapter(activity, root, clickListener, flag, record) {
    @JvmField
    val m_symbol: TextView = root.findViewById(R.id.symbol)

    override fun update(record: Record?) {
        super.update(record)
        // A null record leaves the symbol text as it was after the superclass update.
        if(null != record) {
            val description: String = ContractInfo.getDescription(record)
            val exchange: CharSequence = BaseUIUtil.getExchangeForDisplayWithOvernightTrading(m_symbol.context, record)
            m_symbol.text = BaseUIUtil.getDescriptionExchangeForDisplay(description, exchange)
        }
    }
}
