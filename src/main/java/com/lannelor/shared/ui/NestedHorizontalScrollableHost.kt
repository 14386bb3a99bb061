/*
 * Makes the host treat horizontal ViewPager2 scrolling as always possible for its child, and
 * defers other orientations to the parent class.
 */
package com.lannelor.shared.ui

import android.content.Context
import androidx.viewpager2.widget.ViewPager2

class NestedHorizontalScrollableHost(context: Context) : NestedScrollableHost(context) {
    override fun canChildScroll(orientation: Int, delta: Float): Boolean {
        if (orientation == ViewPager2.ORIENTATION_HORIZONTAL)
            return true

        return super.canChildScroll(orientation, delta)
    }

}
