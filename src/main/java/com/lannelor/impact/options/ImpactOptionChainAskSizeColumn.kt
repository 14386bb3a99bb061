/*
 * A chain column that subscribes to both ask price and ask size and shows them as a pair, with the
 * size prefixed by "x". Both values are painted in the theme's impact_red colour.
 */
package com.lannelor.impact.options

import android.content.Context
import com.lannelor.handydsa.R
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import control.AbstractRecord
import control.Record
import mktdata.MktDataField

class ImpactOptionChainAskSizeColumn(title: String, weight: Int) :
    ImpactOptionChainDetailedBaseColumn(title, weight, R.string.ASK_ASK_SIZE) {
    override fun getMktDataField(): Array<Int> {
        return arrayOf(
            MktDataField.ASK_PRICE,
            MktDataField.ASK_SIZE
        )
    }

    override fun obtainRecordValue(record: AbstractRecord?): String? {
        // A null record, or one that is not a Record, throws here because of the unchecked cast.
        return (record as Record).askPrice()
    }

    override fun obtainSecondRecordValue(record: AbstractRecord): String? {
        val askSize = (record as Record).askSize();
        // For example, an ask size of "300" shows as "x300". When BaseUtils.isNotNull rejects the
        // size, an empty string is returned, so only the price is shown.
        return if (BaseUtils.isNotNull(askSize)) {
            return "x$askSize"
        } else ""
    }

    override fun obtainValueColor(record: AbstractRecord, context: Context): Int? {
        return BaseUIUtil.getColorFromTheme(context, R.attr.impact_red)
    }

    override fun obtainSecondValueColor(record: AbstractRecord, context: Context): Int? {
        return BaseUIUtil.getColorFromTheme(context, R.attr.impact_red)
    }

}
