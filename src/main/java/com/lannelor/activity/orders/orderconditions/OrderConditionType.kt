/*
 * Each constant describes one kind of order condition for a condition editor: which cell layout
 * shows it, the starting UIOrderConditionParam, its localized labels, how typed text is parsed
 * into the param and read back, and the keyboard type, placeholder and input filters for that
 * text. It also says how current market data is shown for the condition or used to prefill it. The
 * base members give defaults, such as no text input, a GTE/LTE selector, a required tool search
 * and no prefill, and each constant overrides only what differs.
 * getCleanOrderConditionParamForResult cuts an OrderConditionParam down to the fields that type
 * uses, and getByKey maps a stored key back to a constant.
 */
package com.lannelor.activity.orders.orderconditions

import android.content.Context
import android.text.InputFilter
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import control.Control
import java.text.NumberFormat
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.Locale
import utils.NumberUtils
import utils.SharedUtils

/**
 * key is the string getByKey matches against; iconResId is a drawable resource passed through as
 * is.
 */
enum class OrderConditionType(val key: String, val iconResId: Int) {
    /**
     * LAST_PRICE is the only constant that overrides isReadyToDisplay or uses RECORD_CURRENCY as
     * its unit source.
     */
    LAST_PRICE("LAST", R.drawable.ic_search_cropped) {
        // All three must hold: the price-rule lookup has either returned orderRulesResponse or is
        // marked failed, a trigger method is chosen, and the list of available trigger methods is
        // loaded; until then the cell reports not ready.
        override fun isReadyToDisplay(item: ConditionCellItem): Boolean =
            (item.marketDataParam.conditionPriceRuleResult?.orderRulesResponse != null || item.marketDataParam.conditionPriceRuleResult?.isFailed == true) && item.uiOrderConditionParam.triggerMethodId != null && item.marketDataParam.availablePriceTriggerMethodIds != null

        override fun itemViewType() = IConditionItem.ConditionItemType.CONDITION_CELL_PRICE

        // New price conditions start with "<="; the contract time zone string is only carried
        // along here.
        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = L.getString(R.string.LAST)

        override fun availableConditionRowTitle(): String = L.getString(R.string.THE_PRICE_OF)

        // Unlike the other numeric types, filled needs two fields: the price and the chosen
        // trigger method.
        override fun isInputCellFilled(param: UIOrderConditionParam) = param.price != null && param.triggerMethodId != null

        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) { param.price = newValueString.toDoubleOrNull() }
        // Uses Double.toString, so a stored 100.0 is shown back as "100.0"; no price gives an
        // empty string.
        override fun getInputCellValue(param: UIOrderConditionParam) = param.price?.toString() ?: ""

        // Decimal but unsigned keyboard, so a minus sign is not offered for prices.
        override fun inputCellInputType(uiOrderConditionParam: UIOrderConditionParam) = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        override val conditionUnitStringSource get() = ConditionUnitStringSource.RECORD_CURRENCY

        // Returns false without changing anything when there is no condition contract or the
        // record's last price does not parse. On success it writes both the param and
        // inputCellValueString, so the stored value and the shown text agree, and returns true.
        override fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean {
            val conidEx = cellItem.uiOrderConditionParam.conditionCondIdEx ?: return false
            val record = Control.instance().getRecord(conidEx)
            val number = NumberUtils.stringToDouble(record.lastPrice())
            number?.let {
                cellItem.uiOrderConditionParam.price = it
                cellItem.inputCellValueString = it.toString()
                return true
            }
            return false
        }

        // Returns true only for LAST_PRICE, VOLUME and SHORTABLE_SHARES, the same three that
        // override tryPrefillInitialValueBasedOnCurrentMarketData.
        override fun supportsMarketDataInitialValue() = true

        // Shows the condition contract's last price with its change, looked up by
        // conditionCondIdEx.
        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable {
            return SharedUtils.getFormattedLastPriceWithChange(Control.instance().getRecord(item.uiOrderConditionParam.conditionCondIdEx), context)
        }

        // Builds a new param that keeps only conidEx, valueOp, price and triggerMethodId; every
        // other field takes the constructor default.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(conidEx = orderConditionParam.conidEx, valueOp = orderConditionParam.valueOp, price = orderConditionParam.price, triggerMethodId = orderConditionParam.triggerMethodId)
    },
    /**
     * Percent change condition, entered as a signed decimal with a "%" unit.
     */
    CHANGE_PERCENT("CHANGE_PCT", R.drawable.ic_search_cropped) {
        override fun itemViewType() = IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = L.getString(R.string.CHANGE_PERCENT)

        override fun conditionCellItemInputLabel(): String? = L.getString(R.string.CHANGE_PERCENT_IS)

        override fun availableConditionRowTitle(): String = L.getString(R.string.THE_CHANGE_PERCENT_OF)

        override fun isInputCellFilled(param: UIOrderConditionParam) = param.changePercent != null

        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) { param.changePercent = NumberUtils.stringToDouble(newValueString) }
        // Converts with NumberUtils.toStringAvoidExponential and falls back to an empty string
        // when that yields null.
        override fun getInputCellValue(param: UIOrderConditionParam) = NumberUtils.toStringAvoidExponential(param.changePercent) ?: ""

        // The signed flag allows negative thresholds such as -2.5.
        override fun inputCellInputType(uiOrderConditionParam: UIOrderConditionParam) = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        override fun inputCellUnitString() = "%"
        override fun inputCellPlaceHolderText(uiOrderConditionParam: UIOrderConditionParam) = "0.00"

        // Shows the same last-price-with-change text as LAST_PRICE.
        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable {
            return SharedUtils.getFormattedLastPriceWithChange(Control.instance().getRecord(item.uiOrderConditionParam.conditionCondIdEx), context)
        }

        // Keeps only conidEx, valueOp and changePercent.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(conidEx = orderConditionParam.conidEx, valueOp = orderConditionParam.valueOp, changePercent = orderConditionParam.changePercent)
    },
    /**
     * Volume condition, the only one whose initial operator is ">=".
     */
    VOLUME("VOL", R.drawable.ic_search_cropped) {
        override fun itemViewType() = IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(valueOp = ">=", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = L.getString(R.string.VOLUME)

        override fun conditionCellItemInputLabel(): String? = L.getString(R.string.DAILY_VOLUME_IS)

        override fun availableConditionRowTitle(): String = L.getString(R.string.THE_VOLUME_OF)

        override fun isInputCellFilled(param: UIOrderConditionParam) = param.volume != null

        // toIntOrNull gives null for non-digits and for values beyond Int, e.g. "3000000000",
        // which leaves the cell unfilled.
        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) { param.volume = newValueString.toIntOrNull() }
        override fun getInputCellValue(param: UIOrderConditionParam) = param.volume?.toString() ?: ""

        // Returns false, so this type offers no GTE/LTE selector; its operator is the one from
        // getInitialUIOrderConditionParam.
        override fun hasGteLteSelector() = false

        override fun inputCellInputType(uiOrderConditionParam: UIOrderConditionParam) = InputType.TYPE_CLASS_NUMBER
        override fun inputCellPlaceHolderText(uiOrderConditionParam: UIOrderConditionParam): String = "1"
        // Accepts integers from 1 to Int.MAX_VALUE - 1; zero and negatives are outside the range.
        override fun getInputCellInputFilters(uiOrderConditionParam: UIOrderConditionParam): List<IntegerMinMaxInputFilter> =
            listOf(IntegerMinMaxInputFilter(1..Int.MAX_VALUE - 1))

        override fun supportsMarketDataInitialValue() = true

        // Returns false when there is no contract or no raw volume. Otherwise it converts the raw
        // value with toInt(), stores it and mirrors it into inputCellValueString.
        override fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean {
            val conidEx = cellItem.uiOrderConditionParam.conditionCondIdEx ?: return false
            val record = Control.instance().getRecord(conidEx)
            record.volumeRaw()?.let {
                val vol = it.toInt()
                cellItem.uiOrderConditionParam.volume = vol
                cellItem.inputCellValueString = vol.toString()
                return true
            }
            return false
        }

        // Returns an empty SpannableString when the record has no raw volume; otherwise it groups
        // digits in the default locale, e.g. 1234567 becomes "1,234,567" under US English.
        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): SpannableString {
            val raw = Control.instance().getRecord(item.uiOrderConditionParam.conditionCondIdEx).volumeRaw() ?: return SpannableString("")
            val volume = raw.toInt()
            val formatted = NumberFormat.getInstance(Locale.getDefault()).format(volume)
            return SpannableString(formatted)
        }

        // Keeps only conidEx, valueOp and volume.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(conidEx = orderConditionParam.conidEx, valueOp = orderConditionParam.valueOp, volume = orderConditionParam.volume)
    },
    /**
     * Short availability condition, counted in shares with the same 1 to Int.MAX_VALUE - 1 range
     * as VOLUME.
     */
    SHORTABLE_SHARES("SS", R.drawable.ic_search_cropped) {
        override fun itemViewType() = IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = L.getString(R.string.SHORT_AVAILABILITY)

        override fun conditionCellItemInputLabel(): String? = L.getString(R.string.SHORT_AVAILABILITY_IS)

        override fun availableConditionRowTitle(): String = L.getString(R.string.THE_SHORT_AVAILABILITY_OF)

        override fun isInputCellFilled(param: UIOrderConditionParam) = param.shortableShares != null

        // Non-numeric or out-of-range text gives null through toIntOrNull.
        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) { param.shortableShares = newValueString.toIntOrNull() }
        override fun getInputCellValue(param: UIOrderConditionParam) = param.shortableShares?.toString() ?: ""

        // A localized shares word; getMarketDataSpannable also appends it after the number.
        override fun inputCellUnitString(): String? = L.getString(R.string.SHARES)

        override fun inputCellInputType(uiOrderConditionParam: UIOrderConditionParam) = InputType.TYPE_CLASS_NUMBER
        override fun inputCellPlaceHolderText(uiOrderConditionParam: UIOrderConditionParam): String = "1"
        override fun getInputCellInputFilters(uiOrderConditionParam: UIOrderConditionParam): List<IntegerMinMaxInputFilter> =
            listOf(IntegerMinMaxInputFilter(1..Int.MAX_VALUE - 1))

        override fun supportsMarketDataInitialValue() = true

        // Same flow as VOLUME's prefill, but it reads shortableSharesRaw and writes
        // shortableShares.
        override fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean {
            val conidEx = cellItem.uiOrderConditionParam.conditionCondIdEx ?: return false
            val record = Control.instance().getRecord(conidEx)
            record.shortableSharesRaw()?.let {
                val shortableShares = it.toInt()
                cellItem.uiOrderConditionParam.shortableShares = shortableShares
                cellItem.inputCellValueString = shortableShares.toString()
                return true
            }
            return false
        }

        // The builder starts empty and is returned as is when no raw value exists. Otherwise the
        // result is the locale-grouped count, a space and the unit, e.g. "12,000 " followed by the
        // shares word.
        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable {
            val builder = SpannableStringBuilder("")
            val raw = Control.instance().getRecord(item.uiOrderConditionParam.conditionCondIdEx).shortableSharesRaw() ?: return builder

            val vol = raw.toInt()
            val formattedVol = NumberFormat.getInstance(Locale.getDefault()).format(vol)

            builder.append(formattedVol).append(" ").append(inputCellUnitString())
            return builder
        }

        // Keeps only conidEx, valueOp and shortableShares.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(conidEx = orderConditionParam.conidEx, valueOp = orderConditionParam.valueOp, shortableShares = orderConditionParam.shortableShares)
    },
    /**
     * Fee rate condition, entered as a signed percentage like CHANGE_PERCENT.
     */
    FEE_RATE("FR", R.drawable.ic_search_cropped) {
        override fun itemViewType() = IConditionItem.ConditionItemType.CONDITION_CELL_TOOL_WITH_LABEL

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = L.getString(R.string.FEE_RATE)

        override fun conditionCellItemInputLabel(): String? = L.getString(R.string.FEE_RATE_IS)

        override fun availableConditionRowTitle(): String = L.getString(R.string.THE_FEE_RATE_OF)

        override fun isInputCellFilled(param: UIOrderConditionParam) = param.feeRatePercent != null

        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) { param.feeRatePercent = NumberUtils.stringToDouble(newValueString) }
        override fun getInputCellValue(param: UIOrderConditionParam) = NumberUtils.toStringAvoidExponential(param.feeRatePercent) ?: ""

        override fun inputCellInputType(uiOrderConditionParam: UIOrderConditionParam) = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL or InputType.TYPE_NUMBER_FLAG_SIGNED
        override fun inputCellUnitString() = "%"
        override fun inputCellPlaceHolderText(uiOrderConditionParam: UIOrderConditionParam) = "0.00"

        // Shows the record's fee rate text unchanged, or an empty string when it is null.
        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): SpannableString {
            val record = Control.instance().getRecord(item.uiOrderConditionParam.conditionCondIdEx)
            return SpannableString(record.feeRate() ?: "")
        }

        // Keeps only conidEx, valueOp and feeRatePercent.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(conidEx = orderConditionParam.conidEx, valueOp = orderConditionParam.valueOp, feeRatePercent = orderConditionParam.feeRatePercent)
    },
    /**
     * Instrument-traded condition: it starts with tradeSecType "ANY" and no operator, has no
     * selector, and overrides none of the input-cell members, so those keep their base defaults.
     */
    INSTRUMENTS_TRADED("INST_TRADED", R.drawable.ic_search_cropped) {
        override fun itemViewType() = IConditionItem.ConditionItemType.CONDITION_CELL_INSTRUMENT_TRADED

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(tradeSecType = "ANY", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = L.getString(R.string.INSTRUMENT_TRADED)

        override fun availableConditionRowTitle(): String = L.getString(R.string.AN_INSTRUMENT_IS_TRADED)

        override fun hasGteLteSelector() = false

        // Keeps only the trade symbol, exchange and security type; conidEx and valueOp are not
        // carried over.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam {
            return OrderConditionParam(tradeSymbol = orderConditionParam.tradeSymbol, tradeExchange = orderConditionParam.tradeExchange, tradeSecType = orderConditionParam.tradeSecType)
        }
    },
    /**
     * Daily P&L condition: an account metric entered as a whole number whose sign follows the
     * selected operator.
     */
    DAILY_PNL("DAILY_PNL", R.drawable.ic_chart_bars_cropped) {
        override val conditionUnitStringSource get() = ConditionUnitStringSource.MARKET_DATA

        override fun itemViewType() = IConditionItem.ConditionItemType.CONDITION_CELL_USER_METRICS

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = L.getString(R.string.DAILY_PNL)

        override fun availableConditionRowTitle(): String = L.getString(R.string.MY_DAILY_PNL_IS)

        override fun isInputCellFilled(param: UIOrderConditionParam) = param.dailyPnl != null

        // Whole numbers only; decimals such as "10.5" parse to null.
        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) { param.dailyPnl = newValueString.toIntOrNull() }
        override fun getInputCellValue(param: UIOrderConditionParam) = param.dailyPnl?.toString() ?: ""

        // With "<=" the keyboard allows a minus sign, since the filter then only accepts
        // negatives; with any other operator it is unsigned.
        override fun inputCellInputType(uiOrderConditionParam: UIOrderConditionParam) = if (uiOrderConditionParam.valueOp == "<=") (InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED) else InputType.TYPE_CLASS_NUMBER
        // The placeholder hints at the sign the filter will accept.
        override fun inputCellPlaceHolderText(uiOrderConditionParam: UIOrderConditionParam) = if (uiOrderConditionParam.valueOp == "<=") "-1" else "1"
        override fun getInputCellInputFilters(uiOrderConditionParam: UIOrderConditionParam): List<IntegerMinMaxInputFilter> {
            // "<=" allows only Int.MIN_VALUE..-1 (losses) and other operators only
            // 1..Int.MAX_VALUE, so zero is never accepted.
            return listOf(IntegerMinMaxInputFilter(if (uiOrderConditionParam.valueOp == "<=") (Int.MIN_VALUE..-1) else (1..Int.MAX_VALUE)))
        }

        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): SpannableStringBuilder {
            // Uses the P&L values in marketDataParam, not a contract record.
            return SharedUtils.getDailyPnlAndPercSpannable(context, item.marketDataParam.dailyPnl, item.marketDataParam.dailyPnlPercent)
        }

        override fun userMetricsHintText(): String = L.getString(R.string.DAILY_PNL_CONDITION_INPUT_CELL_HINT)

        // conidEx is forced to null because this condition is not tied to a contract.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(conidEx = null, valueOp = orderConditionParam.valueOp, dailyPnl = orderConditionParam.dailyPnl)

        // Returns false for DAILY_PNL, MARGIN_CUSHION and DATE_TIME; every other type keeps the
        // base value true.
        override fun toolSearchRequired(): Boolean {
            return false
        }

        // Keeps the stored value on the side of zero that the new operator's input filter accepts,
        // and updates the shown text to match.
        override fun changeConditionCellItemBasedOnNewSelectorValue(
            conditionCellItem: ConditionCellItem,
            isLessOrEqual: Boolean
        ): ConditionCellItem {
            val currentDailyPnl = conditionCellItem.uiOrderConditionParam.dailyPnl
            // Nothing to flip; the text is cleared so it matches the null value.
            if (currentDailyPnl == null) {
                conditionCellItem.inputCellValueString = ""
                return conditionCellItem
            }

            // Values that already fit the operator are kept, e.g. -200 with "<=" or 300 with ">=".
            // A value of 0 falls through and stays 0 after negation.
            if (isLessOrEqual && currentDailyPnl < 0 || !isLessOrEqual && currentDailyPnl > 0) {
                return conditionCellItem // already fine
            }

            // switch pos/neg. manage non-symmetric range of Int.
            val newDailyPnl = if (currentDailyPnl == Int.MIN_VALUE) Int.MAX_VALUE else currentDailyPnl * -1
            conditionCellItem.uiOrderConditionParam.dailyPnl = newDailyPnl
            conditionCellItem.inputCellValueString = newDailyPnl.toString()
            return conditionCellItem
        }
    },
    /**
     * Margin cushion condition: an account metric entered as a whole percentage.
     */
    MARGIN_CUSHION("MARGIN_C", R.drawable.ic_chart_bars_cropped) {
        override fun itemViewType() = IConditionItem.ConditionItemType.CONDITION_CELL_USER_METRICS

        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String) =
            UIOrderConditionParam(valueOp = "<=", contractTimeZoneString = contractTimeZoneString)

        override fun conditionCellItemHeader(): String = L.getString(R.string.MARGIN_CUSHION_MTA)

        override fun availableConditionRowTitle(): String = L.getString(R.string.MY_MARGIN_CUSHION_IS)

        override fun isInputCellFilled(param: UIOrderConditionParam) = param.marginCushionPercent != null

        override fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) { param.marginCushionPercent = newValueString.toIntOrNull() }
        override fun getInputCellValue(param: UIOrderConditionParam) = param.marginCushionPercent?.toString() ?: ""

        override fun inputCellInputType(uiOrderConditionParam: UIOrderConditionParam) = InputType.TYPE_CLASS_NUMBER
        override fun inputCellPlaceHolderText(uiOrderConditionParam: UIOrderConditionParam): String = "1"
        // Only 1 to 99 is accepted, so 0 and 100 are rejected.
        override fun getInputCellInputFilters(uiOrderConditionParam: UIOrderConditionParam): List<IntegerMinMaxInputFilter> =
            listOf(IntegerMinMaxInputFilter(1..99))
        override fun inputCellUnitString() = "%"

        override fun getMarketDataSpannable(item: ConditionCellItem, context: Context): SpannableString {
            // Shows marginCushion from marketDataParam as given, or an empty string when it is
            // null.
            return SpannableString(item.marketDataParam.marginCushion ?: "")
        }

        // Like DAILY_PNL, no contract is attached: only valueOp and marginCushionPercent are kept.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(conidEx = null, valueOp = orderConditionParam.valueOp, marginCushionPercent = orderConditionParam.marginCushionPercent)

        override fun toolSearchRequired(): Boolean {
            return false
        }
    },
    /**
     * Date-and-time condition, with no selector and no typed text input.
     */
    DATE_TIME("DATETIME", R.drawable.ic_clock_cropped) {
        override fun itemViewType() = IConditionItem.ConditionItemType.CONDITION_CELL_DATE_TIME

        // ZoneId.of throws DateTimeException for an invalid or unknown zone string.
        override fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UIOrderConditionParam {
            val timeZone = ZoneId.of(contractTimeZoneString)
            // "Tomorrow" is counted in the contract's zone, not the device's. For example, at
            // 23:30 on day D in that zone the default date is D+1, even if the device is already
            // on D+1.
            val tomorrow = ZonedDateTime.of(LocalDate.now(timeZone), LocalTime.now(timeZone), timeZone).toLocalDateTime().plusDays(1).toLocalDate()
            // New date conditions default to noon on that date.
            return UIOrderConditionParam(
                valueOp = "<=", contractTimeZoneString = contractTimeZoneString,
                date = tomorrow, time = LocalTime.NOON
            )
        }

        override fun conditionCellItemHeader(): String = L.getString(R.string.DATE_AND_TIME)

        override fun availableConditionRowTitle(): String = L.getString(R.string.AT_DATE_TIME)

        override fun hasGteLteSelector() = false

        // Filled once both date and time are set. There is no saveInputCellValue override, so
        // these fields are not written from the input-cell text.
        override fun isInputCellFilled(param: UIOrderConditionParam) = param.date != null && param.time != null

        // The result carries the moment only as utcEpochMillis plus valueOp, with no contract.
        override fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam) = OrderConditionParam(conidEx = null, valueOp = orderConditionParam.valueOp, utcEpochMillis = orderConditionParam.utcEpochMillis)

        override fun toolSearchRequired(): Boolean {
            return false
        }
    };

    abstract fun itemViewType(): IConditionItem.ConditionItemType

    abstract fun getInitialUIOrderConditionParam(contractTimeZoneString: String): UIOrderConditionParam

    abstract fun conditionCellItemHeader(): String

    open fun conditionCellItemInputLabel(): String? = null

    /**
     * Base value for types with no text input cell; INSTRUMENTS_TRADED and DATE_TIME keep it.
     */
    open fun getInputCellValue(param: UIOrderConditionParam): String? = null

    abstract fun availableConditionRowTitle(): String

    open fun hasGteLteSelector(): Boolean = true

    /**
     * Nullable: the base null is kept only by INSTRUMENTS_TRADED, which has no value to check.
     */
    open fun isInputCellFilled(param: UIOrderConditionParam): Boolean? = null

    /**
     * No-op by default, so text saved for INSTRUMENTS_TRADED or DATE_TIME changes nothing.
     */
    open fun saveInputCellValue(param: UIOrderConditionParam, newValueString: String) {}

    /**
     * -1 is the base value, kept by INSTRUMENTS_TRADED and DATE_TIME, which set no keyboard type.
     */
    open fun inputCellInputType(uiOrderConditionParam: UIOrderConditionParam): Int = -1

    open fun inputCellPlaceHolderText(uiOrderConditionParam: UIOrderConditionParam): String? = null

    open fun inputCellUnitString(): String? = null

    /**
     * Overrides return List<IntegerMinMaxInputFilter>, which fits because List is covariant,
     * provided IntegerMinMaxInputFilter is an InputFilter.
     */
    open fun getInputCellInputFilters(uiOrderConditionParam: UIOrderConditionParam): List<InputFilter>? = null

    /**
     * Returns true unless overridden: every contract-based type from LAST_PRICE to
     * INSTRUMENTS_TRADED keeps it.
     */
    open fun toolSearchRequired(): Boolean {
        return true
    }

    /**
     * Base value null for types that show no market data, here INSTRUMENTS_TRADED and DATE_TIME.
     */
    open fun getMarketDataSpannable(item: ConditionCellItem, context: Context): Spannable? = null

    /**
     * The base version returns the same instance, not a copy.
     */
    open fun getCleanOrderConditionParamForResult(orderConditionParam: OrderConditionParam): OrderConditionParam = orderConditionParam

    /**
     * NORMAL unless overridden; LAST_PRICE uses RECORD_CURRENCY and DAILY_PNL uses MARKET_DATA.
     */
    open val conditionUnitStringSource: ConditionUnitStringSource get() = ConditionUnitStringSource.NORMAL

    /**
     * Only LAST_PRICE can report false, while its rule lookup or trigger methods are still
     * pending.
     */
    open fun isReadyToDisplay(item: ConditionCellItem): Boolean {
        return true
    }

    /**
     * The base version prefills nothing and returns false; overriding types also return true from
     * supportsMarketDataInitialValue.
     */
    open fun tryPrefillInitialValueBasedOnCurrentMarketData(cellItem: ConditionCellItem): Boolean {
        return false
    }

    open fun supportsMarketDataInitialValue(): Boolean {
        return false
    }

    /**
     * The base version returns the item unchanged; only DAILY_PNL adjusts the value when the
     * operator changes.
     */
    open fun changeConditionCellItemBasedOnNewSelectorValue(conditionCellItem: ConditionCellItem, isLessOrEqual: Boolean): ConditionCellItem {
        return conditionCellItem
    }

    /**
     * Only DAILY_PNL supplies a hint; every other type returns null.
     */
    open fun userMetricsHintText(): String? {
        return null
    }

    companion object {
        /**
         * Scans the constants in order and returns the first whose key matches exactly; an unknown
         * key such as "FOO" falls back to LAST_PRICE instead of failing.
         */
        fun getByKey(key: String): OrderConditionType {
            return values().firstOrNull { it.key == key } ?: LAST_PRICE
        }
    }
}
