/*
 * Supplies the rows of the main settings list. The list of SettingItem screens is built once in
 * the constructor from feature flags, user status and Config, and settings() hands that same list
 * to the base adapter. onCreateViewHolder maps view type 0 to a tappable setting row and view type
 * 1 to a footer showing the app name and version.
 */
package com.lannelor.impact.setting

import android.content.res.ColorStateList
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources

import com.lannelor.activity.config.BaseMainSettingFooterViewHolder
import com.lannelor.activity.config.BaseMainSettingNormalViewHolder
import com.lannelor.activity.config.BaseMainSettingViewHolder
import com.lannelor.activity.config.BaseMainSettingsAdapter
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.config.SettingScreen
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.util.AccessibilityUtils
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils

import control.AllowedFeatures
import control.Control

class ImpactMainSettingsAdapter(provider: ImpactMainSettingsFragment) : BaseMainSettingsAdapter(provider) {

    @JvmField
    val m_settings = mutableListOf<SettingItem>()

    class ViewHolder(parent: ViewGroup, adapter: ImpactMainSettingsAdapter) :
        BaseMainSettingNormalViewHolder(parent, R.layout.impact_main_settings_item, adapter) {


        init {
            // Gives every setting row the button role for accessibility services.
            AccessibilityUtils.setButtonRole(itemView)
        }

        override fun tintColor(): ColorStateList {
            // With limited settings, row icons are tinted with the theme's primary text color;
            // otherwise they use the fixed accent color list.
            return if (AllowedFeatures.limitedSettings()) {
                BaseUIUtil.getColorStateListFromTheme(
                    m_image.context,
                    R.attr.primary_text
                )
            } else {
                AppCompatResources.getColorStateList(
                    m_image.context,
                    R.color.impact_accent_100
                )
            }
        }
    }

    class FooterViewHolder(parent: ViewGroup) : BaseMainSettingFooterViewHolder(parent, R.layout.impact_main_settings_footer) {

        init {
            // Fills the footer once, when it is created: the white-labeled app name and the
            // version formatted into IMPACT_APP_VERSION.
            itemView.findViewById<TextView>(R.id.impact_by).text = ImpactUtils.whiteLabeledAppName()
            itemView.findViewById<TextView>(R.id.app_version).apply {
                text = L.getString(R.string.IMPACT_APP_VERSION, version())
            }
        }
    }

    init {
        // Limited settings hide both the account and user rows. The account row also needs a paid
        // user, a session that is not paper trading, and ImpactUtils.showAccountMgmt(); for
        // example, a paid user in paper trading gets the user row but no account row.
        if (!AllowedFeatures.limitedSettings()) {
            if (Client.instance().isPaidUser &&
                !Config.INSTANCE.isPaperTrading() &&
                ImpactUtils.showAccountMgmt()
            ) {
                m_settings.add(SettingItem(SettingScreen.IMPACT_ACCOUNT))
            }
            m_settings.add(SettingItem(SettingScreen.IMPACT_USER))
        }
        val allowedFeatures = Control.instance().allowedFeatures()
        // The two lens rows depend only on Control's allowed features, not on limited settings.
        if (allowedFeatures.allowImpactLens()) {
            m_settings.add(SettingItem(SettingScreen.IMPACT_LENS, false))
        }
        if (allowedFeatures.allowFinLens()) {
            m_settings.add(SettingItem(SettingScreen.IMPACT_FINANCIAL_PREF, false))
        }
        m_settings.add(SettingItem(SettingScreen.IMPACT_DISPLAY))
        // News language appears only for paid users; the display row and the last four rows are
        // always added.
        if (Client.instance().isPaidUser) {
            m_settings.add(SettingItem(SettingScreen.IMPACT_NEWS_LANGUAGE))
        }
        m_settings.add(SettingItem(SettingScreen.IMPACT_NOTIFICATIONS))
        m_settings.add(SettingItem(SettingScreen.IMPACT_SECURITY))
        m_settings.add(SettingItem(SettingScreen.IMPACT_LOCALIZATION))
        m_settings.add(SettingItem(SettingScreen.IMPACT_ADVANCED))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMainSettingViewHolder {
        return when (viewType) {
            0 -> ViewHolder(parent, this)
            1 -> FooterViewHolder(parent)
            else -> throw IllegalArgumentException("$viewType does not exist.")
        }
    }

    override fun settings(): MutableList<SettingItem> {
        // Returns the list itself, not a copy, so changes made through it alter m_settings.
        return m_settings
    }
}
