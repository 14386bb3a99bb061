/*
 * Shows market data for index contracts: today's low and high, 52-week low and high, and implied
 * and historical volatility. It also feeds two HighLowTodayBand views, one for today and one for
 * 52 weeks. Views are found once in onViewCreatedGuarded, and each record passed to
 * updateUiFromRecordImpl then refreshes them. Fields missing from a record leave their views with
 * the previous text. The section is hidden for every security type except INDEX.
 */
package com.lannelor.impact.contractdetails3

import strings.StringUtils

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R

import localization.ResourceStrings
import subscription.Subscription
import contract.SecType
import marketdata.MarketDataRecord
import marketfields.MarketDataField
import marketfields.MarketDataFlags

import org.json.JSONException

class ContractDetailsIndxMktDataFragment : BaseMarketDataFragment<Subscription<*>>() {

    companion object {
        /**
         * Market data fields this section asks for, covering every value that
         * updateUiFromRecordImpl reads.
         */
        private val SECTION_FLAGS = MarketDataFlags(MarketDataField.LOW, MarketDataField.HIGH, MarketDataField.LOW_52_WEEK, MarketDataField.HIGH_52_WEEK, MarketDataField.IMPLIED_VOLATILITY, MarketDataField.HISTORICAL_VOLATILITY, MarketDataField.OPEN, MarketDataField.LAST, MarketDataField.MARK_PRICE)
    }

    override fun getLayoutResId(): Int {
        return R.layout.contract_details_3_mkt_data_ind
    }


    var lowField: TextView? = null
    var highField: TextView? = null
    var impVolField: TextView? = null
    var histVolField: TextView? = null
    var low52WeekField: TextView? = null
    var high52WeekField: TextView? = null

    var highLowBandToday: HighLowTodayBand? = null
    var highLowBand52Weeks: HighLowTodayBand? = null

    /**
     * Must run before any record update. Until then the view fields are null and the safe calls in
     * updateUiFromRecordImpl skip every view.
     */
    @Throws(IllegalAccessException::class, InstantiationException::class, JSONException::class)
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


    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * True for any security type other than SecType.INDEX, including when secType() gives null.
     */
    override fun isSectionHidden(): Boolean {
        val type = secType()
        return type != SecType.INDEX
    }

    override fun mktDataFlags(): MarketDataFlags {
        return SECTION_FLAGS
    }

    /**
     * A missing high or low leaves Double.MAX_VALUE as its numeric value, and that value still
     * goes to the bands. Text views change only when the record has a value, so empty fields keep
     * what was shown before.
     */
    override fun updateUiFromRecordImpl(record: MarketDataRecord) {
        val histVol = record.histVolatility()
        if (StringUtils.hasValue(histVol)) histVolField?.text = histVol
        val impVol = record.impliedVolatility()
        if (StringUtils.hasValue(impVol)) impVolField?.text = impVol
        val high = record.high()
        var dayHigh = Double.MAX_VALUE
        if (StringUtils.hasValue(high)) {
            highField?.text = high
            dayHigh = parsePrice(high)
        }
        val low = record.low()
        var dayLow = Double.MAX_VALUE
        if (StringUtils.hasValue(low)) {
            lowField?.text = low
            dayLow = parsePrice(low)
        }
        val open = record.open()
        val last = record.last()

        // Open and last are parsed whether or not they have a value, unlike high and low.
        val dayOpen = parsePrice(open)
        val dayLast = parsePrice(last)

        // Labels are formatted only for present values; otherwise null is passed to the band.
        val lastLabel = if(StringUtils.hasValue(last)) ResourceStrings.getFormattedString(R.string.IMPACT_LAST_0, last) else null
        val openLabel = if(StringUtils.hasValue(open)) ResourceStrings.getFormattedString(R.string.IMPACT_OPEN_0, open) else null
        // Arguments in order: low, high, open, last, last again with its label, open again with
        // its label, false, and the "today" title.
        highLowBandToday?.setData(dayLow, dayHigh, dayOpen,  dayLast, dayLast,lastLabel, dayOpen, openLabel, false, ResourceStrings.getString(R.string.TODAY))

        //two bands
        val yearPrice = parsePrice(record.markPrice())
        var low52Week = Double.MAX_VALUE
        val lowYear = record.low52Week()
        if (StringUtils.hasValue(lowYear)) {
            low52WeekField?.text = lowYear
            low52Week = parsePrice(lowYear)
        }
        var high52Week = Double.MAX_VALUE
        val highYear = record.high52Week()
        if (StringUtils.hasValue(highYear)) {
            high52WeekField?.text = highYear
            high52Week = parsePrice(highYear)

        }

        highLowBand52Weeks?.setData(low52Week, high52Week, yearPrice,  dayHigh, dayLast,  null, Double.MAX_VALUE, null, false, ResourceStrings.getString(R.string.IMPACT_WEEKS_52))
    }

}
