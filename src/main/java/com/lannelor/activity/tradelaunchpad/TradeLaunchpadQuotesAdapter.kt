/*
 * Binds a list of market data records to quote cards in a RecyclerView and refreshes single rows
 * as records change. updateRecords replaces the whole list. updateFromRecord, called through
 * IRecordListenable, finds the changed record by conidExch and marks only that row for rebinding,
 * and onBindViewHolder then reads records[position]. The view holder fills in the symbol,
 * exchange, last price and change text. It then computes one market-data show mode that drives the
 * change colour, the indicator icon and the card background together. Tapping a card opens
 * contract details through the subscription's activity.
 */
package com.lannelor.activity.tradelaunchpad

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.handydsa.R
import com.lannelor.shared.md.IRecordListenable
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import contract.ContractDetailsOpenLogic
import control.MktDataAvailability
import control.Record
import utils.inflate
import utils.SharedUtils

internal class TradeLaunchpadQuotesAdapter(private val subscription: TradeLaunchpadQuotesSubscription) :
    RecyclerView.Adapter<TradeLaunchpadQuotesAdapter.ViewHolder>(), IRecordListenable {

    /**
     * This list is replaced wholesale by updateRecords, and its indices are the adapter positions
     * that updateFromRecord notifies.
     */
    var records: List<Record> = emptyList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(parent.inflate(R.layout.tws_trade_launchpad_quotes_item))
    }

    override fun getItemCount(): Int {
        return records.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.updateFromRecord(records[position])
    }

    fun updateRecords(records: List<Record>) {
        this.records = records
        // A full refresh is used because the new list may differ in size and order from the old
        // one.
        notifyDataSetChanged()
    }

    /**
     * The incoming record is not stored; it only picks which row to rebind. A record whose
     * conidExch is absent (indexOfFirst gives -1) is ignored, and with duplicates only the first
     * match is refreshed.
     */
    override fun updateFromRecord(record: Record) {
        val position = records.indexOfFirst {
            BaseUtils.equals(it.conidExch(), record.conidExch())
        }
        if (position != -1) {
            notifyItemChanged(position)
        }
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val symbol = itemView.findViewById<TextView>(R.id.symbol)
        private val exchange = itemView.findViewById<TextView>(R.id.exchange)
        private val change = itemView.findViewById<TextView>(R.id.change)
        private val lastPrice = itemView.findViewById<TextView>(R.id.last_price)
        private val mktDataIndicator = itemView.findViewById<ImageView>(R.id.mkt_data_indicator)

        fun updateFromRecord(record: Record) {
            val quote = SharedUtils.getShortSymbol(record)
            symbol.text = quote
            val exchangeOrListingExchange = record.getExchangeOrListingExchange()
            exchange.text = exchangeOrListingExchange
            // The exchange view is hidden when the value is null, so the symbol shows alone.
            exchange.isVisible = BaseUtils.isNotNull(exchangeOrListingExchange)
            lastPrice.text = TradeLaunchpadUtils.lastPrice(record)
            // This single show mode feeds setChangeAppearance, applyMarketDataIndicator and
            // applyBackground, which keeps the three consistent with each other.
            val col = BaseUIUtil.getMktDataShowMode(record, exchangeOrListingExchange, false)
            // changePercent decides colour and background, while the change text shown comes
            // separately from changeTextWithHalted.
            val htz = record.changePercent()
            val mkt = record.mktDataAvailability()
            change.text = TradeLaunchpadUtils.changeTextWithHalted(record)
            setChangeAppearance(col, htz, mkt)
            applyMarketDataIndicator(col)
            applyBackground(col, MktDataAvailability.isFrozen(mkt), htz)
            // The listener is reassigned on every bind, so a recycled holder opens the record it
            // currently shows.
            itemView.setOnClickListener {
                openContractDetails(record)
            }
        }

        private fun openContractDetails(rec: Record) {
            val helper = ContractDetailsOpenLogic()
            val activity: Activity? = subscription.activity()
            // Nothing opens when the subscription has no activity or when the activity is not a
            // FragmentActivity.
            if (activity is FragmentActivity) {
                helper.open(subscription.MdRequestHourglassState(), activity, rec.conidExch(), rec.secType())
            }
        }

        // Show mode 5 marks a market data error
        fun setChangeAppearance(mktDataShowMode: Int, htz: String?, mktDat: String?) {
            if (mktDataShowMode == 5) {
                change.visibility = View.VISIBLE
                change.setTextColor(BaseUIUtil.getColorFromTheme(change.context, R.attr.negative))
            } else if (BaseUtils.isNull(htz) || BaseUIUtil.isNotNumeric(htz)) {
                // INVISIBLE rather than GONE keeps the space for the change view, so the card
                // layout does not shift.
                change.visibility = View.INVISIBLE
            } else {
                change.visibility = View.VISIBLE
                change.setTextColor(BaseUIUtil.changeTextColor(mktDat, htz, change.context))
            }
        }

        fun applyMarketDataIndicator(mktDataShowMode: Int) {
            val drawableRes = BaseUIUtil.getMktDataIndicator(mktDataShowMode)
            // A resource id of 0 means this mode has no indicator, so the view is removed from
            // layout.
            if (drawableRes == 0) {
                mktDataIndicator.isGone = true
            } else {
                mktDataIndicator.isVisible = true
                mktDataIndicator.setImageResource(drawableRes)
            }
        }

        fun applyBackground(mktDataShowMode: Int, isFrozen: Boolean, htz: String?) {
            // The cases are checked in priority order: an error mode is negative, then frozen data
            // or a non-numeric percentage is neutral, and otherwise the direction of the change
            // decides. For example, a frozen quote that is down still gets the neutral background.
            val resId = if (mktDataShowMode == 5) {
                R.drawable.bg_quotes_panel_negative
            } else if (isFrozen || BaseUIUtil.isNotNumeric(htz)) {
                R.drawable.bg_quotes_panel_neutral
            } else if (BaseUIUtil.isMarketValueDown(htz)) {
                R.drawable.bg_quotes_panel_negative
            } else {
                R.drawable.bg_quotes_panel_positive
            }
            itemView.setBackgroundResource(resId)
        }

    }


}
