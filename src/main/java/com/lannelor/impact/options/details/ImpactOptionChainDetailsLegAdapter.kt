/*
 * Shows the legs of an option combination as RecyclerView rows. Each row has the side word in a
 * colored span, then the size and contract description, then the side's price on a colored bubble.
 * The adapter owns a mutable list of Leg entries that setData replaces in full, and
 * updateUiFromRecord refreshes the row whose record changed. When editor actions are shown, each
 * row's delete, plus and minus buttons resolve the holder's current binding position and call back
 * into the adapter. The adapter changes the list or the leg size first, then invokes the
 * constructor listener, then notifies the row. When editor actions are hidden, those controls are
 * removed and the description gets a start margin instead.
 */
package com.lannelor.impact.options.details

import android.annotation.SuppressLint
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.handydsa.R
import com.lannelor.impact.options.ImpactOptionChainSubscription
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import contract.ConidEx
import control.Record
import control.Side
import utils.inflate

internal class ImpactOptionChainDetailsLegAdapter(
    private val m_hideEditorActions: Boolean,
    private val m_onDeleteLegClickedListener: (String) -> Unit,
    private val m_onLegSizeChangeListener: (ConidEx, Int) -> Unit
) : RecyclerView.Adapter<ImpactOptionChainDetailsLegAdapter.LegViewHolder>() {
    /**
     * Backing list, changed in place by setData and the delete and size handlers; the positions
     * passed to those handlers index straight into it.
     */
    private val m_legs: MutableList<Leg> = mutableListOf()

    /**
     * size is mutable so the plus and minus handlers can change it in place; the row shows the new
     * value on its next bind.
     */
    class Leg(
        val record: Record,
        val mode: ImpactOptionChainSubscription.Mode,
        var size: Int
    )

    class LegViewHolder(
        adapter: ImpactOptionChainDetailsLegAdapter,
        parent: ViewGroup
    ) : RecyclerView.ViewHolder(
        parent.inflate(R.layout.impact_option_details_bottom_sheet_leg_row)
    ) {
        private val m_deleteIV: ImageView = itemView.findViewById(R.id.delete_leg)
        private val m_plusMinusGroup: View = itemView.findViewById(R.id.impact_plus_minus_container)
        private val m_legDescriptionTV: TextView = itemView.findViewById(R.id.leg_description)
        private val m_legPriceTV: TextView = itemView.findViewById(R.id.leg_price)
        private val m_plus: View = m_plusMinusGroup.findViewById(R.id.size_plus)
        private val m_minus: View = m_plusMinusGroup.findViewById(R.id.size_minus)

        init {
            // Decided once per holder at creation, and the flag is fixed for the adapter, so all
            // holders of one adapter behave the same.
            if (adapter.m_hideEditorActions) {
                m_deleteIV.visibility = View.GONE
                m_plusMinusGroup.visibility = View.GONE
                // The cast requires the row's parent layout to give the description
                // MarginLayoutParams; otherwise it throws ClassCastException.
                val params = m_legDescriptionTV.layoutParams as ViewGroup.MarginLayoutParams
                params.marginStart = L.getDimensionPixels(R.dimen.impact_m)
                m_legDescriptionTV.layoutParams = params
            } else {
                m_deleteIV.setOnClickListener {
                    // bindingAdapterPosition is NO_POSITION while the item is being removed or is
                    // not yet laid out, so clicks in that window are ignored instead of indexing
                    // the list with -1.
                    val bp = bindingAdapterPosition
                    if (bp != RecyclerView.NO_POSITION) {
                        adapter.onDeleteLegButtonClicked(bp)
                    }
                }
                m_plus.setOnClickListener {
                    val bp = bindingAdapterPosition
                    if (bp != RecyclerView.NO_POSITION) {
                        adapter.onLegSizePlusLegButtonClicked(bp)
                    }
                }
                m_minus.setOnClickListener {
                    val bp = bindingAdapterPosition
                    if (bp != RecyclerView.NO_POSITION) {
                        adapter.onLegSizeMinusButtonClicked(bp)
                    }
                }
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(leg: Leg) {
            val side: String
            val backgroundResId: Int
            @ColorInt
            val color: Int
            val price: String?
            if (leg.mode == ImpactOptionChainSubscription.Mode.BUY) {
                side = Side.BUY_SIDE.name()
                color = BaseUIUtil.getColorFromTheme(m_legDescriptionTV, R.attr.impact_blue)
                // A buy leg shows the ask price and a sell leg shows the bid, each with its own
                // bubble drawable and color.
                price = leg.record.askPrice()
                backgroundResId = R.drawable.impact_bubble_ask
            } else {
                side = Side.SELL_SIDE.name()
                price = leg.record.bidPrice()
                color = BaseUIUtil.getColorFromTheme(m_legDescriptionTV, R.attr.impact_red)
                backgroundResId = R.drawable.impact_bubble_bid
            }
            val sideColored = SpannableString(side)
            // The span covers only the side word, and TextUtils.concat keeps spans, so in "<side>
            // 3 <description>" only the side word is colored.
            sideColored.setSpan(ForegroundColorSpan(color), 0, sideColored.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val size = leg.size
            // A null description becomes empty, so a size of 3 still renders as the side word
            // followed by "3 ".
            val contractDescription2 = leg.record.contractDescription2() ?: ""
            val description = "$size $contractDescription2"
            m_legDescriptionTV.text = TextUtils.concat(sideColored, " ", description)

            val contractPrice: CharSequence = ImpactUtils.combineValueAndCurrency(price, leg.record.currency())
            m_legPriceTV.text = contractPrice
            // The price row is hidden when combineValueAndCurrency returns empty text.
            m_legPriceTV.setVisibility(if (contractPrice.isEmpty()) View.GONE else View.VISIBLE)
            m_legPriceTV.setBackgroundResource(backgroundResId)
            m_legPriceTV.setTextColor(color)
        }
    }

    /**
     * The given legs are copied into the adapter's own list, and the whole list is redrawn.
     */
    fun setData(legs: List<Leg>) {
        m_legs.clear()
        m_legs.addAll(legs)
        notifyDataSetChanged()
    }

    /**
     * Records are matched with ==, so Record's equals decides the match. Only the first matching
     * leg is refreshed, and no match does nothing; return exits the whole method because
     * forEachIndexed is inline.
     */
    fun updateUiFromRecord(record: Record) {
        m_legs.forEachIndexed { index, leg ->
            if (leg.record == record) {
                notifyItemChanged(index)
                return
            }
        }
    }

    fun onDeleteLegButtonClicked(position: Int) {
        // The leg is removed before notifyItemRemoved so the item count is already smaller when
        // RecyclerView queries it; the listener receives the removed leg's conidExch string.
        val removed = m_legs.removeAt(position)
        m_onDeleteLegClickedListener.invoke(removed.record.conidExch())
        notifyItemRemoved(position)
    }

    /**
     * Size has no upper bound here; each click adds 1 and reports the new size.
     */
    fun onLegSizePlusLegButtonClicked(position: Int) {
        val leg = m_legs[position]
        leg.size += 1
        m_onLegSizeChangeListener.invoke(leg.record.conidExchObj(), leg.size)
        notifyItemChanged(position)
    }

    fun onLegSizeMinusButtonClicked(position: Int) {
        val leg = m_legs[position]
        // The minus button never takes size below 1: at size 1 the click changes nothing, fires no
        // callback and does not rebind.
        if (leg.size > 1) {
            leg.size -= 1
            m_onLegSizeChangeListener.invoke(leg.record.conidExchObj(), leg.size)
            notifyItemChanged(position)
        }
    }

    override fun getItemCount(): Int {
        return m_legs.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LegViewHolder {
        // The holder gets the adapter so it can read the hide flag and call the click handlers.
        return LegViewHolder(this, parent)
    }

    override fun onBindViewHolder(holder: LegViewHolder, position: Int) {
        holder.bind(m_legs[position])
    }
}
