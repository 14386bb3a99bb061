/*
 * Preference row that adds icon tinting to the title and summary styling inherited from
 * TwsPreference, taking the tint from the theme's fg_secondary attribute.
 */
package com.lannelor.shared.activity.config

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView

import androidx.preference.PreferenceViewHolder

import com.lannelor.shared.R
import com.lannelor.shared.util.BaseUIUtil

class TintedPreference : TwsPreference {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context): super(context,null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Tint preference icon
        val imageView = holder.findViewById(android.R.id.icon)
        // Layouts without an icon view return null here and are left untinted.
        if (imageView != null) {
            (imageView as ImageView).imageTintList = BaseUIUtil.getColorStateListFromTheme(
                imageView.context,
                R.attr.fg_secondary
            )
        }
    }
}
