/*
 * Builds the table of navigation menu entries, keyed by fixed string IDs such as "PORTFOLIO" or
 * "DEPOSIT_CHECK", with each value a MenuItemDataHolder holding values such as captions, an icon
 * and some mix of a start Intent, an SSO action and a page fragment class. buildMenuItems fills a
 * fresh HashMap with the main entries, adding most of them only when a check on AllowedFeatures,
 * Client, Config or another singleton passes. It then hands the same map to
 * buildExpandableMenuItems, which adds the second group. The createItem, createExpandedItem and
 * createQueryContractItem overloads shape each holder and stamp shared Intent extras such as
 * open_in_root and no_collapse onto its intent. matchLinkItemToIcon separately maps link IDs or
 * captions to drawables, and the single mutable field records whether an IBKey transfer item was
 * added.
 */
package com.lannelor.activity.navmenu

import AlvoVik.IBKey

import android.content.Context
import android.content.Intent

import com.lannelor.activity.account.AccountActivity
import com.lannelor.activity.account.AccountFragment
import com.lannelor.activity.alerts.AlertsListActivity
import com.lannelor.activity.alerts.AlertsListFragment
import com.lannelor.activity.calendar.CalendarActivity
import com.lannelor.activity.calendar.CalendarContainerFragment
import com.lannelor.activity.fenlemex.ScannersLibraryWebAppFragment
import com.lannelor.activity.fenlemex.ScannersWebAppActivity
import com.lannelor.activity.melrelia.MelreLiaActivity
import com.lannelor.activity.config.SettingsActivity
import com.lannelor.activity.converter.ConverterActivity
import com.lannelor.activity.debug.DebugActivity
import com.lannelor.activity.exercise.OptionExerciseListFragment
import com.lannelor.activity.futuredelivery.DeliveryIntentActivity
import com.lannelor.activity.homepage.HomepageActivity
import com.lannelor.activity.homepage.HomepageFragment
import com.lannelor.activity.ibbot.IBBotActivity
import com.lannelor.activity.ibbot.IBBotFragment
import com.lannelor.activity.ibkey.depositcheck.IbKeyCheckActivity
import com.lannelor.activity.ibkey.directdebit.IbKeyDdActivity
import com.lannelor.activity.liveorders.OrdersTradesFragment
import com.lannelor.activity.mta.MtaActivity
import com.lannelor.activity.mta.MtaFragment
import com.lannelor.activity.portfolio.PortfolioContainerActivity
import com.lannelor.activity.portfolio.PortfolioContainerFragment
import com.lannelor.activity.portfolio.PortfolioPages
import com.lannelor.activity.quotes.QuotesFragment
import com.lannelor.activity.rating.RatingActivity
import com.lannelor.activity.scanners.ScannersListActivity
import com.lannelor.activity.scanners.ScannersListFragment
import com.lannelor.activity.tradelaunchpad.TwsTradeLaunchpadFragment
import com.lannelor.activity.trades.TradingSettingsActivity
import com.lannelor.activity.melneno.restapiwebapp.markets.MarketsWebAppContainerFragment
import com.lannelor.activity.melneno.restapiwebapp.news2.NewsActivity
import com.lannelor.activity.melneno.restapiwebapp.tradeworldwide.TradeWorldwideActivity
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.ibkey.model.IBKeyPlatformAccessor
import com.lannelor.ibkey.model.debitcard.IbKeyCardModel
import com.lannelor.shared.activity.scanners.AScannersManager
import com.lannelor.shared.friendreferral.FriendReferralConfig
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.intro.FeedbackUtils
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager
import com.lannelor.shared.selectcontract.RedirectTarget
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.OrdersTradesIntentBuilder
import com.lannelor.shared.util.QueryContractStarter
import com.lannelor.shared.web.RestWebAppDataHolder
import com.ib.ibkey.model.IbKeyBaseTransactionModel

import contract.SecType

import control.AllowedFeatures
import control.Control

import cqe.CQEManager

import links.LinksDescriptor

import ssoserver.SsoAction

import utils.BaseDeviceInfo
import utils.FeaturesHelper
import utils.S

/**
 * A Kotlin object, so there is one instance, and its field is shared by every caller in the
 * process rather than by each menu build.
 */
object MenuItemsProvider {

    @JvmField
    var m_hasIbKeyItemInTransferPay: Boolean = false

    /**
     * Returns a new map on each call, so callers own the result. Which keys are present depends on
     * the feature checks made during this call. If any of the checked singletons changes state,
     * the caller must call again to get a different set of entries. The last step adds the
     * expandable entries to the same map.
     */
    fun buildMenuItems(context: Context): Map<String, MenuItemDataHolder> {
        S.log("Begin buildMenuItems()", true)
        // A HashMap keeps no insertion order, so the order in which entries are added below says
        // nothing about menu order. Writing a key that is already present replaces the earlier
        // holder.
        val navMenuItems = HashMap<String, MenuItemDataHolder>()
        // The allowedFeatures object fetched here is used for most of the checks below and is also
        // handed to buildExpandableMenuItems at the end. The client object serves the
        // trading-assistant and paid-user checks.
        Control.instance().let {
            it.allowedFeatures().also { allowedFeatures ->
                Client.instance().also { client ->

                    if (HomepageFragment.isHomePageAllowed()) {
                        // Uses the HOMEPAGE_EXTRA string as both the extra name and its value. It
                        // pairs an outlined icon with a filled selectedIcon, as the portfolio,
                        // markets and watchlist entries also do.
                        navMenuItems["HOMEPAGE"] = BaseMenuItemsProvider.createItem(context,
                                L.getString(R.string.HOMEPAGE),
                                L.getString(R.string.HOMEPAGE_SHORT),
                                R.drawable.home_outlined,
                                null,
                                activity = HomepageActivity::class.java,
                                "HOMEPAGE_EXTRA",
                                "HOMEPAGE_EXTRA",
                                "Home page",
                                HomepageFragment::class.java,
                                selectedIcon = R.drawable.home_filled)
                    }

                    // Copies the supported list into a new ArrayList, so removing IND below leaves
                    // the shared list untouched. This trimmed list is also used later to encode
                    // the types for the SEARCH entry.
                    val searchableTypes = ArrayList<SecType>(SecType.supportedSearchableSecTypes())
                    // This is a one-slot array because queryContractIntentWithRedirect takes an
                    // array. The empty string is replaced on the next lines before the array is
                    // used.
                    val initialQuery = arrayOf("")
                    // IND is taken out of the searchable types and passed on its own
                    searchableTypes.remove(SecType.IND)
                    // For example, if the supported list held IND and two other types, secTypes
                    // encodes only those two, and IND travels alone as the single initial query.
                    // If IND was not in the list, remove changes nothing, but IND is still placed
                    // in the query.
                    initialQuery[0] = SecType.IND.toString()
                    // The encoding is made after IND has been removed, so IND never appears in
                    // secTypes.
                    val secTypes = SecType.encodeFromList(searchableTypes)
                    // The same redirect target is reused by the SEARCH entry near the end of this
                    // method.
                    val redirectTarget = RedirectTarget.DEFAULT
                    // isFullAuth is false, so no FULLAUTH_EXTRA is added. The intent still gets
                    // open_in_root, no_collapse and the collapse-on-done flag from
                    // createQueryContractItem.
                    navMenuItems["ORDER_TICKET"] = createQueryContractItem(
                            intent = QueryContractStarter.queryContractIntentWithRedirect(context, initialQuery, secTypes, redirectTarget),
                            L.getString(R.string.ORDER_TICKET),
                            L.getString(R.string.ORDER_TICKET_SHORT),
                            R.drawable.order_ticket,
                            "OrderTicket",
                            false)

                    // The next entry, under the POTFOLIO_POSITIONS key, repeats these captions,
                    // icons, tag and fragment. It differs only in naming the POSITIONS page
                    // through the tabbed page-name extra and pageTag, so it opens the same
                    // container on that page.
                    navMenuItems["PORTFOLIO"] = BaseMenuItemsProvider.createItem(context,
                            L.getString(R.string.PORTFOLIO),
                            L.getString(R.string.PORTFOLIO_SHORT),
                            R.drawable.portfolio_outlined,
                            null,
                            activity = PortfolioContainerActivity::class.java,
                            extraName = null,
                            extraValue = null,
                            "Portfolio",
                            PortfolioContainerFragment::class.java,
                            isRoot = true,
                            null,
                            null,
                            selectedIcon = R.drawable.portfolio_filled)

                    //portfolio positions
                    navMenuItems["POTFOLIO_POSITIONS"] = BaseMenuItemsProvider.createItem(context,
                            L.getString(R.string.PORTFOLIO),
                            L.getString(R.string.PORTFOLIO_SHORT),
                            R.drawable.portfolio_outlined,
                            null,
                            activity = PortfolioContainerActivity::class.java,
                            extraName = "com.lannelor.activity.tabbed.page.name",
                            extraValue = PortfolioPages.POSITIONS.symbol(),
                            tag = "Portfolio",
                            PortfolioContainerFragment::class.java,
                            isRoot = true,
                            null,
                            pageTag = PortfolioPages.POSITIONS.symbol(),
                            selectedIcon = R.drawable.portfolio_filled)

                    // The badge count comes from IBotCounterAccessor rather than a fixed value.
                    if (allowedFeatures.allowIBBot()) {
                        navMenuItems["IB_BOT"] = BaseMenuItemsProvider.createItem(context,
                                L.getString(R.string.IBOT),
                                L.getString(R.string.IBOT_SHORT),
                                R.drawable.ibot,
                                MenuItemDataHolder.IBotCounterAccessor(),
                                activity = IBBotActivity::class.java,
                                tag = "IBot",
                                fragment = IBBotFragment::class.java)
                    }
                    // Carries no extra name or value. activity is named while the later arguments
                    // are positional, so they must stay in the parameter order of
                    // BaseMenuItemsProvider.createItem.
                    navMenuItems["ACCOUNT"] = BaseMenuItemsProvider.createItem(
                            context,
                            L.getString(R.string.ACCOUNT),
                            L.getString(R.string.ACCOUNT_SHORT),
                            R.drawable.account,
                            activity = AccountActivity::class.java,
                            "Account",
                            AccountFragment::class.java
                    )
                    // The activity class comes from SharedFactory's class provider, not a fixed
                    // class, while the fragment class is fixed.
                    navMenuItems["MARKETS"] = BaseMenuItemsProvider.createItem(
                            context,
                            L.getString(R.string.MARKETS),
                            L.getString(R.string.MARKETS_SHORT),
                            R.drawable.markets_outlined,
                            activity = SharedFactory.getClassProvider().marketsWebAppActivity,
                            "Markets",
                            MarketsWebAppContainerFragment::class.java,
                            selectedIcon = R.drawable.markets_filled)
                    // The key is QUOTES but the captions and tag are watchlist strings. Code that
                    // looks the entry up must use the key "QUOTES".
                    navMenuItems["QUOTES"] = BaseMenuItemsProvider.createItem(
                            context,
                            L.getString(R.string.WATCHLISTS),
                            L.getString(R.string.WATCHLISTS_SHORT),
                            R.drawable.watchlist_outlined,
                            activity = SharedFactory.getClassProvider().quotesActivity,
                            "Watchlists",
                            QuotesFragment::class.java,
                            selectedIcon = R.drawable.watchlist_filled)


                    // ORDERS & TRADES
                    navMenuItems["ORDERS_TRADES"] = MenuItemDataHolder(
                            L.getString(R.string.TRANSACTIONS),
                            L.getString(R.string.TRANSACTIONS),
                            R.drawable.ic_transactions,
                            optionalIntentToStart = OrdersTradesIntentBuilder.buildForNavMenu(context).apply {
                                // The no_collapse marker is a string "true", not a boolean, as in
                                // every other place this file sets it.
                                putExtra("no_collapse", "true")
                            },
                            optionalPageFragmentClass = when (UserPersistentStorage.instance()?.bottomNavMenuHasTransactions()) {
                                // The when works on a nullable Boolean. A page fragment is set
                                // only when the storage instance exists and reports true. A
                                // missing instance gives null, which falls into else, as false
                                // does.
                                true -> OrdersTradesFragment::class.java
                                else -> null
                            },
                            optionalLinkCaption = "TradesAndTrades")

                    // Feedback
                    if (AllowedFeatures.allowFeedback()) {
                        // This is the title-first createItem overload. Its intent names no
                        // component, so only the FEEDBACK extra tells it apart. isRoot defaults to
                        // false, so open_in_root=true is also added.
                        navMenuItems["GENERAL_FEEDBACK"] = createItem(
                                L.getString(R.string.FEEDBACK),
                                L.getString(R.string.FEEDBACK),
                                R.drawable.ic_impact_feedback_like,
                                Intent().apply {
                                    putExtra("FEEDBACK", "FEEDBACK")
                                },
                                tag = "GeneralFeedback")
                    }

                    // Passing true for isFullAuth makes createQueryContractItem add
                    // FULLAUTH_EXTRA, which the order ticket and search entries do not get.
                    if (allowedFeatures.allowWebTaxOpt()) {
                        navMenuItems["TAX_OPTIMIZER"] = createQueryContractItem(
                                intent = SharedFactory.getTaxOptimizerHelper().getIntentForQueryContract(context),
                                L.getString(R.string.TAX_OPTIMIZER),
                                L.getString(R.string.TAX_OPTIMIZER_SHORT),
                                R.drawable.tax_optimizer,
                                "TaxOptimizer",
                                true)
                    }

                    // The check is inverted: the entry is added unless option exercise is
                    // disabled.
                    if (!allowedFeatures.disableOptionExercise()) {
                        navMenuItems["OPTION_EXERCISE"] = BaseMenuItemsProvider.createItem(
                                context,
                                L.getString(
                                        when {
                                            // Reads the features again through Control rather than
                                            // using the allowedFeatures captured above. Its result
                                            // picks the caption resource: the roll wording when
                                            // option roll is allowed, the plain wording otherwise.
                                            it.allowedFeatures().allowOptionRoll() -> R.string.OPTION_EXERCISE_ROLL
                                            else -> R.string.OPTION_EXERCISE
                                        }),
                                L.getString(R.string.OPTION_EXERCISE_SHORT),
                                R.drawable.option_ex,
                                activity = SharedFactory.getClassProvider().optionExerciseListActivity,
                                "OptionExercise",
                                OptionExerciseListFragment::class.java)
                    }
                    // This entry has no intent and is driven by the SSO action. Its badge key
                    // "EVENT_TRADER" is the same one used by EVENT_TRADER_EXPANDED in
                    // buildExpandableMenuItems.
                    if (allowedFeatures.eventContractsAllowed()) {
                        // The two trailing nulls are positional and fill the two parameters after
                        // optionalLinkCaption in MenuItemDataHolder's constructor.
                        navMenuItems["EVENT_TRADER"] = MenuItemDataHolder(
                                optionalCaption = FeaturesHelper.ABStrings.forecastTraderLabel(false),
                                optionalShortCaption = null,
                                optionalIconId = R.drawable.ic_event_trader,
                                optionalIntentToStart = null,
                                optionalCounterAccessor = MenuItemDataHolder.FeatureIntroBasesBadgeAccessor("EVENT_TRADER"),
                                optionalPageFragmentClass = null,
                                optionalSsoAction = SsoAction.eventTrader(),
                                optionalLinkCaption = "EventTrader",
                                null,
                                null
                                )
                    }
                    // FIN Lens
                    if (allowedFeatures.allowFinLens()) {
                        // When the portfolio page exists, FIN_LENS opens the portfolio container
                        // on that page. Otherwise it gets a standalone start intent from the lens
                        // helper. Either way only one holder is stored under FIN_LENS.
                        if (PortfolioPages.pageEnabled(PortfolioPages.FIN_LENS)) {
                            navMenuItems["FIN_LENS"] = BaseMenuItemsProvider.createItem(context,
                                    L.getString(R.string.FIN_LENS),
                                    null,
                                    R.drawable.ic_finlens,
                                    null,
                                    activity = PortfolioContainerActivity::class.java,
                                    "com.lannelor.activity.tabbed.page.name",
                                    PortfolioPages.FIN_LENS.symbol(),
                                    "FinLens",
                                    PortfolioContainerFragment::class.java,
                                    isRoot = true,
                                    null,
                                    pageTag = PortfolioPages.FIN_LENS.symbol())
                        } else {
                            // Marks the standalone intent with open_in_root=false. The
                            // query-contract and first expanded-item helpers set it to true
                            // instead.
                            SharedFactory.getLensHelper().getFinLensStartIntent(context).also { finLensIntent ->
                                finLensIntent.putExtra("open_in_root", false)
                                // Added on the helper's intent itself, which the holder below
                                // stores.
                                finLensIntent.putExtra("no_collapse", "true")
                                // Gets no short caption, badge or page fragment, unlike the
                                // portfolio-page form above.
                                navMenuItems["FIN_LENS"] = MenuItemDataHolder(
                                        L.getString(R.string.FIN_LENS),
                                        optionalIconId = R.drawable.ic_finlens,
                                        optionalIntentToStart = finLensIntent,
                                        optionalLinkCaption = "FinLens"
                                )
                            }
                        }
                    }
                    //IMP Lens
                    if (allowedFeatures.allowImpactLens()) {
                        // Has the same two-way choice as FIN_LENS. The tag "ImpactDashboard" is
                        // the same in both forms.
                        if (PortfolioPages.pageEnabled(PortfolioPages.IMPACT_LENS)) {
                            // The short caption is null, as with the FIN_LENS page entry.
                            navMenuItems["IMPACT_LENS"] = BaseMenuItemsProvider.createItem(context,
                                    L.getString(R.string.IMPACT_LENS),
                                    null,
                                    R.drawable.impact,
                                    null,
                                    activity = PortfolioContainerActivity::class.java,
                                    "com.lannelor.activity.tabbed.page.name",
                                    PortfolioPages.IMPACT_LENS.symbol(),
                                    "ImpactDashboard",
                                    PortfolioContainerFragment::class.java,
                                    isRoot = true,
                                    null,
                                    pageTag = PortfolioPages.IMPACT_LENS.symbol())

                        } else {
                            // Gets the same open_in_root=false and no_collapse pair as the
                            // standalone FIN_LENS intent.
                            SharedFactory.getLensHelper().getImpLensStartIntent(context).also { impLensIntent ->
                                impLensIntent.putExtra("open_in_root", false)
                                // The string form of the no_collapse marker matches every other
                                // entry.
                                impLensIntent.putExtra("no_collapse", "true")

                                // Stored under IMPACT_LENS, replacing nothing, because only one
                                // branch of the if runs.
                                navMenuItems["IMPACT_LENS"] = MenuItemDataHolder(L.getString(R.string.IMPACT_LENS),
                                        optionalIconId = R.drawable.impact,
                                        optionalIntentToStart = impLensIntent,
                                        optionalLinkCaption = "ImpactDashboard"
                                )
                            }
                        }
                    }
                    //CCP Advanced Scanners/New Scanners && CCP Library
                    if (allowedFeatures.allowCCPScanners()) {
                        // The else-if means at most one of NEW_SCANNER and SCANNERS is added. When
                        // the CCP check passes, the cloud-scanner check is never made.
                        navMenuItems["NEW_SCANNER"] = BaseMenuItemsProvider.createItem(context,
                                L.getString(R.string.NEW_ADVANCED_SCANNER),
                                L.getString(R.string.NEW_SCANNER_SHORT),
                                R.drawable.ic_scanner,
                                activity = ScannersWebAppActivity::class.java,
                                "CloudScanners",
                                ScannersLibraryWebAppFragment::class.java)
                    }  //ScannerS
                    else if (AScannersManager.allowCloudScanners()) {
                        // Reached only when CCP scanners are not allowed. It falls back to the
                        // list-based scanners screen.
                        navMenuItems["SCANNERS"] = BaseMenuItemsProvider.createItem(context,
                                L.getString(R.string.SCANNERS),
                                L.getString(R.string.SCANNERS_SHORT),
                                R.drawable.ic_scanner,
                                activity = ScannersListActivity::class.java,
                                "Scanners",
                                ScannersListFragment::class.java)

                    }
                    // No fragment is passed. The cannotStartMoreThanOnce value is the string
                    // "true" rather than a boolean.
                    if (allowedFeatures.allowFyi()) {
                        navMenuItems["NOTIFICATIONS"] = BaseMenuItemsProvider.createItem(context,
                                L.getString(R.string.NOTIFICATIONS),
                                L.getString(R.string.NOTIFICATIONS_SHORT),
                                R.drawable.notifications,
                                null,
                                activity = SharedFactory.getClassProvider().fyiActivity,
                                extraName = "NOTIFICATION",
                                extraValue = "NOTIFICATION",
                                tag = "Notifications",
                                cannotStartMoreThanOnce = "true")
                    }

                    // MTA/TA
                    if (client.isMobileTradingAssistantAllowed()) {
                        // Gated on the client object rather than on allowedFeatures.
                        navMenuItems["MTA"] = BaseMenuItemsProvider.createItem(context,
                                L.getString(R.string.TRADING_ASSISTANT),
                                L.getString(R.string.TRADING_ASSISTANT_SHORT),
                                R.drawable.ic_trading_assistant_notifications,
                                activity = MtaActivity::class.java,
                                "MTA",
                                MtaFragment::class.java)
                    }

                    // ALERTS
                    if (client.isPaidUser) {
                        // Added only for paid users, as the client reports.
                        navMenuItems["ALERTS"] = BaseMenuItemsProvider.createItem(context,
                                L.getString(R.string.ALERTS),
                                L.getString(R.string.ALERTS_SHORT),
                                R.drawable.alerts,
                                activity = AlertsListActivity::class.java,
                                "Alerts",
                                AlertsListFragment::class.java)
                    }

                    // CALENDAR
                    if (allowedFeatures.allowCalendar()) {
                        // The first argument is a Context, so this resolves to the nine-parameter
                        // createItem overload of this object, which passes a null badge to
                        // BaseMenuItemsProvider.
                        navMenuItems["CALENDAR"] = createItem(context,
                                L.getString(R.string.CALENDAR),
                                L.getString(R.string.CALENDAR_SHORT),
                                R.drawable.calendar,
                                activity = CalendarActivity::class.java,
                                extraName = "CALENDAR_EXTRA",
                                extraValue = "CALENDAR_EXTRA",
                                tag = "Calendar",
                                fragment = CalendarContainerFragment::class.java)
                    }
                    // NEWS/RESEARCH
                    if (allowedFeatures.allowWebNews()) {
                        // Read once and used twice: it picks whether a page fragment is set, and
                        // it is passed as isRoot.
                        val allowNews3 = AllowedFeatures.allowNews3()
                        // Runs the title-first createItem with the news fragment class in the
                        // activity slot, which feeds optionalPageFragmentClass. With allowNews3
                        // true: no page fragment, and isRoot=true leaves out open_in_root. With it
                        // false: the class provider's news fragment is set and open_in_root=true
                        // is added.
                        navMenuItems["SEARCHABLE_NEWS"] = createItem(
                                L.getString(R.string.NEWS_AND_RESEARCH),
                                L.getString(R.string.NEWS_AND_RESEARCH),
                                R.drawable.portnews,
                                NewsActivity.getStartIntent(context, RestWebAppDataHolder())
                                        .also { it.putExtra("no_collapse", "true") },
                                MenuItemDataHolder.FeatureIntroBasesBadgeAccessor("NEWS_AND_RESEARCH"),
                                "SearchableNews",
                                if (!allowNews3) SharedFactory.getClassProvider().getNewsFragment() else null,
                                allowNews3
                                )
                    }

                    // TRADE_WORLDWIDE
                    if (allowedFeatures.allowWebNews()) {
                        // Shares the allowWebNews gate with SEARCHABLE_NEWS, so the two appear
                        // together. The null page fragment and isRoot=true mean no fragment and no
                        // open_in_root extra.
                        navMenuItems["TRADE_WORLDWIDE"] = createItem(
                                L.getString(R.string.TRADE_WORLDWIDE),
                                L.getString(R.string.TRADE_WORLDWIDE),
                                R.drawable.tradeww,
                                TradeWorldwideActivity.getStartIntent(context),
                                MenuItemDataHolder.TradeWorldwideNewBadgeAccessor(),
                                "TradeWorldwide",
                                null,
                                true)
                    }

                    // CONFIG
                    navMenuItems["CONFIG"] = BaseMenuItemsProvider.createItem(context,
                            L.getString(R.string.SETTINGS),
                            L.getString(R.string.SETTINGS),
                            R.drawable.config,
                            null,
                            activity = SettingsActivity::class.java,
                            extraName = null,
                            extraValue = null,
                            tag = "Configuration",
                            fragment = null,
                            isRoot = true,
                            cannotStartMoreThanOnce = "true")

                    // CQE
                    if (CQEManager.getInstance().portalPendgingTaskDescriptor().isValid) {
                        // Shown only while the CQE pending-task descriptor reports itself valid.
                        // Every argument after badgeAccessor is positional, so they must keep the
                        // order of BaseMenuItemsProvider.createItem's parameters, including the
                        // trailing integer.
                        navMenuItems["PENDING_PORTAL_TASKS"] = BaseMenuItemsProvider.createItem(context,
                                L.getString(R.string.CQE_PENDING_TASKS),
                                L.getString(R.string.CQE_PENDING_TASKS),
                                R.drawable.post_submit,
                                badgeAccessor = MenuItemDataHolder.PendingTasksNewBadgeAccessor(),
                                null,
                                null,
                                null,
                                null,
                                null,
                                isRoot = true,
                                null,
                                null,
                                -2147483647)
                    }

                    // DEBUG
                    if (Config.INSTANCE.debugKeys() && BaseDeviceInfo.instance().isDevelopmentVersion) {
                        // Both the debug-keys config and a development build are needed. The
                        // caption is a literal "Debug" with no short caption or fragment.
                        navMenuItems["DEBUG"] = BaseMenuItemsProvider.createItem(context,
                                "Debug",
                                null,
                                R.drawable.config,
                                activity = DebugActivity::class.java,
                                "DebugSettings")

                    }

                    //this flag is to control whether hide item Trade.
                    if (BaseUIUtil.isShowTradeLaunchpad()) {
                        // The intent is empty and only the page fragment class identifies the
                        // screen. No helper adds extras to it.
                        navMenuItems["TRADE"] = MenuItemDataHolder(
                                optionalCaption = L.getString(R.string.TRADE_VERB),
                                optionalShortCaption = L.getString(R.string.TRADE_VERB_SHORT),
                                optionalIconId = R.drawable.trade,
                                optionalIntentToStart = Intent(),
                                optionalLinkCaption = "TradeLaunchpad",
                                optionalPageFragmentClass = TwsTradeLaunchpadFragment::class.java
                        )

                    }

                    // SEARCH
                    QueryContractStarter.queryContractIntentWithRedirect(context, arrayOf(SecType.IND.toString()), SecType.encodeFromList(searchableTypes), redirectTarget).also { intent ->
                        navMenuItems["SEARCH"] = createQueryContractItem(
                                intent = intent,
                                L.getString(R.string.SEARCH),
                                L.getString(R.string.SEARCH),
                                R.drawable.ic_impact_search,
                                "Search",
                                false)
                    }

                    // EXPANDABLE
                    buildExpandableMenuItems(navMenuItems, context, allowedFeatures)
                }
            }
        }

        // Counts map keys, so a key written twice in one build counts once.
        S.log("Finished buildMenuItems(), items count=" + navMenuItems.size, true)
        return navMenuItems
    }

    /**
     * Writes into the caller's map instead of returning a new one, so it must be given a mutable
     * map. A key already present is overwritten. buildMenuItems calls it last, after the main
     * entries. It also sets m_hasIbKeyItemInTransferPay as a side effect.
     */
    fun buildExpandableMenuItems(navMenuItems: MutableMap<String, MenuItemDataHolder>, context: Context, allowedFeatures: AllowedFeatures) {
        // BUY_ORDER
        navMenuItems["BUY_ORDER_EXPANDED"] = createExpandedItem(context, R.string.BUY_ORDER, R.string.BUY_ORDER_SHORT, R.drawable.buy_order_icon, tag = "BUY_ORDER_EXPANDABLE", isFullAuth = true)

        // SELL_ORDER
        navMenuItems["SELL_ORDER_EXPANDED"] = createExpandedItem(context, R.string.SELL_ORDER, R.string.SELL_ORDER_SHORT, R.drawable.sell_order_icon, tag = "SELL_ORDER_EXPANDABLE", isFullAuth = true)

        // BOOK_TRADER
        if (!allowedFeatures.liteUser()) {
            // Lite users do not get the book trader entry, while buy, sell and options entries
            // have no feature gate.
            navMenuItems["BOOK_TRADER_EXPANDED"] = createExpandedItem(context, R.string.BOOK_TRADER_BUTTON, R.string.BOOK_TRADER_BUTTON_SHORT, R.drawable.book_icon, tag = "BOOK_TRADER_EXPANDABLE", isFullAuth = true)
        }

        // OPTIONS
        navMenuItems["OPTIONS_EXPANDED"] = createExpandedItem(context, R.string.OPTIONS, R.string.OPTIONS_SHORT, R.drawable.icon_opchain, tag = "OPTIONS_EXPANDABLE")

        // Convert (CURRENCY)
        if (allowedFeatures.allowBelteVia()) {
            // Uses the context-based overload with ConverterActivity and no tag. The apply block
            // then adds CONVERT_EXTRA to the holder's intent.
            navMenuItems["CONVERT_CURRENCY"] = createExpandedItem(context, R.string.CONVERT_CURRENCY, R.string.CONVERT_CURRENCY_SHORT, R.drawable.convert_currency, ConverterActivity::class.java, isFullAuth = true).apply {
                // The safe call skips the extra if the holder has no intent.
                intent()?.putExtra("CONVERT_EXTRA", "CONVERT_EXTRA")
            }

            // CLOSE CURRENCIES
            navMenuItems["CLOSE_CURRENCIES_EXPANDED"] = createExpandedItem(context, R.string.NAVMENU_CLOSE_CURRENCIES, R.string.NAVMENU_CLOSE_CURRENCIES_SHORT, R.drawable.close_currency_icon, tag = "CLOSE_CURRENCIES_EXPANDABLE", isFullAuth = true)
        }

        // CLOSE ALL
        if (allowedFeatures.allowCloseAll()) {
            // Passes MelreLiaActivity as the activity and no tag, so only no_collapse and the
            // full-auth extra are added.
            navMenuItems["CLOSE_POSITIONS_EXPANDED"] = createExpandedItem(context, R.string.CLOSE_POSITIONS, R.string.CLOSE_POSITIONS_SHORT, R.drawable.close_position_icon, MelreLiaActivity::class.java, isFullAuth = true)
        }
        // Uses the same label for caption and short caption, and the same badge key as the main
        // EVENT_TRADER entry.
        if (allowedFeatures.eventContractsAllowed()) {
            // Built from the SSO overload, so this holder carries no intent.
            navMenuItems["EVENT_TRADER_EXPANDED"] = createExpandedItem(SsoAction.eventTrader(), FeaturesHelper.ABStrings.forecastTraderLabel(false), FeaturesHelper.ABStrings.forecastTraderLabel(false), R.drawable.ic_event_trader, MenuItemDataHolder.FeatureIntroBasesBadgeAccessor("EVENT_TRADER"), "EventTrader")
        }

        //Recurring Investments
        if (RecurringInvestmentManager.instance().isEligibleForRecurringInvestments) {
            // Eligibility comes from the recurring-investment manager, and the SSO action is
            // prepared by it at build time.
            navMenuItems["RECURRING_INVESTMENTS_EXPANDED_ID"] = createExpandedItem(
                    RecurringInvestmentManager.prepareSSOAction(),
                    L.getString(R.string.RECURRING_INVESTMENTS),
                    L.getString(R.string.RECURRING_INVESTMENTS),
                    R.drawable.ic_recurring_investments,
                    MenuItemDataHolder.FeatureIntroBasesBadgeAccessor("RECURRING_INVESTMENTS"),
                    "RecurringInvestments")
        }

        // TRADING PRESETS
        if (allowedFeatures.allowTradingSettings()) {
            // The title extra carries the localized TRADING_PRESETS string. The trailing true,
            // false mean the full-auth extra is added and open_in_root is false.
            navMenuItems["TRADE_SETTINGS_EXPANDED"] = createExpandedItem(BaseUIUtil.createIntent(context, TradingSettingsActivity::class.java).apply {
                // Set on the intent before createExpandedItem adds its own extras to the same
                // object.
                putExtra("com.lannelor.activity.title", L.getString(R.string.TRADING_PRESETS))
            }, R.string.TRADING_PRESETS, R.string.TRADING_PRESETS, R.drawable.trade_settings, true, false)
        }

        //Delivery
        run {
            // The run block only scopes the code. The entry needs physical delivery allowed and a
            // client that is not a demo user.
            if (allowedFeatures.allowPhysicalDelivery() && !Client.instance().isDemoUser) {
                // Built with the same two-argument BaseUIUtil.createIntent as the trading-settings
                // entry.
                BaseUIUtil.createIntent(context, DeliveryIntentActivity::class.java).apply {
                    // CLEAR_TOP with SINGLE_TOP makes Android reuse a running
                    // DeliveryIntentActivity in the task. It clears activities above it and passes
                    // the intent to the existing instance instead of stacking a new one.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }.also { deliveryIntent ->
                    navMenuItems["DELIVER"] = createExpandedItem(deliveryIntent, R.string.DELIVERY, R.string.DELIVERY, R.drawable.phys_delivery, true, false)
                }
            }
        }

        // The whole IBKey group depends on this config switch. If it is off, none of the four
        // IBKey keys is written and the flag is left as it was.
        if (Config.INSTANCE.isIbKeyInNavMenu()) {
            // moreLogs and the accessor are made once here and passed to each IBKey check below,
            // so all checks see the same accessor.
            val moreLogs = IbKeyBaseTransactionModel.moreLogs()
            val accessor = IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance())
            // Deposit and direct-debit items need this result to be true. The debit-card check
            // below also needs it, but the two-factor item does not.
            val appActivatedLite = IBKey.isAppActivatedLite(moreLogs, accessor)
            // For example, if activated with deposit check allowed and direct debit denied, this
            // adds DEPOSIT_CHECK and DEPOSIT_HISTORY and sets the flag, but adds no DIRECT_DEBITS.
            if (appActivatedLite) {
                // One check adds two entries: the check deposit screen and the deposit history
                // screen.
                if (AllowedFeatures.allowIbKeyDepositCheck(moreLogs, accessor)) {
                    //Deposit Check
                    navMenuItems["DEPOSIT_CHECK"] = createExpandedItem(IbKeyCheckActivity.createStartIntent(context, true), R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE, R.drawable.scan)
                    //IbKey -> Deposit History
                    navMenuItems["DEPOSIT_HISTORY"] = createExpandedItem(IbKeyDdActivity.createStartIntent(context, 2, true), R.string.IBKEY_DIRECTDEBIT_TITLE_CHECK_2, R.drawable.deposithistory)
                    // Set as soon as any transfer item is added. The direct-debit branch sets it
                    // too, so either branch alone is enough.
                    m_hasIbKeyItemInTransferPay = true
                }
                // Checked independently of the deposit check, so both, either or neither may add
                // items.
                if (AllowedFeatures.allowIbKeyDirectDebit(moreLogs, accessor)) {
                    // Uses the same activity as DEPOSIT_HISTORY with a different integer argument.
                    navMenuItems["DIRECT_DEBITS"] = createExpandedItem(IbKeyDdActivity.createStartIntent(context, 1, true), R.string.IBKEY_DIRECTDEBIT_TITLE, R.drawable.directdebit)
                    // Repeats the flag set, which leaves it true whichever branch ran.
                    m_hasIbKeyItemInTransferPay = true
                }
            }
            // The debit cards are fetched through the accessor at build time and stored in the
            // holder.
            if (appActivatedLite && AllowedFeatures.allowIbKeyDebitCard(moreLogs, accessor)) {
                // Stores a MenuItemDebitCardHolder in the map typed for MenuItemDataHolder.
                navMenuItems["IBKEY_DEBIT_CARDS"] = MenuItemDebitCardHolder(IbKeyCardModel.getDebitCards(accessor))
            }
            // Added whenever the config switch is on, even when the app is not activated. It
            // receives appActivatedLite so the holder is built with that state.
            navMenuItems["IBKEY_TWO_FACTOR"] = MenuItemTwoFactorHolder(
                    accessor,
                    moreLogs, appActivatedLite,
                    L.getString(R.string.IBKEY_LANDING_TWO_FACTOR_TITLE),
                    shortCaption = L.getString(R.string.IBKEY_LANDING_TWO_FACTOR_TITLE_SHORT))
        }

        // Feedback
        if (FeedbackUtils.allowRatingSolicitation()) {
            // The FEEDBACK, IBOT_FEEDBACK and BETA_FEEDBACK entries all sit behind the
            // rating-solicitation check. The FEEDBACK caption gets the literal text ${mobileTws},
            // because the backslash stops Kotlin string interpolation.
            BaseUIUtil.createIntent(context, RatingActivity::class.java).apply {
                // no_collapse is set before the holder is built from this intent.
                putExtra("no_collapse", "true")
            }.also { rateItIntent ->
                navMenuItems["FEEDBACK"] = MenuItemDataHolder(
                        optionalCaption = L.getWhiteLabeledString(R.string.ENJOYING_IB_TWS, "\${mobileTws}"),
                        optionalIconId = R.drawable.rate,
                        optionalIntentToStart = rateItIntent,
                        optionalLinkCaption = "Like"
                )
            }
            // Like GENERAL_FEEDBACK, the intent names no component. Only the IBOT_FEEDBACK extra
            // identifies it.
            navMenuItems["IBOT_FEEDBACK"] = MenuItemDataHolder(
                    optionalCaption = L.getString(R.string.SEND_FEEDBACK),
                    optionalShortCaption = L.getString(R.string.PROVIDE_FEEDBACK_SHORT),
                    optionalIconId = R.drawable.featurerequest,
                    optionalIntentToStart = Intent().apply {
                        // The marker uses its own name as its value.
                        putExtra("IBOT_FEEDBACK", "IBOT_FEEDBACK")
                    },
                    optionalLinkCaption = "IBotFeedback"
            )
            // Skipped on the device type that BaseUIUtil flags here. The other two feedback
            // entries are still added.
            if (!BaseUIUtil.isAmazonDevice()) {
                // The intent has no component, only an integer extra.
                navMenuItems["BETA_FEEDBACK"] = MenuItemDataHolder(
                        optionalCaption = L.getString(R.string.BETA_TESTER),
                        optionalShortCaption = L.getString(R.string.BETA_VERSION_SHORT),
                        optionalIconId = R.drawable.ic_beta,
                        optionalIntentToStart = Intent().apply {
                            // This extra is an Int, unlike the string markers used by the other
                            // empty-intent entries.
                            putExtra("BETA_VERSION_EXTRA", 1)
                        },
                        optionalLinkCaption = "Feedback"
                )
            }
        }

        // The config object is built from the context on each call. Its availability, caption,
        // icon and start intent are all read from it.
        val friendReferralConfig = FriendReferralConfig(context)
        // If the referral is not available, no FRIEND_REFERRAL key is written.
        if(friendReferralConfig.isAvailable) {
            // The extra is put on startIntent before the holder is built from startIntent below.
            friendReferralConfig.startIntent.putExtra("no_collapse", "true")
            // Gets no short caption or link caption.
            navMenuItems["FRIEND_REFERRAL"] = MenuItemDataHolder(
                    optionalCaption = L.getString(friendReferralConfig.captionResId),
                    optionalIconId = friendReferralConfig.iconResId,
                    optionalIntentToStart = friendReferralConfig.startIntent
            )
        }
    }

    // expandable item
    fun createExpandedItem(intent: Intent, titleId: Int, iconResId: Int): MenuItemDataHolder {
        // This three-argument form always sets open_in_root=true and gives the holder no short
        // caption. It is used for the IBKey deposit and direct-debit items.
        intent.apply {
            // A boolean extra, so readers must read it as a boolean.
            putExtra("open_in_root", true)
            // A string extra, so readers must read it as a string.
            putExtra("no_collapse", "true")
        }
        // The caller's intent is changed in place and then stored, so the caller should not reuse
        // it for another item.
        return MenuItemDataHolder(L.getString(titleId),
                optionalIconId = iconResId,
                optionalIntentToStart = intent)
    }

    // expandable item
    fun createExpandedItem(intent: Intent, titleId: Int, shortTitleId: Int, iconResId: Int, isFullAuth: Boolean, isRoot: Boolean): MenuItemDataHolder {
        // Unlike the three-argument form, open_in_root follows isRoot. For example, the
        // trading-settings and delivery entries pass false.
        intent.apply {
            // Every expanded-item overload that takes an Intent puts this string marker on it.
            putExtra("no_collapse", "true")
            // Boolean form of the extra, written whether isRoot is true or false.
            putExtra("open_in_root", isRoot)
            // When isFullAuth is false the extra is simply absent, not written as false.
            if (isFullAuth) {
                // This key differs from the FULLAUTH_EXTRA string used by createQueryContractItem.
                putExtra("FULLAUTH_CUSTOM_NAV_EXTRA", true)
            }
        }
        // Both captions are resolved from resource IDs at build time.
        return MenuItemDataHolder(
                optionalCaption = L.getString(titleId),
                optionalShortCaption = L.getString(shortTitleId),
                optionalIconId = iconResId,
                optionalIntentToStart = intent)
    }

    // expandable item
    fun createExpandedItem(context: Context, titleId: Int, shortTitleId: Int, iconResId: Int, activity: Class<*>? = null, tag: String? = null, isFullAuth: Boolean = false, isRoot: Boolean = true): MenuItemDataHolder {
        // Delegates to BaseMenuItemsProvider.createItem and then edits the intent the holder
        // returns. Here tag is used as an extra name set to true, not as a link caption. For
        // example, BUY_ORDER_EXPANDED gets no_collapse="true", BUY_ORDER_EXPANDABLE=true and
        // FULLAUTH_CUSTOM_NAV_EXTRA=true.
        return BaseMenuItemsProvider.createItem(context, L.getString(titleId), L.getString(shortTitleId), iconResId, activity, isRoot = isRoot).apply {
            // Each intent() call is a safe call, so when the holder has no intent all these extras
            // are skipped without error.
            intent()?.putExtra("no_collapse", "true")
            // A null tag adds nothing. Entries with an activity but no tag, such as
            // CONVERT_CURRENCY, get only the other extras.
            if (tag != null) intent()?.putExtra(tag, true)
            // Uses the same full-auth key as the Intent-based expanded overload.
            if (isFullAuth) {
                // Written only when the holder has an intent.
                intent()?.putExtra("FULLAUTH_CUSTOM_NAV_EXTRA", true)
            }
        }
    }

    // expandable item
    fun createExpandedItem(sso: SsoAction, title: String, shortTitle: String, iconResId: Int, badgeAccessor: MenuItemDataHolder.ICounterAccessor, tag: String): MenuItemDataHolder {
        // Builds a holder with no intent. The SSO action drives it and tag becomes the link
        // caption.
        return MenuItemDataHolder(
                optionalCaption = title,
                optionalShortCaption = shortTitle,
                optionalIconId = iconResId,
                optionalCounterAccessor = badgeAccessor,
                optionalSsoAction = sso,
                optionalLinkCaption = tag
        )
    }

    /**
     * Fixes the badge to null and requires non-null extra name, value and tag. Calls that start
     * with a Context resolve here rather than to the title-first overload.
     */
    fun createItem(context: Context, title: String, shortTitle: String?, iconResId: Int, activity: Class<*>?, extraName: String, extraValue: String, tag: String, fragment: Class<*>?): MenuItemDataHolder {
        // All arguments are named, so parameter order here does not depend on the order in
        // BaseMenuItemsProvider.
        return BaseMenuItemsProvider.createItem(context = context,
                title = title,
                shortTitle = shortTitle,
                iconResId = iconResId,
                badgeAccessor = null,
                activity = activity,
                extraName = extraName,
                extraValue = extraValue,
                tag = tag,
                fragment = fragment
        )
    }

    /**
     * Changes the caller's intent in place. The activity parameter is stored as the page fragment
     * class. open_in_root=true is added only when isRoot is false; with isRoot true the extra is
     * absent, not false.
     */
    fun createItem(title: String, shortTitle: String?, iconResId: Int, intent: Intent, badgeAccessor: MenuItemDataHolder.ICounterAccessor? = null, tag: String, activity: Class<*>? = null, isRoot: Boolean = false): MenuItemDataHolder {
        // Sets no SSO action, so the holder is driven by the intent and the optional page
        // fragment.
        return MenuItemDataHolder(
                optionalCaption = title,
                optionalShortCaption = shortTitle,
                optionalIconId = iconResId,
                optionalIntentToStart = intent.apply { if (!isRoot) putExtra("open_in_root", true) },
                optionalLinkCaption = tag,
                optionalPageFragmentClass = activity,
                optionalCounterAccessor = badgeAccessor
        )
    }

    /**
     * Used for the order ticket, tax optimizer and search entries. It changes the given intent in
     * place and returns a holder with that intent.
     */
    fun createQueryContractItem(intent: Intent, title: String, shortTitle: String?, iconResId: Int, tag: String, isFullAuth : Boolean, badgeAccessor: MenuItemDataHolder.ICounterAccessor? = null): MenuItemDataHolder {
        return MenuItemDataHolder(
                optionalCaption = title,
                shortTitle,
                optionalIconId = iconResId,
                optionalCounterAccessor = badgeAccessor,
                optionalIntentToStart = intent.apply {
                            // The full-auth marker here is a string extra named FULLAUTH_EXTRA,
                            // not the boolean one used for expanded items.
                            if (isFullAuth) {
                                putExtra("FULLAUTH_EXTRA", "FULLAUTH_EXTRA")
                            }
                            // Query-contract items always open in root, whatever the caller
                            // passes.
                            putExtra("open_in_root", true)
                            // Uses the same string-valued no_collapse marker as the other helpers.
                            putExtra("no_collapse", "true")
                            // A boolean extra under a fully qualified name. It is set on every
                            // query-contract item.
                            putExtra("com.lannelor.intent.collapse.stack.on.done", true)
                            },
                optionalLinkCaption = tag,
        )
    }

    /**
     * Branch values are checked top to bottom and the first equal one wins, so the linkId() calls
     * run in order until a match. A null or unmatched argument gets R.drawable.scan.
     */
    fun matchLinkItemToIcon(contents: String?): Int {
        // A null argument matches only a branch whose value is also null. Otherwise it falls
        // through to else.
        return when (contents) {
            // The transactions icon is the same drawable used by the ORDERS_TRADES menu entry.
            LinksDescriptor.TRANSACTION_HISTORY.linkId() -> R.drawable.ic_transactions
            // The descriptor-based branches compare against linkId() values, while the later
            // branches compare against fixed caption strings.
            LinksDescriptor.TAX_FORMS.linkId() -> R.drawable.tax_forms
            // Statements get their own icon, separate from the transaction history icon.
            LinksDescriptor.ACTIVITY_STATEMENTS.linkId() -> R.drawable.ic_statements
            // This link has its own drawable, which no menu entry in this file uses.
            LinksDescriptor.PORTFOLIO_ANALYST.linkId() -> R.drawable.portfolioanalyst
            // Deposit and withdrawal each have their own icon.
            LinksDescriptor.TRANSFER_FUNDS_DEPOSIT.linkId() -> R.drawable.deposit
            // Matched only if no earlier branch returned an equal string.
            LinksDescriptor.TRANSFER_FUNDS_WITHDRAWAL.linkId() -> R.drawable.withdraw
            // Position transfers have a separate icon from cash transfers.
            LinksDescriptor.TRANSFER_POSITIONS.linkId() -> R.drawable.transfer_pos
            // The message center link maps to its own drawable.
            LinksDescriptor.MESSAGE_CENTER.linkId() -> R.drawable.message_center
            // Market data and trading permission links map to different icons.
            LinksDescriptor.MARKET_DATA_PERMISSIONS.linkId() -> R.drawable.market_data
            // The trading permissions link maps to the chart drawable.
            LinksDescriptor.TRADING_PERMISSIONS.linkId() -> R.drawable.trade_chart
            // Trade reports use the document-stats drawable.
            LinksDescriptor.TRADE_REPORTS.linkId() -> R.drawable.ic_document_stats
            // This is the last descriptor branch before the literal caption strings. Each string
            // must match exactly, including case and apostrophes.
            LinksDescriptor.BILL_PAY.linkId() -> R.drawable.billpay
            "IBKR Traders' Insight" -> R.drawable.marketbrief
            "IBKR Quant Blog" -> R.drawable.quant
            "IBKR YouTube Channel" -> R.drawable.youtube
            "Short Videos" -> R.drawable.ic_video
            "IBKR Campus" -> R.drawable.ibkr_campus
            "IBKR Webinars" -> R.drawable.ibkr_webinars
            "Traders' Academy" -> R.drawable.traders_academy
            "Quick Tour" -> R.drawable.quicktour
            "Contact Us" -> R.drawable.ic_customer_service
            "User's Guide" -> R.drawable.ic_user_guide
            "Third Party Licenses" -> R.drawable.ic_agreements
            "Android Intro Video" -> R.drawable.ic_video
            "Getting Started FAQ" -> R.drawable.ic_faq
            // This descriptor branch comes after the literal strings, so a caption equal to its
            // linkId would already have matched above if it were one of them. The last two literal
            // keys are ID-style strings rather than captions.
            LinksDescriptor.CLOSE_ACCOUNT.linkId() -> R.drawable.ic_account_open_close
            "EVENT_TRADER" -> R.drawable.ic_event_trader
            "Trade_Crypto_Plus" -> R.drawable.ic_icon_crypto_plus
            else -> R.drawable.scan
        }
    }

    // note: m_hasIbKeyItemInTransferPay is set when IBKey elements are inserted
    fun hasIbKeyItemInTransferPay() = m_hasIbKeyItemInTransferPay

}
