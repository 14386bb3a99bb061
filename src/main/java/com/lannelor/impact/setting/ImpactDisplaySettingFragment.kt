/*
 * Builds the display settings screen, which mixes hand-wired views with preferences inflated from
 * XML. The views are a theme picker and a button that resets muted messages. The preferences are
 * increased contrast, system fonts and post-order status. Preference listeners are attached in
 * onCreatePreferences after the XML is added, and the custom views are set up in onViewCreated.
 * Theme and switch changes are written to Config and the host activity is then recreated so the
 * new look applies; a theme change is also sent to the server before recreation. The reset flag
 * survives recreation through the saved instance state bundle.
 */
package com.lannelor.impact.setting

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton

import androidx.preference.SwitchPreferenceCompat

import com.lannelor.activity.config.AppCompatConfigurationActLogic
import com.lannelor.handydsa.R
import com.lannelor.shared.persistent.BasePersistentStorage
import com.lannelor.shared.persistent.Config

import control.AllowedFeatures
import control.Control

class ImpactDisplaySettingFragment() : BaseImpactSettingFragment() {

    private lateinit var m_messagesResetDoneLabel: View
    private lateinit var m_resetMessagesButton: View
    /**
     * True once reset has been pressed in this screen; it decides whether the button or the done
     * label shows, and is saved under SAVED_INSTANCE_MESSAGE_RESET_DONE so it outlives activity
     * recreation.
     */
    private var m_isMutedMessagesReset = false


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Restored before setupResetMessages runs, so the first updateResetMessages call already
        // shows the done label after, for example, a theme change has recreated the activity.
        savedInstanceState?.let {
            m_isMutedMessagesReset = it.getBoolean("SAVED_INSTANCE_MESSAGE_RESET_DONE")
        }

        setupThemeChanging(view)
        setupResetMessages(view)
    }

    private fun setupResetMessages(view: View) {
        m_resetMessagesButton = view.findViewById(R.id.reset_messages)
        m_messagesResetDoneLabel = view.findViewById(R.id.messages_reset_done)
        updateResetMessages()

        // Clears halted conids in Control and suppressed messages in persistent storage, then
        // hides the button so it cannot be pressed again in this view.
        m_resetMessagesButton.setOnClickListener {
            Control.instance().clearHaltedConids()
            BasePersistentStorage.clearSuppressedMessages()
            m_isMutedMessagesReset = true
            updateResetMessages()
        }
    }

    private fun updateResetMessages() {
        // The button and label swap using INVISIBLE, which keeps each view's space in the layout.
        m_resetMessagesButton.visibility = if (m_isMutedMessagesReset) View.INVISIBLE else View.VISIBLE
        m_messagesResetDoneLabel.visibility = if (m_isMutedMessagesReset) View.VISIBLE else View.INVISIBLE
    }

    private fun setupThemeChanging(view: View) {
        // hide if limited
        if (AllowedFeatures.limitedSettings()) {
            // With limited settings, both the header and the options are GONE and no click
            // listeners are attached, so the theme cannot be changed here.
            view.findViewById<View>(R.id.app_theme_header).visibility = View.GONE
            view.findViewById<View>(R.id.app_theme_container).visibility = View.GONE
            return
        }

        val lightThemeButton = view.findViewById<RadioButton>(R.id.light_theme_button)
        val darkThemeButton = view.findViewById<RadioButton>(R.id.dark_theme_button)
        val systemThemeButton = view.findViewById<RadioButton>(R.id.system_theme_button)
        val lightThemeImage = view.findViewById<ImageView>(R.id.light_theme)
        val darkThemeImage = view.findViewById<ImageView>(R.id.dark_theme)
        val systemThemeImage = view.findViewById<ImageView>(R.id.system_theme)

        // 0 - light, 1 - dark, 2 - system
        when (Config.INSTANCE.theme().toInt()) {
            // The stored option gets its radio button checked and its image activated, and the
            // other two images are dimmed to ALPHA_40. A stored value outside 0..2 matches no
            // branch, leaving all three options unchecked and undimmed.
            0 -> {
                lightThemeButton.isChecked = true
                lightThemeImage.isActivated = true
                darkThemeImage.setImageAlpha(ALPHA_40)
                systemThemeImage.setImageAlpha(ALPHA_40)
            }
            1 -> {
                darkThemeButton.isChecked = true
                darkThemeImage.isActivated = true
                lightThemeImage.setImageAlpha(ALPHA_40)
                systemThemeImage.setImageAlpha(ALPHA_40)
            }
            2 -> {
                systemThemeButton.isChecked = true
                systemThemeImage.isActivated = true
                lightThemeImage.setImageAlpha(ALPHA_40)
                darkThemeImage.setImageAlpha(ALPHA_40)
            }
        }

        view.findViewById<LinearLayout>(R.id.light_container).setOnClickListener {
            // Tapping the theme that is already selected returns early, so there is no server call
            // and no recreation.
            if (Config.INSTANCE.theme().toInt() == 0)
                return@setOnClickListener
            Config.INSTANCE.theme("0")
            // Only the radio buttons are set here; the image highlight and dimming come from the
            // when block above once recreate rebuilds the view.
            lightThemeButton.isChecked = true
            darkThemeButton.isChecked = false
            systemThemeButton.isChecked = false
            // If the fragment is detached, activity is null: Config is already updated, but
            // nothing is sent to the server and the activity is not recreated.
            activity?.let { activity ->
                AppCompatConfigurationActLogic.sendThemeToServer(activity)
                activity.recreate()
            }
        }

        // Same flow as the light option, storing value 1.
        view.findViewById<LinearLayout>(R.id.dark_container).setOnClickListener {
            if (Config.INSTANCE.theme().toInt() == 1)
                return@setOnClickListener
            Config.INSTANCE.theme("1")
            lightThemeButton.isChecked = false
            darkThemeButton.isChecked = true
            systemThemeButton.isChecked = false
            activity?.let { activity ->
                AppCompatConfigurationActLogic.sendThemeToServer(activity)
                activity.recreate()
            }
        }

        // Same flow again, storing value 2 for the system theme.
        view.findViewById<LinearLayout>(R.id.system_container).setOnClickListener {
            if (Config.INSTANCE.theme().toInt() == 2)
                return@setOnClickListener
            Config.INSTANCE.theme("2")
            lightThemeButton.isChecked = false
            darkThemeButton.isChecked = false
            systemThemeButton.isChecked = true
            activity?.let { activity ->
                AppCompatConfigurationActLogic.sendThemeToServer(activity)
                activity.recreate()
            }
        }
    }

    private fun setupIncreasedContrastPreference() {
        val increasedContrastPreference = findPreference<SwitchPreferenceCompat>("INCREASED_CONTRAST")

        // Returns false so the switch does not apply the new value itself; the state is set by
        // hand, stored in Config, and the activity is recreated to show it.
        increasedContrastPreference?.setOnPreferenceChangeListener { preference, newValue ->
            val isChecked = newValue as Boolean
            Config.INSTANCE.increasedContrast(isChecked)
            (preference as SwitchPreferenceCompat).isChecked = isChecked
            activity?.let {
                it.recreate()
            }
            false
        }
    }

    private fun setupSystemFontsPreference() {
        val systemFontsPreference = findPreference<SwitchPreferenceCompat>("SYSTEM_FONTS")
        // Same pattern as increased contrast, but the value is stored through Config.systemFonts.
        systemFontsPreference?.setOnPreferenceChangeListener { preference, newValue ->
            val isChecked = newValue as Boolean
            Config.INSTANCE.systemFonts(isChecked)
            (preference as SwitchPreferenceCompat).isChecked = isChecked
            activity?.let {
                it.recreate()
            }
            false
        }
    }

    override fun layoutResId(): Int {
        return R.layout.impact_display_setting_fragment
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Uses the same key that onViewCreated reads back.
        outState.putBoolean("SAVED_INSTANCE_MESSAGE_RESET_DONE", m_isMutedMessagesReset)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        // Reads the current post-order status value from Config and writes it back to Config
        // before the XML preferences are added.
        Config.INSTANCE.postOrderStatusScreen(Config.INSTANCE.postOrderStatusScreen())
        // Must run before the setup calls below. They look preferences up by key, and
        // findPreference returns null for a missing one, so its listener would be silently
        // skipped.
        addPreferencesFromResource(R.xml.impact_setting_display)

        m_logic.setupPostOrderStatusScreen()
        m_logic.setupIncreaseContrast()
        setupIncreasedContrastPreference()
        setupSystemFontsPreference()
    }

    companion object {
        /**
         * 102 out of 255 is 40% opacity; it dims the unselected theme images.
         */
        private const val ALPHA_40 = 102

        @JvmStatic
        fun newInstance() = ImpactDisplaySettingFragment()
    }
}
