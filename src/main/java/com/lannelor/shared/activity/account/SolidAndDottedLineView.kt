/*
 * Draws a vertical line centered horizontally: a solid stroke from the top down to a fraction of
 * the view's height, then a column of filled dots toward the bottom. Colors, stroke width, dot
 * diameter and the solid fraction come from XML attributes, read once at construction with
 * theme-based defaults. onDraw reuses one Paint and one Path, switching style and color between
 * the two parts.
 */
package com.lannelor.shared.activity.account

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

import com.lannelor.shared.R
import com.lannelor.shared.util.BaseUIUtil

class SolidAndDottedLineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * These values, including the -1 placeholders below, stay in effect when the view is built
     * with null attrs, because initializeParameters then skips reading attributes.
     */
    var m_dottedColor = Color.GREEN
    var m_solidColor = Color.GREEN
    var m_solidWidth = -1F
    var m_dottedDiameter = -1F
    var m_ratio = -1.0
    val m_paint = Paint()
    val m_path = Path()

    init {
        initializeParameters(context, attrs)
    }

    fun initializeParameters(mContext: Context, attrs: AttributeSet?) {
        attrs?.also {
            val typedArray = mContext.obtainStyledAttributes(attrs, R.styleable.SolidAndDottedLineView)
            m_dottedColor =
                typedArray.getColor(R.styleable.SolidAndDottedLineView_dotted_color,
                    BaseUIUtil.getColorFromTheme(mContext, R.attr.borders_60))
            m_solidColor =
                typedArray.getColor(R.styleable.SolidAndDottedLineView_solid_color,
                    BaseUIUtil.getColorFromTheme(mContext, android.R.attr.textColorPrimary))
            m_solidWidth = typedArray.getDimension(R.styleable.SolidAndDottedLineView_solid_width,
                BaseUIUtil.convertDpToPx(1).toFloat())
            m_dottedDiameter =
                typedArray.getDimension(R.styleable.SolidAndDottedLineView_dotted_diameter, BaseUIUtil.convertDpToPx(3).toFloat())
            // The ratio defaults to 0.4, so a 100 px tall view gets a 40 px solid part.
            m_ratio = typedArray.getFloat(R.styleable.SolidAndDottedLineView_ratio, 0.4F).toDouble()
            typedArray.recycle()
        }

        // Set outside the attrs block so round stroke ends apply whether or not attributes were
        // given.
        m_paint.strokeCap = Paint.Cap.ROUND
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Drops one pixel from an odd width, so a 25 px wide view centers at 12 rather than 12.5.
        val mWidth = if (width % 2 == 1) width - 1 else width// make line in the center
        val mSolidHeight = (height * m_ratio).toFloat()
        // draw solid line
        m_paint.style = Paint.Style.STROKE
        m_paint.strokeWidth = m_solidWidth
        m_paint.color = m_solidColor
        m_path.moveTo(mWidth / 2.0F, 0F)
        m_path.lineTo(mWidth / 2.0F, mSolidHeight)
        canvas.drawPath(m_path, m_paint)
        // Reset so the next onDraw starts a fresh path instead of appending to this segment.
        m_path.reset()
        // draw dotted line
        val mCount = ((height - mSolidHeight - m_dottedDiameter / 2F) / (m_dottedDiameter * 2F)).toInt()
        // 点的个数
        m_paint.style = Paint.Style.FILL
        m_paint.color = m_dottedColor
        // The dot count is how many steps of twice the diameter fit below the solid part: height
        // 100, ratio 0.4 and diameter 6 give (100-40-3)/12 = 4 dots.
        var mCenterY = mSolidHeight + m_dottedDiameter / 2F
        for (i in 1..mCount) {  // 画 mCount 个圆形点
            // Each dot is drawn one diameter below mCenterY, so with a 40 px solid part and
            // diameter 6 the centers fall at 49, 61, 73 and 85.
            canvas.drawCircle(mWidth / 2F, mCenterY + m_dottedDiameter, m_dottedDiameter / 2F, m_paint)
            mCenterY += m_dottedDiameter * 2F
        }
    }
}
