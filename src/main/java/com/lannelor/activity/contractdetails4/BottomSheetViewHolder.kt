/*
 * Wraps a view group that has a material BottomSheetBehavior and hosts one replaceable header
 * inside its header container. Tapping the header switches between expanded and collapsed when the
 * header allows it. The behavior callback pushes the sheet back to collapsed when the header
 * forbids expansion. Header height changes and visibility changes both set the peek height to the
 * container height. They also report a height to the optional listener that subclasses supply
 * through createHeightListener, reporting 0 when the sheet is hidden.
 */
package com.lannelor.activity.contractdetails4

import android.view.View
import android.view.ViewGroup
import com.lannelor.handydsa.R
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.ILog
import com.google.android.material.bottomsheet.BottomSheetBehavior
import utils.NamedLogger

abstract class BottomSheetViewHolder(val bottomSheet: ViewGroup) {
    interface IBottomSheetHeader {
        fun inflate(parent: ViewGroup): View
        fun allowExpand(): Boolean
        fun heightListener(listener: Runnable)
        fun onStateChanged(state: Int)
    }

    interface HeaderHeightChangedListener {
        fun heightChanged(height: Int)
    }

    private var m_headerHeightListener: HeaderHeightChangedListener? = null
    private val m_headerContainer: ViewGroup = bottomSheet.findViewById(R.id.bottom_sheet_header_container)
    private var m_header: IBottomSheetHeader? = null
    val behavior: BottomSheetBehavior<ViewGroup> = BottomSheetBehavior.from(bottomSheet)
    val logger: ILog = NamedLogger("${loggerName()}@${hashCode()}")

    abstract fun loggerName() : String

    val headerHeight: Int
    get() = m_headerContainer.height

    val currentState: Int
    get() = behavior.state

    init {
        m_headerContainer.setOnClickListener {
            // With no header set, taps do nothing, while the state callback below does not block
            // expansion when there is no header.
            val canExpand = m_header?.allowExpand() ?: false
            if (canExpand) {
                val newState = when (behavior.state) {
                    BottomSheetBehavior.STATE_EXPANDED -> BottomSheetBehavior.STATE_COLLAPSED
                    else -> BottomSheetBehavior.STATE_EXPANDED
                }

                // The header is told the target state before the behavior starts moving, so it can
                // update itself right away.
                m_header?.onStateChanged(newState)
                bottomSheet.scrollTo(0, 0)
                behavior.state = newState
            }
        }

        // callback for bottomSheet state change events
        behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                val headerAllowsExpand = m_header?.allowExpand() ?: true
                // A drag that reaches expanded while the header forbids it is sent back to
                // collapsed, and the callback then fires again for that state.
                if (!headerAllowsExpand && newState == BottomSheetBehavior.STATE_EXPANDED)
                    behavior.state = BottomSheetBehavior.STATE_COLLAPSED

                m_header?.onStateChanged(newState)
            }
        })

        // Called once during construction, and null by default, so height reports are dropped
        // unless a subclass overrides it.
        m_headerHeightListener = createHeightListener()
    }

    fun setHeader(header: IBottomSheetHeader) : Unit {
        // The header gets the current state before it is inflated, so it can start with the
        // matching look.
        header.onStateChanged(behavior.state)
        header.heightListener {
            // The peek height equals the header container height, so the collapsed sheet shows
            // exactly the header.
            behavior.peekHeight = m_headerContainer.height
            m_headerHeightListener?.heightChanged(
                if (bottomSheet.visibility == View.VISIBLE) m_headerContainer.height else 0
            )
        }

        // Only one header view is kept, and any earlier one is removed first.
        m_headerContainer.removeAllViews()
        val view = header.inflate(m_headerContainer)
        view.layoutParams = ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        m_headerContainer.addView(view)
        m_header = header
    }

    fun recheckHeaderExpandedState() {
        m_header?.onStateChanged(behavior.state)
    }

    fun showOrHide(show: Boolean) {
        BaseUIUtil.visibleOrGone(bottomSheet, show)
        // Deferred with post so the container height is read after the visibility change has been
        // laid out.
        bottomSheet.post {
            // First update peek, then update height
            behavior.peekHeight = m_headerContainer.height
            m_headerHeightListener?.heightChanged(if (show) m_headerContainer.height else 0)
        }
    }

    open fun createHeightListener(): HeaderHeightChangedListener? {
        return null
    }
}
