/*
 * A FrameLayout that settles which view scrolls a drag. On touch down it asks its parent not to
 * intercept. Once a move passes the touch slop, it compares horizontal distance against half the
 * vertical distance. Mostly horizontal drags stay with this view, and the rest are handed back to
 * the parent. It always returns FrameLayout's default interception result.
 */
package com.lannelor.shared.ui.component

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout

import kotlin.math.abs

class HotNewsContainerView : FrameLayout {

    /**
     * Set once in the constructor from the system's scaled touch slop.
     */
    var touchSlop: Float = 0.toFloat()
    var downX: Float = 0.toFloat()
    var downY: Float = 0.toFloat()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initTouchSlop(context)
    }

    fun initTouchSlop(context: Context) {
        val cfg = ViewConfiguration.get(context)
        touchSlop = cfg.scaledTouchSlop.toFloat()
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        when {
            event.action == MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                parent.requestDisallowInterceptTouchEvent(true) // to avoid view scrolling!
            }
            event.action == MotionEvent.ACTION_MOVE -> {
                val x = event.x - downX
                val y = event.y - downY
                val xd = 1.0f * abs(x)
                // Halving the vertical distance favours this view. For example, dx 10 and dy 18
                // give xd 10 and yd 9, so the drag stays here.
                val yd = 0.5f * abs(y)

                // Past the slop, keep mostly horizontal drags here and hand vertical ones back to the parent
                if (xd > touchSlop || yd > touchSlop) {
                    // This is re-evaluated on every move past the slop, so control can switch
                    // between this view and the parent in the middle of a gesture.
                    parent.requestDisallowInterceptTouchEvent(yd <= xd)
                }
            }
        }
        return super.onInterceptTouchEvent(event)
    }
}
