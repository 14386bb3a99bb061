/*
 * Defines an abstract table column whose cells show a contract's symbol, a company logo and an
 * external position holder label. Its SymbolViewHolder builds each row's text. When the row is
 * backed by a Record, it prefers the record's backend symbol and contract id; otherwise it uses
 * the row's market data. In both cases ImpactUtils may append the exchange. The column requests
 * the symbol, sec type and external position holder market data fields. It calls setLayoutIds from
 * its initializer, so subclasses choose layouts while the column is being constructed.
 */
package com.lannelor.activity.selectcontract

import amc.table.BaseTableRow
import amc.table.IRecordBasedRow
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.impact.column.ImpactColumnNames
import com.lannelor.shared.logos.CompanyLogoLoader
import com.lannelor.shared.ui.table.BaseSymbolAddInfoViewHolder
import com.lannelor.shared.ui.table.IMktDataRow
import com.lannelor.shared.ui.table.MktDataColumn
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import com.connection.util.BaseUtils
import contract.ConidEx
import control.Record
import mktdata.MktDataField
import utils.S

/**
 * Cells use start gravity and the COLUMN_0 view id, and the symbol column name is passed as the
 * single extra name argument.
 */
abstract class SearchSymbolWithIconColumn constructor(title: String, align: Int) :
    MktDataColumn(
        title, align, Gravity.START or Gravity.LEFT,
        R.id.COLUMN_0,
        *arrayOf(ImpactColumnNames.symbolColumnName())
    ) {
    class SymbolViewHolder(@JvmField val view: View?) :
        BaseSymbolAddInfoViewHolder(view) {
        @JvmField
        val m_icon: ImageView? = view?.findViewById(R.id.icon)
        @JvmField
        val m_extPosHolder: TextView? = view?.findViewById(R.id.ext_pos_holder)
        /**
         * Rows that are not IMktDataRow, and auxiliary rows, only get their symbol text cleared;
         * the logo and holder label are not touched on that path.
         */
        override fun update(row: BaseTableRow) {
            if (row is IMktDataRow && !row.auxiliary()) {
                val data = row as IMktDataRow
                var title: CharSequence
                var ce: ConidEx?
                val record = if (row is IRecordBasedRow) row.record() else null
                // For record-backed rows the backend symbol wins over the plain symbol string, and
                // the record's contract id wins over the row's. The exchange check also uses the
                // record's trade eligibility, currency, holder and directed exchange.
                if (record != null && record is Record) {
                    if (record.impactBackendSymbol() != null) {
                        title = record.impactBackendSymbol()
                    } else {
                        title = data.getSymbolOnlyString()
                    }
                    ce = if (record.conidExchObj() != null) {
                        record.conidExchObj()
                    } else {
                        data.conidEx()
                    }
                    if (ImpactUtils.showExchange(
                            record.impactTradeEligible(), data.exchange(), data.secType(),
                            record.currency(),
                            record.extPosHolder(),
                            record.directedExchange(),
                            row.containsComboLegs()
                        )
                    ) {
                        // When the exchange is shown, the plain title is replaced by a spannable
                        // that combines the symbol with the row's display exchange.
                        val spannableString = ImpactUtils.symbolExchangeSpannableForImpact(
                            view?.context,
                            title,
                            data.getExchangeForDisplay(context())
                        )
                        title = spannableString
                    }
                } else {
                    title = data.getSymbolOnlyString()
                    ce = data.conidEx()
                    // Without a record, trade eligibility is passed as true and currency as null,
                    // so the exchange decision rests on the row's own market data alone.
                    if (ImpactUtils.showExchange(
                            true, data.exchange(), data.secType(), null,
                            data.extPosHolder(),
                            data.directedExchange(),
                            row.containsComboLegs()
                        )
                    ) {
                        val spannableString = ImpactUtils.symbolExchangeSpannableForImpact(
                            view?.context,
                            title,
                            data.getExchangeForDisplay(context())
                        )
                        title = spannableString
                    }
                }
                // The logo is looked up with whichever contract id the branch above chose, so
                // backend-supplied ids take effect here too.
                setCompanyLogo(ce, data.secType())
                setSymbolText(S.notNull(title))
                // The holder label view is optional in the layout; it is only updated when the
                // layout contains it.
                val externalPositionHolder = m_extPosHolder
                if (null != externalPositionHolder) {
                    BaseUIUtil.updateExtPosHolder(externalPositionHolder, data.extPosHolder())
                }
            } else {
                setSymbolText("")
            }
        }

        /**
         * A contract with a usable conid gets the cached white logo, and a null bitmap in the
         * callback falls back to the empty-company drawable. The icon view's hash code, or 0 when
         * there is no icon, is passed to the loader along with the request. A missing contract or
         * null conid shows the placeholder at once.
         */
        private fun setCompanyLogo(contract: ConidEx?, secType: String?) {
            if (null != contract && !BaseUtils.isNull(contract.conid())) {
                CompanyLogoLoader.instance().getCachedLogoByConid(
                    contract.conid(),
                    CompanyLogoLoader.CompanyLogoType.WHITE, m_icon?.hashCode() ?: 0
                ) { bitmap ->
                    if (null != bitmap) m_icon?.setImageBitmap(bitmap) else m_icon?.setImageResource(
                        R.drawable.logo_empty_company
                    )
                }
            } else {
                m_icon?.setImageResource(R.drawable.logo_empty_company)
            }
        }
    }

    /**
     * Called from the initializer, before a subclass's own property initializers have run, so
     * implementations must not read subclass properties.
     */
    abstract fun setLayoutIds()

    override fun createViewHolder(view: View): ViewHolder {
        return SymbolViewHolder(view)
    }

    override fun columnName(): String {
        return ImpactColumnNames.symbolColumnName()
    }

    init {
        setLayoutIds()
    }

    /**
     * These three fields cover what update reads from market data: symbol, sec type and external
     * position holder.
     */
    override fun getMktDataField(): Array<Int> {
        return arrayOf(
            MktDataField.SYMBOL,
            MktDataField.SEC_TYPE,
            MktDataField.EXTERNAL_POSITION_HOLDER
        )
    }

    /**
     * The header shows the short title, aligned with the column's alignment.
     */
    override fun setupHeader(hldr: TextView?) {
        if (null != hldr) {
            hldr.text = shortTitle()
            hldr.gravity = align()
        }
    }
}
