/*
 * Builds the trading settings screen on top of the shared setting fragment. After the base class
 * creates the preferences, it runs two setup calls on m_logic. It then wires three entries to open
 * other trading screens or a browser page, and locks the precise-orders switch when the config
 * hides FX precision.
 */
package com.lannelor.activity.config

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.TwoStatePreference
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.trades.TradingSettingsActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.config.SettingScreen
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ssoserver.AssoAuthenticator
import ssoserver.SsoAction

class TradingSettingFragment : BaseSettingFragment() {
    override fun screenType() = SettingScreen.TRADING

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        m_logic.setupFxPrecision()
        m_logic.setupFxPreciseOrders()

        // If no preference has this key, findPreference returns null and the listener is skipped.
        // Each listener returns false, so the click is not reported as handled.
        findPreference<Preference>("TRADING_SETTINGS")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            TradingSettingsActivity.openMainScreen(requireActivity() as BaseActivity<*>, L.getString(R.string.TRADING_PRESETS))
            false
        }

        findPreference<Preference>("DELIVERY_INTENT")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            TradingSettingsActivity.openDeliveryPage(requireActivity() as BaseActivity<*>)
            false
        }

        findPreference<Preference>("PAPER_TRADING_RESET")?.onPreferenceClickListener = Preference.OnPreferenceClickListener {
            // The browser request is built from a copy of ACCOUNT_SETTINGS, adding the extra param
            // config=PaperTradingReset and a localized header.
            AssoAuthenticator.openBrowser(it.context, SsoAction.ACCOUNT_SETTINGS.copy().extraParams(mapOf("config" to "PaperTradingReset")).header(L.getString(R.string.RESET_PAPER_BALANCES)))
            false
        }

        // When FX precision is hidden, the switch is disabled and made unselectable, so it stays
        // visible but cannot be toggled.
        findPreference<TwoStatePreference>("ALLOW_FX_PRECISE_ORDERS")?.also {
            if (!Config.INSTANCE.showFxPrecision()) {
                it.isEnabled = false
                it.isSelectable = false
            }
        }
    }

    override fun layoutResId(): Int = R.layout.simple_setting_fragment
}
