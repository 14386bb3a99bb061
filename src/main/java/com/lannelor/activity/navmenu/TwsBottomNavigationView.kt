/*
 * A bottom navigation view that raises its maximum item count to 6 by overriding getMaxItemCount
 * with a companion constant.
 */
package com.lannelor.activity.navmenu

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.bottomnavigation.BottomNavigationView

class TwsBottomNavigationView(context: Context, attrs: AttributeSet?) : BottomNavigationView(context, attrs) {

    companion object {
        private const val MAX_ITEM_NY = 6
    }

    override fun getMaxItemCount(): Int {
        return MAX_ITEM_NY
    }
}
