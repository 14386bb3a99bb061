/*
 * Shows a one-step tooltip on the feedback icon that lets the user dismiss it or open the feedback
 * form. The base window reads the id and the intros, and it builds each bubble through
 * createToolTip.
 */
package com.lannelor.impact.feedback

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannelor.activity.base.BaseActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.ImpactBaseTooltipWindow
import com.lannelor.shared.ui.ImpactIntroData
import com.lannelor.shared.ui.tooltip.ImpactToolTip
import com.lannelor.shared.ui.tooltip.Tooltip
import com.lannelor.shared.util.BaseUIUtil
import utils.NamedLogger

class ImpactFeedbackTooltip(activity: BaseActivity<*>, contentView: View): ImpactBaseTooltipWindow(activity, contentView) {

    companion object{
        /**
         * Lets isShowing check a saved state to see whether this tooltip was open.
         */
        private const val ID = 1

        @JvmStatic
        fun isShowing(savedInstanceState: Bundle) = ImpactBaseTooltipWindow.isShowing(savedInstanceState, ID)
    }

    override fun createToolTip(toolTipData: ImpactIntroData): Tooltip {
        return FeedbackToolTip(m_activity, toolTipData)
    }

    private fun showFeedbackScreen() {
        dismiss()
        val activity = m_activity
        // startFeedbackForm is called only after this type check passes. Otherwise the tooltip
        // stays dismissed and an error is logged.
        if(activity is BaseActivity<*>) {
            activity.startFeedbackForm()
        } else {
            NamedLogger("ImpactFeedbackTooltip@" + hashCode()).err("Cannot start feedback as underlying activity is not a BaseActivity")
        }
    }

    override fun canceledOnTouchOutside() = true

    override val m_id: Int = ID

    /**
     * The single intro sits at the top end of impact_feedback_icon and highlights its target. Its
     * two callbacks are showFeedbackScreen and dismiss.
     */
    private val m_intros = listOf(
        ImpactIntroData(
            R.id.impact_feedback_icon,
            L.getWhiteLabeledString(R.string.IMPACT_FEEDBACK_TOOLTIP_DESCRIPTION_2, "\${mobileTws}"),
            L.getString(R.string.DISMISS_LABEL),
            L.getString(R.string.IMPACT_GIVE_FEEDBACK),
            Gravity.END or Gravity.TOP,
            highlightTarget = true,
            ::showFeedbackScreen,
            ::dismiss,
            "Feedback icon"
        )
    )

    override fun intros() = m_intros

    class FeedbackToolTip(context: Context, toolTipData: ImpactIntroData) :
        ImpactToolTip(context, toolTipData) {
        init {
            // The layout's title view is made visible and gets the white-labeled title, which uses
            // the same placeholder as the description.
            view().findViewById<TextView>(R.id.title).let{
                it.visibility = View.VISIBLE
                it.text = L.getWhiteLabeledString(R.string.IMPACT_FEEDBACK_TOOLTIP_TITLE_2, "\${mobileTws}")
            }
        }

        /**
         * Only the margin on the start side is kept. In RTL that is the base right margin, with
         * the left set to 0. In LTR it is the base left margin, with the right set to 0.
         */
        override fun getTooltipLayoutRightMargin(anchorViewRect: Rect?, margins: Rect?) =
            if (BaseUIUtil.isInRtl())
                super.getTooltipLayoutRightMargin(anchorViewRect, margins)
            else
                0

        override fun getTooltipLayoutLeftMargin(anchorViewRect: Rect?, margins: Rect?) =
            if (BaseUIUtil.isInRtl())
                0
            else
                super.getTooltipLayoutLeftMargin(anchorViewRect, margins)

        override fun getTooltipLayoutWidth(anchorViewWidth: Int) =
            ViewGroup.LayoutParams.WRAP_CONTENT

    }
}
