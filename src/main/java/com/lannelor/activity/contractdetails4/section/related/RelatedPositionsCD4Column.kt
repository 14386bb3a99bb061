/*
 * Symbol column for the related-positions table. For an open position, a row shows the symbol
 * followed by its P&L text in the base column's colour. For a zero position, it shows the symbol
 * with a localized closed marker in the theme's secondary text colour. MKT_FIELDS lists the
 * market-data fields that getMktDataField reports for this column.
 */
package com.lannelor.activity.contractdetails4.section.related

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel
import com.lannelor.activity.contractdetails2.BaseRelatedPositionColumn
import com.lannelor.activity.contractdetails2.RelatedPositionsTableRow
import com.lannelor.activity.contractdetails4.BottomSheetHeaderViewHolder
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ui.table.sort.Sorter
import com.lannelor.shared.util.BaseUIUtil
import mktdata.MktDataField

class RelatedPositionsCD4Column : BaseRelatedPositionColumn("rp.sy", 100,
    Gravity.START, ""
) {

    //@formatter:off
    @JvmField
    val MKT_FIELDS = arrayOf(
        MktDataField.SYMBOL, MktDataField.SEC_TYPE, MktDataField.CONTRACT_DESCRIPTION_1, MktDataField.CONTRACT_DESCRIPTION_2, MktDataField.CONTRACT_DESCRIPTION_4,
        MktDataField.DAILY_PNL, MktDataField.BASE_VALUE_CONVERSION, MktDataField.CURRENCY, MktDataField.POSITION,
    )
    //@formatter:on

    init {
        cellLayoutId(R.layout.cd4_related_positions_symbol_text_cell)
        cellResourceId(R.id.TEXT)
        headerCellLayoutId(R.layout.table_header_cell)

        // Rows are ordered by this column's text as strings.
        sorter(Sorter.STRING_SORTER)
    }

    override fun getText(relatedPositionsTableRow: RelatedPositionsTableRow, context: Context): CharSequence {
        val record = relatedPositionsTableRow.record()

        // The choice depends only on positionNotZero. A row with symbol XYZ and a zero position
        // renders as XYZ followed by a space and the localized CLOSED text in square brackets.
        return if (record.positionNotZero()) {
            // Gathers the record's P&L, market value and average price into the structure the
            // header's pnlText formats. When the config shows values in base currency, the
            // currency is passed as an empty string.
            val smd = BottomSheetToHeaderViewModel.PositionMktData(
                record.dailyPnl(),
                record.formattedUnrealizedPnl(),
                record.dailyPnlPercent(),
                record.unrealizedPnlPercent(),
                record.marketValue(),
                record.averagePrice(),
                BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), false),
                /* show base currency */
                if (Config.INSTANCE.showPositionValuesInBaseCurrency()) "" else record.currency(),
                record.hasBaseValueConversion(),
                record.priceRenderingHint()
            )

            TextUtils.concat(
                relatedPositionsTableRow.symbol,
                " ",
                BottomSheetHeaderViewHolder.pnlText(smd, context, true)
            )
        } else {
            relatedPositionsTableRow.symbol + " [" + L.getString(R.string.CLOSED) + "]"
        }
    }


    /**
     * Returns the base class colour for open positions and the theme's secondary_text colour for
     * closed ones, matching the two branches of getText.
     */
    override fun getTextColor(relatedPositionsTableRow: RelatedPositionsTableRow, context: Context): Int? {
        val record = relatedPositionsTableRow.record()

        var res: Int? = null
        if (record.positionNotZero()) {
            res = super.getTextColor(relatedPositionsTableRow, context)
        }
        else {
            res = BaseUIUtil.getColorFromTheme(context, R.attr.secondary_text)
        }

        return res
    }

    override fun getAccessibilityDescription() = "SYMBOL"

    override fun getMktDataField() = MKT_FIELDS

}
