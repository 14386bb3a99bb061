/*
 * A TabLayout used only as a centred indicator. It is disabled, and it takes every click and touch
 * it receives without acting, so tabs are not selected by tapping.
 */
package com.lannelor.activity.contractdetails4

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import com.google.android.material.tabs.TabLayout

class CarouselIndicatorView(context: Context, attrs: AttributeSet?) : TabLayout(context, attrs) {
    init {
        setTabMode(TabLayout.MODE_AUTO)
        tabGravity = GRAVITY_CENTER
        isEnabled = false
    }

    // captures touch events so user cannot tap on indicators
    override fun performClick(): Boolean {
        return true
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return true
    }
}
