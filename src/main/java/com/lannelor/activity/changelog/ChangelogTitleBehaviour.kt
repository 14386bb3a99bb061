/*
 * Animates a title TextView in a CoordinatorLayout as the AppBarLayout scrolls. On each app bar
 * change it turns the absolute offset into a fraction of the total scroll range. It then sets the
 * child's margins, max lines and text size between expanded and collapsed values, taking geometry
 * from tvTitleSource and the toolbar. Work is skipped while the offset stays the same.
 */
package com.lannelor.activity.changelog

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.TwsToolbar
import com.lannelor.shared.util.BaseUIUtil
import com.google.android.material.appbar.AppBarLayout

class ChangelogTitleBehaviour(val context: Context, attrs: AttributeSet?) : CoordinatorLayout.Behavior<TextView>(context, attrs) {

    private var m_collapsedTitleTextSizePx: Int = L.getDimensionPixels(R.dimen.changelog_title_collapsed_text_size)
    private var m_expandedTitleTextSizePx: Int = L.getDimensionPixels(R.dimen.changelog_title_expanded_text_size)
    private var m_collapsedMaxLines: Int = L.getInteger(R.integer.changelog_title_collapsed_max_lines)
    private var m_expandedMaxLines: Int = L.getInteger(R.integer.changelog_title_expanded_max_lines)
    /**
     * Holds -1 until the first app bar change supplies totalScrollRange.
     */
    private var m_maxOffset: Int = -1
    private var m_currentOffsetAbs: Float = 0.0f
    /**
     * Null before the first update, so the first callback always lays the title out.
     */
    private var m_lastOffset: Float? = null

    override fun layoutDependsOn(parent: CoordinatorLayout, child: TextView, dependency: View): Boolean = dependency is AppBarLayout

    override fun onDependentViewChanged(parent: CoordinatorLayout, child: TextView, dependency: View): Boolean {

        if (dependency is AppBarLayout) {
            m_currentOffsetAbs = Math.abs(dependency.getY())
            m_maxOffset = dependency.totalScrollRange
        }

        if (m_lastOffset == null || m_lastOffset != m_currentOffsetAbs) {

            m_lastOffset = m_currentOffsetAbs

            val toolbar = parent.findViewById<TwsToolbar>(R.id.twsToolbar0)!!
            val tvTitle = parent.findViewById<TextView>(R.id.tvTitleSource)!!

            // This is the collapsed fraction, 0 expanded and 1 fully scrolled. Offset 150 of range
            // 300 gives 0.5, with a reverted value of 0.5. The min and max clamps below keep both
            // within 0 to 1.
            val offsetPercent = m_currentOffsetAbs / m_maxOffset
            val revertedOffsetPercent = 1 - offsetPercent

            val translationTop = (tvTitle.layoutParams as ViewGroup.MarginLayoutParams).topMargin * Math.max(revertedOffsetPercent, 0f)
            val marginStart = (tvTitle.layoutParams as ViewGroup.MarginLayoutParams).marginStart + toolbar.actionButtonSize() * Math.min(offsetPercent, 1f)
            // The end margin shrinks from the free width beside tvTitleSource plus 10dp when
            // expanded to just 10dp when collapsed.
            val marginEnd = Math.max(revertedOffsetPercent, 0f) * (parent.width - tvTitle.width - BaseUIUtil.convertDpToPx(10)) + BaseUIUtil.convertDpToPx(10)
            val marginBottom = parent.height - (tvTitle.layoutParams as ViewGroup.MarginLayoutParams).topMargin - (tvTitle.height * Math.max(revertedOffsetPercent, 0f))

            (child.layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = translationTop.toInt()
                setMarginStart(marginStart.toInt())
                setMarginEnd(marginEnd.toInt())
                bottomMargin = marginBottom.toInt()
                child.layoutParams = this
            }

            // The collapsed line limit applies only at exact full collapse; any partial scroll
            // keeps the expanded limit.
            if (m_currentOffsetAbs == m_maxOffset.toFloat())
                child.maxLines = m_collapsedMaxLines
             else
                child.maxLines = m_expandedMaxLines

            // Size moves linearly from expanded to collapsed: with 30px and 20px and a reverted
            // value of 0.5, the size is 25px.
            child.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((m_expandedTitleTextSizePx - m_collapsedTitleTextSizePx) * Math.max(revertedOffsetPercent, 0f)) + m_collapsedTitleTextSizePx)

            // True tells CoordinatorLayout that the child's layout changed.
            return true
        }

        return false
    }
}
