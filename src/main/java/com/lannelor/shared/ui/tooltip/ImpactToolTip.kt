/*
 * Shows an anchored tooltip whose description, skip label and next button come from an
 * ImpactIntroData. The constructor passes the theme's tooltip background color and the data's
 * gravity to Tooltip, and adds a border color only in the HSBC UI. The init block fills the
 * inflated layout and wires the two buttons to the data's click callbacks. The two overrides shape
 * how the anchor is highlighted and stop outside touches from closing the tooltip.
 */
package com.lannelor.shared.ui.tooltip

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView

import com.lannelor.shared.R
import com.lannelor.shared.ui.ImpactIntroData
import com.lannelor.shared.util.BaseUIUtil

import control.AllowedFeatures

open class ImpactToolTip(context: Context, toolTipData: ImpactIntroData) :
        Tooltip(context,
                R.layout.impact_tooltip,
                null,
                BaseUIUtil.getColorFromTheme(context, R.attr.tooltip_bg_color),
                toolTipData.gravity,
                false,
                null,
                true,
                if (AllowedFeatures.useHsbcUi()) BaseUIUtil.getColorFromTheme(context, R.attr.impact_border) else null) {
    init {
        // A clickable root consumes touches that land on the tooltip body, so they do not reach
        // views underneath.
        view().isClickable = true

        with(view().findViewById<TextView>(R.id.description)) {
            text = toolTipData.introDescription
        }

        with(view().findViewById<TextView>(R.id.skip_intro)) {
            text = toolTipData.negativeLabel
            // On the last intro the skip link is hidden and gets no listener, so only the next
            // button can be pressed.
            visibility = if (toolTipData.lastIntro) View.GONE else View.VISIBLE
            if (!toolTipData.lastIntro) {
                setOnClickListener { toolTipData.negativeClickListener?.invoke() }
            }
        }

        with(view().findViewById<Button>(R.id.next_intro)) {
            text = toolTipData.positiveLabel
            // On the last intro the next button calls negativeClickListener, the same callback the
            // skip link uses; positiveClickLister is only used on earlier intros.
            if (toolTipData.lastIntro) {
                setOnClickListener { toolTipData.negativeClickListener?.invoke() }
            } else {
                setOnClickListener { toolTipData.positiveClickLister?.invoke() }
            }
        }
    }

    /**
     * Starts from the anchor's on-screen visible bounds and stretches them toward the arrow: TOP
     * gravity grows the bottom by ARROW_HEIGHT, BOTTOM gravity moves the top up by it. For
     * example, bounds 100..200 with TOP become 100..200+ARROW_HEIGHT, and other vertical gravities
     * leave the bounds unchanged.
     */
    override fun highlightRect(anchor: View): Rect {
        return Rect().also {
            anchor.getGlobalVisibleRect(it)
            when (gravity() and Gravity.VERTICAL_GRAVITY_MASK) {
                Gravity.TOP -> it.bottom += ARROW_HEIGHT
                Gravity.BOTTOM -> it.top -= ARROW_HEIGHT
            }
        }
    }

    override fun allowDismissByOutSideTouch() = false

}
