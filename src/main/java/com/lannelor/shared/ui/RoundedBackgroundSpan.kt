package com.lannelor.shared.ui

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.style.ReplacementSpan
import kotlin.math.roundToInt

/**
 * A span that draws a rounded rectangle background for its text.
 *
 * This is a [ReplacementSpan] that customizes the appearance of text with a rounded
 * rectangle background and a specified text color.
 *
 * @property m_foregroundColor The color of the text itself.
 * @property m_backgroundColor The color of the rounded rectangle background.
 * @property m_cornerRadius The radius of the corners for the background rectangle.
 */
class RoundedBackgroundSpan(
    private val m_foregroundColor: Int,
    private val m_backgroundColor: Int,
    private val m_cornerRadius: Float
): ReplacementSpan() {

    // Calculates the width of the background span
    override fun getSize(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int,
        fm: Paint.FontMetricsInt?)
    : Int {
        // The span's width is the text's own measured width, rounded to whole pixels, so the
        // background adds no horizontal padding beyond the glyphs.
        return measureText(paint, text, start, end).roundToInt()
    }

    override fun draw(
        canvas: Canvas,
        text: CharSequence,
        start: Int,
        end: Int,
        x: Float,
        top: Int,
        y: Int,
        bottom: Int,
        paint: Paint
    ) {
        // Calculate bounds for the rounded rectangle.
        val left = x
        // Measured the same way as getSize, so the rectangle matches the width reserved for the
        // span, up to rounding.
        val right = x + measureText(paint, text, start, end)

        // Draw the rounded rectangle background
        val textBackgroundBounds = RectF(left, top.toFloat(), right, bottom.toFloat())
        // The shared paint's colour is overwritten here and again for the text, so the caller's
        // paint leaves this method with the foreground colour.
        paint.color = m_backgroundColor
        canvas.drawRoundRect(textBackgroundBounds, m_cornerRadius, m_cornerRadius, paint)

        // Draw the text
        paint.color = m_foregroundColor
        // Text is drawn after the rectangle so it sits on top; y is the baseline, while top and
        // bottom bound the whole line.
        canvas.drawText(text.toString(), start, end, x, y.toFloat(), paint)
    }

    private fun measureText(
        paint: Paint,
        text: CharSequence,
        start: Int,
        end: Int
    ) = paint.measureText(text, start, end)

}
