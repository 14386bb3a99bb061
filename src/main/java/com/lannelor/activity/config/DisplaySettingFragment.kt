/*
 * Builds the display settings screen: the preference part is set up through m_logic, and a
 * view-level picker offers light, dark and system themes backed by Config. The theme is stored as
 * the string "0", "1" or "2" and read back as an Int. The picker first mirrors the stored value
 * onto its radio buttons and preview images. Each container click then stores a new value, reports
 * it to the server and recreates the activity. When AllowedFeatures.limitedSettings() is true the
 * picker is hidden and gets no listeners.
 */
package com.lannelor.activity.config

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.config.SettingScreen
import com.lannelor.shared.persistent.Config
import control.AllowedFeatures

class DisplaySettingFragment : BaseSettingFragment() {

    companion object {
        /**
         * Image alpha uses a 0–255 scale, and 102 / 255 = 0.4, so unselected previews are drawn at
         * 40% opacity.
         */
        private const val ALPHA_40 = 102
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupThemeChanging(view)
    }

    override fun screenType() = SettingScreen.DISPLAY
    override fun layoutResId() = R.layout.display_setting_fragment

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        m_logic.setupShowComboPositions()
        m_logic.setupShowLegacyMenu(activity)
        m_logic.setupCustomizeNavBarPreference()
    }

    private fun setupThemeChanging(view: View) {
        // In limited mode the header and the picker are hidden and no click listeners are set, so
        // the theme cannot be changed from this screen.
        if (AllowedFeatures.limitedSettings()) {
            view.findViewById<View>(R.id.app_theme_header).visibility = View.GONE
            view.findViewById<View>(R.id.app_theme_container).visibility = View.GONE
        } else {
            val lightThemeButton = view.findViewById<RadioButton>(R.id.light_theme_button)
            val darkThemeButton = view.findViewById<RadioButton>(R.id.dark_theme_button)
            val systemThemeButton = view.findViewById<RadioButton>(R.id.system_theme_button)
            val lightThemeImage = view.findViewById<ImageView>(R.id.light_theme)
            val darkThemeImage = view.findViewById<ImageView>(R.id.dark_theme)
            val systemThemeImage = view.findViewById<ImageView>(R.id.system_theme)

            // Only the stored theme's button is checked and its image activated, and the other two
            // images are dimmed. A value other than 0, 1 or 2 matches no branch, so nothing is
            // checked and no image is dimmed here. A non-numeric value makes toInt() throw.
            when (Config.INSTANCE.theme().toInt()) {
                //light
                0 -> {
                    lightThemeButton.isChecked = true
                    lightThemeImage.isActivated = true
                    darkThemeImage.imageAlpha = ALPHA_40
                    systemThemeImage.imageAlpha = ALPHA_40
                }
                //dark
                1 -> {
                    darkThemeButton.isChecked = true
                    darkThemeImage.isActivated = true
                    lightThemeImage.imageAlpha = ALPHA_40
                    systemThemeImage.imageAlpha = ALPHA_40
                }
                //system
                2 -> {
                    systemThemeButton.isChecked = true
                    systemThemeImage.isActivated = true
                    lightThemeImage.imageAlpha = ALPHA_40
                    darkThemeImage.imageAlpha = ALPHA_40
                }
            }

            // Clicking the theme that is already stored does nothing. Otherwise the value is saved
            // first, so sendThemeToServer and the recreated activity both read the new theme. The
            // radio buttons are set here, but the images are not, so their alpha and activation
            // change only when the screen is rebuilt.
            view.findViewById<LinearLayout>(R.id.light_container).setOnClickListener {
                if (Config.INSTANCE.theme().toInt() != 0) {
                    Config.INSTANCE.theme("0")
                    lightThemeButton.isChecked = true
                    darkThemeButton.isChecked = false
                    systemThemeButton.isChecked = false
                    // If the fragment has no activity, the value is still saved, but it is neither
                    // sent nor applied through a recreate.
                    activity?.let {
                        AppCompatConfigurationActLogic.sendThemeToServer(it)
                        it.recreate()
                    }
                }
            }
            // Same steps as the light handler, for value 1.
            view.findViewById<LinearLayout>(R.id.dark_container).setOnClickListener {
                if (Config.INSTANCE.theme().toInt() != 1) {
                    Config.INSTANCE.theme("1")
                    lightThemeButton.isChecked = false
                    darkThemeButton.isChecked = true
                    systemThemeButton.isChecked = false
                    activity?.let {
                        AppCompatConfigurationActLogic.sendThemeToServer(it)
                        it.recreate()
                    }
                }
            }
            // Same steps again, for value 2.
            view.findViewById<LinearLayout>(R.id.system_container).setOnClickListener {
                if (Config.INSTANCE.theme().toInt() != 2) {
                    Config.INSTANCE.theme("2")
                    lightThemeButton.isChecked = false
                    darkThemeButton.isChecked = false
                    systemThemeButton.isChecked = true
                    activity?.let {
                        AppCompatConfigurationActLogic.sendThemeToServer(it)
                        it.recreate()
                    }
                }
            }
        }
    }

}
