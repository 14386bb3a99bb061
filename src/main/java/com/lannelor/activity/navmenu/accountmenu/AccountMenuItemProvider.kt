/*
 * Builds string-keyed maps of MenuItemDataHolder entries for the account navigation menu and the
 * bottom navigation bar. buildMenuItems starts from the getBottomNavItems entries and then adds
 * account entries, each gated by feature flags, user and account state, or device checks. Each
 * entry opens something in one of several ways: a prepared Intent, a page fragment class, an SSO
 * action, a links descriptor, or a click lambda that looks up the topmost activity only when
 * tapped. Badge counters are read lazily through ICounterAccessor and trimmed by
 * applyCeilingForCounterBadges. Every gate is checked only while a map is being built, so a later
 * state change shows only after the map is built again.
 */
package com.lannelor.activity.navmenu.accountmenu

import AlvoVik.IBKey
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.fragment.app.FragmentActivity
import com.lannelor.activity.account.AccountActivity
import com.lannelor.activity.alerts.AlertsListActivity
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.changelog.ChangelogActivity
import com.lannelor.activity.melrelia.MelreLiaActivity
import com.lannelor.activity.config.SettingsActivity
import com.lannelor.activity.debug.DebugActivity
import com.lannelor.activity.deposit.DepositBottomSheetFragment
import com.lannelor.activity.beltevia.ConvertOrCloseCurrencyBottomSheetFragment
import com.lannelor.activity.homepage.HomepageActivity
import com.lannelor.activity.homepage.HomepageFragment
import com.lannelor.activity.ibkey.debitcard.IbKeyCardPreAuthActivity
import com.lannelor.activity.ibkey.debitcard.IbKeyCardPreAuthController
import com.lannelor.activity.ibkey.directdebit.IbKeyDdActivity
import com.lannelor.activity.liveorders.OrdersTradesFragment
import com.lannelor.activity.navmenu.MenuItemDataHolder
import com.lannelor.activity.portfolio.PortfolioContainerActivity
import com.lannelor.activity.portfolio.PortfolioContainerFragment
import com.lannelor.activity.portfolio.PortfolioPages
import com.lannelor.activity.quotes.QuotesFragment
import com.lannelor.activity.tradelaunchpad.TwsTradeLaunchpadFragment
import com.lannelor.activity.melneno.restapiwebapp.markets.MarketsWebAppContainerFragment
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.ibkey.model.IBKeyPlatformAccessor
import com.lannelor.ibkey.model.TwsIbKeyMainModel
import com.lannelor.ibkey.model.debitcard.IbKeyCardModel
import com.lannelor.shared.activity.base.RoRwSwitchLogic
import com.lannelor.shared.activity.config.SettingScreen
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.friendreferral.FriendReferralConfig
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.orderstrades.OrdersTradesPageType
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.selectcontract.RedirectTarget
import com.lannelor.shared.util.OrdersTradesIntentBuilder
import com.lannelor.shared.util.QueryContractStarter
import com.ib.ibkey.model.IbKeyBaseTransactionModel
import contract.SecType
import control.AllowedFeatures
import control.Control
import cqe.CQEManager
import links.LinksDescriptor
import ssoserver.SsoAction
import utils.BaseDeviceInfo
import utils.SharedUtils
import utils.SharedNavigationUtilsKt.allowClosePositionForSelectedAccount
import utils.SharedNavigationUtilsKt.allowConvertCurrencyForSelectedAccount
import utils.SharedNavigationUtilsKt.allowDepositFunds
import utils.SharedNavigationUtilsKt.allowWhatsNew
import utils.SharedNavigationUtilsKt.allowWithdrawFunds
import portfolio.TradeLaunchpadDataManager

/**
 * A stateless singleton: both builders make a new map on each call and keep nothing between calls,
 * so callers own the returned maps.
 */
object AccountMenuItemProvider {
    /**
     * Copies the bottom-nav entries first and then adds the account entries under their own keys;
     * none of the keys used here repeat, so no put replaces an earlier one. The result is a
     * HashMap, so iterating it does not follow the order of the puts, and entries must be found by
     * key.
     */
    fun buildMenuItems(context: Context): MutableMap<String, MenuItemDataHolder> {

        // A HashMap keeps no order, even though the bottom-nav part arrives as an ordered
        // LinkedHashMap.
        val items = HashMap<String, MenuItemDataHolder>()
        // Copying these entries first puts the bottom-nav keys, such as PORTFOLIO or
        // ORDERS_TRADES, in the same map as the account keys.
        items.putAll(getBottomNavItems(context))
        // This entry and ACCOUNT_SUMMARY are built with no arguments, so the key is all they add
        // here.
        items.put(
            "ACCOUNT_SELECTOR",
            MenuItemDataHolder()
        )
        items.put(
            "ACCOUNT_SUMMARY",
            MenuItemDataHolder()
        )


        // When the balances page is enabled, the entry names no component: it carries only the
        // page-name extra together with PortfolioContainerFragment. Otherwise it falls back to an
        // explicit AccountActivity intent.
        if (PortfolioPages.pageEnabled(PortfolioPages.BALANCES)) {
            items.put(
                "ALL_BALANCES",
                MenuItemDataHolder(
                    optionalCaption = L.getString(R.string.ALL_BALANCES),
                    optionalShortCaption = null,
                    optionalIntentToStart = Intent().also {
                        // The page symbol tells the tabbed portfolio container which page to show.
                        it.putExtra(
                            "com.lannelor.activity.tabbed.page.name",
                            PortfolioPages.BALANCES.symbol()
                        )
                    },
                    optionalPageFragmentClass = PortfolioContainerFragment::class.java
                )
            )
        } else {
            // Fallback used when the balances page is disabled: an explicit AccountActivity start
            // that carries no page extra.
            items.put(
                "ALL_BALANCES",
                MenuItemDataHolder(
                    optionalCaption = L.getString(R.string.ALL_BALANCES),
                    optionalShortCaption = null,
                    optionalIntentToStart = Intent(
                        context,
                        AccountActivity::class.java
                    ).also { it.putExtra("no_collapse", "true") }
                )
            )
        }

        // This item and the convert, close-positions and two-factor items use a click lambda
        // instead of an intent, because they need the activity on top at tap time and not the
        // context given to this builder.
        if (allowDepositFunds()) {
            items.put(
                "DEPOSIT_FUNDS",
                MenuItemDataHolder(
                    optionalCaption = L.getString(R.string.DEPOSIT_FUNDS),
                    onItemClickedWithoutStartIntentAction = {
                        val sharedActivity = SharedFactory.topMostActivity()
                        if (sharedActivity != null) {
                            // If no activity is on top when tapped, the click does nothing.
                            DepositBottomSheetFragment.depositOrShowDialog(sharedActivity)
                        }
                    }
                )
            )
        }
        // This entry gives only a caption, an icon and an analytics caption; it sets no intent,
        // SSO action or click lambda here.
        if (allowWithdrawFunds()) {
            items.put(
                "WITHDRAW_FUNDS",
                MenuItemDataHolder(
                    optionalCaption = L.getString(R.string.WITHDRAW),
                    optionalIconId = R.drawable.ic_shortcuts_withdraw,
                    optionalAnalyticsCaption = "account_withdraw"
                )
            )
        }

        // Shown only when the selected account may convert currency; the check is made at build
        // time, so switching accounts needs a rebuild.
        if (allowConvertCurrencyForSelectedAccount()) {
            items.put(
                "CONVERT_CURRENCY",
                MenuItemDataHolder(
                    optionalCaption = L.getString(R.string.CONVERT),
                    optionalIconId = R.drawable.convert_currency,
                    onItemClickedWithoutStartIntentAction = {
                        val topMostActivity = SharedFactory.topMostActivity()
                        val fragmentActivity = topMostActivity as? FragmentActivity
                        if (null != fragmentActivity) {
                            // A bottom sheet needs the support fragment manager, so a top activity
                            // that is not a FragmentActivity is ignored without any message.
                            val supportFragmentManager = fragmentActivity.supportFragmentManager
                            // Receives the fragment manager, the activity and the fixed text
                            // "AccountMenu".
                            ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(
                                supportFragmentManager,
                                fragmentActivity,
                                "AccountMenu"
                            )
                        }
                    })
            )
        }

        // The click acts only when the top activity is a BaseActivity; any other type makes the
        // tap a no-op.
        if (allowClosePositionForSelectedAccount()) {
            items.put(
                "CLOSE_ALL_POSITIONS",
                MenuItemDataHolder(
                    optionalCaption = L.getString(R.string.CLOSE_POSITIONS),
                    optionalIconId = R.drawable.ic_cd4_close_position,
                    onItemClickedWithoutStartIntentAction = {
                        val sharedActivity = SharedFactory.topMostActivity()
                        if (sharedActivity is BaseActivity<*>) {
                            // Built from the context captured by buildMenuItems, not from the
                            // activity that was tapped.
                            val intent = Intent(
                                context,
                                MelreLiaActivity::class.java
                            ).also { it.putExtra("no_collapse", "true") }
                            // Starts the intent through RoRwSwitchLogic in Rw mode, using the
                            // tapped BaseActivity as the caller.
                            RoRwSwitchLogic.startActivityRwMode(sharedActivity, intent, null)
                        }
                    })
            )
        }

        // A caption-only entry for read-only paid users; it has no intent or action.
        if (BaseClient.instance().isReadOnlyPaidUser) {
            items.put(
                "SESSION_PAUSED",
                MenuItemDataHolder(
                    optionalCaption = L.getString(R.string.YOUR_ARE_IN_READ_ONLY_MODE)
                )
            )
        }


        // The caption below passes the literal text ${mobileTws}: the backslash stops Kotlin from
        // treating it as a string template.
        if (allowWhatsNew()) {

            items.put(
                "WHAT_IS_NEW",
                MenuItemDataHolder(
                    optionalCaption = L.getWhiteLabeledString(
                        R.string.WHAT_IS_NEW_DESC_V2,
                        "\${mobileTws}"
                    ),
                    optionalIntentToStart = Intent(
                        context,
                        ChangelogActivity::class.java
                    ).also { it.putExtra("no_collapse", "true") }
                )
            )
        }

        // Both checks must hold: debug keys turned on in Config and a development build on the
        // device.
        if (Config.INSTANCE.debugKeys() && BaseDeviceInfo.instance().isDevelopmentVersion) {
            items.put(
                "DEBUG",
                MenuItemDataHolder(
                    optionalCaption = "Debug",
                    optionalIconId = R.drawable.config,
                    optionalIntentToStart = Intent(
                        context,
                        DebugActivity::class.java
                    ).also { it.putExtra("no_collapse", "true") },
                    optionalLinkCaption = "DebugSettings"
                )
            )
        }

        // Settings is always present; it has no gate.
        items.put(
            "CONFIG",
            MenuItemDataHolder(
                optionalCaption = L.getString(R.string.SETTINGS_SUBTITLE),
                optionalShortCaption = L.getString(R.string.SETTINGS),
                optionalIconId = R.drawable.ic_configuration,
                optionalIntentToStart = Intent(
                    context,
                    SettingsActivity::class.java
                ).also { it.putExtra("no_collapse", "true") },
                optionalLinkCaption = "Configuration"
            )
        )

        // The caption switches to the banking variant when either check history or direct debits
        // is enabled. The page fragment is set only when storage reports true; a null storage
        // instance makes the comparison false, so the entry then gives no fragment.
        items.put(
            "TRANSACTIONS",
            MenuItemDataHolder(
                optionalCaption = L.getString(
                    if (OrdersTradesPageType.CHECK_HISTORY.enabled() ||
                        OrdersTradesPageType.DIRECT_DEBITS.enabled()
                    )
                        R.string.TRANSACTIONS_SUBTITLE_WITH_BANKING
                    else
                        R.string.TRANSACTIONS_SUBTITLE
                ),
                optionalShortCaption = L.getString(R.string.TRANSACTIONS),
                optionalIconId = R.drawable.ic_transactions,
                optionalIntentToStart = OrdersTradesIntentBuilder.buildForNavMenu(context)
                    .also { it.putExtra("no_collapse", "true") },
                optionalCounterAccessor = object : MenuItemDataHolder.ICounterAccessor {
                    // Runs each time the badge is read, not at build time. A null holder or a null
                    // orders value gives null, which means no badge; otherwise the value is
                    // trimmed, for example "150" becomes "99+".
                    override fun count(): String? {
                        return TradeLaunchpadDataManager.instance().counterValueHolderWithSimulation
                            ?.orders()
                            ?.applyCeilingForCounterBadges()
                    }
                },
                // the page is shown in place only when transactions are part of the bottom navigation
                optionalPageFragmentClass = if (UserPersistentStorage.instance()?.bottomNavMenuHasTransactions() == true)
                    OrdersTradesFragment::class.java
                else
                    null,
                optionalLinkCaption = "TradesAndTrades"
            )
        )

        // Alerts are offered only to paid users.
        if (Client.instance().isPaidUser) {
            items.put(
                "ALERTS",
                MenuItemDataHolder(
                    optionalCaption = L.getString(R.string.ALERTS_SUBTITLE),
                    optionalShortCaption = L.getString(R.string.ALERTS),
                    optionalIconId = R.drawable.ic_create_alert,
                    optionalIntentToStart = Intent(
                        context,
                        AlertsListActivity::class.java
                    ).also { it.putExtra("no_collapse", "true") },
                    optionalCounterAccessor = object : MenuItemDataHolder.ICounterAccessor {
                        // Same lazy lookup as the transactions counter, but it reads the alerts
                        // count.
                        override fun count(): String? {
                            return TradeLaunchpadDataManager.instance().counterValueHolderWithSimulation
                                ?.alertsCount()
                                ?.applyCeilingForCounterBadges()
                        }
                    },
                    optionalLinkCaption = "Alerts"
                )
            )
        }
        // Both crypto flags are required; allowCrypto alone does not add the entry.
        if (Control.instance().allowedFeatures()
                .allowCrypto() && Control.instance().allowedFeatures().allowCryptoPlus()
        ) {
            items.put(
                "CRYPTO_PLUS",
                MenuItemDataHolder(
                    optionalCaption = L.getString(R.string.CRYPTO_PLUS_SUBTITLE),
                    optionalShortCaption = L.getString(R.string.CRYPTO_PLUS),
                    optionalIconId = R.drawable.ic_crypto,
                    optionalSsoAction = SsoAction.CRYPTO,
                    optionalLinkCaption = "CryptoPlus"
                )
            )
        }

        // The message center needs a paid user and the feature flag, checked in that nesting
        // order.
        if (Client.instance().isPaidUser) {
            if (AllowedFeatures.allowMessageCenter()) {
                items.put(
                    "MESSAGE_CENTER",
                    MenuItemDataHolder(
                        optionalCaption = L.getString(R.string.MESSAGE_CENTER_SUBTITLE),
                        optionalShortCaption = L.getString(R.string.MESSAGE_CENTER),
                        optionalIconId = R.drawable.ic_message_center,
                        optionalSsoAction = SsoAction.MESSAGE_CENTER.copy()
                            .header(L.getString(R.string.MESSAGE_CENTER)),
                        optionalLinkCaption = "MessageCenter"
                    )
                )
            }
        }
        // The two-factor entry is added only when Config puts it in the nav menu. The icon depends
        // on Control.whiteLabeled(), and the caption passes the literal ${keyApp} text, escaped
        // the same way as ${mobileTws}.
        if (Config.INSTANCE.isIbKeyInNavMenu()) {
            items.put(
                "ACCOUNT_MENU_TWO_FACTOR",
                MenuItemDataHolder(
                    optionalCaption = L.getWhiteLabeledString(
                        R.string.TWO_FACTOR_SUBTITLE_WITH_KEY_PARAM,
                        "\${keyApp}"
                    ),
                    optionalShortCaption = L.getString(R.string.IBKEY_LANDING_TWO_FACTOR_TITLE),
                    optionalIconId = if (Control.whiteLabeled()) R.drawable.ic_two_factor_authentication else R.drawable.ic_ibkey,
                    optionalLinkCaption = "AccountMenuTwoFactor",
                    onItemClickedWithoutStartIntentAction = {
                        val sharedActivity = SharedFactory.topMostActivity()
                        if (sharedActivity != null) {
                            (if (SharedUtils.canGenerateTwoFactorChallenge()) TwsIbKeyMainModel.showIbKeyChallengeAuthenticate(
                                context
                            ) else null)?.let { intent ->
                                intent.putExtra(
                                    "no_collapse",
                                    "true"
                                )
                                // The elvis operator opens the SECURITY settings screen when no
                                // challenge intent is available. That happens when
                                // canGenerateTwoFactorChallenge() is false or when
                                // showIbKeyChallengeAuthenticate returns null. The let block
                                // returns Unit, so a successful start never reaches the fallback.
                                sharedActivity.startActivity(intent)
                            } ?: SettingsActivity.startConfigurationActivityWithSubScreen(
                                sharedActivity,
                                SettingScreen.SECURITY
                            )
                        }
                    }
                )
            )
            // The banking entry is decided only inside the nav-menu gate, and only when
            // IBKey.isAppActivatedLite passes for this platform accessor.
            IbKeyBaseTransactionModel.moreLogs()
                .let { moreLogs ->
                    IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance()).let { platformAccessor ->
                        if (IBKey.isAppActivatedLite(moreLogs, platformAccessor)) {
                            // Both flags are read once and reused by the branch selection below.
                            val isIbKeyDebitCardAllowed =
                                AllowedFeatures.allowIbKeyDebitCard(moreLogs, platformAccessor)
                            // Direct debit alone is enough to qualify for the entry, even when no
                            // debit card is found.
                            val isIbKeyDirectDebitAllowed =
                                AllowedFeatures.allowIbKeyDirectDebit(moreLogs, platformAccessor)
                            // The entry needs at least one debit card or direct debit allowed. For
                            // example, no cards with direct debit allowed still adds the entry,
                            // and no cards without direct debit adds none.
                            if (IbKeyCardModel.getDebitCards(platformAccessor)
                                    .isNotEmpty() || isIbKeyDirectDebitAllowed
                            ) {
                                // The destructuring picks the intent, caption and icon together,
                                // so they always match one of three cases.
                                val (intent, subtitle, icon) =
                                    if (isIbKeyDirectDebitAllowed && isIbKeyDebitCardAllowed) {
                                        // Both features allowed: the card pre-auth screen in
                                        // LEAF_MODE, with the combined direct-debit-and-card
                                        // caption.
                                        Triple(
                                            IbKeyCardPreAuthActivity.createStartIntent(
                                                context,
                                                null,
                                                IbKeyCardPreAuthController.IbKeyCardPreAuthMode.LEAF_MODE
                                            ).also {
                                                // no_collapse is added to each of the three branch
                                                // intents.
                                                it.putExtra("no_collapse", "true")
                                            },
                                            L.getString(R.string.BANKING_DIRECT_DEBIT_CARD_DESCRIPTION),
                                            R.drawable.ic_debit_card
                                        )
                                    } else if (isIbKeyDirectDebitAllowed) {
                                        // Direct debit only: the IbKeyDdActivity screen with the
                                        // direct-debit caption and icon.
                                        Triple(
                                            IbKeyDdActivity.createStartIntent(context, 1, true)
                                                .also { it.putExtra("no_collapse", "true") },
                                            L.getString(R.string.BANKING_DIRECT_DEBIT_DESCRIPTION),
                                            R.drawable.directdebit
                                        )
                                    } else {
                                        // Taken whenever direct debit is not allowed. Given the
                                        // check above, this means at least one debit card was
                                        // found; isIbKeyDebitCardAllowed is not tested in this
                                        // branch.
                                        Triple(
                                            IbKeyCardPreAuthActivity.createStartIntent(
                                                context,
                                                null,
                                                IbKeyCardPreAuthController.IbKeyCardPreAuthMode.LEAF_MODE
                                            ).also {
                                                it.putExtra("no_collapse", "true")
                                            },
                                            L.getString(R.string.BANKING_DEBIT_CARD_DESCRIPTION_),
                                            R.drawable.ic_debit_card
                                        )
                                    }
                                // The fixed key IBKEY_BANKING is used, whichever of the three
                                // branches was chosen.
                                items.put(
                                    "IBKEY_BANKING",
                                    MenuItemDataHolder(
                                        optionalCaption = subtitle,
                                        optionalShortCaption = L.getString(R.string.IBKEY_DEBITCARD_BANKING_TITLE),
                                        optionalIconId = icon,
                                        optionalIntentToStart = intent,
                                        optionalLinkCaption = "DebitCards"
                                    )
                                )
                            }
                        }
                    }
                }
        }

        // Statements are hidden for non-paid users, for cnBuild builds and in paper trading. All
        // three checks must pass.
        if (SharedFactory.getClient().isPaidUser && !AllowedFeatures.cnBuild() && !Config.INSTANCE.isPaperTrading) {
            items.put(
                "STATEMENTS_AND_TAX",
                MenuItemDataHolder(
                    optionalCaption = L.getString(R.string.STATEMENTS_AND_TAX_SUBTITLE),
                    optionalShortCaption = L.getString(R.string.STATEMENTS_AND_TAX),
                    optionalIconId = R.drawable.ic_statements,
                    optionalIntentToStart = Intent(
                        context,
                        AccountMenuSubActivity::class.java
                    ).also { it.putExtra("no_collapse", "true") }
                        .also { it.putExtra("SUB_SCREEN", "STATEMENTS_AND_TAX") },
                    optionalLinkCaption = "StatementsAndTax"
                )
            )
        }

        // Transfer positions uses a LinksDescriptor instead of an intent.
        if (Client.instance().isPaidUser) {
            items.put(
                "TRANSFER_POSITIONS",
                MenuItemDataHolder(
                    optionalCaption = L.getString(R.string.TRANSFER_POSITIONS_SUBTITLE),
                    optionalShortCaption = L.getString(R.string.TRANSFER_POSITIONS),
                    optionalIconId = R.drawable.ic_transfer_positions,
                    optionalLinkCaption = "TransferPositions",
                    optionalLinksDescriptor = LinksDescriptor.TRANSFER_POSITIONS
                )
            )
        }

        // Read once, so the caption and the short caption always come from the same branch.
        val allowFeedback = AllowedFeatures.allowFeedback()
        items.put(
            "HELP_AND_FEEDBACK",
            MenuItemDataHolder(
                optionalCaption = L.getString(
                    if (allowFeedback)
                        R.string.HELP_AND_FEEDBACK_SUBTITLE
                    else
                        R.string.HELP_SUBTITLE
                ),
                optionalShortCaption = L.getString(
                    if (allowFeedback)
                        R.string.HELP_AND_FEEDBACK
                    else
                        R.string.HELP
                ),
                optionalIconId = R.drawable.ic_help_cropped,
                optionalIntentToStart = Intent(
                    context,
                    AccountMenuSubActivity::class.java
                ).also { it.putExtra("no_collapse", "true") }
                    .also { it.putExtra("SUB_SCREEN", "HELP_AND_FEEDBACK") },
                optionalLinkCaption = "HelpAndFeedback"
            )
        )

        // The config object is created on every build and supplies the availability check,
        // caption, icon and start intent.
        val friendReferralConfig = FriendReferralConfig(context)

        if (friendReferralConfig.isAvailable()) {

            friendReferralConfig.startIntent.also { it.putExtra("no_collapse", "true") }

            items.put(
                "FRIEND_REFERRAL",
                MenuItemDataHolder(
                    optionalCaption = L.getString(friendReferralConfig.captionResId),
                    optionalIconId = friendReferralConfig.iconResId,
                    optionalIntentToStart = friendReferralConfig.startIntent
                )
            )
        }

        // The descriptor is fetched again for the gate and again in each counter call, so the
        // badge follows the latest quantity.
        if (CQEManager.getInstance().portalPendgingTaskDescriptor().isValid()) {
            // The intent names no component; it carries only a boolean PENDING_PORTAL_TASKS extra.
            items.put(
                "PENDING_PORTAL_TASKS",
                MenuItemDataHolder(
                    optionalCaption = L.getString(R.string.REQUIRED_TO_BEGIN_TRADING),
                    optionalShortCaption = L.getString(R.string.CQE_PENDING_TASKS),
                    optionalIconId = R.drawable.ic_pending_tasks,
                    optionalIntentToStart = Intent().also { i ->
                        i.putExtra("PENDING_PORTAL_TASKS", true)
                    },
                    optionalCounterAccessor = object : MenuItemDataHolder.ICounterAccessor {
                        // Unlike the string counters, this one starts from an Int: 150 gives
                        // "99+", 7 gives "7", and 0 or a negative value gives null, which means no
                        // badge.
                        override fun count(): String? {
                            val taskCount: Int =
                                CQEManager.getInstance().portalPendgingTaskDescriptor().qty()
                            return if (taskCount > 99) "99+" else if (taskCount > 0) "" + taskCount else null
                        }
                    },
                    optionalItemId = 2147483649.toInt()
                )
            )
        }

        // Added only when the result is exactly false: a null Config.INSTANCE or a dismissed
        // banner both leave it out.
        if (Config.INSTANCE?.navMenuDeprecationBannerDismissed() == false) {
            items.put(
                "NAV_MENU_DEPRECATION_BANNER",
                MenuItemDataHolder()
            )
        }

        // Log out is always added, as a key with no arguments.
        items.put(
            "LOG_OUT",
            MenuItemDataHolder()
        )
        // Returned as a MutableMap, so callers may add or remove entries.
        return items
    }

    /**
     * A LinkedHashMap keeps the put order: HOMEPAGE when allowed, then PORTFOLIO, TRADE, SEARCH,
     * QUOTES, MARKETS and ORDERS_TRADES. Callers that read this map directly see that order.
     */
    fun getBottomNavItems(context: Context): MutableMap<String, MenuItemDataHolder> {
        // Insertion order matters here, unlike the HashMap in buildMenuItems.
        val items = LinkedHashMap<String, MenuItemDataHolder>()

        // The home page is the only bottom-nav entry with a gate; the rest are always added.
        if (HomepageFragment.isHomePageAllowed()) {
            items.put(
                "HOMEPAGE",
                MenuItemDataHolder(
                    optionalCaption = L.getString(R.string.HOMEPAGE),
                    optionalShortCaption = L.getString(R.string.HOMEPAGE_SHORT),
                    optionalIconId = R.drawable.home_outlined,
                    optionalIntentToStart = Intent(
                        context,
                        HomepageActivity::class.java
                    ).also {
                        // The extra's key and value are the same text.
                        it.putExtra(
                            "HOMEPAGE_EXTRA",
                            "HOMEPAGE_EXTRA"
                        )
                    }
                        .also { it.putExtra("open_in_root", true) },
                    optionalPageFragmentClass = HomepageFragment::class.java,
                    optionalLinkCaption = "Home page",
                    optionalSelectedIconId = R.drawable.home_filled
                )
            )
        }
        // Portfolio, quotes and markets each pair an open_in_root intent with a page fragment
        // class and a separate selected-state icon.
        items.put(
            "PORTFOLIO",
            MenuItemDataHolder(
                optionalCaption = L.getString(R.string.PORTFOLIO),
                optionalShortCaption = L.getString(R.string.PORTFOLIO_SHORT),
                optionalIconId = R.drawable.portfolio_outlined,
                optionalIntentToStart = Intent(
                    context,
                    PortfolioContainerActivity::class.java
                ).also { it.putExtra("open_in_root", true) },
                optionalPageFragmentClass = PortfolioContainerFragment::class.java,
                optionalLinkCaption = "Portfolio",
                optionalSelectedIconId = R.drawable.portfolio_filled
            )
        )
        // Trade gives only a fragment class and no intent.
        items.put(
            "TRADE",
            MenuItemDataHolder(
                optionalCaption = L.getString(R.string.TRADE_VERB),
                optionalShortCaption = L.getString(R.string.TRADE_VERB_SHORT),
                optionalIconId = R.drawable.trade,
                optionalPageFragmentClass = TwsTradeLaunchpadFragment::class.java,
                optionalLinkCaption = "TradeLaunchpad"
            )
        )
        // Copied into a new ArrayList so that removing IND does not change the list returned by
        // supportedSearchableSecTypes().
        val secTypes: MutableList<SecType> =
            ArrayList(SecType.supportedSearchableSecTypes())
        // remove() deletes the first IND and does nothing when IND is absent. IND is then passed
        // on its own as the first array, and the remaining types are encoded together.
        secTypes.remove(SecType.IND)

        // The search intent is built by QueryContractStarter with RedirectTarget.DEFAULT; the
        // extras below are added to whatever intent it returns.
        items.put(
            "SEARCH",
            MenuItemDataHolder(
                optionalCaption = L.getString(R.string.SEARCH),
                optionalShortCaption = L.getString(R.string.SEARCH),
                optionalIconId = R.drawable.ic_impact_search,
                optionalIntentToStart = QueryContractStarter.queryContractIntentWithRedirect(
                    context,
                    arrayOf(SecType.IND.toString()),
                    SecType.encodeFromList(secTypes),
                    RedirectTarget.DEFAULT
                ).also {
                    // Search is the only entry that sets open_in_root, no_collapse and the
                    // collapse-stack-on-done flag all together.
                    it.putExtra("open_in_root", true)
                    it.putExtra("no_collapse", "true")
                    it.putExtra("com.lannelor.intent.collapse.stack.on.done", true)
                },
                optionalLinkCaption = "Search"
            )
        )

        // The activity class comes from the class provider, not from a direct reference; markets
        // is handled the same way.
        items.put(
            "QUOTES",
            MenuItemDataHolder(
                optionalCaption = L.getString(R.string.WATCHLISTS),
                optionalShortCaption = L.getString(R.string.WATCHLISTS_SHORT),
                optionalIconId = R.drawable.watchlist_outlined,
                optionalIntentToStart = Intent(
                    context,
                    SharedFactory.getClassProvider().getQuotesActivity()
                ).also { it.putExtra("open_in_root", true) },
                optionalPageFragmentClass = QuotesFragment::class.java,
                optionalLinkCaption = "Watchlists",
                optionalSelectedIconId = R.drawable.watchlist_filled
            )
        )
        // The Markets entry pairs the class provider's markets web-app activity with
        // MarketsWebAppContainerFragment.
        items.put(
            "MARKETS",
            MenuItemDataHolder(
                optionalCaption = L.getString(R.string.MARKETS),
                optionalShortCaption = L.getString(R.string.MARKETS_SHORT),
                optionalIconId = R.drawable.markets_outlined,
                optionalIntentToStart = Intent(
                    context,
                    SharedFactory.getClassProvider().getMarketsWebAppActivity()
                ).also { it.putExtra("open_in_root", true) },
                optionalPageFragmentClass = MarketsWebAppContainerFragment::class.java,
                optionalLinkCaption = "Markets",
                optionalSelectedIconId = R.drawable.markets_filled
            )
        )



        // This is a different key from TRANSACTIONS in buildMenuItems. Its builder starts from
        // null and sets openInRoot and transparent, and the page config "noFilter" goes with the
        // fragment.
        items.put(
            "ORDERS_TRADES",
            MenuItemDataHolder(
                optionalCaption = L.getString(R.string.TRANSACTIONS),
                optionalShortCaption = L.getString(R.string.TRANSACTIONS),
                optionalIconId = R.drawable.ic_transactions,
                optionalIntentToStart = OrdersTradesIntentBuilder(null)
                    .openInRoot(true).transparent(true)
                    .build(context).also { it.putExtra("no_collapse", "true") },
                optionalPageFragmentClass = OrdersTradesFragment::class.java,
                optionalLinkCaption = "TradesAndTrades",
                optionalPageFragmentConfig = "noFilter"
            )
        )

        // The returned map is new on each call, so buildMenuItems may copy it freely.
        return items
    }

    /**
     * This is a member extension, so it can be called only inside this object or where the object
     * is the receiver. For example, "" gives null, "abc" gives "", "0" and "00" give null, "12"
     * gives "12", "150" gives "99+", and "007" is returned as "007", since the original text is
     * kept.
     */
    fun String.applyCeilingForCounterBadges(): String? {
        // The empty check comes first, so an empty string gives null before the digit test runs.
        return if (this.isEmpty()) {
            null
        } else if (!TextUtils.isDigitsOnly(this)) {
            ""
        } else {
            // The digits test runs before parsing, so the only failure left here is a value too
            // large for an Int.
            try {
                // The number is parsed only to compare it; the returned text stays the original
                // string.
                val digitAsInt = Integer.parseInt(this)
                // Zero gives null, which is the same as no badge.
                if (digitAsInt == 0) {
                    null
                } else if (digitAsInt > 99) {
                    "99+"
                } else {
                    // Values from 1 to 99 return the input unchanged, keeping any leading zeros.
                    this
                }
            } catch (_: NumberFormatException) {
                // only digits but too large for an Int
                "99+"
            }
        }
    }
}
