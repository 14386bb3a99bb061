/*
 * Defines a two-value option chain column that shows implied volatility as its main value and the
 * volatility change as its second value, and subscribes to both market data fields. Only the
 * second value is coloured; the main value's colour is always null.
 */
package com.lannelor.impact.options

import android.content.Context

import com.lannelor.handydsa.R
import com.lannelor.shared.util.BaseUIUtil

import control.AbstractRecord
import control.Record

import mktdata.MktDataField

class ImpactOptionChainIvChgColumn(shortTitle: String?, align: Int) : ImpactOptionChainDetailedBaseColumn(shortTitle, align, R.string.IV_IV_CHG) {
    override fun getMktDataField(): Array<Int> {
        return arrayOf(MktDataField.IMPLIED_VOLATILITY, MktDataField.IV_CHANGE)
    }

    /**
     * A null record, or one that is not a Record, makes the cast throw.
     */
    override fun obtainRecordValue(record: AbstractRecord?): String? {
        return (record as Record).impliedVolatility()
    }

    override fun obtainSecondRecordValue(record: AbstractRecord): String? {
        return (record as Record).ivChange()
    }

    /**
     * The colour is derived from the change text itself through BaseUIUtil.getMarketTextColor.
     */
    override fun obtainSecondValueColor(abstractRecord: AbstractRecord, context: Context): Int? {
        return BaseUIUtil.getMarketTextColor(obtainSecondRecordValue(abstractRecord), context)
    }

    override fun obtainValueColor(abstractRecord: AbstractRecord, context: Context): Nothing? {
        return null
    }
}
