/*
 * Advanced settings screen. onViewCreated fills the custom layout's header with server, farm and
 * app version details and wires a report-problem row. onCreatePreferences loads the advanced
 * preference XML and hooks the extended-log switch, calling super first so m_logic exists before
 * anything else runs.
 */
package com.lannelor.impact.setting

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.storage.ConfigurationUtils
import com.lannelor.shared.i18n.L
import com.lannelor.shared.log.Uploader
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.util.AccessibilityUtils
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import utils.Log

class ImpactAdvancedSettingFragment : BaseImpactSettingFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // server id & revision
        ConfigurationUtils.serverBuildAndRev(view.findViewById(R.id.server_version))

        // farm id
        view.findViewById<TextView>(R.id.last_farm).text = Config.INSTANCE.lastFarm()

        // app name
        view.findViewById<TextView>(R.id.impact_by).text = ImpactUtils.whiteLabeledAppName()
        // The version text is the configured version plus the beta suffix when BaseUIUtil supplies
        // one, formatted through the localized template.
        view.findViewById<TextView>(R.id.app_version).text =
            L.getString(
                R.string.IMPACT_APP_VERSION,
                Config.INSTANCE.version() + BaseUIUtil.betaSuffixIfNeeded()
            )

        val diagnosticsPrefContainer = view.findViewById<View>(R.id.upload_diagnostics)
        AccessibilityUtils.setButtonRole(diagnosticsPrefContainer)
        val diagnosticsPrefCaption = L.getString(R.string.REPORT_PROBLEM)
        val diagnosticsPrefDescription = L.getString(R.string.IMPACT_UPLOAD_DIAGNOSTICS_DESCRIPTION)
        // Screen readers get caption and description as one announcement, split by a line break,
        // because the row is exposed as a single button.
        diagnosticsPrefContainer.contentDescription =
            diagnosticsPrefCaption + "\n" + diagnosticsPrefDescription
        diagnosticsPrefContainer
            .findViewById<ImageView>(R.id.iconImageView)
            .setImageResource(R.drawable.ic_impact_bug)
        diagnosticsPrefContainer
            .findViewById<TextView>(R.id.captionTextView)
            .text = diagnosticsPrefCaption
        diagnosticsPrefContainer
            .findViewById<TextView>(R.id.detailsTextView)
            .text = diagnosticsPrefDescription
        // Click handling for the row is delegated to Uploader with the hosting activity.
        Uploader.installPreferenceClickListener(
            diagnosticsPrefContainer, requireActivity(), false
        )
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        addPreferencesFromResource(R.xml.impact_setting_advanced)
        findPreference<SwitchPreferenceCompat?>("EXTENDED_LOG")?.apply {
            // The switch stores the new value first. Logging is then reconfigured from that stored
            // setting.
            onPreferenceChangeListener = Preference.OnPreferenceChangeListener { _, newValue ->
                isChecked = newValue as Boolean
                Log.instance().applyConfig()
                // Returning false stops the framework from storing newValue itself, since
                // isChecked has already persisted it before applyConfig read it.
                false
            }
        }
    }

    /**
     * Supplies the layout that holds the header views looked up in onViewCreated.
     */
    override fun layoutResId(): Int {
        return R.layout.impact_advanced_setting_fragment
    }

    companion object {
        /**
         * JvmStatic lets Java callers write ImpactAdvancedSettingFragment.newInstance() without
         * the Companion qualifier.
         */
        @JvmStatic
        fun newInstance() = ImpactAdvancedSettingFragment()
    }
}
