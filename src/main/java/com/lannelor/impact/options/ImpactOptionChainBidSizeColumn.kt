/*
 * Bid column for the two-line detailed cell. The first line is the bid price and the second is the
 * bid size prefixed with "x", and both lines use the theme's impact_blue color. Layout, header and
 * drawing come from ImpactOptionChainDetailedBaseColumn.
 */
package com.lannelor.impact.options

import android.content.Context

import com.lannelor.handydsa.R
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import control.AbstractRecord
import control.Record

import mktdata.MktDataField

class ImpactOptionChainBidSizeColumn(title: String, width: Int)
    : ImpactOptionChainDetailedBaseColumn(title, width, R.string.BID_BID_SIZE) {

    override fun getMktDataField(): Array<Int> = arrayOf(MktDataField.BID_PRICE, MktDataField.BID_SIZE)

    /**
     * The cast throws for a non-Record, and a null record fails the cast as well.
     */
    override fun obtainRecordValue(record: AbstractRecord?): String? {
        val record = record as Record
        return record.bidPrice()
    }

    override fun obtainSecondRecordValue(record: AbstractRecord): String {
        val record = record as Record
        val bidSize = record.bidSize()
        // A bid size of "10" becomes "x10". A size that fails isNotNull gives "", so the second
        // line is left blank.
        return if (BaseUtils.isNotNull(bidSize)) "x$bidSize" else ""
    }

    override fun obtainValueColor(record: AbstractRecord, context: Context) =
        BaseUIUtil.getColorFromTheme(context, R.attr.impact_blue)

    override fun obtainSecondValueColor(record: AbstractRecord, context: Context) =
        BaseUIUtil.getColorFromTheme(context, R.attr.impact_blue)
}
