/*
 * Shows the security preferences from impact_setting_security plus a two-factor card, unless
 * AllowedFeatures.limitedSecuritySettings() hides the card and its header. initTwoFactorView binds
 * the card's views and click listeners once per view. On every resume, updateTwoFactorView builds
 * a new ImpactNavMenuTwoFactorItem from the current key state and stores it in data. The click
 * handlers read the URL or the primary/secondary action from that stored item. onDestroyView drops
 * the view references. Each action becomes an activity intent, or a session-id request that starts
 * no activity.
 */
package com.lannelor.impact.setting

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
import com.lannelor.activity.navmenu.MenuItemTwoFactorHolder
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.ibkey.model.IBKeyPlatformAccessor
import com.lannelor.ibkey.model.TwsIbKeyMainModel
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.ui.component.LinkTextView
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.FAQUtils
import com.ib.ibkey.model.IbKeyBaseTransactionModel

import control.AllowedFeatures

import utils.S

class ImpactSecuritySettingFragment : BaseImpactSettingFragment() {

    private var iconIV: ImageView? = null
    private var contentTV: LinkTextView? = null
    private var primaryBtn: TextView? = null
    private var secondaryBtn: TextView? = null
    /**
     * Set by the latest updateTwoFactorView. Until then it is null, and the click handlers only
     * log an error.
     */
    private var data: ImpactNavMenuTwoFactorItem? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // In limited mode the view fields stay null, so the ?.let blocks in updateTwoFactorView
        // skip every view.
        if(AllowedFeatures.limitedSecuritySettings()){
            BaseUIUtil.visibleOrGone(view.findViewById(R.id.twoFactorHeader), false)
            BaseUIUtil.visibleOrGone(view.findViewById(R.id.ib_key_two_factor), false)
        }else {
            initTwoFactorView(view)
        }
    }

    override fun onResume() {
        super.onResume()
        // Rebuilding on each resume picks up key state that changed in the activities this card
        // starts.
        updateTwoFactorView(requireContext())
        syncRequiredPreference()
    }


    /**
     * Nulls the view references so the destroyed view is not held. data is kept until the next
     * resume replaces it.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearTwoFactorView()
    }

    /**
     * Public so ImpactSettingsActivity.syncAutoReconnectPreference can call it when this fragment
     * is the primary navigation fragment.
     */
    fun syncRequiredPreference(){
        m_logic?.setupReconnectPreference(this)
    }
    private fun initTwoFactorView(view: View) {
        // Loads constraints from nav_menu_item_twofactor_constraints and applies them to the
        // ib_key_two_factor container before its child views are looked up.
        val layoutContraints = ConstraintSet()
        layoutContraints.load(view.context, R.layout.nav_menu_item_twofactor_constraints)
        layoutContraints.applyTo(view.findViewById(R.id.ib_key_two_factor) as ConstraintLayout)
        iconIV = view.findViewById(R.id.iconImageView)
        contentTV = view.findViewById(R.id.contentTextView)
        // The !! calls assume the layout contains each of these ids.
        contentTV!!.linkClickCallback({ onTwoFactorUrlClick() }, true)
        primaryBtn = view.findViewById(R.id.primaryActionButton)
        primaryBtn!!.setOnClickListener { onTwoFactorActionClick(true) }
        secondaryBtn = view.findViewById(R.id.secondaryActionButton)
        secondaryBtn!!.setOnClickListener { onTwoFactorActionClick(false) }
    }

    private fun updateTwoFactorView(context: Context) {
        val twoFactorCompact = L.getString(R.string.IBKEY_LANDING_TWO_FACTOR_TITLE_SHORT)
        val twoFactorNormal = L.getString(R.string.IBKEY_LANDING_TWO_FACTOR_TITLE)
        val logsEnabled = IbKeyBaseTransactionModel.moreLogs()
        val platformAccessor = IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance())
        val appInstalled = IBKey.isAppActivatedLite(logsEnabled, platformAccessor)

        // The holder gets the full and short title strings along with the platform accessor, the
        // log flag and the activation result.
        val menuItemTwoFactorHolder = MenuItemTwoFactorHolder(platformAccessor, logsEnabled, appInstalled,
            twoFactorNormal, null, null, twoFactorCompact)
        val data = ImpactNavMenuTwoFactorItem(context, menuItemTwoFactorHolder)

        iconIV?.let {
            it.setImageResource(data.iconResId)
            it.imageTintList = data.iconTint
        }
        contentTV?.let {
            it.text = data.contentText
            it.stripUnderLines()
        }
        primaryBtn?.let {
            it.text = data.primaryBtnText
        }
        secondaryBtn?.let {
            val secondaryBtnText = data.secondaryBtnText
            // secondaryBtnText is a string resource id. A value of 0 means there is no secondary
            // action, so the button is hidden.
            if (secondaryBtnText != 0) {
                it.setText(data.secondaryBtnText)
                it.visibility = View.VISIBLE
            } else {
                it.visibility = View.GONE
            }
        }
        // The local val shadows the field. It is stored here so later clicks act on the state
        // shown on screen.
        this.data = data
    }

    private fun clearTwoFactorView() {
        iconIV = null
        contentTV = null
        primaryBtn = null
        secondaryBtn = null
    }

    private fun onTwoFactorUrlClick() {
        val url: String? = data?.contentUrl
        if (url != null) {
            FAQUtils.openFaq(url, 0)
        } else {
            // Reached when a link is clicked before any item is built, or when the item has no
            // URL.
            S.err("URL should be opened at TwoFactor item in SecuritySetting, but URL is null")
        }
    }

    private fun onTwoFactorActionClick(isPrimary: Boolean) {
        // Chooses the primary or secondary action from the stored item's holder. A missing item or
        // action only logs an error.
        val action: MenuItemTwoFactorHolder.Action? = if (isPrimary) {
            data?.menuItemTwoFactorHolder?.primaryAction // primary
        } else {
            data?.menuItemTwoFactorHolder?.secondaryAction // secondary
        }

        if (action != null) {
            onTwoFactorClick(action)
        } else {
            S.err(
                ((if (isPrimary) "PrimaryAction" else "SecondaryAction") +
                        " in TwoFactor item has been clicked in SecuritySetting screen, " +
                        "but related Action is null"))
        }
    }

    private fun onTwoFactorClick(action: MenuItemTwoFactorHolder.Action) {
        activity?.let {
            // Every action except two yields an Intent to start. ACTIVATE_VIA_SID and unsupported
            // actions return without starting any activity.
            val intent =when( action){
                MenuItemTwoFactorHolder.Action.ADD_USER -> {
                    Intent(it, IbKeyEnableUserActivity::class.java)
                }
                MenuItemTwoFactorHolder.Action.GENERATE_CODE -> {
                    // The !! throws if showIbKeyChallengeAuthenticate returns null.
                    TwsIbKeyMainModel.showIbKeyChallengeAuthenticate(it)!!
                }
                MenuItemTwoFactorHolder.Action.RECOVER_UUID -> {
                     IbKeyUuidRecoveryActivity.createStartIntent(it, true)
                }
                MenuItemTwoFactorHolder.Action.RECOVER_COMMON -> {
                     IbKeyRecoveryActivity.createStartIntent(it, true)
                }
                MenuItemTwoFactorHolder.Action.ACTIVATE_VIA_SID ->{
                    AssoAuthenticator.executeSessionIdRequesterAction()
                    return
                }
                else -> {
                    S.err("Unsupported action is clicked in TwoFactor section in NavMenu. " +
                            "action.ordinal() = ${action.ordinal}")
                    return
                }
            }
            // Each started intent carries "no_collapse" as the string "true", not a boolean.
            intent.putExtra("no_collapse", "true")
            it.startActivity(intent)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = ImpactSecuritySettingFragment()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        super.onCreatePreferences(savedInstanceState, rootKey)
        addPreferencesFromResource(R.xml.impact_setting_security)
        m_logic.setupPrivacyPreference()
        m_logic.setupReconnectPreference(this)
        // SAVE_USERNAME is removed in limited mode, or for a user who is neither paid nor demo.
        // For example, a free non-demo user never sees it.
        if (AllowedFeatures.limitedSecuritySettings() || (!Client.instance().isPaidUser() && !Client.instance().isDemoUser))
            removePreference("SAVE_USERNAME")
    }

    /**
     * Supplies the layout that contains the two-factor card views found in initTwoFactorView.
     */
    override fun layoutResId(): Int {
        return R.layout.impact_security_setting_fragment
    }
}
