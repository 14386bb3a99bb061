/*
 * Draws a downward arrow made of a vertical stem down the middle, two slanted head lines from the
 * stem's bottom out towards the left and right edges, and a small filled diamond at the joint.
 * Stroke colour, stroke width and head angle are read from styled attributes during construction.
 * onSizeChanged turns these values and the view size into the point fields, and onDraw only
 * connects those points. onDraw therefore depends on onSizeChanged having run first, because
 * reading an unset notNull field throws.
 */
package com.lannelor.activity.config

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import com.lannelor.handydsa.R
import com.lannelor.shared.util.BaseUIUtil.convertDpToPx
import com.lannelor.shared.util.BaseUIUtil.getColorFromTheme
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.properties.Delegates.notNull

class DownwardArrowView: View {

    private var m_point1X by notNull<Float>()
    private var m_point1Y by notNull<Float>()
    private var m_point2X by notNull<Float>()
    private var m_point2Y by notNull<Float>()
    private var m_point3X by notNull<Float>()
    private var m_point3Y by notNull<Float>()
    private var m_point4X by notNull<Float>()
    private var m_point4Y by notNull<Float>()

    private var m_diamondPoint1X by notNull<Float>()
    private var m_diamondPoint1Y by notNull<Float>()
    private var m_diamondPoint2X by notNull<Float>()
    private var m_diamondPoint2Y by notNull<Float>()
    private var m_diamondPoint3X by notNull<Float>()
    private var m_diamondPoint3Y by notNull<Float>()
    private var m_diamondPoint4X by notNull<Float>()
    private var m_diamondPoint4Y by notNull<Float>()
    /**
     * This value is read only in onSizeChanged, so a change made after layout appears only after
     * the next size change.
     */
    var arrowHeadRotationDegrees = 15.0

    /**
     * Kotlin runs all property initializers, including m_paint further down, before this body, so
     * initializeParameters can already set the paint.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initializeParameters(context, attrs)
    }

    fun initializeParameters(context: Context, attrs: AttributeSet?) {
        // Attributes are read by index 0, 1 and 2. A missing one falls back to the theme's
        // fg_tertiary colour, 1 dp or 15 degrees.
        val typedArray = context.obtainStyledAttributes(attrs, com.lannelor.shared.R.styleable.DownwardArrowView)

        try {
            // stroke color
            val strokeColor = typedArray.getColor(
                0,
                getColorFromTheme(context, R.attr.fg_tertiary)
            )
            // stroke width
            val strokeWidth = typedArray.getDimension(
                1,
                convertDpToPx(1).toFloat()
            )
            // arrow head rotation in degrees
            arrowHeadRotationDegrees = typedArray.getFloat(
                2, 15f).toDouble()

            m_paint.color = strokeColor
            m_paint.strokeWidth = strokeWidth
        } finally {
            // Recycling in finally returns the TypedArray even if a read throws, and it must not
            // be used afterwards.
            typedArray.recycle()
        }
    }

    /**
     * Asks for 24 dp on each side, or the background minimum if that is larger. resolveSize then
     * caps this at an AT_MOST limit or replaces it with an EXACTLY size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredWidth = convertDpToPx(24)
        val desiredHeight = convertDpToPx(24)

        val w = Math.max(desiredWidth, suggestedMinimumWidth)
        val h = Math.max(desiredHeight, suggestedMinimumHeight)

        setMeasuredDimension(
            View.resolveSize(w, widthMeasureSpec),
            View.resolveSize(h, heightMeasureSpec)
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // Half the stroke width. The diamond built below is a square with this side length, so it
        // scales with the stroke.
        val paddingHalf = m_paint.strokeWidth / 2f
        // Uses the width property rather than w and drops an odd last pixel (for example 49 → 48),
        // so every x position below is based on an even width.
        val w2 = if (width % 2 == 1) width - 1 else width
        // The two arrow head lines run from the bottom of the stem out to both sides; their outer
        // ends lie w2 * tan(arrowHeadRotationDegrees) above the bottom of the view.
        val diffHeight = (h - w2 * kotlin.math.tan(arrowHeadRotationDegrees * Math.PI / 180)).toFloat()
        // Half the diagonal of that square. A 3 px stroke gives paddingHalf 1.5 and about 1.06
        // here. With w2 = h = 48 and 15 degrees, diffHeight = 48 − 48 × tan 15° ≈ 48 − 12.86 =
        // 35.14.
        val halfDiamondDiagonal = paddingHalf / kotlin.math.sqrt(2.0).toFloat()

        // diamond shape points
        val diamondDiagonalHalf = paddingHalf / kotlin.math.sqrt(2.0).toFloat()
        // This equals 2 × sqrt(p² − p²/2) = p × √2, twice halfDiamondDiagonal, which is the
        // diamond's full vertical diagonal (about 2.12 for p = 1.5).
        val diamondY1 = 2f * sqrt(
            (paddingHalf.pow(2).toFloat() - diamondDiagonalHalf.pow(2).toFloat()).toDouble()
        ).toFloat()
        // point1 = top of the stem
        m_point1X = w2 / 2f
        m_point1Y = 0f
        // point2 = bottom of the stem
        m_point2X = w2 / 2f
        // The stem stops at the diamond's top corner rather than at h, so the stem ends where the
        // diamond begins.
        m_point2Y = h - diamondY1
        // point3 = right end of the arrow head
        m_point3X = w2 - halfDiamondDiagonal
        // Both head-line ends are moved inward by halfDiamondDiagonal and raised by the same
        // amount.
        m_point3Y = diffHeight - halfDiamondDiagonal
        // point4 = left end of the arrow head
        m_point4X = 0 + halfDiamondDiagonal
        m_point4Y = diffHeight - halfDiamondDiagonal
        // diamond point1 = bottom
        m_diamondPoint1X = w2 / 2f
        m_diamondPoint1Y = h.toFloat()
        // diamond point2 = right
        m_diamondPoint2X = w2 / 2f + halfDiamondDiagonal
        m_diamondPoint2Y = h - halfDiamondDiagonal
        // diamond point3 = top
        m_diamondPoint3X = w2 / 2f
        m_diamondPoint3Y = h - diamondY1
        // diamond point4 = left
        m_diamondPoint4X = w2 / 2f - halfDiamondDiagonal
        m_diamondPoint4Y = h - halfDiamondDiagonal
    }

    private val m_paint = Paint()
    private val m_path = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // draw stem
        m_paint.style = Paint.Style.STROKE
        // The paint is shared with the fill step below, so its style must be set back to STROKE on
        // every pass.
        m_path.moveTo(m_point1X, m_point1Y)
        m_path.lineTo(m_point2X, m_point2Y)

        // draw 2 arrow head stems
        m_path.moveTo(m_point2X, m_point2Y)
        m_path.lineTo(m_point3X, m_point3Y)
        // This moveTo is needed because the previous lineTo left the current point at point3. The
        // earlier moveTo only restates where the stem ended.
        m_path.moveTo(m_point2X, m_point2Y)
        m_path.lineTo(m_point4X, m_point4Y)
        canvas.drawPath(m_path, m_paint)
        // Resetting after each draw keeps the diamond, and the next frame, from adding onto the
        // lines already drawn.
        m_path.reset()

        // draw filled in diamond joint(w/ the width that was supposed to be the stroke)
        m_paint.style = Paint.Style.FILL
        m_path.moveTo(m_diamondPoint1X, m_diamondPoint1Y)
        m_path.lineTo(m_diamondPoint2X, m_diamondPoint2Y)
        m_path.lineTo(m_diamondPoint3X, m_diamondPoint3Y)
        m_path.lineTo(m_diamondPoint4X, m_diamondPoint4Y)
        // Closing joins the left corner back to the bottom, giving a four-sided area for FILL.
        m_path.close()
        canvas.drawPath(m_path, m_paint)
        m_path.reset()
    }
}
