/*
 * Draws a preference row whose title takes its colour from the theme's fg_red_100 attribute and
 * may wrap to three lines with an end ellipsis. It extends Preference directly rather than
 * TwsPreference, so its summary keeps the default styling.
 */
package com.lannelor.shared.activity.config

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

import com.lannelor.shared.R
import com.lannelor.shared.util.BaseUIUtil

class CloseAccountPreference: Preference {
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context): super(context,null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Customize title
        val titleTextView = holder.findViewById(android.R.id.title) as TextView
        titleTextView.setTextColor(
            BaseUIUtil.getColorFromTheme(
                titleTextView,
                R.attr.fg_red_100
            )
        )
        // setSingleLine(false) resets the maximum line count, so setMaxLines(3) has to come after
        // it or the three-line cap is lost.
        titleTextView.setSingleLine(false)
        titleTextView.setEllipsize(TextUtils.TruncateAt.END)
        titleTextView.setMaxLines(3)
    }
}
