/*
 * Maps transaction status codes to display text and traffic-light styling on a TextView. setStatus
 * resolves the code through TransactionStatus.getByCode, then applies getBackground and
 * getStatusTextColor, which use the same grouping: CONFIRMED and PROCESSED positive, REJECTED
 * negative, everything else neutral. The helpers sit in a companion object without @JvmStatic, so
 * Java callers reach them through Companion.
 */
package com.lannelor.util

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.annotation.DrawableRes

import com.lannelor.handydsa.R
import com.lannelor.shared.orderstrades.TransactionStatus
import com.lannelor.shared.util.BaseUIUtil

import utils.S

abstract class TransactionStatusHelper {

    companion object {
        fun setStatus(statusView: TextView, statusCode: String?) {
            val status = TransactionStatus.getByCode(statusCode)

            if (status != null) {
                statusView.text = status.displayName

                val bg = getBackground(status)
                if (bg != 0) {
                    statusView.setBackgroundResource(bg)
                } else {
                    statusView.setBackgroundDrawable(null)
                }

                val textColor: Int = getStatusTextColor(statusView.context, status)
                statusView.setTextColor(textColor)
            } else {
                S.err("TransactionStatus is unknown: $statusCode")
                statusView.text = statusCode
                statusView.setBackgroundResource(R.drawable.impact_bubble_neutral)
                statusView.setTextColor(BaseUIUtil.getColorFromTheme(statusView.context, R.attr.impact_neutral))
            }
        }


        @DrawableRes
        fun getBackground(status: TransactionStatus): Int {
            return when (status) {
                TransactionStatus.CONFIRMED, TransactionStatus.PROCESSED -> R.drawable.impact_bubble_positive
                TransactionStatus.REJECTED -> R.drawable.impact_bubble_negative
                else -> R.drawable.impact_bubble_neutral
            }
        }

        fun getStatusTextColor(context: Context, status: TransactionStatus): Int {
            return when (status) {
                TransactionStatus.CONFIRMED -> BaseUIUtil.getColorFromTheme(context, R.attr.impact_positive)
                TransactionStatus.PROCESSED -> BaseUIUtil.getColorFromTheme(context, R.attr.impact_positive)
                TransactionStatus.REJECTED -> BaseUIUtil.getColorFromTheme(context, R.attr.impact_negative)
                else -> BaseUIUtil.getColorFromTheme(context, R.attr.impact_neutral)
            }
        }

        /**
         * colorID is a theme attribute resolved against the context, and only the first occurrence
         * of coloredString gets the color.
         */
        fun getColoredString(context: Context, fullString: String, coloredString: String, colorID: Int): Spannable {
            //Colorize the substring of the full string
            val spannable: Spannable = SpannableString(fullString)
            val start = fullString.indexOf(coloredString)
            val end = start + coloredString.length
            // EXCLUSIVE_EXCLUSIVE keeps text inserted right at either edge of the span from taking
            // the color.
            spannable.setSpan(
                ForegroundColorSpan(BaseUIUtil.getColorFromTheme(context, colorID)), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            return spannable
        }
    }
}
