/*
 * Draws a horizontal color bar that runs from the theme's negative color through an
 * unselected-icon tint to its positive color. It is built from 100 slanted line segments drawn
 * with a 1dp stroke. The ValueAnimator is created once and used only as an ARGB interpolator:
 * onDraw sets its fraction for each segment and reads back the color, without ever starting it.
 */
package com.lannelor.impact.options.details

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import com.lannelor.handydsa.R
import com.lannelor.shared.util.BaseUIUtil

class ImpactOptionsLossReturnDividerView : View {
    private lateinit var m_valueAnimator: ValueAnimator
    private var m_endColor = 0
    private var m_middleColor = 0
    private var m_startColor = 0
    private lateinit var m_linePaint: Paint

    constructor(context: Context, attrs: AttributeSet?) : super(
        context,
        attrs
    ) {
        initialize(context)
    }

    private fun initialize(context: Context) {
        m_startColor = BaseUIUtil.getColorFromTheme(context, R.attr.negative)
        m_middleColor = BaseUIUtil.getColorFromTheme(context, R.attr.impact_fg_unselected_icon_tint)
        m_endColor = BaseUIUtil.getColorFromTheme(context, R.attr.positive)
        m_valueAnimator = ValueAnimator.ofArgb(
            m_startColor,
            m_middleColor,
            m_endColor
        )
        m_linePaint = Paint().apply {
            isAntiAlias = true
            strokeWidth = BaseUIUtil.convertDpToPx(1).toFloat()
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Insetting by half the stroke keeps the outer strokes inside the view: for a 3px stroke
        // and a 303px width, startX is 1.5, the usable width is 300 and each slice is 3px.
        val startX = m_linePaint.strokeWidth / 2f
        val usableWidth = width - 2f * startX
        val xIncrement = usableWidth / 100f
        for (i in 0 until 100) {
            // Dividing by 99 makes segment 0 take the start color and segment 99 the end color
            // exactly, while the width is still split into 100 slices.
            m_valueAnimator.setCurrentFraction(i / 99f)
            val colorForFraction = m_valueAnimator.animatedValue as Int
            m_linePaint.color = colorForFraction
            val offset = i * xIncrement
            // Each segment runs from the bottom-left to the top-right of its slice.
            canvas.drawLine(
                startX + offset, height.toFloat(), xIncrement + startX + offset, 0f, m_linePaint
            )
        }
    }
}
