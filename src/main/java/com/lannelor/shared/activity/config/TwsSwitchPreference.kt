/*
 * Switch version of the shared row styling, left open so SSLSwitchPreference can extend it. After
 * SwitchPreferenceCompat binds, the title gets the theme's fg_primary colour and up to three lines
 * with an end ellipsis, and the summary gets fg_tertiary.
 */
package com.lannelor.shared.activity.config

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.widget.TextView

import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreferenceCompat

import com.lannelor.shared.R
import com.lannelor.shared.util.BaseUIUtil

open class TwsSwitchPreference: SwitchPreferenceCompat {
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)
    constructor(context: Context): super(context,null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Customize title
        val titleTextView = holder.findViewById(android.R.id.title) as TextView
        titleTextView.setTextColor(
            BaseUIUtil.getColorFromTheme(
                titleTextView,
                R.attr.fg_primary
            )
        )
        // setSingleLine(false) clears the line limit, so setMaxLines(3) is only effective when it
        // comes afterwards.
        titleTextView.setSingleLine(false)
        titleTextView.setEllipsize(TextUtils.TruncateAt.END)
        titleTextView.setMaxLines(3)

        // Customize summary
        val summaryTextView = holder.findViewById(android.R.id.summary) as TextView
        summaryTextView.setTextColor(BaseUIUtil.getColorFromTheme(summaryTextView, R.attr.fg_tertiary))
    }
}
