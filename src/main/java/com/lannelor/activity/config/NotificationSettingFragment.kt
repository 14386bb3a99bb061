/*
 * Shows the notification preferences and attaches click handlers to the ALERTS, MTA and
 * RESET_SUPPRESSED_MESSAGES entries. When the arguments carry the FYI deep-link flag, onStart
 * posts a delayed scroll to the FYI category, and onStop cancels it. Once the scroll runs it
 * removes the flag, so later starts don't scroll again.
 */
package com.lannelor.activity.config

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import androidx.preference.Preference
import com.lannelor.activity.alerts.AlertsListActivity
import com.lannelor.activity.mta.MtaActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.config.SettingScreen
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.BasePersistentStorage
import control.Control

class NotificationSettingFragment : BaseSettingFragment() {

    lateinit var m_scroll: NestedScrollView
    lateinit var m_tvFyiCategory: TextView

    /**
     * Scrolls so the FYI category's top edge meets the top of the scroll view. It reads the views
     * found in onViewCreated, so it only runs after that.
     */
    private val fyiDeepLinkRunnable = Runnable {
        m_scroll.smoothScrollTo(0, m_tvFyiCategory.top)

        arguments?.remove(SHOULD_DEEP_LINK_TO_FYI_NOTIFICATIONS)
    }

    override fun layoutResId(): Int {
        return R.layout.notification_setting_fragment
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        m_logic.setupEmail()
        setupAlerts()
        setupMta()
        setupResetSuppressedMessages()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        m_scroll = view.findViewById(R.id.scroll)
        m_tvFyiCategory = view.findViewById(R.id.tvFyiCategory)
    }

    override fun onStart() {
        super.onStart()
        if (arguments?.getBoolean(SHOULD_DEEP_LINK_TO_FYI_NOTIFICATIONS) == true) {
            // Posting after 500 ms instead of scrolling directly gives the scroll view time before
            // the category position is read; a stop within that window cancels it.
            m_scroll.postDelayed(fyiDeepLinkRunnable, 500)
        }
    }

    override fun onStop() {
        super.onStop()
        // Cancelling here keeps a pending scroll from firing while the fragment is stopped; a
        // later start posts it again if the flag is still set.
        m_scroll.removeCallbacks(fyiDeepLinkRunnable)
    }

    private fun setupAlerts() {
        val key = "ALERTS"
        // A key missing from the preference screen makes findPreference return null, and that
        // setup step is skipped.
        findPreference<Preference?>(key)?.let {
            it.setOnPreferenceClickListener { _ ->
                val intent = Intent(it.context, AlertsListActivity::class.java)
                startActivity(intent)
                // Returning false reports the click as not handled after the activity has been
                // started.
                false
            }
        }
    }

    private fun setupMta() {
        val key = "MTA"
        findPreference<Preference?>(key)?.let {
            it.setOnPreferenceClickListener { _ ->
                val intent = Intent(it.context, MtaActivity::class.java)
                startActivity(intent)
                false
            }
        }
    }

    private fun setupResetSuppressedMessages() {
        val key = "RESET_SUPPRESSED_MESSAGES"
        findPreference<Preference?>(key)?.let {
            it.setOnPreferenceClickListener { _ ->
                Control.instance().clearHaltedConids()
                BasePersistentStorage.clearSuppressedMessages()
                Toast.makeText(activity, L.getString(R.string.MSG_RESET), Toast.LENGTH_SHORT).show()
                false
            }
        }
    }

    companion object {
        const val SHOULD_DEEP_LINK_TO_FYI_NOTIFICATIONS = "shouldDeepLinkToFyiNotifications"
    }

    override fun screenType() = SettingScreen.NOTIFICATION
}
