/*
 * Shows a combo contract's legs as a vertical list: a header row, then one inflated row per leg,
 * each labelled with the leg's side and description and showing its absolute ratio as the
 * quantity. setLegs is the single entry point and is meant to be called repeatedly. While the legs
 * are incomplete, each call rebuilds every row. Once each leg of the parent has a description, the
 * rows are kept and later calls only refresh their market data. The header and row layouts can be
 * set by XML attributes, and a row layout may omit the market data views, which then stay null and
 * are skipped.
 */
package com.lannelor.activity.contractdetails4.section

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil
import contract.ContractInfo
import control.Record
import control.Side
import utils.inflate

class ContractDetails4LegsView : LinearLayout {
    private var m_headerlayout = R.layout.contract_details_4_leg_view_header  // resource id
    private var m_rowlayout = R.layout.contract_details_4_leg_view_row  // resource id
    /**
     * Holders for the rows currently shown, in leg order; they are replaced together with the
     * child views so the two stay in step.
     */
    private val m_legViews = ArrayList<LegViewHolder>()
    /**
     * Becomes true only when the number of legs with a non-empty description equals the parent's
     * legs() size; until then each setLegs call rebuilds the rows.
     */
    private var m_allLegsCreated = false
    /**
     * Key of the parent last passed to setLegs; a different key clears m_allLegsCreated so the
     * rows are rebuilt for the new contract.
     */
    private var m_prevConidEx: String? = null

    interface LegClickListener {
        fun onLegClick(legRec: Record)
    }

    /**
     * Binds one row view to its leg record. The description and quantity are set once here, a
     * click on the row reports m_record to the listener, and the four market data views are
     * exposed for setLegs to refresh. The desc and quantity views are used without null checks, so
     * every row layout needs them; the other four may be absent and stay null.
     */
    class LegViewHolder(val m_layout: View, desc: CharSequence, quantity: Int, val m_record: Record,
                        private val m_legClickListener: LegClickListener) {
        private val m_desc: TextView
        private val m_quantity: TextView
        val m_volume: TextView?
        val m_openInterest: TextView?
        val m_last: TextView?
        val m_changePerc: TextView?

        init {
            m_desc = m_layout.findViewById(R.id.desc)
            m_quantity = m_layout.findViewById(R.id.quantity)
            m_volume = m_layout.findViewById(R.id.volume)
            m_openInterest = m_layout.findViewById(R.id.open_interest)
            m_last = m_layout.findViewById(R.id.last)
            m_changePerc = m_layout.findViewById(R.id.change_percent)

            m_desc.setText(desc)
            m_quantity.setText(quantity.toString())
            m_layout.setOnClickListener { m_legClickListener.onLegClick(m_record) }
        }
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initialize()
        // Runs after initialize, so readAttribs can replace the default header and row layouts
        // before setLegs inflates them.
        readAttribs(attrs)
    }

    fun readAttribs(attrs: AttributeSet) {
        val ta = context.obtainStyledAttributes(attrs, R.styleable.ContractDetails4LegsView)
        try {
            // When an attribute is absent, the default leg layouts are kept.
            this.m_headerlayout = ta!!.getResourceId(R.styleable.ContractDetails4LegsView_legs_header_layout, R.layout.contract_details_4_leg_view_header)
            this.m_rowlayout = ta.getResourceId(R.styleable.ContractDetails4LegsView_legs_row_layout, R.layout.contract_details_4_leg_view_row)
        } finally {
            ta.recycle()
        }
    }

    fun initialize() {
        // Lets the LinearLayout run its own onDraw; the vertical orientation stacks the header
        // above the leg rows.
        setWillNotDraw(false)
        orientation = LinearLayout.VERTICAL
    }

    fun setLegs(parentRecord: Record, legClickListener: LegClickListener) {
        if (parentRecord.conidExch() != m_prevConidEx) {
            m_allLegsCreated = false
            m_prevConidEx = parentRecord.conidExch()
        }
        val legsList = parentRecord.getLegsList() as List<Record>
        if (!m_allLegsCreated) {
            val legViews = ArrayList<LegViewHolder>()
            var actualLegCount = 0
            for (legRec in legsList) {
                // Side and quantity both come from the leg's ratio in the parent: ratio -2 gives
                // the sell side label and quantity 2, and ratio 1 gives the buy side and quantity
                // 1; a ratio of 0 counts as buy.
                val ratio = parentRecord.conidExchObj().getLeg(legRec.conidExchObj()).ratio()
                val isBuy = ratio >= 0
                val desc = ContractInfo.getDescription(legRec)
                // A leg without a description still gets a row, with an empty description, but is
                // not counted, so the view stays incomplete and is rebuilt on the next call.
                if (desc != null && desc.length > 0) {
                    actualLegCount++
                }
                val rowView = inflate(m_rowlayout)
                legViews.add(LegViewHolder(rowView, TextUtils.concat(((if (isBuy) Side.BUY_SIDE else Side.SELL_SIDE).name()), " ", desc ?: ""), Math.abs(ratio), legRec, legClickListener))

            }
            // The count is compared with the parent's legs(), not with legsList, so a short legs
            // list also keeps the view incomplete.
            if (actualLegCount == parentRecord.conidExchObj().legs().size) {
                m_allLegsCreated = true
            }
            // Old rows and holders are dropped before the header is added, so the header is always
            // the first child and m_legViews matches the rows on screen.
            removeAllViews()
            m_legViews.clear()
            addView(inflate(m_headerlayout))
            for (legView in legViews) {
                m_legViews.add(legView)
                addView(legView.m_layout)
            }
            invalidate()
        }
        // Also runs right after a complete rebuild in this same call, so new rows get their data
        // at once.
        if (m_allLegsCreated) {
            for (legView in m_legViews) {
                val legRec = legView.m_record
                val volume = legView.m_volume
                if (volume != null) {
                    volume.text = legRec.volume()
                }
                val last = legView.m_last
                if (last != null) {
                    last.text = legRec.lastPrice()
                    // The background and text color of the last price follow the record's market
                    // data show mode, falling back to transparent black and the theme's primary
                    // text color.
                    val showMode = BaseUIUtil.getMktDataShowMode(legRec, legRec.getExchangeOrListingExchange(), false)
                    last.setBackgroundColor(
                            BaseUIUtil.getShowModeBgColor(
                                    showMode, L.getColor(R.color.transparent_black),
                                    false, last.context
                            )
                    )
                    last.setTextColor(
                            BaseUIUtil.getShowModeFgColor(
                                    showMode,
                                    BaseUIUtil.getColorFromTheme(last.context, R.attr.primary_text),
                                    false, last.context
                            )
                    )
                }
                val openInterest = legView.m_openInterest
                if (openInterest != null) {
                    openInterest.text = legRec.openInterest()
                }
                val changePerc = legView.m_changePerc
                if (changePerc != null) {
                    val perc = legRec.changePercent()
                    changePerc.text = perc
                    // The color is chosen from the change percent text itself.
                    changePerc.setTextColor(BaseUIUtil.getMarketTextColor(perc, changePerc.context))
                }
            }
        }
    }
}
