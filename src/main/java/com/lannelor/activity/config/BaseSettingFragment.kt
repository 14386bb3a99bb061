/*
 * Builds a settings sub-screen from the shared settings builder, using the screen that the
 * subclass returns from screenType(). onCreatePreferences also creates m_logic, which
 * onCreateDialog later uses to build most of its dialogs, so dialogs depend on preferences having
 * been created first. When the arguments carry the finish flag, the Back button closes the whole
 * host activity. Dialog ids this class does not handle go to the superclass.
 */
package com.lannelor.activity.config

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import com.lannelor.shared.activity.config.SettingScreen
import com.lannelor.shared.app.AConnectionWrapper
import com.lannelor.shared.app.SSLCertificateDialog
import control.Control

/**
 * [PreferenceFragmentCompat] to be used in sub menu settings screens
 */
abstract class BaseSettingFragment : BaseCommonSettingFragment() {

    /**
     * Accessing this before onCreatePreferences has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var m_logic: AppCompatConfigurationActLogic

    abstract fun screenType(): SettingScreen

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        m_logic = AppCompatConfigurationActLogic(this)
        val rootScreen = preferenceManager.createPreferenceScreen(preferenceManager.context)
        val settingsBuilder = Control.instance().settingsBuilder()
        settingsBuilder.addSettingsToScreen(preferenceManager.context, rootScreen, screenType())
        // The screen is attached only after the builder has filled it.
        preferenceScreen = rootScreen
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setDivider(null)
        // Missing arguments or a missing key both count as false, so no callback is added.
        if (arguments?.getBoolean(SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED) == true) {
            // If the fragment is not attached to an activity, no back callback is registered.
            val activityToFinishOnBackPress = (activity ?: return)
            // Tying the callback to viewLifecycleOwner removes it when the view is destroyed.
            // Because it is created enabled, it handles Back before callbacks that were added
            // earlier.
            activityToFinishOnBackPress.onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    activityToFinishOnBackPress.finish()
                }
            })
        }
    }

    override fun onCreateDialog(id: Int, args: Bundle?, activity: Activity): Dialog? {
        return when (id) {
            41 -> m_logic.expressLoginEnabledActivation()
            42 -> m_logic.expressLoginDisabledActivation()
            43 -> m_logic.expressLoginDisable()
            129 -> m_logic.createReconnectSecurityInfoDialog(activity)
            132 -> m_logic.createAutoReconnectHelpDialog(activity)
            150 -> m_logic.createPrivacyModeHelpDialog(activity)
            70 -> {
                // No connection wrapper or no certificate means no dialog. The cast throws if the
                // wrapper is not an AConnectionWrapper.
                val connectionWrapper = Control.instance().connection().connectionWrapper() ?: return null
                val certificate = (connectionWrapper as AConnectionWrapper).certificate ?: return null
                SSLCertificateDialog(activity, null, certificate).apply { setCancelable(true) }
            }

            else -> super.onCreateDialog(id, args, activity)
        }
    }

    companion object {
        /**
         * Arguments key; a true value makes Back finish the host activity.
         */
        const val SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED = "SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED"
    }
}
