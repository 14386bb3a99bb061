/*
 * Builds a map of Impact navigation entries keyed by string ids. The bottom bar adapter reads the
 * IMPACT_MENU_ITEM_* keys through getMenuItems, and the other keys describe further entries.
 * Feature checks on AllowedFeatures, Control, CQEManager and FriendReferralConfig are read at
 * build time and decide which keys exist and how they look, so a later build can add or drop keys.
 * Most of the later entries go through createItem, which wraps a target activity and extras in an
 * intent flagged no_collapse. The feedback, friend referral and two-factor entries are built
 * directly.
 */
package com.lannelor.impact.navigation

import AlvoVik.IBKey

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.lannelor.activity.homepage.HomepageFragment
import com.lannelor.activity.navmenu.BaseMenuItemsProvider
import com.lannelor.activity.navmenu.MenuItemDataHolder
import com.lannelor.activity.navmenu.MenuItemTwoFactorHolder
import com.lannelor.activity.melneno.restapiwebapp.faq.FAQDisplayRule
import com.lannelor.activity.melneno.restapiwebapp.faq.FAQWebAppActivity
import com.lannelor.handydsa.R
import com.lannelor.ibkey.model.IBKeyPlatformAccessor
import com.lannelor.impact.account.details.AccountDetailsActivity
import com.lannelor.impact.explore.ExploreContainerFragment
import com.lannelor.impact.legal.ImpactLegalActivity
import com.lannelor.impact.portfolio.ImpactPortfolioContainerFragment
import com.lannelor.impact.quotes.ImpactQuotesFragment
import com.lannelor.impact.setting.ImpactSettingsActivity
import com.lannelor.shared.friendreferral.FriendReferralConfig
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.FAQUtils
import com.lannelor.shared.util.ImpactUtils
import com.lannelor.shared.web.RestWebAppDataHolder
import com.ib.ibkey.model.IbKeyBaseTransactionModel

import control.AllowedFeatures
import control.Control

import cqe.CQEManager

import lang.CL

object ImpactMenuItemProvider: BaseMenuItemsProvider() {

    override fun buildMenuItems(context: Context): Map<String, MenuItemDataHolder> {
        // A HashMap keeps no order, so consumers such as the bottom bar apply their own ordering.
        return hashMapOf<String, MenuItemDataHolder>().apply {
            // When the home page is not allowed, the key is absent and the bottom bar leaves Home
            // out.
            if (HomepageFragment.isHomePageAllowed()) {
                this["IMPACT_MENU_ITEM_HOME"] = BaseMenuItemsProvider.createItem(
                    context, L.getString(R.string.HOMEPAGE_SHORT), L.getString(R.string.HOMEPAGE_SHORT),
                    R.drawable.global_home_selector, null, "Home",
                    SharedFactory.getClassProvider().homepageFragment
                )
            }
            
            this["IMPACT_MENU_ITEM_PORTFOLIO"] = BaseMenuItemsProvider.createItem(
                context, L.getString(R.string.PORTFOLIO), L.getString(R.string.PORTFOLIO),
                R.drawable.impact_portfolio_selector, null, "Portfolio",
                ImpactPortfolioContainerFragment::class.java
            )

            this["IMPACT_MENU_ITEM_WATCHLIST"] = BaseMenuItemsProvider.createItem(
                context, L.getString(R.string.WATCHLIST), L.getString(R.string.WATCHLIST),
                R.drawable.impact_watchlist_selector, null, "Watchlist",
                ImpactQuotesFragment::class.java
            )

            // Explore opens ExploreContainerFragment and passes, under the url data key, a web app
            // holder whose relative path is explore.
            this["IMPACT_MENU_ITEM_EXPLORE"] = BaseMenuItemsProvider.createItem(
                context, L.getString(R.string.IMPACT_EXPLORE_), L.getString(R.string.IMPACT_EXPLORE_),
                R.drawable.impact_explore_selector, null, null,
                Bundle().apply { putParcelable("com.lannelor.activity.webapp.url.data", RestWebAppDataHolder().relUrl("explore")) },
                "Explore", ExploreContainerFragment::class.java
            )

            val cqeManager = CQEManager.getInstance()
            // Pending tasks appear only while the CQE manager holds a valid portal task
            // descriptor. The entry passes a PendingTasksNewBadgeAccessor in the badge slot.
            if (cqeManager.portalPendgingTaskDescriptor().isValid) {
                this["PENDING_PORTAL_TASKS"] = BaseMenuItemsProvider.createItem(
                    context,
                    L.getString(R.string.IMPACT_CQE_PENDING_TASKS_HELP),
                    L.getString(R.string.CQE_PENDING_TASKS),
                    R.drawable.ic_impact_pending_tasks,
                    MenuItemDataHolder.PendingTasksNewBadgeAccessor(),
                    null, null, null, null, null,
                    true,
                    null, null,
                    -2147483647)
            }

            if (Control.instance().allowedFeatures().hasIAPartition()) {
                // No target activity is given, so the intent is empty apart from no_collapse and
                // the INTERACTIVE_ADVISORS_ID extra.
                this["INTERACTIVE_ADVISORS_ID"] = createItem(
                    L.getString(R.string.IMPACT_NAVMENU_IA_TITLE),
                    R.drawable.ic_impact_interactiveadvisors,
                    L.getString(R.string.IMPACT_NAVMENU_IA_DETAILS),
                    context,
                    extras = Bundle().apply {
                        putString("INTERACTIVE_ADVISORS_ID", "")
                    }
                )
            }
            this["ACCOUNT"] = createItem(
                L.getString(R.string.IMPACT_ACCOUNT_TITLE),
                R.drawable.ic_impact_account,
                null,
                context,
                AccountDetailsActivity::class.java)
            // Under limited navigation the detail text switches to the LIMITED variant; CONFIG
            // below follows the same rule.
            this["ORDERS_TRADES"] = createItem(
                L.getString(R.string.NAVMENU_TRANSACTION_HISTORY),
                R.drawable.ic_impact_orders_trades,
                L.getString(
                    if (AllowedFeatures.limitedNavigation())
                        R.string.IMPACT_NAVMENU_ORDERS_TRADES_DETAILS_LIMITED
                    else
                        R.string.IMPACT_NAVMENU_ORDERS_TRADES_DETAILS
                ),
                context,
                SharedFactory.getClassProvider().ordersTradesActivity
            )
            if (ImpactUtils.allowFaqBrowser()) {
                this["HELP"] = createItem(
                    L.getString(R.string.SUPPORT),
                    R.drawable.ic_impact_help,
                    L.getString(R.string.IMPACT_NAVMENU_SUPPORT_DETAILS),
                    context,
                    FAQWebAppActivity::class.java,
                    extras = Bundle().apply {
                        // The FAQ page path depends on global trader mode, and only the CONTACT_US
                        // display rule is passed.
                        putParcelable("com.lannelor.activity.webapp.url.data", RestWebAppDataHolder()
                            .baseUrl(FAQUtils.getFaqBaseUrl())
                            .relUrl(if (AllowedFeatures.globalTrader()) "globaltrader_support" else "impact_support")
                            .displayRules(listOf(FAQDisplayRule.CONTACT_US.name())))
                    }
                )
            }
            // Legal is dropped entirely in global trader mode.
            if (!AllowedFeatures.globalTrader()) {
                this["LEGAL_ID"] = createItem(
                    L.getString(R.string.IMPACT_LEGAL_TITLE),
                    R.drawable.ic_impact_legal,
                    L.getString(R.string.IMPACT_NAVMENU_LEGAL_DETAILS),
                    context,
                    ImpactLegalActivity::class.java
                )
            }
            this["CONFIG"] = createItem(
                L.getString(R.string.SETTINGS),
                R.drawable.ic_impact_config,
                L.getString(
                    if (AllowedFeatures.limitedNavigation())
                        R.string.IMPACT_NAVMENU_CONFIGURATION_DETAILS_LIMITED
                    else
                        R.string.IMPACT_NAVMENU_CONFIGURATION_DETAILS
                ),
                context,
                ImpactSettingsActivity::class.java
            )
            // The account may be null; comparing with true treats that as unsupported, so the
            // entry is skipped.
            if (AllowedFeatures.allowCarbonOffsets() && Control.instance().account()?.supportsCarbonOffsets() == true) {
                this["CARBON_OFFSETS_ID"] = createItem(
                    L.getString(R.string.CARBON_OFFSETS),
                    R.drawable.ic_co2,
                    null,
                    context,
                    SharedFactory.getClassProvider().getCarbonOffsetsWebAppActivity(),
                    extras = Bundle().apply {
                        putBoolean("FULLAUTH_CUSTOM_NAV_EXTRA", true)
                    }
                )
            }

            if (AllowedFeatures.allowFeedback()) {
                // Built directly rather than through createItem, so this intent has only the
                // FEEDBACK extra, with no no_collapse flag and no target class.
                this["FEEDBACK"] = MenuItemBasicHolder (
                        L.getString(R.string.SEND_FEEDBACK_REPORT_BUG),
                        R.drawable.ic_impact_feedback,
                        L.getString(R.string.IMPACT_NAVMENU_FEEDBACK_DETAILS),
                        Intent().apply { putExtra("FEEDBACK", true) }
                )
            }

            val friendReferralConfig = FriendReferralConfig(context)
            if (friendReferralConfig.isAvailable) {
                // Changes the config's own start intent in place, so it carries no_collapse just
                // as createItem's intents do.
                friendReferralConfig.startIntent.putExtra("no_collapse", true.toString())
                // A zero captionResId gives an empty caption instead of a resource lookup.
                this["FRIEND_REFERRAL"] = MenuItemBasicHolder (
                    if (friendReferralConfig.captionResId != 0)
                        L.getString(friendReferralConfig.captionResId)
                    else
                        "",
                    friendReferralConfig.iconResId,
                    null,
                    friendReferralConfig.startIntent
                )
            }

            if (AllowedFeatures.twoFactorAllowed()) {
                val morelogs = IbKeyBaseTransactionModel.moreLogs()
                val accessor = IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance())
                // The two-factor entry gets the platform accessor, the moreLogs flag and the
                // current lite activation state computed from both. Its icon differs in global
                // trader mode.
                MenuItemTwoFactorHolder(
                    accessor,
                    morelogs,
                    IBKey.isAppActivatedLite(morelogs, accessor),
                    CL.getWhiteLabeled("\${keyApp}"),
                    if (AllowedFeatures.globalTrader()) R.drawable.ib_key_icon else R.drawable.ic_impact_ib_key,
                    L.getString(R.string.IBKEY_LANDING_TWO_FACTOR_TITLE)
                ).also {
                    this["IBKEY_TWO_FACTOR"] = it
                }
            }
        }
    }

    /**
     * Targets activityToStart through BaseUIUtil.createIntent, or builds a bare Intent when none
     * is given, then adds no_collapse as the string true. Extras are merged afterwards, so a
     * bundle holding a no_collapse key would replace that value. Example: ACCOUNT passes
     * AccountDetailsActivity and no extras, which gives an intent for that activity carrying only
     * no_collapse.
     */
    fun createItem(caption: String, srcResId: Int?, fullCaption: String?, context: Context, activityToStart: Class<*>? = null, extras: Bundle? = null): MenuItemBasicHolder {
        val intent = if (activityToStart != null) BaseUIUtil.createIntent(context, activityToStart) else Intent()
        intent.putExtra("no_collapse", true.toString())
        extras?.let {
            intent.putExtras(it)
        }
        return MenuItemBasicHolder(
            caption,
            srcResId,
            fullCaption,
            intent
        )
    }
}
