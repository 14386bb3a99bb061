/*
 * Switch row styled by TwsSwitchPreference whose switch widget is set disabled on every bind.
 */
package com.lannelor.shared.activity.config

import android.content.Context
import android.util.AttributeSet

import androidx.preference.PreferenceViewHolder

import com.lannelor.shared.R

class SSLSwitchPreference(context: Context, attrs: AttributeSet?) : TwsSwitchPreference(context, attrs) {

    constructor(context: Context) : this(context, null)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // Runs after super so the parent styling is in place; assumes the layout contains
        // R.id.switchWidget.
        holder.findViewById(R.id.switchWidget).isEnabled = false
    }
}
