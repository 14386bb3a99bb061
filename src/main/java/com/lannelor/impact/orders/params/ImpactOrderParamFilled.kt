/*
 * Shows an order's cumulative filled quantity in a status view. update formats the fill from
 * status-record data, using the order rules' size and fund-sell formatters together with the
 * provider's security type and side. checkVisibility keeps the row shown only in order-status
 * mode.
 */
package com.lannelor.impact.orders.params

import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.orders.OrderParamUiResParams
import com.lannelor.shared.activity.orders.oe2.IOe2OrderEditActionProvider
import orders.AbstractOrderData
import orders.OrderRulesResponse

class ImpactOrderParamFilled(provider: IOe2OrderEditActionProvider?,
                             params: OrderParamUiResParams?)
    : ImpactBaseOrderParamItem<Any>(provider, params) {
    override fun update(data: AbstractOrderData?) {
        // Any other data type, or null, leaves the view untouched.
        if (data is AbstractOrderData.StatusRecordOrderData) {
            val view: TextView? = uiHolder()?.container()?.findViewById(R.id.order_filled_value)

            val iOe2OrderEditActionProvider: IOe2OrderEditActionProvider = oeProvider()
            val orderRules: OrderRulesResponse = orderRules()

            val filled = data.getStatusCumFill() as? Number
            if (view != null) {
                // A missing or non-numeric fill is shown as zero; an Integer 150 becomes 150.0
                // before formatting.
                val filledDouble = filled?.toDouble() ?: 0.0
                view.text = OrderRulesResponse.getFormattedQuantityDisplayString(
                    filledDouble, false, orderRules.sizeDisplayFormatter(),
                    iOe2OrderEditActionProvider.secType(), data.currency(),
                    data.isInCash(), iOe2OrderEditActionProvider.side(), true, orderRules.fundSellSideFormatter()
                )
            }

        }
    }

    override fun checkVisibility() {
        setContainerVisible(oeProvider().isOrderStatusMode)
    }
}
