/*
 * Security settings screen that adds a two-factor panel above the preference list, which is set up
 * through m_logic. When the feature set is not limited, onViewCreated applies a constraint set and
 * caches the panel's icon, text and two buttons. Each onResume builds a new
 * ImpactNavMenuTwoFactorItem from the current activation state, paints the cached views from it
 * and keeps it in data. Clicks read data either to open a FAQ link or to turn the chosen action
 * into an Intent or a session-id request. onDestroyView drops the view references, and the
 * null-checked updates then skip them, as they do when the panel was never set up.
 */
package com.lannelor.activity.config

import AlvoVik.IBKey
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.lannelor.activity.ibkey.enableuser.IbKeyEnableUserActivity
import com.lannelor.activity.ibkey.enableuser.IbKeyRecoveryActivity
import com.lannelor.activity.ibkey.enableuser.IbKeyUuidRecoveryActivity
import com.lannelor.activity.navmenu.BaseNavMenuTwoFactorItem
import com.lannelor.activity.navmenu.MenuItemTwoFactorHolder
import com.lannelor.handydsa.R
import com.lannelor.ibkey.model.IBKeyPlatformAccessor
import com.lannelor.ibkey.model.TwsIbKeyMainModel
import com.lannelor.impact.setting.ImpactNavMenuTwoFactorItem
import com.lannelor.shared.activity.config.SettingScreen
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ui.component.LinkTextView
import com.lannelor.shared.util.FAQUtils
import com.ib.ibkey.model.IbKeyBaseTransactionModel
import control.AllowedFeatures
import utils.S

class SecuritySettingFragment : BaseSettingFragment() {

    // IB Key - 2FA/SecurityDevice section
    private var iconIV: ImageView? = null
    private var contentTV: LinkTextView? = null
    private var primaryBtn: TextView? = null
    private var secondaryBtn: TextView? = null
    /**
     * Item from the last updateTwoFactorView. The click handlers read it, so it is null until the
     * first onResume, and a click before then only logs an error.
     */
    private var data: ImpactNavMenuTwoFactorItem? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // In the limited feature set the panel is hidden and initTwoFactorView never runs, so the
        // view fields stay null and onResume paints nothing into them.
        if (AllowedFeatures.limitedSecuritySettings()) {
            val ibKeyView = view.findViewById<View>(R.id.ib_key_two_factor_component)
            ibKeyView.visibility = View.GONE
        } else {
            initTwoFactorView(view)
        }
    }

    override fun screenType(): SettingScreen {
        return SettingScreen.SECURITY
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)

        // Each call sets up one preference through the shared logic object. The reconnect one
        // takes this fragment and is run again by syncRequiredPreference.
        m_logic.setupPrivacyPreference()
        m_logic.setupReconnectPreference(this)
        m_logic.setupUseSslPreferenceSwitch()
        m_logic.setupExpressLoginPreference()
    }

    /**
     * Re-runs only the reconnect setup. SettingsActivity.syncAutoReconnectPreference calls it on
     * the visible instance, and onResume calls it too.
     */
    fun syncRequiredPreference() {
        m_logic.setupReconnectPreference(this)
    }

    override fun onResume() {
        super.onResume()

        // The panel is rebuilt on every resume, so it follows any change in activation state made
        // while the screen was away, for example in one of the activities launched below.
        updateTwoFactorView(requireContext())
        syncRequiredPreference()
    }

    override fun onDestroyView() {
        super.onDestroyView()

        clearTwoFactorView()
    }

    private fun initTwoFactorView(view: View) {
        val constraintSet = ConstraintSet()
        // Loads constraints from a separate layout resource and applies them to the two-factor
        // container, so the child views found below are placed by that set.
        constraintSet.load(view.context, R.layout.nav_menu_item_twofactor_constraints)
        constraintSet.applyTo(view.findViewById<ConstraintLayout>(R.id.ib_key_two_factor))

        iconIV = view.findViewById(R.id.iconImageView)

        // The !! calls expect the layout to have all three views; a missing id throws here instead
        // of leaving a null field.
        contentTV = view.findViewById<LinkTextView?>(R.id.contentTextView)!!.also {
            it.linkClickCallback({ onTwoFactorUrlClick() }, true)
        }

        primaryBtn = view.findViewById<TextView?>(R.id.primaryActionButton)!!.also {
            it.setOnClickListener { onTwoFactorActionClick(isPrimaryItem = true) }
        }

        secondaryBtn = view.findViewById<TextView?>(R.id.secondaryActionButton)!!.also {
            it.setOnClickListener { onTwoFactorActionClick(isPrimaryItem = false) }
        }
    }

    private fun updateTwoFactorView(context: Context) {
        // A new model and platform accessor are made on each update, and the holder gets the same
        // model, accessor and activation flag used for the lite check.
        val model = IbKeyBaseTransactionModel.moreLogs()
        val ibKeyAccessor = IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance())
        val isAppActive = IBKey.isAppActivatedLite(model, ibKeyAccessor)

        val menuItemTwoFactorHolder = MenuItemTwoFactorHolder(
            ibKeyAccessor,
            model,
            isAppActive,
            L.getString(R.string.IBKEY_LANDING_TWO_FACTOR_TITLE),
            shortCaption = L.getString(R.string.IBKEY_LANDING_TWO_FACTOR_TITLE_SHORT))
        val navMenuItem = ImpactNavMenuTwoFactorItem(context, menuItemTwoFactorHolder)

        iconIV?.let {
            it.setImageResource(navMenuItem.iconResId)
            it.imageTintList = navMenuItem.iconTint
        }
        contentTV?.let {
            it.text = navMenuItem.contentText
            it.stripUnderLines()
        }
        primaryBtn?.let {
            it.setText(navMenuItem.primaryBtnText)
        }
        secondaryBtn?.let {
            // A secondary text id of 0 is treated as no secondary action, so the button is hidden
            // rather than set to resource 0.
            if (navMenuItem.secondaryBtnText != 0) {
                it.setText(navMenuItem.secondaryBtnText)
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }

        // Stored after painting, so the click handlers act on the same item whose texts are on
        // screen.
        data = navMenuItem
    }

    private fun onTwoFactorUrlClick() {
        val url = data?.contentUrl
        if (url != null) {
            FAQUtils.openFaq(url, 0)
        } else {
            S.err("URL should be opened at TwoFactor item in SecuritySetting, but URL is null")
        }
    }

    private fun onTwoFactorActionClick(isPrimaryItem: Boolean) {
        // The button that was clicked picks which of the holder's two actions to run. A null data
        // or a null action both end in the error log below.
        val action = when {
            isPrimaryItem -> data?.menuItemTwoFactorHolder?.primaryAction
            else          -> data?.menuItemTwoFactorHolder?.secondaryAction
        }
        if (action != null) {
            onTwoFactorClick(action)
        } else {
            S.err("${if (isPrimaryItem) "PrimaryAction" else "SecondaryAction"} in TwoFactor item has been clicked in SecuritySetting screen, but related Action is null")
        }
    }

    private fun onTwoFactorClick(action: MenuItemTwoFactorHolder.Action) {
        // Intents need the hosting activity; if the fragment is detached, the click is dropped
        // without a log.
        val context = activity ?: return

        val intent: Intent = when (action) {
            MenuItemTwoFactorHolder.Action.ADD_USER         -> Intent(context, IbKeyEnableUserActivity::class.java)
            MenuItemTwoFactorHolder.Action.GENERATE_CODE    -> TwsIbKeyMainModel.showIbKeyChallengeAuthenticate(context)!!
            MenuItemTwoFactorHolder.Action.ACTIVATE_VIA_SID -> {
                // This action starts a session-id request instead of an activity, so it returns
                // before the extra and startActivity below.
                AssoAuthenticator.executeSessionIdRequesterAction()
                return
            }
            MenuItemTwoFactorHolder.Action.RECOVER_UUID     -> IbKeyUuidRecoveryActivity.createStartIntent(context, true)
            MenuItemTwoFactorHolder.Action.RECOVER_COMMON   -> IbKeyRecoveryActivity.createStartIntent(context, true)
            else                                            -> {
                // Any other enum value is logged by its ordinal and launches nothing.
                S.err("Unsupported action is clicked in TwoFactor section in NavMenu. action.ordinal() = ${action.ordinal}")
                return
            }
        }
        // Every launched intent gets the no_collapse extra as the string "true", set once here for
        // all branches.
        intent.putExtra("no_collapse", "true")
        context.startActivity(intent)
    }

    private fun clearTwoFactorView() {
        // Only the view references are cleared; data keeps the last item until the next update
        // replaces it.
        iconIV = null
        contentTV = null
        primaryBtn = null
        secondaryBtn = null
    }

    override fun layoutResId(): Int {
        return R.layout.security_setting_fragment
    }
}
