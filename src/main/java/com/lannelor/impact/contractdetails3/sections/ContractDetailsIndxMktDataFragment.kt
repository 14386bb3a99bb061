/*
 * Shows today's and 52-week price data for an index contract. The section subscribes to the
 * market-data fields in SECTION_FLAGS and hides itself unless the security type is IND. Views are
 * looked up once in onViewCreatedGuarded. After that, each record update writes volatility and
 * high/low texts and feeds two HighLowTodayBand widgets. A missing high or low is passed to the
 * bands as Double.MAX_VALUE. Label text for a missing value is left unchanged from the previous
 * update.
 */
package com.lannelor.impact.contractdetails3.sections

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.impact.contractdetails3.components.HighLowTodayBand
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.i18n.L
import com.connection.util.BaseUtils
import contract.SecType
import control.Record
import mktdata.FlagsHolder
import mktdata.MktDataField

internal class ContractDetailsIndxMktDataFragment : BaseMarketDataFragment<BaseSubscription>() {

    companion object {

        /**
         * Fields requested from the subscription. Last price and 52-week open are read from the
         * record but are not listed here.
         */
        private val SECTION_FLAGS = FlagsHolder(
                MktDataField.OPEN,
                MktDataField.CLOSE,
                MktDataField.HIGH,
                MktDataField.LOW,

                MktDataField.IV_LAST,
                MktDataField.HISTORIC_VOL,
                MktDataField.HIGH_52_WEEK,
                MktDataField.LOW_52_WEEK)
    }

    var lowField: TextView? = null
    var highField: TextView? = null

    var low52WeekField: TextView? = null
    var high52WeekField: TextView? = null

    var impVolField: TextView? = null
    var histVolField: TextView? = null

    var highLowBandToday: HighLowTodayBand? = null
    var highLowBand52Weeks: HighLowTodayBand? = null

    override fun loggerName(): String {
        return "ContractDetailsIndxMktDataFragment"
    }

    override fun mktDataFlags(): FlagsHolder {
        return SECTION_FLAGS
    }

    override fun getLayoutResId(): Int {
        return R.layout.contract_details_3_mkt_data_ind
    }

    /**
     * Must run before any record update can reach the views; until then every ?. write in
     * updateUiFromRecordImpl is skipped.
     */
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        lowField = view.findViewById(R.id.low)
        highField = view.findViewById(R.id.high)

        low52WeekField = view.findViewById(R.id.low2)
        high52WeekField = view.findViewById(R.id.high2)

        impVolField = view.findViewById(R.id.iv)
        histVolField = view.findViewById(R.id.histVolat)

        highLowBandToday = view.findViewById(R.id.highLow_today)
        highLowBand52Weeks = view.findViewById(R.id.highLow_52weeks)
    }

    /**
     * Hidden for every security type except IND, for example STK or OPT.
     */
    override fun isSectionHidden(): Boolean {
        return secType() != SecType.IND
    }

    /**
     * Each text field is written only when its value is non-null, so a partial update keeps the
     * last shown text rather than blanking it.
     */
    override fun updateUiFromRecordImpl(record: Record) {
        val histVol = record.histVol()
        if (BaseUtils.isNotNull(histVol)) {
            histVolField?.setText(histVol)
        }

        val impVol = record.ivLast()
        if (BaseUtils.isNotNull(impVol)) {
            impVolField?.setText(impVol)
        }

        // ** Price values
        val high = record.high()
        // The band receives Double.MAX_VALUE when the record has no high. The same holds for low
        // and the 52-week bounds below.
        val highValue: Double = if (BaseUtils.isNotNull(high)) {
            highField?.setText(high)
            parsePrice(high)
        } else Double.MAX_VALUE

        val low = record.low()
        val lowValue: Double = if (BaseUtils.isNotNull(low)) {
            lowField?.setText(low)
            parsePrice(low)
        } else Double.MAX_VALUE

        val open = record.open()
        val lastPrice = record.lastPrice()

        val openValue: Double = parsePrice(open)
        val lastValue: Double = parsePrice(lastPrice)

        val isOpenNotNull: Boolean = BaseUtils.isNotNull(open)
        val isLastPriceNotNull: Boolean = BaseUtils.isNotNull(lastPrice)

        // A balloon label is built only when the price exists; otherwise null is passed and the
        // band gets no text for that marker.
        val lastBalloonText: String? = if (isLastPriceNotNull)
            L.getString(R.string.IMPACT_LAST_0, lastPrice)
        else null
        val openBalloonText: String? = if (isOpenNotNull)
            L.getString(R.string.IMPACT_OPEN_0, open)
        else null

        // Today's band spans low to high, with open as the big marker and last as the small
        // marker, each with its own balloon text.
        highLowBandToday?.setBandRangeAndValues(
                /* range */ lowValue, highValue,
                /*big*/ openValue, lastValue,
                /*small*/ lastValue, lastBalloonText,
                /*big text*/ openValue, openBalloonText,
                /* flash  */ false, L.getString(R.string.TODAY))

        // ** 52 weeks highLowBand values
        val open52Week = parsePrice(record.open52week())

        val high52week = record.high52week()
        val high52WeekValue: Double = if (BaseUtils.isNotNull(high52week)) {
            high52WeekField?.setText(high52week)
            parsePrice(high52week)
        } else Double.MAX_VALUE

        val low52week = record.low52week()
        val low52WeekValue: Double = if (BaseUtils.isNotNull(low52week)) {
            low52WeekField?.setText(low52week)
            parsePrice(low52week)
        } else Double.MAX_VALUE

        // The 52-week band spans the 52-week low and high. Its big markers are the 52-week open
        // and today's high, and its small marker is the last price. Double.MAX_VALUE and null fill
        // the big-text slot.
        highLowBand52Weeks?.setBandRangeAndValues(
                /* range */ low52WeekValue, high52WeekValue,
                /*big*/ open52Week, highValue,
                /*small*/ lastValue, null,
                /*big text*/ Double.MAX_VALUE, null,
                /* flash  */ false, L.getString(R.string.IMPACT_WEEKS_52))
    }
}
