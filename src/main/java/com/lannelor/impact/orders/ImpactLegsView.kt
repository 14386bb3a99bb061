/*
 * A vertical list of combo legs, with one inflated row per leg showing the leg's side, its
 * absolute ratio and its description, and optionally its last price and change percent. Rows are
 * cached per combo and combo side. They are rebuilt on each call until every leg of the combo has
 * a non-empty description, and only then is market data filled in. When dots are enabled, onDraw
 * places a small ring at the start edge of each row and links the first and last rings with a
 * dotted line. Layout changes are passed up to a parent that caches measurements.
 */
package com.lannelor.impact.orders

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.lannelor.shared.R
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ui.component.IMeasureCacheInvalidate
import com.lannelor.shared.util.BaseUIUtil

import contract.ContractInfo

import control.Record
import control.Side

import kotlin.math.absoluteValue

import utils.inflate

class ImpactLegsView(context: Context?, attrs: AttributeSet?) : LinearLayout(context, attrs), IMeasureCacheInvalidate {
    private val m_ovalPaint: Paint = Paint()
    private val m_dottedLinePaint: Paint = Paint()
    /**
     * This is the dot diameter in pixels, used as both the width and the height of each ring.
     */
    private val m_dotHeight: Int = BaseUIUtil.convertDpToPx(8)
    /**
     * This is the horizontal inset of the rings from the start edge, mirrored in right-to-left
     * layouts.
     */
    private var m_dotStartPadding = 0f
    private var m_visibleDotColor = 0
    private var m_invisibleDotColor = 0
    private var m_showDots = true
    private var m_colorSide = true
    private var m_showMktData = false
    private var m_rowlayout = R.layout.impact_order_edit_leg_view
    private val m_legViews = ArrayList<LegViewHolder>()

    /**
     * The combo key and side from the last build; a change in either clears m_allLegsCreated.
     */
    private var m_prevConidEx: String? = null
    private var m_prevSide: Side? = null
    private var m_allLegsCreated = false

    /**
     * The row layout must contain R.id.text. The last-price and change-percent views are nullable
     * because a row layout may leave them out.
     */
    class LegViewHolder(val m_layout: View, name: CharSequence, val m_record: Record) {
        private val m_text: TextView
        val m_last: TextView?
        val m_changePerc: TextView?
        init {
            m_text = m_layout.findViewById(R.id.text)
            m_text.text = name
            m_last = m_layout.findViewById(R.id.last)
            m_changePerc = m_layout.findViewById(R.id.change_percent)
        }
    }

    /**
     * Without attributes the defaults apply: dots shown, sides colored, no market data, and the
     * default row layout.
     */
    fun readAttribs(attrs: AttributeSet?) {
        val a = context.obtainStyledAttributes(attrs, R.styleable.ImpactLegsView)
        try {
            m_showDots = a.getBoolean(R.styleable.ImpactLegsView_show_dots, true)
            m_colorSide = a.getBoolean(R.styleable.ImpactLegsView_color_side, true)
            m_showMktData = a.getBoolean(R.styleable.ImpactLegsView_show_mkt_data, false)
            m_rowlayout = a.getResourceId(R.styleable.ImpactLegsView_row_layout, R.layout.impact_order_edit_leg_view)
        } finally {
            a.recycle()
        }
    }

    private fun initialize() {
        // Without this call LinearLayout skips onDraw, and the dots would never be painted.
        setWillNotDraw(false)
        orientation = VERTICAL
        if (m_showDots) {
            m_dotStartPadding = BaseUIUtil.convertDpToPx(2).toFloat()
            m_visibleDotColor = BaseUIUtil.getColorFromTheme(this, R.attr.icon_tint)
            m_invisibleDotColor = BaseUIUtil.getColorFromTheme(this, android.R.attr.windowBackground)
            m_ovalPaint.style = Paint.Style.STROKE
            m_ovalPaint.color = m_visibleDotColor
            m_ovalPaint.isAntiAlias = true
            m_ovalPaint.strokeWidth = BaseUIUtil.convertDpToPx(1).toFloat()
            m_dottedLinePaint.color = m_visibleDotColor
            m_dottedLinePaint.isAntiAlias = true
            // The dashes are 1dp on and 2px off, which gives the dotted look of the connecting
            // line.
            val dashPathEffect = DashPathEffect(floatArrayOf(BaseUIUtil.convertDpToPx(1).toFloat(), 2f), 1f)
            m_dottedLinePaint.pathEffect = dashPathEffect
            m_dottedLinePaint.strokeWidth = BaseUIUtil.convertDpToPx(1).toFloat()
        }
    }

    init {
        initialize()
        readAttribs(attrs)
    }

    fun setLegs(parentRecord: Record) : Unit {
        // Callers with no combo side get BUY, so each leg's side follows the sign of its ratio
        // alone.
        setLegs(parentRecord, Side.BUY_SIDE)
    }

    /**
     * side indicates the side of the combo, used to know the leg side
     */
    fun setLegs(parentRecord: Record, side: Side) {
        // A different combo or combo side resets the cache, forcing the leg rows to be rebuilt
        // instead of reused.
        if (parentRecord.conidExch() != m_prevConidEx || side != m_prevSide) {
            m_allLegsCreated = false
            m_prevConidEx = parentRecord.conidExch()
            m_prevSide = side
        }
        val allLegs: List<Record> = parentRecord.getLegsList() as List<Record>
        if (!m_allLegsCreated) {
            val newViews = ArrayList<LegViewHolder>()
            var allParsed: Int = 0
            for (legContract in allLegs) {
                // Each leg's ratio comes from the parent combo's contract, matched by the leg's
                // own conidExch. The ratio's sign, combined with the combo side, gives the leg
                // side.
                val legInfo = parentRecord.conidExchObj().getLeg(legContract.conidExchObj())
                val ratio = legInfo.ratio()
                val legSide: SpannableString
                if (m_colorSide) {
                    val text: String
                    val color: Int
                    if (isSellLegSide(side, ratio)) {
                        text = Side.SELL_SIDE.name()
                        color = BaseUIUtil.getColorFromTheme(this, R.attr.impact_red)
                    } else {
                        text = Side.BUY_SIDE.name()
                        color = BaseUIUtil.getColorFromTheme(this, R.attr.impact_blue)
                    }
                    legSide = SpannableString(text)
                    legSide.setSpan(ForegroundColorSpan(color), 0, legSide.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    val legSideValue = if (isSellLegSide(side, ratio)) Side.SELL_SIDE else Side.BUY_SIDE
                    val text = legSideValue.name()
                    legSide = SpannableString(text)
                }
                val description = ContractInfo.getDescription(legContract)
                if (description != null && !description.isEmpty()) {
                    // Legs whose description is still missing are not counted, which keeps the
                    // cache open for a rebuild.
                    ++allParsed
                }
                val r = inflate(m_rowlayout)
                // A ratio of -2 on a BUY combo gives "SELL 2 " followed by the description. Only
                // the side word is colored.
                val fullText = TextUtils.concat(legSide, " ", ratio.absoluteValue.toString(), " ", description)
                val holder = LegViewHolder(r, fullText, legContract)
                newViews.add(holder)
            }
            // This compares against the leg count of the parent contract. If any description is
            // empty, the rows are rebuilt from scratch on the next call.
            if (allParsed == parentRecord.conidExchObj().legs().size)
                m_allLegsCreated = true

            // Old rows are dropped and replaced in one pass, so m_legViews and the child views
            // stay in the same order.
            removeAllViews()
            m_legViews.clear()
            for (legView in newViews) {
                m_legViews.add(legView)
                addView(legView.m_layout)
            }
            invalidate()
            // A new row set can change the height, so cached measurements up the hierarchy are
            // cleared.
            invalidateMeasureCache()
        }
        // Quotes are written only into a complete row set, so partly built rows never show market
        // data.
        if (m_showMktData && m_allLegsCreated) {
            for (leg in m_legViews) {
                leg.m_last?.text = leg.m_record.lastPrice()
                val changePercent = leg.m_record.changePercent()
                leg.m_changePerc?.text = changePercent
                val backResId = getChangeBackground(changePercent)
                // A return of 0 means the change is not numeric, so any earlier positive or
                // negative background is cleared.
                if (backResId != 0)
                    leg.m_changePerc?.setBackgroundResource(backResId)
                else
                    leg.m_changePerc?.background = null
                leg.m_changePerc?.setTextColor(SharedFactory.getUIUtil().getMarketTextColor(changePercent, context))
            }
        }
    }

    fun isSellLegSide(comboSide: Side, ratio : Int) : Boolean
    {
        // A BUY combo with ratio -1 gives a sell leg. A SELL combo with ratio 0 or 1 also gives a
        // sell leg. A SELL combo with ratio -1 gives a buy leg.
        return (comboSide == Side.BUY_SIDE && ratio < 0) || (comboSide == Side.SELL_SIDE && ratio >= 0)
    }

    /**
     * returns 0 if we shouldn't change bg color
     */
    fun getChangeBackground(changePercent: String?): Int {
        // A null or non-numeric change returns 0; otherwise the sign picks the negative or
        // positive drawable.
        if (changePercent == null || BaseUIUtil.isNotNumeric(changePercent))
            return 0

        return if (BaseUIUtil.isMarketValueDown(changePercent))
            R.drawable.impact_quotes_leg_negative
        else
            R.drawable.impact_quotes_leg_positive
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (m_showDots) {
            val dotsPos = ArrayList<FloatArray>()
            val startDotPos = FloatArray(2)
            val endDotPos = FloatArray(2)
            // In right-to-left layouts the dots sit at the right edge, inset by the padding plus
            // one dot diameter.
            val xPos = if (BaseUIUtil.isInRtl()) width - m_dotStartPadding - m_dotHeight else m_dotStartPadding
            val len = childCount
            for (i in 0 until len) {
                val v = getChildAt(i)
                // This centers the dot vertically on the row; v.y is the row's top within this
                // view.
                val yPos = v.height / 2 - m_dotHeight / 2 + v.y
                dotsPos.add(floatArrayOf(xPos, yPos))
                // The line runs between the centers of the first and last dots. With one row it
                // has zero length, and with no rows both ends stay at 0,0.
                if (i == 0) {
                    startDotPos[0] = xPos + m_dotHeight / 2
                    startDotPos[1] = yPos + m_dotHeight / 2
                }
                if (i == childCount - 1) {
                    endDotPos[0] = xPos + m_dotHeight / 2
                    endDotPos[1] = yPos + m_dotHeight / 2
                }
            }
            // draw line between start and end points
            canvas.drawLine(startDotPos[0], startDotPos[1], endDotPos[0], endDotPos[1], m_dottedLinePaint)
            for (curDotPos in dotsPos) {
                // Each ring is first filled with the window background so the dotted line does not
                // show through it, and then its outline is stroked.
                m_ovalPaint.style = Paint.Style.FILL
                m_ovalPaint.color = m_invisibleDotColor
                canvas.drawOval(curDotPos[0], curDotPos[1], curDotPos[0] + m_dotHeight, curDotPos[1] + m_dotHeight, m_ovalPaint)
                m_ovalPaint.style = Paint.Style.STROKE
                m_ovalPaint.color = m_visibleDotColor
                canvas.drawOval(curDotPos[0], curDotPos[1], curDotPos[0] + m_dotHeight, curDotPos[1] + m_dotHeight, m_ovalPaint)
            }
        }
    }

    override fun invalidateMeasureCache() {
        // This view holds no measure cache of its own; the call only reaches a parent that
        // implements the interface.
        if (parent is IMeasureCacheInvalidate) {
            (parent as IMeasureCacheInvalidate).invalidateMeasureCache()
        }
    }
}
