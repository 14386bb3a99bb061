/*
 * Defines a two-value option chain column that pairs volume as its main value with open interest
 * as its second value, and subscribes to both market data fields. Neither value is coloured,
 * because both colour methods return null.
 */
package com.lannelor.impact.options

import android.content.Context

import com.lannelor.handydsa.R

import control.AbstractRecord
import control.Record

import mktdata.MktDataField

class ImpactOptionChainVolOpIntColumn(shortTitle: String?, align: Int) : ImpactOptionChainDetailedBaseColumn(shortTitle, align, R.string.VOL_OP_INT) {
    override fun getMktDataField(): Array<Int> {
        return arrayOf(
            MktDataField.VOLUME,
            MktDataField.OPEN_INTEREST
        )
    }

    /**
     * The cast throws if the record is null or is not a Record.
     */
    override fun obtainRecordValue(record: AbstractRecord?): String? {
        return (record as Record).volume()
    }

    override fun obtainSecondRecordValue(record: AbstractRecord): String? {
        return (record as Record).openInterest()
    }

    override fun obtainSecondValueColor(abstractRecord: AbstractRecord, context: Context): Nothing? {
        return null
    }

    override fun obtainValueColor(abstractRecord: AbstractRecord, context: Context): Nothing? {
        return null
    }
}
