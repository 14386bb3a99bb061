/*
 * Draws a price label with an arrow over one row of an option chain table, on top of the usual
 * dividers. A caller sets the row position and the text through update; each onDrawOver then draws
 * the label only if both are set, the table uses a FixedColumnTableLayoutManager, and the row is
 * currently visible. The paint and path are shared across draws and are recoloured and reset on
 * every pass.
 */
package com.lannelor.impact.options

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.table.DividerItemDecoration
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager
import com.lannelor.shared.util.BaseUIUtil

class ImpactOptionChainPriceItemDecorator(context: Context) : DividerItemDecoration(context) {
    /**
     * Adapter position of the row whose bottom edge gets the label; null hides the label.
     */
    private var m_positionToShow: Int? = null
    private var m_textToShow: String? = null
    private val m_paint: Paint
    private val m_path: Path
    private val m_backgroundColor: Int
    private val m_foregroundColor: Int
    private val m_padding: Float

    init {
        m_paint = Paint()
        m_path = Path()
        m_backgroundColor = BaseUIUtil.getColorFromTheme(context, R.attr.impact_fg_strong)
        m_foregroundColor = BaseUIUtil.getColorFromTheme(context, R.attr.colorOnPrimary)
        m_padding = L.getDimension(R.dimen.impact_xs)
        m_paint.setTextSize(L.getDimension(R.dimen.impact_paragraph_label_text_size))
        m_path.setFillType(Path.FillType.EVEN_ODD)
    }

    /**
     * Worked example, LTR: bottom 200, margin 0, divider 2 gives lineY 202; with text size 30 and
     * padding 4 the label spans 183 to 221, centred on lineY. With text width 50 the box runs from
     * 0 to 58, and the arrow tip sits at (83, 202).
     */
    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDrawOver(c, parent, state)
        val positionToShow: Int? = m_positionToShow
        if (positionToShow == null) {
            return
        }
        val intValue: Int = positionToShow
        val layoutManager: RecyclerView.LayoutManager? = parent.getLayoutManager()
        if (layoutManager !is FixedColumnTableLayoutManager) {
            return
        }
        val fixedColumnTableLayoutManager: FixedColumnTableLayoutManager = layoutManager
        val firstVisibleRow: Int = fixedColumnTableLayoutManager.firstVisibleRow()
        val lastVisibleRow: Int = fixedColumnTableLayoutManager.lastVisibleRow()
        if (intValue < firstVisibleRow || intValue > lastVisibleRow) {
            return
        }
        val textToShow: String? = m_textToShow
        if (textToShow == null) {
            return
        }
        // Maps the adapter position to a child index by subtracting the first visible row.
        val childAt = parent.getChildAt(intValue - firstVisibleRow)
        val marginLayoutParams: ViewGroup.MarginLayoutParams =
            childAt.getLayoutParams() as RecyclerView.LayoutParams
        val measureText: Float = m_paint.measureText(textToShow)
        val textSize: Float = m_paint.getTextSize()
        val bottom: Int = childAt.getBottom()
        val bottomMargin: Int = marginLayoutParams.bottomMargin
        val intrinsicHeight: Int = divider().getIntrinsicHeight()
        val lineY: Float = (bottom + bottomMargin + intrinsicHeight).toFloat()
        val halfTextSize: Float = textSize / 2
        val labelTop: Float = lineY - halfTextSize - m_padding
        val labelBottom: Float = textSize + labelTop + m_padding * 2
        var labelRight: Float
        val labelLeft: Float
        if (BaseUIUtil.isInRtl()) {
            // In RTL the box is pinned to the right edge and grows leftwards by the text width
            // plus padding on both sides.
            labelLeft = parent.getWidth() - (2 * m_padding + measureText)
            labelRight = parent.getWidth().toFloat()
        } else {
            labelRight = 2 * m_padding + measureText
            labelLeft = 0.0f
        }
        m_paint.setColor(m_backgroundColor)
        c.drawRect(labelLeft, labelTop, labelRight, labelBottom, m_paint)
        // The path is reused between draws, so without this reset earlier triangles would be drawn
        // again.
        m_path.reset()
        // the arrow starts at the label's inner edge
        if (BaseUIUtil.isInRtl()) {
            // In RTL the arrow grows out of the left side of the box, so its base is moved to
            // labelLeft.
            labelRight = labelLeft
        }
        m_path.moveTo(labelRight, labelTop)
        // The tip sits 25 pixels beyond the box, at its vertical middle, pointing away from the
        // edge the box is attached to.
        m_path.lineTo(labelRight + if (BaseUIUtil.isInRtl()) -25 else 25, halfTextSize + labelTop + m_padding)
        m_path.lineTo(labelRight, labelBottom)
        m_path.lineTo(labelRight, labelTop)
        m_path.close()
        c.drawPath(m_path, m_paint)
        m_paint.setColor(m_foregroundColor)
        c.drawText(
            textToShow,
            if (BaseUIUtil.isInRtl()) parent.getWidth() - measureText - m_padding else m_padding,
            labelBottom - 1.5f * m_padding,
            m_paint
        )
    }

    /**
     * Only stores the values; nothing here requests a redraw, so they show on the next onDrawOver.
     */
    fun update(positionToShow: Int?, textToShow: String?) {
        m_positionToShow = positionToShow
        m_textToShow = textToShow
    }
}
