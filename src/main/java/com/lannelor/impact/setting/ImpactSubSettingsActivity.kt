/*
 * Hosts one Impact settings page, chosen by the BUNDLE_SETTING_TYPE string extra that start() puts
 * on the launching intent. The same extra drives both the toolbar title and the fragment that
 * createFragment builds, so the two when blocks must accept the same four values: DISPLAY,
 * LOCALIZATION, SECURITY and ADVANCED. Any other or missing value makes either method throw
 * IllegalArgumentException.
 */
package com.lannelor.impact.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.handydsa.R
import strings.ResourceStrings
import settings.ImpactSettingsHost

class ImpactSubSettingsActivity : BaseSingleFragmentActivity<BaseImpactSettingFragment>(), ImpactSettingsHost {
    override fun supportsWideScreen(): Boolean {
        return true
    }

    private fun title(): String {
        // A missing extra reaches the else branch as null, and the message reads "null is not
        // supported.".
        return when (val settingName = intent.getStringExtra("BUNDLE_SETTING_TYPE")) {
            "DISPLAY" -> ResourceStrings.getString(com.lannelor.handydsa.R.string.DISPLAY)
            "LOCALIZATION" -> ResourceStrings.getString(com.lannelor.handydsa.R.string.IMPACT_LOCALIZATION)
            "SECURITY" -> ResourceStrings.getString(com.lannelor.handydsa.R.string.IMPACT_SECURITY)
            "ADVANCED" -> ResourceStrings.getString(com.lannelor.handydsa.R.string.ADVANCED)
            else -> throw IllegalArgumentException("$settingName is not supported.")
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setRootContainerType(BaseActivity.RootContainerType.IMPACT)
        super.onCreateGuarded(savedInstanceState)
        // Every toolbar gets a navigation view that acts as back and the same title computed from
        // the extra.
        twsToolbars.forEach {
            it.navigationView.setOnClickListener { onBackPressed() }
            it.setTitleText(title())
        }
        setBehaviors(BaseSingleFragmentActivity.Behavior.SHRINK, false)
    }

    public override fun createFragment(): BaseImpactSettingFragment {
        // Keep these cases in step with title(): a type added to only one of the two methods still
        // throws in the other.
        return when (val settingName = intent.getStringExtra("BUNDLE_SETTING_TYPE")) {
            "LOCALIZATION" -> ImpactLocalizationSettingFragment.newInstance()
            "SECURITY" -> ImpactSecuritySettingFragment.newInstance()
            "DISPLAY" -> ImpactDisplaySettingFragment.newInstance()
            "ADVANCED" -> ImpactAdvancedSettingFragment.newInstance()
            else -> throw IllegalArgumentException("$settingName is not supported.")
        }
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_impact_simple_collapsible_noprivacy
    }

    override fun enableImpactTradeLaunchpad(): Boolean {
        return false
    }

    override fun showNavMenu(): Boolean {
        return false
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    /**
     * Only the security page has a preference to sync; for any other page the as? cast yields null
     * and nothing happens.
     */
    override fun syncAutoReconnectPreference() {
        (fragment() as? ImpactSecuritySettingFragment)?.syncRequiredPreference()
    }

    companion object {
        /**
         * Launches the sub-setting screen for the given setting type.
         */
        fun start(context: Context, settingType: String) {
            // Any string is accepted here, but a value outside the four supported types makes the
            // new activity throw when it builds its title or fragment.
            val intent = Intent(context, ImpactSubSettingsActivity::class.java)
            intent.putExtra("BUNDLE_SETTING_TYPE", settingType)
            context.startActivity(intent)
        }
    }
}
