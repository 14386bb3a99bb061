package com.lannelor.shared.ui

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.absoluteValue
import kotlin.math.sign

/**
 * Wraps one scrollable child inside a ViewPager2: while the child can still scroll along the
 * pager's orientation, the pager is kept from taking over the gesture.
 */
open class NestedScrollableHost(context: Context) : FrameLayout(context) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var initialX = 0f
    private var initialY = 0f

    private val parentViewPager: ViewPager2?
        get() {
            var v = parent as? View
            while (v != null && v !is ViewPager2) v = v.parent as? View
            return v as? ViewPager2
        }

    /** orientation: 0 horizontal, 1 vertical; delta: the finger move along it */
    open fun canChildScroll(orientation: Int, delta: Float): Boolean {
        val child = if (childCount > 0) getChildAt(0) else return false
        val direction = -delta.sign.toInt()
        return if (orientation == ViewPager2.ORIENTATION_HORIZONTAL) child.canScrollHorizontally(direction) else child.canScrollVertically(direction)
    }

    override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
        val orientation = parentViewPager?.orientation ?: return super.onInterceptTouchEvent(e)
        if (!canChildScroll(orientation, -1f) && !canChildScroll(orientation, 1f)) return super.onInterceptTouchEvent(e)
        if (e.action == MotionEvent.ACTION_DOWN) {
            initialX = e.x
            initialY = e.y
            parent.requestDisallowInterceptTouchEvent(true)
        } else if (e.action == MotionEvent.ACTION_MOVE) {
            val dx = e.x - initialX
            val dy = e.y - initialY
            val isHorizontal = orientation == ViewPager2.ORIENTATION_HORIZONTAL
            val along = if (isHorizontal) dx else dy
            val across = if (isHorizontal) dy else dx
            if (along.absoluteValue > touchSlop || across.absoluteValue > touchSlop) {
                // A move mostly along the pager that the child can follow stays with the child.
                val keep = across.absoluteValue <= along.absoluteValue && canChildScroll(orientation, along)
                parent.requestDisallowInterceptTouchEvent(keep)
            }
        }
        return super.onInterceptTouchEvent(e)
    }
}
