/*
 * Builds the account settings screen by attaching click listeners to preferences found by key.
 * Four items open an SSO browser session whose config value is the preference key. One item opens
 * the general account settings action, and one opens an FAQ page about closing the account. A key
 * missing from the preference tree gets no listener.
 */
package com.lannelor.activity.config

import android.os.Bundle
import androidx.preference.Preference
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.config.SettingScreen
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.util.FAQUtils
import ssoserver.SsoAction

class AccountSettingFragment: BaseSettingFragment() {
    override fun screenType() = SettingScreen.ACCOUNT

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        setupItem("Profile", L.getString(R.string.PROFILE))
        setupItem("Password", L.getString(R.string.PASSWORD))
        setupItem("MarketData", L.getString(R.string.MKT_DATA_SUBSCRIPTION))
        setupItem("TradingPermissions", L.getString(R.string.NAVMENU_TRADING_PERMISSIONS))
        setupAllAccountSettings()
        setupCloseAccount()
    }

    private fun setupItem(itemConfigId: String, header: String) {
        // findPreference returns null for an unknown key, and the safe call then skips the
        // listener without failing.
        findPreference<Preference>(itemConfigId)?.setOnPreferenceClickListener {
            // The preference key doubles as the "config" value. For example, tapping "Password"
            // sends config=Password with the translated PASSWORD title as the header.
            val device = hashMapOf("config" to itemConfigId)
            val action = SsoAction("AccountSettings", "AM.LOGIN", true, device, header)
            AssoAuthenticator.openBrowser(it.context, action)
            // Returning false marks the click as not consumed, so the preference library goes on
            // with its default handling.
            false
        }
    }

    private fun setupAllAccountSettings(){
        findPreference<Preference>("ALL_ACCOUNT_SETTINGS")?.setOnPreferenceClickListener {
            AssoAuthenticator.openBrowser(it.context, SsoAction.ACCOUNT_SETTINGS)
            false
        }
    }

    private fun setupCloseAccount() {
        findPreference<Preference>("CLOSE_ACCOUNT")?.setOnPreferenceClickListener {
            // The FAQ opens only while the fragment is attached to an activity. The click still
            // returns false either way.
            if (activity != null) {
                FAQUtils.openFaq("mobile_close_account", L.getString(R.string.CLOSE_ACCOUNT), false)
            }
            false
        }
    }

    override fun layoutResId() = R.layout.simple_setting_fragment
}
