/*
 * Shows the top-level settings list in a RecyclerView and opens the screen for a chosen setting
 * id. The fragment passes itself to ImpactMainSettingsAdapter as its MainSettingsProvider. The
 * toolbar's expanded state lives in m_toolbarExpanded: it is read from the collapser on pause,
 * saved to the bundle under "toolbar_expanded", read back when the view is created, and applied
 * again on resume. openSpecificSettingScreen sends each setting id to a nav-graph destination, a
 * separate activity, or the browser through AssoAuthenticator.
 */
package com.lannelor.impact.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.content.res.AppCompatResources
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.activity.base.BaseFragment
import com.lannelor.activity.config.BaseMainSettingsAdapter
import com.lannelor.activity.melneno.restapiwebapp.news2.NewsLanguageSettingsActivity
import com.lannelor.handydsa.R
import com.lannelor.impact.fyi.ImpactFyiSettingsActivity
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.config.SettingScreen
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ssoserver.AssoAuthenticator

import ssoserver.SsoAction

class ImpactMainSettingsFragment: BaseFragment<BaseSubscription>(), BaseMainSettingsAdapter.MainSettingsProvider {
    lateinit var m_recyclerView : RecyclerView
    /**
     * Starts as true, so the toolbar opens expanded when there is no saved bundle and no earlier
     * pause.
     */
    var m_toolbarExpanded = true

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.impact_main_settings_fragment, container, false)

        m_recyclerView = v.findViewById(R.id.settings)
        // Passing this gives the adapter access to openSpecificSettingScreen through
        // MainSettingsProvider.
        m_recyclerView.adapter = ImpactMainSettingsAdapter(this)
        val decoration = DividerItemDecoration(m_recyclerView.context, DividerItemDecoration.VERTICAL)
        val divider = AppCompatResources.getDrawable(
            m_recyclerView.context, R.drawable.impact_preference_list_divider)
        // The !! throws a NullPointerException if impact_preference_list_divider cannot be loaded.
        decoration.setDrawable(divider!!)
        m_recyclerView.addItemDecoration(decoration)

        savedInstanceState?.let {
            // restore the toolbar's expand state saved in onSaveInstanceGuarded()
            m_toolbarExpanded = it.getBoolean("toolbar_expanded", true)
        }

        return v
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Animates to the remembered state. Nothing happens when the activity or its toolbar
        // collapser is absent.
        baseActivity?.twsToolbarCollapser?.let {
            it.setExpanded(m_toolbarExpanded, true)
        }
    }

    /**
     * Falls back to true when the activity or its collapser is missing, so the next resume expands
     * the toolbar.
     */
    override fun onPauseGuarded() {
        super.onPauseGuarded()

        // Remember the expand status before leaving this fragment.
        m_toolbarExpanded = baseActivity?.twsToolbarCollapser?.isExpanded?:true
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)

        // Saves the collapser's live state rather than m_toolbarExpanded. With no collapser the
        // key is not written, and onCreateViewGuarded then uses the default true.
        baseActivity?.twsToolbarCollapser?.let {
            outState.putBoolean("toolbar_expanded", it.isExpanded)
        }
    }

    override fun openSpecificSettingScreen(context: Context, settingTypeId: String, scrolling: Boolean) {
        val navController = NavHostFragment.findNavController(this)
        val fragmentId = navController.currentDestination?.id
        // Requests are ignored unless the current destination is impact_main_settings. The
        // navigate calls below use action ids that start from that destination.
        if (fragmentId == R.id.impact_main_settings) {

            when (SettingScreen.fromId(settingTypeId)) {
                SettingScreen.IMPACT_NOTIFICATIONS -> {
                    val intent = Intent(context, ImpactFyiSettingsActivity::class.java)
                    // Read-only paid users start the notifications screen through
                    // startActivityRwMode instead of a plain startActivity.
                    if (SharedFactory.getClient().isReadOnlyPaidUser) {
                        roRwSwitchLogic().startActivityRwMode(intent)
                    } else {
                        requireContext().startActivity(intent)
                    }
                }

                SettingScreen.IMPACT_FINANCIAL_PREF -> {
                    // The activity-based branches do nothing while the fragment has no activity.
                    activity?.let {
                        it.startActivity(SharedFactory.getLensHelper().getFinLensSettingStartIntent(it))
                    }
                }

                SettingScreen.IMPACT_LENS -> {
                    activity?.let {
                        it.startActivity(SharedFactory.getLensHelper().getImpLensSettingStartIntent(it))
                    }
                }

                SettingScreen.IMPACT_LOCALIZATION -> {
                    navController.navigate(R.id.action_impact_main_settings_to_impact_setting_localization)
                }

                SettingScreen.IMPACT_NEWS_LANGUAGE -> {
                    activity?.let {
                        it.startActivity(NewsLanguageSettingsActivity.getStartIntent(it))
                    }
                }
                SettingScreen.IMPACT_DISPLAY -> {
                    navController.navigate(R.id.action_impact_main_settings_to_impact_setting_display)
                }
                SettingScreen.IMPACT_SECURITY -> {
                    navController.navigate(R.id.action_impact_main_settings_to_impact_setting_security)
                }
                SettingScreen.IMPACT_ADVANCED -> {
                    navController.navigate(R.id.action_impact_main_settings_to_advanced_settings)
                }
                SettingScreen.IMPACT_ACCOUNT -> {
                    // The account and user settings open in the browser; only the SsoAction passed
                    // differs.
                    AssoAuthenticator.openBrowser(context, SsoAction.ACCOUNT_SETTINGS)
                }
                SettingScreen.IMPACT_USER -> {
                    AssoAuthenticator.openBrowser(context, SsoAction.IMPACT_USER_SETTINGS)
                }
                else -> {
                    // Any other SettingScreen value that fromId returns for the id ends here as an
                    // IllegalArgumentException naming the id.
                    throw IllegalArgumentException("$settingTypeId does not exist.")
                }
            }

        }
    }

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg args: Any?
    ): BaseSubscription {
        // No data is subscribed for any key; every request gets NULL_SUBSCRIPTION.
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    companion object {

    }
}
