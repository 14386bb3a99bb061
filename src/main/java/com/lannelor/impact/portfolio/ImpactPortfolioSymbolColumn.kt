/*
 * Defines the portfolio symbol column and its view holder, which fills each row's symbol,
 * description, external position holder and icon area. The cell layout is picked once at
 * construction from AllowedFeatures.globalTrader(), and rows sort by string. update calls
 * setDescription and setIcons; both are open, so subclasses such as the cash column can replace
 * them. setupDescription applies text on the UI thread, and symbolString may append the exchange.
 */
package com.lannelor.impact.portfolio

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lannelor.activity.portfolio.BasePortfolioSymbolColumn
import com.lannelor.handydsa.R
import com.lannelor.impact.column.ImpactColumnNames
import com.lannelor.shared.ui.table.ContractAddInfoCellLayout
import com.lannelor.shared.ui.table.IMktDataColumn
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.ui.table.sort.Sorter
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import com.connection.util.BaseUtils
import contract.ConidEx
import control.AllowedFeatures
import mktdata.MktDataField
import portfolio.IPortfolioRow

open class ImpactPortfolioSymbolColumn(title: String, index: Int) :
    BasePortfolioSymbolColumn(title, index, R.layout.impact_symbol_header_cell, if(AllowedFeatures.globalTrader()) R.layout.global_market_data_contract_and_addinfo else R.layout.impact_market_data_contract_and_addinfo, ImpactColumnNames.symbolColumnName()), IMktDataColumn {

    init {
        sorter(Sorter.STRING_SORTER)
    }

    override fun createViewHolder(view: View): ViewHolder {
        return PortfolioContractDetailsViewHolder(view)
    }

    override fun setupHeader(view: TextView?) {
        view?.also {
            it.text = shortTitle()
            it.gravity = align()
        }
    }

    override fun getMktDataField(): Array<Int?> {
        return arrayOf(MktDataField.EXTERNAL_POSITION_HOLDER)
    }

    open inner class PortfolioContractDetailsViewHolder(private val view: View) :
        BasePortfolioContractDetailsViewHolder(view) {

        private val m_extPosHolder = view.findViewById<TextView>(R.id.ext_pos_holder)
        val m_icons: ContractAddInfoCellLayout? = view.findViewById(R.id.icon)
        val m_currencyFlag: ImageView? = view.findViewById(R.id.currency_flag)

        override fun update(pRow: IPortfolioRow) {
            description()?.also { setDescription(pRow, it) }

            val posHolder = pRow.extPosHolder()
            m_extPosHolder?.also { BaseUIUtil.updateExtPosHolder(it, posHolder) }
            // The symbol stretches to full width only when there is no holder view or no holder
            // value, so it shares the row only while a holder is shown.
            BaseUIUtil.setWidthToMatchParent(symbol(), m_extPosHolder == null || BaseUtils.isNull(posHolder))
            setIcons(pRow)
        }

        /**
         * Falls back to the position's company name, shown on a single line, when BaseUtils.isNull
         * reports the row description as missing. A present row description may wrap.
         */
        open fun setDescription(pRow: IPortfolioRow, descriptionTf: TextView) {
            with(pRow.getDescription()) {
                if(BaseUtils.isNull(this)) {
                    val position = pRow.position()
                    setupDescription(position?.companyName(), descriptionTf, true)
                } else {
                    setupDescription(this, descriptionTf, false)
                }
            }
        }

        /**
         * The default shows the icon area and hides the currency flag; the cash subclass replaces
         * this behaviour.
         */
        open fun setIcons(pRow: IPortfolioRow) {
            m_icons?.also { BaseUIUtil.visibleOrGone(it, true) }
            BaseUIUtil.visibleOrGone(m_currencyFlag, false)
        }

        fun setupDescription(description: String?, descriptionTf: TextView, singleLine: Boolean) {
            // If the context is not an Activity, nothing is applied and the text view keeps its
            // previous state.
            val activity = context() as? Activity
            activity?.runOnUiThread {
                if (BaseUtils.isNotNull(description)) {
                    descriptionTf.visibility = View.VISIBLE
                    descriptionTf.isSingleLine = singleLine
                    descriptionTf.text = description
                } else {
                    descriptionTf.visibility = View.GONE
                }
            }
        }

        override fun symbolString(pRow: IPortfolioRow): CharSequence {
            val symbol = super.symbolString(pRow)

            val position = pRow.position()
            // A missing position or conidex counts as not a combo.
            val isCombo = position?.conidex()?.let { value ->
                ConidEx(value).isCombo()
            } ?: false

            val impactTradeEligible = pRow.position()?.impactTradeEligible()
            val exchange = pRow.getExchangeOrListingExchange()
            val secTypeKey = pRow.secType()?.key()
            val currency = pRow.position()?.currency()
            val posHolder = pRow.extPosHolder()
            val directedExch = pRow.directedExchange()

            // All seven values feed ImpactUtils.showExchange. Only when it agrees is the symbol
            // rebuilt as a span carrying the display exchange; otherwise the plain symbol is
            // returned.
            if(ImpactUtils.showExchange(impactTradeEligible,
                    exchange, secTypeKey, currency, posHolder, directedExch, isCombo)) {
                return ImpactUtils.symbolExchangeSpannableForImpact(view.context, symbol, pRow.getExchangeForDisplay(context()))
            }

            return symbol
        }
    }
}
