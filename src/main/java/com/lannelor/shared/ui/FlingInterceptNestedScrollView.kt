/*
 * A NestedScrollView that reports each fling velocity to an optional listener just before
 * performing the normal fling. Callers can react to fling gestures without changing how scrolling
 * works.
 */
package com.lannelor.shared.ui

import android.content.Context
import android.util.AttributeSet
import androidx.core.widget.NestedScrollView

class FlingInterceptNestedScrollView : NestedScrollView {

    private var flingListener: OnFlingListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    override fun fling(velocityY: Int) {
        // The listener is called before super.fling, so it sees the velocity before the scroll
        // starts. With no listener set, no callback is made.
        flingListener?.onFling(velocityY)
        super.fling(velocityY)
    }

    fun setOnFlingListener(flingListener: OnFlingListener?) {
        this.flingListener = flingListener
    }

    interface OnFlingListener {
        fun onFling(velocity: Int)
    }
}
