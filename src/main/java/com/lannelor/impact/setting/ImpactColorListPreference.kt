/*
 * List preference that can show a caller-supplied value text in its row.
 */
package com.lannelor.impact.setting

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.ListPreference
import androidx.preference.PreferenceViewHolder
import com.lannelor.handydsa.R

class ImpactColorListPreference(context: Context, attrs: AttributeSet) :
    ListPreference(context, attrs) {

    var m_currentValue: String? = null

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)

        // The row layout must contain a TextView with id current_value; when m_currentValue is
        // null, that view is left as the superclass bound it.
        m_currentValue?.let{
            (holder
                .findViewById(R.id.current_value) as TextView)
                .text = it
        }
    }
}
