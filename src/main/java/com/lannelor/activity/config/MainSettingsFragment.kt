/*
 * Shows the top-level settings list with a search box above it. Each edit runs a settings search
 * through Control and either fills the adapter with the results, restores the normal list, or
 * shows the no-results layout instead. The adapter gets this fragment as its provider, so a tapped
 * entry comes back through openSpecificSettingScreen. That method checks where the nav controller
 * is and may ask read-only paid users to authenticate first. It then maps the SettingScreen to a
 * navigation action. The activity intent may name a sub-screen, which is opened once after the
 * view is created and then removed from the intent.
 */
package com.lannelor.activity.config

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Toast
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.RoRwSwitchLogic
import com.lannelor.shared.activity.config.SettingScreen
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.ui.AsciiEditText
import com.connection.util.BaseUtils
import control.Control

class MainSettingsFragment : BaseFragment<BaseSubscription>(),
        BaseMainSettingsAdapter.MainSettingsProvider {

    lateinit var m_recyclerView: RecyclerView
    lateinit var m_editor: AsciiEditText
    lateinit var m_adapter: MainSettingsAdapter
    lateinit var m_layoutNoResultsFound: View

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    /**
     * Exactly one of the two views is visible after each call, so the list and the no-results
     * message never show together.
     */
    private fun setShowNoResultsFound(show: Boolean) {
        if (show) {
            m_layoutNoResultsFound.visibility = View.VISIBLE
            m_recyclerView.visibility = View.GONE
        } else {
            m_layoutNoResultsFound.visibility = View.GONE
            m_recyclerView.visibility = View.VISIBLE
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.main_settings_fragment, container, false)
        m_recyclerView = root.findViewById(R.id.settings)
        m_layoutNoResultsFound = root.findViewById(R.id.layoutNoResultsFound)
        // Passing this fragment as the MainSettingsProvider lets the adapter hand row taps back to
        // openSpecificSettingScreen.
        m_recyclerView.adapter = MainSettingsAdapter(this).also { m_adapter = it }

        m_editor = root.findViewById(R.id.search)
        m_editor.setInvalidCharacterListener {
            Toast.makeText(context, L.getString(R.string.INVALID_CHARACTER_WARNING), Toast.LENGTH_LONG).show()
        }
        m_editor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Searching on every change, deletions included, means clearing the box brings the
            // normal list back without a separate trigger.
            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                executeSearch()
            }

            override fun afterTextChanged(p0: Editable?) {
            }
        })
        // The search key only hides the keyboard and returns true to consume the action, since
        // results already follow each keystroke; other actions return false and keep their default
        // handling.
        m_editor.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                BaseUIUtil.hideVK(context, m_editor.windowToken)
                true
            } else false
        }

        return root
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        requireActivity().apply {
            val startSubsetting = intent?.extras?.getString("com.lannelor.configuration.settings_sub_screen")
            // A sub-screen named in the intent opens with fromSearchResults set to true, so for
            // Notifications or Security it gets the flags that finish the activity on back.
            if (startSubsetting != null) openSpecificSettingScreen(this, startSubsetting, true)

            // Removing the extra after use keeps a later view creation from opening the same
            // sub-screen again.
            intent?.removeExtra("com.lannelor.configuration.settings_sub_screen")
        }
    }

    private fun executeSearch() {
        val s = m_editor.text.toString()
        // When BaseUtils.isNull treats the query as empty, search results are dropped and the list
        // is shown again.
        if (BaseUtils.isNull(s)) {
            m_adapter.removeSearchResults()
            setShowNoResultsFound(false)
        } else {
            val searchResults = Control.instance().settingsBuilder().searchSettings(s)
            // On no matches only the no-results layout changes; the adapter keeps whatever results
            // it held before.
            if (searchResults.isEmpty()) {
                setShowNoResultsFound(true)
            } else {
                setShowNoResultsFound(false)
                m_adapter.setSearchResults(searchResults)
            }
        }
    }

    override fun openSpecificSettingScreen(context: Context, settingTypeId: String, fromSearchResults: Boolean) {
        val navController = NavHostFragment.findNavController(this)
        val currentDestination = navController.currentDestination
        // The navigation actions below start at main_settings, so with no current destination or
        // any other one the call returns and nothing opens.
        if (currentDestination == null
                || (currentDestination.id != R.id.main_settings)) {
            return
        }

        val screen = SettingScreen.fromId(settingTypeId)
        // Read-only paid users opening a screen whose needAuthentication is true go through
        // startFullAuthIfNeeded, and navigation is deferred to the callback passed there.
        if (BaseClient.instance().isReadOnlyPaidUser && screen.needAuthentication()) {
            val fragmentActivity = activity
            if (fragmentActivity != null) {
                RoRwSwitchLogic.startFullAuthIfNeeded(fragmentActivity, null, {
                    navigateToScreen(navController, screen, fromSearchResults)
                }, null, null)
            } else {
                // Without an activity the auth flow can't start, so the error is logged and no
                // screen opens.
                logger().err(".openSpecificSettingScreen can't navigate to screen $settingTypeId activity is null")
            }
        } else {
            navigateToScreen(navController, screen, fromSearchResults)
        }
    }

    private fun navigateToScreen(navController: NavController, screen: SettingScreen, fromSearchResults: Boolean) {
        // Opened from search, Notifications and Security receive
        // SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED, and Notifications also gets the FYI deep-link
        // flag. Any screen not listed throws IllegalArgumentException.
        when (screen) {
            SettingScreen.ADVANCED -> navController.navigate(R.id.action_main_settings_to_advanced_settings)
            SettingScreen.NOTIFICATION -> {
                val bundle = Bundle()
                if (fromSearchResults) {
                    bundle.putBoolean(NotificationSettingFragment.SHOULD_DEEP_LINK_TO_FYI_NOTIFICATIONS, true)
                    bundle.putBoolean("SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED", true)
                }
                navController.navigate(R.id.action_main_settings_to_notification_settings, bundle)
            }
            SettingScreen.TRADING -> navController.navigate(R.id.action_main_settings_to_trading_settings)
            SettingScreen.LOCALIZATION -> navController.navigate(R.id.action_main_settings_to_localization_settings)
            SettingScreen.DISPLAY -> navController.navigate(R.id.action_main_settings_to_display_settings)
            SettingScreen.ACCOUNT -> navController.navigate(R.id.action_main_settings_to_account_settings)
            SettingScreen.SECURITY -> navController.navigate(R.id.action_main_settings_to_security_settings, if (fromSearchResults) bundleOf("SHOULD_FINISH_ACTIVITY_ON_BACK_PRESSED" to true) else bundleOf())
            else -> throw IllegalArgumentException("${screen.name} does not exist.")
        }
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        // This screen has no live data, so every key gets the shared null subscription.
        return BaseSubscription.NULL_SUBSCRIPTION
    }
}
