/*
 * A text view that shows white-labeled text built by CL from a tag placeholder, optionally
 * preceded by an icon sized to the text. Initialization reads the text_only attribute, sets the
 * text, and, unless the view is text-only, attaches a square left compound drawable. setIconTint
 * later recolors that same drawable.
 */
package com.lannelor.shared.ui

import android.content.Context
import android.util.AttributeSet
import androidx.annotation.ColorRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.lannelor.shared.R
import lang.CL

class GTWhiteLabeledLogoView : AppCompatTextView {

    constructor(context: Context) : super(context) {
        init(null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(attrs)
    }

    private fun init(attrs: AttributeSet?) {
        var textOnly = false

        // With null attrs the attribute defaults to false. Recycling in finally releases the typed
        // array even if reading throws.
        context.obtainStyledAttributes(attrs, R.styleable.GTWhiteLabeledLogoView).also {
            try {
                textOnly = it.getBoolean(R.styleable.GTWhiteLabeledLogoView_text_only, false)
            } finally {
                it.recycle()
            }
        }

        text = CL.applyAllWhiteLabeledTags("\${mobileTws}")

        if (!textOnly) {
            val leaf = AppCompatResources.getDrawable(context, R.drawable.ib_icon)!!
            val space = resources.getDimensionPixelSize(R.dimen.impact_s)
            // Example: with a text size of 40px and impact_s of 8px, the icon is 48px square and
            // is followed by the same 8px of padding.
            val iconSize = textSize.toInt() + space
            // setCompoundDrawables uses the drawable's bounds as given, so the bounds must be set
            // before attaching it.
            leaf.setBounds(0, 0, iconSize, iconSize)
            setCompoundDrawables(leaf, null, null, null)
            compoundDrawablePadding = space
        }
    }

    fun setIconTint(@ColorRes colorId: Int) {
        val drawables = compoundDrawables
        // Does nothing when there is no left drawable, for example when text_only was true.
        if (drawables.size == 0 || drawables[0] == null)
            return
        // mutate gives this view its own drawable state, so the tint does not spread to other
        // users of the same resource.
        val drawableIcon = drawables[0].mutate()
        drawableIcon.setTint(ContextCompat.getColor(context, colorId))
        setCompoundDrawables(drawableIcon, null, null, null)
    }
}
