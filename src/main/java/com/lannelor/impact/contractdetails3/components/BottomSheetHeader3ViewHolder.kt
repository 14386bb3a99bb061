/*
 * Specializes the contract-details bottom sheet header by choosing the layouts for the header and
 * for its order rows. After inflate, it drives an order counter and a P&L text from the title mode
 * and data passed to its setters. inflate must run before the setters, because both TextView
 * fields stay null until then and the safe calls would change nothing.
 */
package com.lannelor.impact.contractdetails3.components

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel.OrderData
import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel.PositionMktData
import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode
import com.lannelor.activity.contractdetails4.BottomSheetHeaderViewHolder
import com.lannelor.activity.contractdetails4.BottomSheetHeaderViewHolder.IBottomSheet4HeaderViewHolderListener
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L

import control.AllowedFeatures

class BottomSheetHeader3ViewHolder(parentFragment: Fragment, listener: IBottomSheet4HeaderViewHolderListener) : BottomSheetHeaderViewHolder(parentFragment, listener)
{
    private var m_orderCount: TextView? = null
    private var m_pnlText: TextView? = null


    override fun ordersText() = L.getString(R.string.ORDERS_SLASH_TRADES)

    override fun orderRowHolder(view: View?): ImpactContractOrderViewHolder { return ImpactContractOrderViewHolder(view, false, null) }
    /**
     * The order-row layout is chosen from the feature flag on each call.
     */
    override fun orderRowResId() = if (AllowedFeatures.useHsbcUi()) R.layout.impact_hsbc_order_row else R.layout.impact_cd_order_row

    override fun viewResId() = R.layout.contract_details_3_bottom_sheet_header


    override fun inflate(parent: ViewGroup): View
    {
        val view = super.inflate(parent)

        m_orderCount = view.findViewById(R.id.order_counter)
        m_pnlText = view.findViewById(R.id.pnl)
        // The P&L text starts hidden, and only a position title mode makes it visible.
        m_pnlText?.visibility = View.GONE

        return view
    }


    override fun setPositionMktData(mode: TitleMode?, posMktData: PositionMktData?)
    {
        // Visibility depends on the mode alone, so a position mode with null data shows the view
        // with its previous text.
        m_pnlText?.visibility = if ((mode == TitleMode.POSITION || mode == TitleMode.PARTITIONED_POSITION)) View.VISIBLE else View.GONE
        if (posMktData != null) {
            m_pnlText?.text = pnlText(posMktData, m_pnlText?.context, false)
        }
    }

    override fun setOrderData(mode: TitleMode?, orderData: OrderData?)
    {
        // The counter shows only for at least one cancellable order. With null data the text
        // becomes "null", but the view is GONE.
        m_orderCount?.visibility = if (orderData != null && orderData.cancellableOrders > 0) View.VISIBLE else View.GONE
        m_orderCount?.text       = orderData?.cancellableOrders.toString()
    }
}
