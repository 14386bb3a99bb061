/*
 * Keeps the latest account-summary figures for a childless navigation-menu entry. Callers push one
 * value at a time through update, keyed by a ConidEx. Each key in CONIDS overwrites one or two
 * properties, and any other key is ignored. Raw keys are parsed from lblFormatted into Doubles,
 * formatted keys are stored as text, and the timestamp becomes a short date-time string. The
 * shared CASH_INV flag decides which of the two cash keys supplies cashText.
 */
package com.lannelor.impact.navigation

import account.AccountAnnotateData
import account.AccountDataMktWrapper
import com.lannelor.activity.navmenu.NavMenuItem
import contract.ConidEx
import utils.DateFormatHelper
import utils.S

/**
 * The type defaults to IMPACT_ACCOUNT_SUMMARY. With no children, the menu treats this item as a
 * leaf.
 */
class ImpactNavigationAccountSummaryItem(
    private val itemType: NavMenuItem.Type = NavMenuItem.Type.IMPACT_ACCOUNT_SUMMARY,
) : NavMenuItem {
    override fun getType(): NavMenuItem.Type = itemType


    override fun getChildren(): List<NavMenuItem>? = null
    override fun getChildCount(): Int = 0

    companion object {
        /**
         * Decides how the **Cash** section shall be displayed.\
         * **TRUE**  The raw cash value is negated and its text is taken from it; the "formatted" value is ignored\
         * **FALSE** The cash text is taken from the "formatted" value
         */
        @JvmField
        var CASH_INV = false

        /**
         * update has a branch for each of these keys, so a key added here needs a matching branch
         * there, or it falls into the empty else.
         */
        @JvmField
        val CONIDS = arrayOf(
            AccountDataMktWrapper.NET_LIQUIDATION_2_RAW,
            AccountDataMktWrapper.NET_LIQUIDATION_2_FORMATTED,
            AccountDataMktWrapper.INVESTED_RAW,
            AccountDataMktWrapper.INVESTED_FORMATTED,
            AccountDataMktWrapper.CASH_2_RAW,
            AccountDataMktWrapper.CASH_2_FORMATTED,
            AccountDataMktWrapper.FUNDS_ON_HOLD_2,
            AccountDataMktWrapper.BUYING_POWER_2_RAW,
            AccountDataMktWrapper.BUYING_POWER_2_FORMATTED,
            AccountDataMktWrapper.TIMESTAMP,
            AccountDataMktWrapper.COMPLIANCE_ANNOTATION,
        )
    }

    /**
     * Numbers start as NaN and texts as null (timestamp as "") until their key arrives. A failed
     * parse also yields NaN, so NaN means there is no usable value.
     */
    var netLiquidationValue: Double = Double.NaN
        private set
    var netLiquidationText: String? = null
        private set
    var investedValue: Double = Double.NaN
        private set
    var investedText: String? = null
        private set
    var cashValue: Double = Double.NaN
        private set
    var cashText: String? = null
        private set
    var cashOnHoldText: String? = null
        private set
    var buyingPowerValue: Double = Double.NaN
        private set
    var buyingPowerText: String? = null
        private set
    var timestamp: String = ""
        private set
    var accountAnnotateData: AccountAnnotateData? = null
        private set

    fun update(
        conidEx: ConidEx,
        lblValue: String?,
        lblFormatted: String?,
        data: AccountAnnotateData?,
    ) {
        when (conidEx) {
            AccountDataMktWrapper.NET_LIQUIDATION_2_RAW -> netLiquidationValue =
                lblFormatted.parseStringToDouble()

            AccountDataMktWrapper.NET_LIQUIDATION_2_FORMATTED -> netLiquidationText = lblFormatted

            AccountDataMktWrapper.INVESTED_RAW -> investedValue =
                lblFormatted.parseStringToDouble()

            AccountDataMktWrapper.INVESTED_FORMATTED -> investedText = lblFormatted

            AccountDataMktWrapper.CASH_2_RAW -> {
                cashValue = lblFormatted.parseStringToDouble()
                // With CASH_INV set, "1,234.5" parses to 1234.5, is negated to -1234.5, and
                // cashText becomes "-1234.5". This is Double.toString output, not locale
                // formatting. A NaN stays NaN and shows as "NaN".
                if (CASH_INV) {
                    cashValue *= -1.0
                    cashText = cashValue.toString()
                }
            }

            AccountDataMktWrapper.CASH_2_FORMATTED -> {
                // This skip keeps the formatted value from overwriting the negated text, whichever
                // of the two cash keys arrives last.
                if (!CASH_INV) {
                    cashText = lblFormatted
                }
            }

            AccountDataMktWrapper.BUYING_POWER_2_RAW -> buyingPowerValue =
                lblFormatted.parseStringToDouble()

            AccountDataMktWrapper.BUYING_POWER_2_FORMATTED -> buyingPowerText = lblFormatted

            AccountDataMktWrapper.TIMESTAMP -> timestamp = lblFormatted.parseStringToTimestamp()

            // Only this key stores the data argument. Every other key ignores it.
            AccountDataMktWrapper.FUNDS_ON_HOLD_2 -> {
                cashOnHoldText = lblFormatted
                accountAnnotateData = data
            }

            else -> {}
        }
    }

    /**
     * Commas are stripped first, so "1,234.50" gives 1234.5. Null or "" skips parsing and falls to
     * the trailing elvis as NaN. Non-numeric text such as "abc" is logged and also yields NaN.
     */
    fun String?.parseStringToDouble(): Double = try {
        this?.filterNot { it == ',' }?.takeIf { it.isNotEmpty() }?.toDouble()
    } catch (e: NumberFormatException) {
        S.err("Data for AccountSummary could not be parsed to Double. Fallback to NaN.")
        Double.NaN
    } ?: Double.NaN

    /**
     * "" or null becomes Long.MIN_VALUE, and so does unparseable text like "12.5" (after logging).
     * These fail the takeIf, as does a parsed "-5", so any negative result gives "". A
     * non-negative number is handed to DateFormatHelper.
     */
    fun String?.parseStringToTimestamp(): String = (try {
        this?.takeIf { it.isNotEmpty() }?.toLong()
    } catch (e: NumberFormatException) {
        S.err("Data for AccountSummary could not be parsed to Long. Fallback to MIN_VALUE.", e)
        null
    } ?: Long.MIN_VALUE)
        .takeIf { it >= 0 }?.let { DateFormatHelper.dateTimeShortFormat(it) } ?: ""

}
