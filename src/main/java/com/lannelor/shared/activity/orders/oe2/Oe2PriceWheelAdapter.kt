/*
 * Formats integer wheel positions as price text, scaling each value by a fixed multiplier and
 * applying the listener's current price rule when one is available.
 */
package com.lannelor.shared.activity.orders.oe2

import com.lannelor.shared.activity.orders.OrderUtils
import com.lannelor.shared.ui.component.IntegerWheelAdapter
import com.lannelor.shared.ui.component.WheelAdapterLogicHolder

import control.PriceRule

class Oe2PriceWheelAdapter(holder: WheelAdapterLogicHolder?,
                           private val m_multiplier: Double,
                           private val m_editorModifiedListener: OnEditorModifiedListener?) : IntegerWheelAdapter(holder) {
    override fun valueToString(value: Double): String {
        var priceRule: PriceRule? = null
        val orderRules = if (m_editorModifiedListener != null) m_editorModifiedListener.provideOrderRule() else null
        if (orderRules != null) {
            priceRule = orderRules.priceRule
        }
        // For example, a wheel value of 150 with a multiplier of 0.01 is formatted from the price
        // 1.5.
        return OrderUtils.getPriceString(value * m_multiplier, priceRule, true)
    }

}
