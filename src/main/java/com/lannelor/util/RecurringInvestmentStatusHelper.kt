/*
 * Turns recurring-investment data into localized display text and status styling for Android
 * views. setStatus derives the label, bubble background, theme color and icon from one active
 * flag, reusing getBackground and getStatusTextColor so they stay in step. getTwsInstruction and
 * formattedDescription switch on the purchase method to build purchase sentences, and
 * formattedDescription also restores styling carried by a spannable symbol.
 */
package com.lannelor.util

import android.content.Context
import android.text.SpannableStringBuilder
import android.widget.ImageView
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.activity.orders.OrderUtils
import com.lannelor.shared.i18n.L
import com.lannelor.shared.recurringinvestment.RecurringInvData
import com.lannelor.shared.recurringinvestment.RecurringInvFrequency
import com.lannelor.shared.recurringinvestment.RecurringInvPurchaseMethod
import com.lannelor.shared.util.BaseUIUtil

import control.PriceRule

object RecurringInvestmentStatusHelper {
    @JvmStatic
    fun setStatus(textView: TextView?, imageView: ImageView?, aIsActive: Boolean) {
        // Each view is optional and handled on its own, so a caller can style only the label or
        // only the icon; active means scheduled with accent styling, inactive means canceled with
        // neutral styling.
        if (textView != null) {
            val status = L.getString(if (aIsActive) R.string.RI_SCHEDULED else R.string.CANCELED)
            textView.text = status
            val bg = getBackground(aIsActive)
            textView.setBackgroundResource(bg)
            val textColor: Int = getStatusTextColor(textView.context, aIsActive)
            textView.setTextColor(textColor)
        }

        if (imageView != null) {
            val resourceId: Int = if (aIsActive) R.drawable.ic_status_saved else R.drawable.ic_status_cancelled
            imageView.setImageResource(resourceId)
        }
    }

    @JvmStatic
    fun getStatusTextColor(context: Context, aIsActive: Boolean): Int {
        val attrId = if (aIsActive) R.attr.impact_accent else R.attr.impact_neutral
        return BaseUIUtil.getColorFromTheme(context, attrId)
    }

    @JvmStatic
    fun getFrequencyString(frequency: RecurringInvFrequency?): String {
        // A null frequency gives an empty string, which then fills the frequency slot of the
        // instruction text.
        return frequency?.displayName() ?: ""
    }

    @JvmStatic
    fun getTwsInstruction(recInv: RecurringInvData): String {
        val freq = getFrequencyString(recInv.frequency())
        // SHARES inserts the raw amount as a share count, CASH first formats the amount as a price
        // in the plan's currency with the default price rule, and any other method yields an empty
        // string.
        return when (recInv.purchaseMethod()) {
            RecurringInvPurchaseMethod.SHARES -> L.getString(
                R.string.RI_BUY_SHARES_FREQUENCY,
                recInv.amount(),
                freq
            )

            RecurringInvPurchaseMethod.CASH ->{
                L.getString(
                    R.string.RI_BUY_AMOUNT_FREQUENCY,
                    OrderUtils.getPriceString(recInv.amount(), PriceRule.createDefault(), recInv.currency(), true),
                    freq
                )
            }
            else -> ""
        }
    }

    @JvmStatic
    fun formattedDescription(recInv: RecurringInvData, symbolExchange: CharSequence): CharSequence {
        var formattedDescription: CharSequence = when (recInv.purchaseMethod()) {
            RecurringInvPurchaseMethod.SHARES -> L.getString(
                R.string.RI_BUY_SHARES_SYMBOL_EXCHANGE,
                recInv.amount(),
                symbolExchange
            )

            RecurringInvPurchaseMethod.CASH -> {
                L.getString(
                    R.string.RI_BUY_AMOUNT_SYMBOL_EXCHANGE,
                    OrderUtils.getPriceString(recInv.amount(), PriceRule.createDefault(), recInv.currency(), true),
                    symbolExchange
                )
            }
            else -> ""
        }
        // L.getString returns plain text, so spans on the symbol are lost; a
        // SpannableStringBuilder symbol is swapped back in at its first match. For text "Buy 5
        // shares of AAPL NASDAQ", start is 16 and characters 16 to 27 are replaced by the same 11
        // characters.
        if (symbolExchange is SpannableStringBuilder){
            val spannable = SpannableStringBuilder(formattedDescription)
            val start = formattedDescription.indexOf(symbolExchange.toString())
            if (start >= 0) {
                spannable.replace(start, start + symbolExchange.length, symbolExchange)
            }
            formattedDescription = spannable
        }
        return formattedDescription
    }

    @JvmStatic
    fun getBackground(aIsActive: Boolean): Int {
        return if (aIsActive) R.drawable.impact_bubble_accent else R.drawable.impact_bubble_neutral
    }
}
