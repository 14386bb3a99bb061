/*
 * Shows one trade as a table cell with three text lines: the symbol with its exchange, a colored
 * detail line, and a short order description. The column tells the table which cell and header
 * layouts to inflate and which market data field ids to request, then hands each cell to
 * CustomTradeDetailsViewHolder. update runs once per row bind: it reads the Trade from a
 * TradesTableRow and fills every view, skipping rows of any other type. The detail line is built
 * in updateTradeDetailsAndDescription, where span offsets follow the order in which the parts are
 * appended.
 */
package com.lannelor.activity.trades

import amc.table.BaseTableRow

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ui.table.Column
import com.lannelor.shared.ui.table.IMktDataColumn
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import contract.SecType

import control.Side

import trades.Trade

import utils.SharedUtils

class CustomTradeDetailsColumn : Column(50,
    Gravity.START, -1, L.getString(R.string.TRADE)),
    IMktDataColumn {

    init {
        cellLayoutId(R.layout.custom_trade_details_cell)
        headerCellLayoutId(R.layout.trades_new_header_cell)
    }

    /**
     * Returns the fixed list of market data field ids this column asks for; the ids are passed
     * through as given, with no check or mapping here.
     */
    override fun getMktDataField(): Array<Int> {
        return arrayOf(
            6, 1, 17, 10,
            18, 2, 5, 12, 63, 39, 37
        )
    }

    override fun createViewHolder(view: View?): ViewHolder {
        return CustomTradeDetailsViewHolder(view)
    }

    companion object

    class CustomTradeDetailsViewHolder(view: View?) : ViewHolder(view) {
        val view = view
        /**
         * Every view lookup is nullable, so a layout that lacks an id leaves that line empty and
         * the row still binds.
         */
        val tvSymbExch: TextView? = view?.findViewById(R.id.tvSymbExch)
        val tvTradeDetailsAndDescription: TextView? = view?.findViewById(R.id.tvTradeDetailsAndDescription)
        val tvShortOrderDescription: TextView? = view?.findViewById(R.id.tvShortOrderDescription)
        val extPosHolder: TextView? = view?.findViewById(R.id.ext_pos_holder)
        override fun update(row: BaseTableRow?) {
            // Rows that are not TradesTableRow, or whose trade is null, are skipped and keep
            // whatever text the recycled cell already had.
            val trade = (row as? TradesTableRow)?.trade() ?: return
            val context = view?.context ?: return
            val exchangeText = BaseUIUtil.getExchangeForDisplay(context, SecType.get(trade.secType()),
                trade.listingExchange(),
                trade.exchange(),
                trade.directedExchange()
            )

            val symbol = BaseUtils.notNull((row as TradesTableRow).symbol)

            // The symbol is bold and everything after it, the space included, is shown at 70%
            // size; for symbol "AB" and exchange "X" the text "AB X" gets bold on 0..2 and small
            // on 2..4.
            val symbolExchangeText = SpannableStringBuilder(symbol).append(" ").append(exchangeText).apply {
                setSpan(StyleSpan(Typeface.BOLD), 0, symbol.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(
                    RelativeSizeSpan(0.7f),
                    symbol.length,
                    this.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            tvSymbExch?.text = symbolExchangeText
            BaseUIUtil.updateExtPosHolder(extPosHolder, trade.extPosHolder())
            updateTradeDetailsAndDescription(trade)

            val shortOrderDescription = trade.orderDescriptionWithoutContract()
            tvShortOrderDescription?.text = shortOrderDescription?:""
            // The line is hidden, not left blank, when there is no short description.
            tvShortOrderDescription?.visibility = if(BaseUtils.isNotNull(shortOrderDescription)) View.VISIBLE else View.GONE
        }
        fun updateTradeDetailsAndDescription(trade: Trade) {
            val descLine = ("")
            val orderDetails = SpannableStringBuilder(descLine)
            //put contract description  as first substring
            var contractDescription = if (BaseUtils.isNull(trade.contractDescription2()) && Config.INSTANCE.showCompanyName()) {
                trade.companyName()
            }else{
                trade.contractDescription2()
            }
            if (BaseUtils.isNotNull(contractDescription)) {
                orderDetails.append(contractDescription + "\n")
            }
            val side = if (trade.side() == null)  null else Side.get(trade.side())
            var sidetrade = side?.tradeActionName() ?: ""
            // A liquidation trade gets the abbreviation suffix and is never marked as pending fund
            // as well.
            if (trade.liquidationTrade()){
                sidetrade = ("$sidetrade(${L.getString(R.string.LIQUIDATION_TRADE_ABBREVATION)})")
            }else if (trade.isPendingFund()) {
                sidetrade = L.getString(R.string.SIDE_PENDING, sidetrade)
            }
            orderDetails.append("$sidetrade ")
            //set sub color for side  string
            view?.context?.let { context ->
                val substringColor = if (BaseUtils.isNotNull(contractDescription)) contractDescription!!.length + 1 else 0
                orderDetails.setSpan(ForegroundColorSpan(SharedUtils.getColorBySide(side?.code(), context)), substringColor, substringColor + sidetrade.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }


            val strSize = trade.size()
            if (null != strSize) {
                val strFormattedSize = trade.formattedSize()
                // The formatted size is used only when it is present and the side is an investment
                // side; in every other case the raw size is shown.
                val fSize = if (!BaseUtils.isNotNull(strFormattedSize)) strSize else  { if(side?.isInvestmentSide() == true) strFormattedSize else strSize }
                orderDetails.append("$fSize ")
            }

            val price = trade.price()
            if (null != price) {
                // The price part is left out entirely when price() is null.
                orderDetails.append(L.getString(R.string.AT_PRICE, price) + " ")
            }
            tvTradeDetailsAndDescription?.text = orderDetails
        }
    }

}
