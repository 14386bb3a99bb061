/*
 * Draws one straight line between two points, each given as a percentage of the view's width and
 * height. The init block reads the styled attributes into the percent fields and the stroke paint
 * before any layout happens. onSizeChanged turns the percentages into pixel coordinates and
 * rebuilds the path, and onDraw only strokes that cached path, so nothing is drawn until a size
 * has been assigned.
 */
package com.lannelor.shared.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.lannelor.shared.R
import com.lannelor.shared.util.BaseUIUtil
import kotlin.properties.Delegates.notNull
import kotlin.ranges.coerceIn

class TwsCustomLineView(
    context: Context,
    attributeSet: AttributeSet?
) : View(
    context, attributeSet
) {

    // Path for the line
    private val m_path = Path()

    // Paint for the outline
    private val m_paint = Paint()

    /**
     * Percent values run from 0 to 100; the defaults give a line from the bottom-left corner to
     * the top-right corner.
     */
    private var m_point1WidthPercent: Float by notNull()
    private var m_point1HeightPercent: Float by notNull()
    private var m_point2WidthPercent: Float by notNull()
    private var m_point2HeightPercent: Float by notNull()
    private var m_isAutoMirrored: Boolean by notNull()


    init {
        initializeParameters(context, attributeSet)
    }

    private fun initializeParameters(context: Context, attributeSet: AttributeSet?) {
        val ta = context.obtainStyledAttributes(attributeSet, R.styleable.TwsCustomLineView)
        try {

            val lineColor = ta.getColor(R.styleable.TwsCustomLineView_line_color,
                BaseUIUtil.getColorFromTheme(context, R.attr.borders))
            val lineWidth = ta.getDimension(R.styleable.TwsCustomLineView_line_width,
                BaseUIUtil.convertDpToPx(1).toFloat())

            m_point1WidthPercent = ta.getFloat(R.styleable.TwsCustomLineView_point_1_width_percent, 0f)
            m_point1HeightPercent = ta.getFloat(R.styleable.TwsCustomLineView_point_1_height_percent, 100f)

            m_point2WidthPercent = ta.getFloat(R.styleable.TwsCustomLineView_point_2_width_percent, 100f)
            m_point2HeightPercent = ta.getFloat(R.styleable.TwsCustomLineView_point_2_height_percent, 0f)
            
            m_isAutoMirrored = ta.getBoolean(R.styleable.TwsCustomLineView_is_auto_mirrored, false)

            // Then set paint
            m_paint.apply {
                color = lineColor
                strokeWidth = lineWidth
                style = Paint.Style.STROKE
            }
        } finally {
            // Recycling in finally releases the typed array even if reading an attribute throws.
            ta.recycle()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The minimum size is 24dp unless the suggested minimum from the background or minWidth is
        // larger.
        val minW: Int = BaseUIUtil.convertDpToPx(24).coerceAtLeast(suggestedMinimumWidth)

        val minH: Int = BaseUIUtil.convertDpToPx(24).coerceAtLeast(suggestedMinimumHeight)

        // Measure dimension based on min size and measurement specs
        val w: Int = resolveSize(minW, widthMeasureSpec)
        val h: Int = resolveSize(minH, heightMeasureSpec)
        setMeasuredDimension(w, h)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Values are clamped to 0..100 first, so 25 on a 200px width gives 50px, and 150 is
        // treated as 100.
        var point1X = m_point1WidthPercent.coerceIn(0f, 100f) * w.toFloat() / 100
        val point1Y = m_point1HeightPercent.coerceIn(0f, 100f) * h.toFloat() / 100

        var point2X = m_point2WidthPercent.coerceIn(0f, 100f) * w.toFloat() / 100
        val point2Y = m_point2HeightPercent.coerceIn(0f, 100f) * h.toFloat() / 100

        // Mirroring needs both RTL layout and the flag; on a 200px width, x = 50 becomes 150.
        if (BaseUIUtil.isInRtl() && m_isAutoMirrored) {
            point1X = w.toFloat() - point1X
            point2X = w.toFloat() - point2X
        }

        // Resetting drops the line built for the previous size.
        m_path.reset()
        m_path.moveTo(point1X, point1Y)
        m_path.lineTo(point2X, point2Y)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // Now that we have the path, draw the outline of it
        canvas.drawPath(m_path, m_paint)
    }
}
