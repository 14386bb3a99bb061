/*
 * Shows diagnostics and advanced options: server build, last farm, app version, log upload, web
 * cookie clearing, the extended log switch and what the hardware back key does. Values are read
 * from Config.INSTANCE when the view is created. The back-key choice is written back to Config and
 * mirrored in two radio buttons that are kept mutually exclusive.
 */
package com.lannelor.activity.config

import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.config.SettingScreen
import com.lannelor.shared.i18n.L
import com.lannelor.shared.log.Uploader
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ui.component.GuardedWebView
import com.lannelor.shared.util.BaseUIUtil
import utils.Log
import utils.S

class AdvancedSettingFragment : BaseSettingFragment() {

    override fun screenType() = SettingScreen.ADVANCED

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.server_version).text =
            L.getString(R.string.USING_SERVER, Config.INSTANCE.serverBuildAndRev())
        view.findViewById<TextView>(R.id.last_farm).text =
            L.getString(R.string.USING_FARM, Config.INSTANCE.lastFarm())
        view.findViewById<TextView>(R.id.app_version).text =
            L.getString(R.string.YOU_ARE_USING_VERSION_, Config.INSTANCE.version() + BaseUIUtil.betaSuffixIfNeeded())
        Uploader.installPreferenceClickListener(view.findViewById(R.id.upload_diagnostics), requireActivity(), false)
        view.findViewById<View>(R.id.clear_web_cache).setOnClickListener {
            // Cookies are cleared only when GuardedWebView.isAvailableOrOld() is true. Otherwise
            // an error is logged and no toast is shown.
            if (GuardedWebView.isAvailableOrOld()) {
                // A null callback means the removal runs without reporting when it completes.
                CookieManager.getInstance().removeAllCookies(null)
                Toast.makeText(
                    requireActivity(), R.string.CLEAR_WEB_CACHE_CONFIRMATION, Toast.LENGTH_LONG
                ).show()
            } else {
                S.err("Cookies are not cleared due WebView is not initialized")
            }
        }
        setupHardwareBackBehavior(view)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        // The listener below is attached only if a switch with key EXTENDED_LOG exists in the
        // preference tree.
        val logSwitch = findPreference<SwitchPreferenceCompat>("EXTENDED_LOG")
        // The switch stores the new value first. The log config is then reapplied from
        // that stored setting.
        val onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
            (preference as SwitchPreferenceCompat).isChecked = newValue as Boolean
            Log.instance().applyConfig()
            // Returning false stops the library from applying newValue itself, because isChecked
            // was already set by hand above.
            false
        }

        logSwitch?.onPreferenceChangeListener = onPreferenceChangeListener
    }

    /**
     * The radio buttons reflect Config.showMenuOnBack. Clicks go to the surrounding containers
     * rather than the buttons, and each container writes the setting only when the value actually
     * changes.
     */
    private fun setupHardwareBackBehavior(view: View) {
        val exitRb : RadioButton = view.findViewById(R.id.exit_app_button)
        val showMenuRb : RadioButton = view.findViewById(R.id.show_menu_button)
        val exitContainer : View = view.findViewById(R.id.exit_app_container)
        val showMenuContainer : View = view.findViewById(R.id.show_menu_container)

        // The initial check state comes from the stored setting. For example, true checks "show
        // menu" and unchecks "exit".
        if (Config.INSTANCE.showMenuOnBack()) {
            setupBehaviorSwitch(showMenuRb, exitRb)
        } else {
            setupBehaviorSwitch(exitRb, showMenuRb)
        }

        exitContainer.setOnClickListener {
            // If exit is already selected, clicking its container again leaves both Config and the
            // buttons unchanged.
            if (Config.INSTANCE.showMenuOnBack()) {
                Config.INSTANCE.showMenuOnBack(false)
                setupBehaviorSwitch(exitRb, showMenuRb)
            }
        }

        showMenuContainer.setOnClickListener {
            if (!Config.INSTANCE.showMenuOnBack()) {
                Config.INSTANCE.showMenuOnBack(true)
                setupBehaviorSwitch(showMenuRb, exitRb)
            }
        }
    }

    /**
     * Setting both buttons explicitly keeps exactly one checked, even if they are not in a shared
     * RadioGroup.
     */
    private fun setupBehaviorSwitch(on: RadioButton, off: RadioButton) {
        on.isChecked = true
        off.isChecked = false
    }

    override fun layoutResId() = R.layout.advanced_setting_fragment
}
