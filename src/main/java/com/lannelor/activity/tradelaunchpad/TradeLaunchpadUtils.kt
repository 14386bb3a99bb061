/*
 * Formats a record's last price and change percent as text for launchpad rows, and shows a halted
 * label instead of the change when the market data show mode is 5.
 */
package com.lannelor.activity.tradelaunchpad

import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import control.Record

object TradeLaunchpadUtils {
    @JvmStatic
    fun lastPrice(record: Record): CharSequence {
        // With no last price, the text is empty.
        val lastPrice = record.lastPrice() ?: return ""
        return BaseUIUtil.createPipsPrice(
            BaseUIUtil.formatLastPriceIfNeeded(record.priceRenderingHint(), lastPrice),
            record.priceRenderingHint()
        )
    }

    @JvmStatic
    fun changeText(record: Record): String? {
        // Null stays null; a value accepted by BaseUtils.isNotEmptyNA without a leading sign gets
        // "+", so "1.25%" becomes "+1.25%", while values that already have a sign pass through
        // unchanged.
        return record.changePercent()?.let { changePercent ->
            if (BaseUtils.isNotEmptyNA(changePercent) && !changePercent.startsWith("-") && !changePercent.startsWith("+")) {
                "+" + changePercent
            } else {
                changePercent
            }
        }
    }

    @JvmStatic
    fun changeTextWithHalted(record: Record): String? {
        // show mode 5 means trading is halted
        return if (BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), false) == 5) {
            L.getString(R.string.HALTED).capitalize()
        } else {
            changeText(record)
        }
    }
}
