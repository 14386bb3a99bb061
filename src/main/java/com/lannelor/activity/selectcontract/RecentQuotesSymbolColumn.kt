/*
 * Defines the instrument column of a quotes table. Each cell shows a symbol-and-exchange text, a
 * company logo, an external position holder and a company name. The column requests the SYMBOL,
 * SEC_TYPE and EXTERNAL_POSITION_HOLDER fields. SymbolViewHolder.update reads a row's record when
 * the row has one and falls back to the row's own market data otherwise. setCompanyLogo loads the
 * logo asynchronously from CompanyLogoLoader's cache and shows a placeholder when there is no
 * conid or no bitmap.
 */
package com.lannelor.activity.selectcontract

import amc.table.BaseTableRow
import amc.table.IRecordBasedRow
import android.graphics.Bitmap
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.impact.column.ImpactColumnNames
import com.lannelor.shared.activity.quotes.QuotesTableRow
import com.lannelor.shared.i18n.L
import com.lannelor.shared.logos.CompanyLogoLoader
import com.lannelor.shared.ui.table.BaseSymbolAddInfoViewHolder
import com.lannelor.shared.ui.table.IMktDataRow
import com.lannelor.shared.ui.table.MktDataColumn
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import com.connection.util.BaseUtils
import contract.ConidEx
import contract.SecType
import control.Record
import mktdata.MktDataField
import utils.S

class RecentQuotesSymbolColumn(title: String, weight: Int) :
    MktDataColumn(title, weight, Gravity.START, R.id.COLUMN_0, *arrayOf(ImpactColumnNames.symbolColumnName())) {

    /**
     * Uses a cell layout with an icon and extra info views, and the shared table header cell
     * layout.
     */
    init {
        cellLayoutId(R.layout.contract_and_addinfo_with_icon)
        headerCellLayoutId(R.layout.table_header_cell)
    }

    override fun columnName() = L.getString(R.string.INSTRUMENT)

    override fun createViewHolder(view: View?): ViewHolder = SymbolViewHolder(view)

    override fun getMktDataField(): Array<Int?>? {
        return arrayOf(MktDataField.SYMBOL, MktDataField.SEC_TYPE, MktDataField.EXTERNAL_POSITION_HOLDER)
    }

    /**
     * The header shows the short title, aligned with the column's gravity.
     */
    override fun setupHeader(view: TextView?) {
        view?.apply {
            text = shortTitle()
            gravity = align()
        }
    }

    /**
     * Each view lookup is null when the view is null or the layout lacks that id, so every later
     * use is a safe call.
     */
    class SymbolViewHolder(@JvmField val view: View?) : BaseSymbolAddInfoViewHolder(view) {
        @JvmField
        val m_icon: ImageView? = view?.findViewById(R.id.icon)
        @JvmField
        val m_extPosHolder: TextView? = view?.findViewById(R.id.ext_pos_holder)
        @JvmField
        val m_description: TextView? = view?.findViewById(R.id.DESCRIPTION)

        /**
         * A row that is not an IMktDataRow, or is auxiliary, only has its symbol text cleared. The
         * icon, position holder and description keep their old values.
         */
        override fun update(row: BaseTableRow) {
            (row as? IMktDataRow)?.takeIf { !row.auxiliary() }?.let { mktDataRow ->
                val record = (row as? IRecordBasedRow)?.record()
                val ex: ConidEx?
                val spannable = if (record is Record) {
                    // The record's conid-exchange object is preferred, with the row's own object
                    // used when it is null.
                    ex = record.conidExchObj() ?: mktDataRow.conidEx()
                    // A cash record shows its short symbol, while any other record shows its
                    // underlying. If that value is null, the row's symbol-only string is shown
                    // instead.
                    ImpactUtils.symbolExchangeSpannableForImpact(
                        view?.context,
                        (if (SecType.isCash(record.secTypeObj())) record.shortSymbol else record.underlying())
                            ?: mktDataRow.symbolOnlyString,
                        mktDataRow.getExchangeForDisplay(context())
                    )
                } else {
                    // Without a record, both the logo key and the text come from the row alone.
                    ex = mktDataRow.conidEx()
                    ImpactUtils.symbolExchangeSpannableForImpact(
                        view?.context, mktDataRow.symbolOnlyString,
                        mktDataRow.getExchangeForDisplay(context())
                    )
                }
                setCompanyLogo(ex, mktDataRow.secType())
                setSymbolText(S.notNull(spannable))
                m_extPosHolder?.also {
                    BaseUIUtil.updateExtPosHolder(it, mktDataRow.extPosHolder())
                }
                // The description is empty for rows that are not QuotesTableRow or that have no
                // company name.
                m_description?.text = (row as? QuotesTableRow)?.companyName() ?: ""
            } ?: setSymbolText("")
        }

        /**
         * A missing conid-exchange or a null conid shows the empty-company placeholder at once,
         * with no logo lookup.
         */
        fun setCompanyLogo(ex: ConidEx?, secType: String?) {
            if (ex == null || BaseUtils.isNull(ex.conid())) {
                m_icon?.setImageResource(R.drawable.logo_empty_company)
                return
            }

            // The icon's hashCode, or 0 when there is no icon view, is passed with the conid and
            // the white logo type.
            CompanyLogoLoader.instance().getCachedLogoByConid(
                ex.conid(), CompanyLogoLoader.CompanyLogoType.WHITE,
                m_icon?.hashCode() ?: 0
            ) { bitmap: Bitmap? ->
                bitmap?.also {
                    // When the callback gets a null bitmap, the icon falls back to the same
                    // placeholder as the no-conid case.
                    m_icon?.setImageBitmap(it)
                } ?: m_icon?.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }
}
