/*
 * Defines the price panel contract for order entry and chooses one of two implementations.
 * getInstance inflates either the simplified or the full layout and adds it to the container. It
 * then wraps the pricePanel view in ImpactOrderEntryStatusModePricePanel or
 * ImpactOrderEntryVDRPricePanel. The default methods turn record values into display text. They
 * add the currency when one is present, force left-to-right direction on prices, and fall back to
 * the not-available string when a price is missing.
 */
package com.lannelor.impact.orders.pricepanel

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lannelor.handydsa.R
import com.lannelor.shared.activity.orders.OrderUtils
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import control.Record

interface ImpactOrderEntryPricePanelHelper {

    fun setTitle(title: String?)

    fun updateFromRecord(record: Record?)

    fun updateFromSnapshotRecord(snapshotRecord: Record)

    fun setSnapshotOnClickListener(listener: View.OnClickListener)

    companion object {
        fun getInstance(isStatusModeSimplified: Boolean, context: Context?, pricePanelContainer: ViewGroup): ImpactOrderEntryPricePanelHelper {
            return if (isStatusModeSimplified) {
                // The layout is inflated with attachToRoot false and attached by addView. The
                // pricePanel view is then looked up through the container rather than through the
                // inflated view.
                LayoutInflater.from(context).inflate(R.layout.impact_price_panel_simplified, pricePanelContainer, false)
                        .also { pricePanelContainer.addView(it) }
                        .let { ImpactOrderEntryStatusModePricePanel(pricePanelContainer.findViewById(R.id.pricePanel)) }
            } else {
                LayoutInflater.from(context).inflate(R.layout.impact_price_panel, pricePanelContainer, false)
                        .also { pricePanelContainer.addView(it) }
                        .let { ImpactOrderEntryVDRPricePanel(pricePanelContainer.findViewById(R.id.pricePanel)) }
            }
        }
    }

    /**
     * The last price also gets the market-data show-mode styling, chosen from the record and its
     * exchange or listing exchange. Without a currency, the raw price string is used.
     */
    fun formatLastPrice(record: Record): CharSequence {
        val lastPriceValue = record.lastPrice();
        return if (BaseUtils.isNotNull(lastPriceValue)) {
            val currencyValue = record.currency()
            val formattedPrice = if (BaseUtils.isNotNull(currencyValue)) {
                OrderUtils.formatWithCurrency(currencyValue, true, lastPriceValue, "")
            } else lastPriceValue
            BaseUIUtil.forceLTRTextDirection(BaseUIUtil.formatLastPriceWithIconTintIfNeeded(
                    BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), false), formattedPrice.toString()))
        } else {
            L.getString(R.string.N_A)
        }
    }

    /**
     * Same rules as formatLastPrice, but without the show-mode styling. A missing currency leaves
     * the price text as it is.
     */
    fun formatPrice(priceValue: String?, currencyValue: String?): CharSequence {
        return if (BaseUtils.isNotNull(priceValue)) {
            BaseUIUtil.forceLTRTextDirection(if (BaseUtils.isNotNull(currencyValue)) {
                OrderUtils.formatWithCurrency(currencyValue, true, priceValue, "")
            } else priceValue)
        } else {
            L.getString(R.string.N_A)
        }
    }

    /**
     * The size gets a " x " separator, so "100" becomes " x 100". In right-to-left layouts the
     * separator follows the value, giving "100 x ". A missing size yields an empty string, not the
     * not-available text.
     */
    fun formatSize(sizeValue: String?): String {
        return if (BaseUtils.isNotNull(sizeValue)) {
            if (BaseUIUtil.isInRtl()) {
                StringBuilder().append(sizeValue).append(" x ").toString()
            } else {
                StringBuilder().append(" x ").append(sizeValue).toString()
            }
        } else ""
    }
}
