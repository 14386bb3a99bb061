/*
 * Shows an event-trader order in a bottom sheet. newInstance turns an OrderDataRecord into a
 * parcelable UnsupportedOrderData and stores it in the fragment arguments under a fixed key.
 * subscriptionData reads it back from there. onViewCreated fills the title, subtitle and message
 * from that data, and ssoParams sends the order id. The arguments must be set, as newInstance
 * does, before the view is created or ssoParams is called, because subscriptionData fails when the
 * entry is missing.
 */
package com.lannelor.impact.app.eventtrader

import android.os.Bundle
import android.os.Parcelable
import android.view.View

import com.lannelor.handydsa.R
import com.lannelor.impact.contractdetails3.components.ImpactContractOrderViewHolder
import com.lannelor.impact.transactionhistory.UnsupportedOrderData
import com.lannelor.shared.i18n.L

import contract.ConidEx
import contract.ContractInfo

import java.util.HashMap

import orders.OrderDataRecord

import utils.FeaturesHelper

class EventTraderOrderBottomSheetDialog : EventTraderBottomSheetDialog<UnsupportedOrderData>() {
    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read once here and reused for all three texts, since each call to subscriptionData reads
        // the arguments again.
        val data: UnsupportedOrderData = subscriptionData()
        setTitle(data.impactPrimaryDescription)
        setSubtitle(data.formattedTime())
        // The message joins the contract description built from the stored contract fields with
        // the forecast trader label, passed false as is.
        setMessage(
            L.getString(
                R.string.IMPACT_FORECAST_TRADER_ORDER_MESSAGE_AB, ContractInfo.getDescription(
                    ConidEx(data.conidEx), data.secType,
                    data.symbol, data.description1,
                    data.description2, data.description4,
                    data.isEventTrader
                ),
                FeaturesHelper.ABStrings.forecastTraderLabel(false)
            )
        )
    }

    /**
     * Throws NullPointerException when no entry is stored under the key and ClassCastException
     * when the entry is another Parcelable type; the key must match the one newInstance writes.
     */
    override fun subscriptionData(): UnsupportedOrderData {
        return requireArguments().getParcelable<Parcelable>(
            "impact.unsupported.order.data"
        )!! as UnsupportedOrderData
    }

    /**
     * Builds a map with the single entry "order", whose value is orderId as a string; an orderId
     * of 42L gives "42".
     */
    override fun ssoParams(): MutableMap<String?, String?> {
        val params: MutableMap<String?, String?> = HashMap<String?, String?>()
        params.put(
            "order",
            subscriptionData().orderId.toString()
        )
        return params
    }

    override fun tag(): String {
        return TAG
    }

    companion object {
        const val TAG: String = "EventTraderOrderBottomSheetDialog"

        @JvmStatic
        fun newInstance(orderDataRecord: OrderDataRecord): EventTraderOrderBottomSheetDialog {
            val f = EventTraderOrderBottomSheetDialog()
            val args = Bundle()
            // The key must equal the one subscriptionData reads. key() is cast to Number, so a
            // non-numeric key throws ClassCastException. The order time string is parsed with
            // ORDER_TIME_FORMATTER, and a null result throws at the !!.
            args.putParcelable(
                "impact.unsupported.order.data",
                UnsupportedOrderData.Companion.createOrderData(
                    (orderDataRecord.key() as Number).toLong(),
                    orderDataRecord.conidExch(),
                    orderDataRecord.secType(),
                    orderDataRecord.symbol(),
                    orderDataRecord.contractDescription1(),
                    orderDataRecord.contractDescription2(),
                    orderDataRecord.contractDescription4(),
                    orderDataRecord.account(),
                    orderDataRecord.impactPrimaryDescription(),
                    ImpactContractOrderViewHolder.ORDER_TIME_FORMATTER.parse(orderDataRecord.orderTime())!!
                        .getTime(),
                    orderDataRecord.orderStatus(),
                    orderDataRecord.isEventTrading()
                )
            )
            // Fragment arguments are kept when Android recreates the fragment, so the order data
            // is still there after recreation.
            f.setArguments(args)
            return f
        }
    }
}
