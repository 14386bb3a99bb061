/*
 * A plain view filled with the theme's borders colour, used as a divider.
 */
package com.lannelor.shared.activity.orders.oe2

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import com.lannelor.shared.R
import com.lannelor.shared.util.BaseUIUtil

class ImpactDivider(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    init {
        initialize()
    }

    fun initialize(){
        // The colour is read once from the theme, so a later theme change has no effect until
        // initialize runs again.
        background = ColorDrawable(BaseUIUtil.getColorFromTheme(context, R.attr.borders))
    }
}
