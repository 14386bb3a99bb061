/*
 * Base for the Impact settings screens: it creates the shared ImpactConfigurationLogic when
 * preferences are built, gives non-group rows dividers on both sides, and routes one dialog id to
 * that logic.
 */
package com.lannelor.impact.setting

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.config.BaseCommonSettingFragment

abstract class BaseImpactSettingFragment : BaseCommonSettingFragment() {

    /**
     * Assigned in onCreatePreferences, so subclasses must call super there before using it;
     * onCreateDialog reading it earlier would throw UninitializedPropertyAccessException.
     */
    lateinit var m_logic: ImpactConfigurationLogic
    
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        m_logic = ImpactConfigurationLogic(this)
    }

    override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> {
        return object : PreferenceGroupAdapter(preferenceScreen) {
            override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {
                // The divider flags are set after the default binding so they override whatever it
                // chose.
                super.onBindViewHolder(holder, position)

                // draw dividers above and below every preference that is not a group
                if (getItem(position) !is PreferenceGroup) {
                    holder.setDividerAllowedAbove(true)
                    holder.setDividerAllowedBelow(true)
                }
            }
        }
    }

    override fun onCreateDialog(id: Int, data: Bundle?, activity: Activity): Dialog? {
        // reconnect security info dialog
        if (id == 129) {
            return m_logic.createReconnectSecurityInfoDialog(activity)
        }
        // Any other id yields no dialog.
        return null
    }
}
