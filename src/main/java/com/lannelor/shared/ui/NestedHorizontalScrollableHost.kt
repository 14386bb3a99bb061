package com.lannelor.shared.ui

import android.content.Context

class NestedHorizontalScrollableHost(context: Context) : NestedScrollableHost(context) {
    override fun canChildScroll(orientation: Int, delta: Float): Boolean {
        // 0 is the horizontal orientation
        if (orientation == 0)
            return true

        return super.canChildScroll(orientation, delta)
    }

}
