/*
 * A text view used as a count badge. Its background switches between a rounded shape and a circle
 * depending on the text length, and it hides itself when the text is "0". The tint comes from a
 * theme attribute, which is either read from XML at construction or set later through
 * badgeColorAttr, whose setter reapplies the tint immediately.
 */
package com.lannelor.shared.ui

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.lannelor.shared.R
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

class CounterBadgeTextView : AppCompatTextView {

    /**
     * Holds a theme attribute id, not a color value, and the setter resolves it against the
     * current theme each time it is assigned.
     */
    var badgeColorAttr = 0
        set(value) {
            field = value
            backgroundTintList =
                ColorStateList.valueOf(BaseUIUtil.getColorFromTheme(context, value))
        }

    constructor(context: Context) : super(context) {
        initializeParameters(context, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initializeParameters(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initializeParameters(context, attrs)
    }

    private fun initializeParameters(context: Context, attrs: AttributeSet?) {

        attrs?.also {
            val ta = context.obtainStyledAttributes(it, R.styleable.CounterBadgeTextView)
            // Falls back to colorAccent when the XML omits badge_color_attr. This block only runs
            // when attrs is non-null, so the one-argument constructor sets no tint here.
            badgeColorAttr = ta.getResourceId(
                R.styleable.CounterBadgeTextView_badge_color_attr,
                R.attr.colorAccent
            )
            ta.recycle()
        }

    }

    override fun setText(text: CharSequence?, type: TextView.BufferType?) {
        super.setText(text, type)
        text?.also {

            // Example: "99" keeps the circle background, while "100" has three characters and gets
            // the rounded background.
            if (it.length > 2) {
                setBackgroundResource(R.drawable.tws_rounded_background)
            } else {
                setBackgroundResource(R.drawable.circle_bg)
            }

            // "0" hides the badge and any other text shows it. A null text skips this whole block,
            // so neither the background nor the visibility changes.
            visibility = if (BaseUtils.isNull(it) || BaseUtils.equals(it, "0")) {
                View.GONE
            } else {
                View.VISIBLE
            }
        }
    }

}
