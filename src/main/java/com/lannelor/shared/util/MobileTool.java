package com.lannelor.shared.util;

import account.Account;
import account.AccountAnnotateData;
import account.AllocationProperties;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.portfolio.IPortfolioContainer;
import com.lannelor.activity.portfolio.PortfolioPageNames;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ICollapseToFinishedCallback;
import com.lannelor.shared.activity.base.IRoRwSwitchContextProvider;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.combo.OptionChainComboUtils;
import com.lannelor.shared.activity.orders.ICanEnableOvernightTrading;
import com.lannelor.shared.activity.orders.IOrderSizeAcceptor;
import com.lannelor.shared.activity.root.IRootContainer;
import com.lannelor.shared.activity.scanners.AScannersManager;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr;
import com.lannelor.shared.contractdetails.RecordPreloader;
import com.lannelor.shared.friendreferral.FriendReferralConfig;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.ILensHelper;
import com.lannelor.shared.interfaces.IOptionsUserCapabilitiesHelper;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.intro.FeedbackUtils;
import com.lannelor.shared.options.OptionChainParams;
import com.lannelor.shared.options.OptionsWizardParams;
import com.lannelor.shared.orderstrades.OrdersTradesPageType;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.selectcontract.RedirectTarget;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.uar.UARDataManager;
import com.lannelor.shared.uar.UserAccessRight;
import com.lannelor.shared.ui.AccountAnnotateFieldUtil;
import com.lannelor.shared.web.BaseDisplayRule;
import com.lannelor.shared.web.FinLensDisplayRule;
import com.lannelor.shared.web.Lens;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import contract.OptionsWizardMode;
import contract.SecType;

import control.AllowedFeatures;
import control.AppType;
import control.Control;
import control.Record;

import feature.fyi.lib.communication.FYIFields;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import org.json.JSONArray;

import ssoserver.SsoAction;

import utils.BaseUrlLogic;
import utils.FeaturesHelper;
import utils.NamedLogger;
import utils.S;
import utils.TripleData;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;

/**
 * Lookups match tool ids ignoring case and stop at the first constant in declaration order, so a
 * later constant whose id matched an earlier one ignoring case would never be found.
 */
public enum MobileTool {

  MTA(FYIFields.ToolId.MTA.name()) {
    @Override
    public boolean isSupported() {
      // Hidden in impact builds; elsewhere it opens the class provider's MTA activity and takes
      // nothing from the URI.
      return !AllowedFeatures.impactBuild();
    }

    @Override
    public IntentWrapper getToolStartingIntent(
        Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return new IntentWrapper(
          new Intent(activity, SharedFactory.getClassProvider().getMTAIntentHandlingActivity())
      );
    }
  },
  PORTFOLIO("prt") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // With a live portfolio subscription, no screen is started: the back stack is unwound to the
      // first IPortfolioContainer instead.
      if (SharedFactory.getSubscriptionMgr().portfolioSubscriptionPresent()) {
        SharedFactory.getStackCollapser().collapseTo(activity, ac -> isTargetActivityReached(ac), new ICollapseToFinishedCallback() {
          @Override
          public void onCollapseDone(Activity activityAfterCollapse, boolean stackCollapsed) {
            if (stackCollapsed) {
              // will not need to change page if activity was not collapsed, because it will be same
              ((IPortfolioContainer)activityAfterCollapse).switchToPortfolioPage(PortfolioPageNames.POSITIONS, false);
            }
          }

          // Tells the collapser where to stop, using the same test as isTargetActivityReached.
          @Override
          public boolean isFinalTaget(Activity activityAfterCollapse) {
            return isTargetActivityReached(activityAfterCollapse);
          }
        });
        // Null sends the base openTool to runAction, which PORTFOLIO leaves as the empty default,
        // so the collapse above is the whole effect.
        return null;
      }
      // Without a subscription, the portfolio screen is started on its POSITIONS page.
      return new IntentWrapper(SharedFactory.getPortfolioHelper().getStartIntent(activity, PortfolioPageNames.POSITIONS));
    }

    private boolean isTargetActivityReached(Activity activity) {
      return activity instanceof IPortfolioContainer;
    }

  },
  ACCOUNT("acn") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // On ATWS both hooks delegate to ACCOUNT_BALANCES, so account links land on the balances
      // page or web app; other app types open the account activity.
      if (AppType.currentApp() == AppType.ATWS) {
        return ACCOUNT_BALANCES.getToolStartingIntent(activity, uri, dataProvider);
      } else {
        return new IntentWrapper(new Intent(activity, SharedFactory.getClassProvider().getAccountActivity()));
      }
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      if (AppType.currentApp() == AppType.ATWS) {
        ACCOUNT_BALANCES.runAction(activity, uri, dataProvider);
      } else {
        // On other apps the intent branch never returns null, so this line runs only when
        // runAction is called directly, and the inherited default does nothing.
        super.runAction(activity, uri, dataProvider);
      }
    }
  },
  ORDERS("ods") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Returns an orders intent when the transactions page can't be shown in place; otherwise the
      // null result hands control to runAction below.
      return tryToOpenTransactionsScreeenAsLeaf(activity, OrdersTradesPageType.ORDERS);
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Complements the leaf check: the root container switches to the orders-and-trades page with
      // the extras the leaf intent would have carried.
      tryToSwitchToTransactionsScreen(activity, OrdersTradesPageType.ORDERS);
    }

    @Override
    public int startForResultCode() {
      // A code above -1 makes openTool use startActivityForResult, so the orders leaf is started
      // for a result under this code.
      return ActivityRequestCodes.ORDERS_TRADES_LEAF;
    }

    @Override
    public String featureFlagId() {
      // Reported together with isSupported() by getToolsFeatureFlags; tools whose id here is null
      // are left out of that stream.
      return "supportsOdsLink";
    }
  },
  TRADES("tds") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Same routing as ORDERS with the TRADES page, but without a result code it starts with
      // plain startActivity.
      return tryToOpenTransactionsScreeenAsLeaf(activity, OrdersTradesPageType.TRADES);
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      tryToSwitchToTransactionsScreen(activity, OrdersTradesPageType.TRADES);
    }
  },
  ORDERS_TRADES("trn") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Passes no start page to the builder, unlike ORDERS and TRADES.
      return tryToOpenTransactionsScreeenAsLeaf(activity, null);
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      tryToSwitchToTransactionsScreen(activity, null);
    }

    @Override
    public String featureFlagId() {
      return "supportsTransactions";
    }
  },
  CALENDAR("cld") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      Intent intent = new Intent(activity,
          SharedFactory.getClassProvider().getCalendarActivity());
      RestWebAppDataHolder dataHolder = new RestWebAppDataHolder();
      URLDataTriplet data = partsOfURL(uri);
      dataHolder.relUrl(data.relUrl());
      dataHolder.extraParamsFormatted(data.query());
      intent.putExtra("com.lannelor.activity.webapp.url.data", dataHolder);
      IntentWrapper iw = new IntentWrapper(intent);
      // openTool then skips FLAG_ACTIVITY_SINGLE_TOP, so a calendar already at the top of the
      // stack is not reused.
      iw.m_alwaysStartNewActivity = true;
      return iw;
    }

    @Override
    public boolean isSupported() {
      // Needs both the calendar feature from Control and canRequestSSO.
      return Control.instance().allowedFeatures().allowCalendar() && AllowedFeatures.canRequestSSO();
    }

    @Override
    public String featureFlagId() {
      return "supportsCalendar";
    }
  },
  SCANNERS("scn") {
    @Override
    public boolean isSupported() {
      return AScannersManager.allowCloudScanners();
    }
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return new IntentWrapper(new Intent(activity, SharedFactory.getClassProvider().getScannersListActivity()));
    }
  },
  VIDEO("video") {
    @Override
    public boolean isSupported() {
      return Control.instance().allowedFeatures().allowWebNews();
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      Intent intent = new Intent(activity, SharedFactory.getClassProvider().getVideoActivity());
      List<String> uriParams = getPathSegmentsFromURI(uri);
      if (S.isNotNull(uriParams)) {
        intent.putExtra("com.lannelor.activity.video.extra_video_feed_id", uriParams.get(0));
      }
      return new IntentWrapper(intent);
    }
  },
  WATCHLIST("wls") {
    // Overrides the base openTool, so isSupported and getToolStartingIntent are never consulted
    // for watchlist links; the first path segment is the watchlist page id.
    public String openTool(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      List<String> uriParams = getPathSegmentsFromURI(uri);
      Intent intent = new Intent(activity, SharedFactory.getClassProvider().getQuotesActivity());
      // Impact builds open the quotes activity without choosing a page.
      if (AllowedFeatures.impactBuild()) {
        return openTool(activity, new IntentWrapper(intent), uri, dataProvider);
      }
      // On the root container runAction switches the page in place and nothing is started.
      if (activityIsRoot(activity)&&!AllowedFeatures.impactBuild()) {
        runAction(activity, uri, dataProvider);
        return null;
      }
      if (!S.isNull(uriParams)) {
        String id = uriParams.get(0);
        // findPageIdxById gives -1 when the id is not stored; any other value is the page index
        // handed to the quotes screen.
        int index = WatchlistToCcpStorageMgr.findPageIdxById(id);
        if (index > -1) {
          intent.putExtra("com.lannelor.form.quotes.id_or_name", index);
          return openTool(activity, new IntentWrapper(intent), uri, dataProvider);
        }
        // Unknown id: the watchlist is first added from the library under a placeholder name,
        // looked up again in the callback, and opened on the UI thread. The method returns null
        // before that happens, so no error text from that later openTool reaches the caller.
        WatchlistToCcpStorageMgr.addWatchlistFromLibrary(id, "TEMP_NAME", false, () -> {
          int idx = WatchlistToCcpStorageMgr.findPageIdxById(id);
          intent.putExtra("com.lannelor.form.quotes.id_or_name", idx);
          BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
            openTool(activity, new IntentWrapper(intent), uri, dataProvider);
          });
        });
      } else {
        // Null segments come only from a null uri, which getPathSegmentsFromURI has already
        // logged.
        s_logger.err("TwsLinkUtil.getTWSLinkIntent Can't create intent for WATCHLIST tool with page id info");
      }
      return null;
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Acts only on the root container outside impact builds; elsewhere the call does nothing.
      if (activityIsRoot(activity)&&!AllowedFeatures.impactBuild()) {
        List<String> uriParams = getPathSegmentsFromURI(uri);
        Bundle bundle = new Bundle();
        if (!S.isNull(uriParams)) {
          String id = uriParams.get(0);
          int index = WatchlistToCcpStorageMgr.findPageIdxById(id);
          if (index > -1) {
            bundle.putInt("com.lannelor.form.quotes.id_or_name", index);
            ((IRootContainer) activity).switchPage(SharedFactory.getClassProvider().getQuotesFragment(), bundle);
          } else {
            // Same add-then-lookup sequence as openTool, but it switches the root page on the UI
            // thread instead of starting an activity.
            WatchlistToCcpStorageMgr.addWatchlistFromLibrary(id, "TEMP_NAME", false, () -> {
              int exactIndex = WatchlistToCcpStorageMgr.findPageIdxById(id);
              bundle.putInt("com.lannelor.form.quotes.id_or_name", exactIndex);
              activity.runOnUiThread(() -> {
                ((IRootContainer) activity).switchPage(SharedFactory.getClassProvider().getQuotesFragment(), bundle);
              });
            });
          }
        }
      }
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Not reached through open, because openTool is overridden above.
      return null;
    }
  },
  IBBOT_FYI("fyi") {
    @Override
    public boolean isSupported() {
      return Control.instance().allowedFeatures().allowIBBot();
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      List<String> uriParams = getPathSegmentsFromURI(uri);
      if (!S.isNull(uriParams)) {
        String itemId = uriParams.get(0);
        Bundle extra = new Bundle();
        extra.putString("itemId", itemId);
        Intent intent = new Intent(activity, SharedFactory.getClassProvider().getIBBotActivity());
        intent.putExtra("com.lannelor.bot.intent.id", "fyi2");
        intent.putExtra("com.lannelor.bot.intent.parameters", extra);
        intent.putExtra("fyi_bot_start", true);
        return new IntentWrapper(intent);
      } else {
        s_logger.err("TwsLinkUtil.getTWSLinkIntent Can't create intent for IBBOT tool. Bad params");
        // Error wrapper: openTool returns this localized message instead of starting anything.
        return new IntentWrapper(L.getString(R.string.IBOT_OPEN_INTERNAL_ERROR));
      }
    }

    @Override
    public IntentWrapper notSupported() {
      // Logs, then replaces the generic not-supported text with a bot-specific access message.
      s_logger.err("TwsLinkUtil.getTWSLinkIntent Can't create intent for IBBOT tool. IBBot not allowed");
      return new IntentWrapper(L.getString(R.string.IBOT_OPEN_ACCESS_ERROR));
    }
  },
  PORTFOLIO_NEWS("ptn") {
    @Override
    public boolean isSupported() {
      return !AllowedFeatures.impactBuild();
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      RestWebAppDataHolder dataHolder = new RestWebAppDataHolder();
      // Fixed feed path; the link's own path and query are not used.
      Intent intent = SharedFactory.getClassProvider().getNewsActivityIntent(activity, dataHolder.relUrl("feeds/portfolio"));
      return new IntentWrapper(intent);
    }
  },
  FEEDBACK("fbk") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return null;
    }

    @Override
    public String openTool(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      URLDataTriplet data = partsOfURL(uri);
      FeedbackUtils.startFeedback(activity, data.relUrl(), data.query());
      return null;
    }
  },
  IMPACT_LENS("idb") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      final URLDataTriplet uriData = partsOfURL(uri);
      String relUrl = uriData.relUrl();
      final String query = uriData.query();
      if (BaseUtils.isNotNull(query)) {
        relUrl += "?" + query;
      }
      final boolean isDeeplinkRequested = BaseUtils.isNotNull(relUrl);
      ILensHelper lensHelper = SharedFactory.getLensHelper();
      Intent intent;
      // Only an exact match with the impact lens settings path opens the settings screen; any
      // other link, including one with no path, opens the lens.
      if (!isDeeplinkRequested || !Lens.IMPACT.settingsRelativeURL().equals(relUrl)) {
        intent = lensHelper.getImpLensStartIntent(activity);
        // Impact builds with a deeplink replace the lens start intent: popularLists paths get the
        // list web app, every other path the explore web app.
        if (isDeeplinkRequested && AllowedFeatures.impactBuild()) {
          if (relUrl.startsWith("popularLists")) {
            intent = new Intent(activity, SharedFactory.getClassProvider().getImpactListWebappActivity());
          } else {
            intent = new Intent(activity, SharedFactory.getClassProvider().getImpactExploreWebActivity());
          }
        }
        if (isDeeplinkRequested) {
          passRelativeURLToIntent(intent, relUrl);
          List<String> displayRules = dataProvider.getDisplayRules();
          // Exact match, so disclosure?x=1 does not add the long disclosure rule.
          if (relUrl.equals("disclosure")) {
            displayRules = BaseDisplayRule.addRuleToExistingSet(displayRules, BaseDisplayRule.LONG_DISCLOSURE);
          }
          if (relUrl.startsWith("share/")) {
            displayRules = BaseDisplayRule.addRuleToExistingSet(displayRules, BaseDisplayRule.TRANSPARENT_HEADER);
          }
          // Lists opened this way have the account chooser turned off through the chooser_enabled
          // extra.
          if (relUrl.startsWith("popularLists")) {
            intent.putExtra("com.lannelor.account.chooser_enabled", false);
          }
          // Display rules go into the same url.data holder as the relative path, after it.
          addDisplayRulesToIntentExtras(intent, displayRules);
        }
      } else {
        intent = lensHelper.getImpLensSettingStartIntent(activity);
      }
      IntentWrapper wrapper = new IntentWrapper(intent);
      wrapper.m_alwaysStartNewActivity = true;
      return wrapper;
    }

    @Override
    public int startForResultCode() {
      // Both lens tools start for a result under LENS_SETTING, so either returns under the same
      // code.
      return ActivityRequestCodes.LENS_SETTING;
    }

    @Override
    public boolean isSupported() {
      // Supported only when a web-app descriptor of type IMPACT_LENS exists.
      RestWebAppDescriptor webAppDescriptor = RestWebAppDescriptor.byType(RestWebAppType.IMPACT_LENS);
      return webAppDescriptor != null;
    }

    @Override
    public IntentWrapper notSupported() {
      return new IntentWrapper(L.getString(R.string.IMPACT_LENS_OPEN_ACCESS_ERROR));
    }
  },
  FIN_LENS("lens") {
    @Override
    public boolean isSupported() {
      return Control.instance().allowedFeatures().allowFinLens();
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      final URLDataTriplet uriData = partsOfURL(uri);
      String relUrl = uriData.relUrl();
      final boolean isDeeplinkRequested = BaseUtils.isNotNull(relUrl);
      ILensHelper lensHelper = SharedFactory.getLensHelper();
      final Intent intent;
      // Same split as IMPACT_LENS, but the query is not folded in, so only the path is compared
      // with the FIN settings path.
      if (!isDeeplinkRequested || !Lens.FIN.settingsRelativeURL().equals(relUrl)) {
        intent = lensHelper.getFinLensStartIntent(activity);
        if (isDeeplinkRequested) {
          passRelativeURLToIntent(intent, relUrl);
        }
        // Unlike IMPACT_LENS, display rules are attached even when the link has no path.
        List<String> displayRules = dataProvider.getDisplayRules();
        if (isDeeplinkRequested && relUrl.equals("disclosure")) {
          displayRules = BaseDisplayRule.addRuleToExistingSet(displayRules, BaseDisplayRule.LONG_DISCLOSURE);
        }
        if (BaseDisplayRule.isRulePresent(FinLensDisplayRule.OPENED_FROM_CD, displayRules)) {
          String conid = uri.getLastPathSegment();
          if (BaseUtils.isNotNull(conid)) {
            intent.putExtra("com.lannelor.activity.conidExchange", conid);
          }
        }
        addDisplayRulesToIntentExtras(intent, displayRules);
      } else {
        intent = lensHelper.getFinLensSettingStartIntent(activity);
      }
      IntentWrapper wrapper = new IntentWrapper(intent);
      wrapper.m_alwaysStartNewActivity = true;
      return wrapper;
    }

    @Override
    public IntentWrapper notSupported() {
      return new IntentWrapper(L.getString(R.string.FIN_LENS_OPEN_ACCESS_ERROR));
    }

    @Override
    public int startForResultCode() {
      return ActivityRequestCodes.LENS_SETTING;
    }
  },
  FXCONV("fxconv") {
    @Override
    public boolean isSupported() {
      return Control.instance().allowedFeatures().allowBelteVia();
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      final Intent intent = SharedFactory.getCurrencyConverterHelper().getStartIntent(activity);
      return new IntentWrapper(intent);
    }

    @Override
    public IntentWrapper notSupported() {
      // Uses CONVERT's unavailable-for-account message.
      return CONVERT.notSupported();
    }

    @Override
    public int startForResultCode() {
      return ActivityRequestCodes.CONVERTER_REQUEST_CODE;
    }

    @Override
    public boolean fullAuthRequired(List<String> displayRules) {
      // Makes openTool route through RoRwSwitchLogic.startFullAuthIfNeeded before the converter
      // starts.
      return true;
    }
  },
  TRADE("fab") {
    @Override
    public String openTool(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Outside impact builds the root container switches to the trade page; otherwise the trade
      // launchpad is shown on the given activity. The support check is skipped.
      if (!AllowedFeatures.impactBuild()&&activityIsRoot(activity)) {
        ((IRootContainer) activity).switchPage(SharedFactory.getClassProvider().getTradeFragment(), null);
      } else {
        SharedFactory.getTradeLaunchpadHelper().showTradeLaunchpadFragment(activity);
      }
      return null;
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return null;
    }
  },
  RELOGIN_LIVE("relogin_live") {
    @Override
    public String openTool(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Runs only for a logged-in user, since isLoggedInRequires keeps its default.
      BaseClient.instance().reloginLive();
      return null;
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return null;
    }
  },
  PHYSICAL_DELIVERY("physdel") {
    @Override
    public boolean isSupported() {
      return Control.instance().allowedFeatures().allowPhysicalDelivery();
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      IntentWrapper iw = new IntentWrapper(BaseUIUtil.createIntent(activity, SharedFactory.getClassProvider().getDeliveryIntentActivity()));
      iw.m_alwaysStartNewActivity = true;
      return iw;
    }

    @Override
    public boolean fullAuthRequired(List<String> displayRules) {
      return true;
    }
  },
  FAQ("faq") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      final String relURL = partsOfURL(uri).relUrl();
      if (relURL.length() > 0) {
        Intent intent = FAQUtils.openFaqPrepareIntent(activity, relURL, null, dataProvider.getDisplayRules());
        // A null intent from FAQUtils becomes the FAQ_OPEN_ERROR message.
        if (intent == null) {
          return new IntentWrapper(L.getString(R.string.FAQ_OPEN_ERROR));
        } else {
          IntentWrapper intentWrapper = new IntentWrapper(intent);
          intentWrapper.m_alwaysStartNewActivity = true;
          return intentWrapper;
        }
      } else {
        s_logger.err("MobileTool.FAQ can't open FAQ due tag absent");
        return null;
      }
    }

    @Override
    public boolean isLoggedInRequires() {
      return false;
    }
  },
  FYIFAQ(FYIFields.ToolId.FYIFAQ.name()) {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // The target URL comes from the server links config under the fyifaq key, and the link's
      // query map is passed on as is.
      String path = Config.INSTANCE.serverLinksUrl("fyifaq");
      Map<String, String> queryParams = BaseUrlLogic.queryMap(uri);
      if (BaseUtils.isNotNull(path)) {
        // Without a usable query map it logs and falls through to FAQ_OPEN_ERROR; a missing server
        // link falls through without logging.
        if (!BaseUtils.isNull(queryParams)) {
          return createFaqContainerIntentKeepUriQuery(activity, path, dataProvider.getDisplayRules(), queryParams);
        } else {
          s_logger.err(String.format("MobileTool->:%s failed to handle \"%s\" ", name(), uri));
        }
      }
      return new IntentWrapper(L.getString(R.string.FAQ_OPEN_ERROR));
    }
  },
  IBOTTICKET(FYIFields.ToolId.IBOTTICKET.name()) {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      Map<String, String> qm = BaseUrlLogic.queryMap(uri);
      // Same flow as FYIFAQ, with the ibotticket server link.
      String path = Config.INSTANCE.serverLinksUrl("ibotticket");
      if (BaseUtils.isNotNull(path)) {
        if (!BaseUtils.isNull(qm)) {
          return createFaqContainerIntentKeepUriQuery(activity, path, dataProvider.getDisplayRules(), BaseUrlLogic.queryMap(uri));
        } else {
          s_logger.err(String.format("MobileTool->:%s failed to handle \"%s\" ", name(), uri));
        }
      }
      return new IntentWrapper(L.getString(R.string.FAQ_OPEN_ERROR));
    }
  },
  REFER("refer") {
    public boolean isSupported() {
      // Support is judged on the application instance, while the start intent below is built from
      // the calling activity.
      return new FriendReferralConfig(SharedFactory.getTwsApp().instance()).isAvailable();
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return new IntentWrapper((new FriendReferralConfig(activity)).getStartIntent());
    }

    @Override
    public IntentWrapper notSupported() {
      return new IntentWrapper(L.getString(R.string.FRIEND_REFERRAL_OPEN_ACCESS_ERROR));
    }
  },
  NEWS("news") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      final String relUrl = partsOfURL(uri).relUrl();
      if(relUrl.equals("tradeWorldwide")) {
        return new IntentWrapper(SharedFactory.getTradeWorldwideHelper().getStartIntent(activity));
      }
      RestWebAppDataHolder dataholder = (new RestWebAppDataHolder())
          .displayRules(dataProvider.getDisplayRules())
          .relUrl(relUrl);
      final Intent intent = SharedFactory.getClassProvider()
          .getNewsActivityIntent(activity, dataholder);
      IntentWrapper iw = new IntentWrapper(intent);
      iw.m_alwaysStartNewActivity = true;
      return iw;
    }

    @Override
    public boolean isSupported() {
      return Control.instance().allowedFeatures().allowWebNews() && AllowedFeatures.canRequestSSO();
    }

    @Override
    public String featureFlagId() {
      return "supportsNews";
    }
  },
  CONTRACT_SEARCH("csrch") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return new IntentWrapper(QueryContractStarter.simpleQueryContractIntent(activity));
    }
  },
  SET_QTY("setqty") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return null;
    }
    @Override
    public String openTool(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      final String qty = uri.getQueryParameter("size");
      Activity topActivity = SharedFactory.topMostActivity();
      if(topActivity instanceof IOrderSizeAcceptor) {
        try {
          // Double.parseDouble(null) throws NullPointerException, so a missing size is turned into
          // NumberFormatException here and handled by the one catch below.
          if (qty == null) {
            throw new NumberFormatException("size is missing");
          }
          ((IOrderSizeAcceptor)topActivity).setOrderSize(Double.parseDouble(qty));
        } catch (NumberFormatException e) {
          s_logger.err("Malformed mobile tool 'setqty' link. Could not parse size. uri=" +uri);
        }
      }
      return null;
    }
  },
  CARBON_OFFSETS("co2") {
    @Override
    public boolean isSupported() {
      return AllowedFeatures.allowCarbonOffsets();
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      Intent intent = new Intent(activity, SharedFactory.getClassProvider().getCarbonOffsetsWebAppActivity());
      // The intent was just created and has no extras yet, so a new holder is made when none comes
      // back.
      RestWebAppDataHolder h = WebHtmlUtil.webAppInitDataFromBundle(intent.getExtras());
      if(h == null) {
        h = new RestWebAppDataHolder();
      } 
      final String relUrl = partsOfURL(uri).relUrl();
      h.relUrl(relUrl);
      List<String> rules = dataProvider.getDisplayRules();
      // A prefix test, unlike the lens tools: disclosure/terms also adds the long disclosure rule.
      rules = BaseUtils.isNotNull(relUrl) && relUrl.startsWith("disclosure") ? BaseDisplayRule.addRuleToExistingSet(rules, BaseDisplayRule.LONG_DISCLOSURE) : rules;
      h.displayRules(rules);
      intent.putExtra("com.lannelor.activity.webapp.url.data", h);
      
      IntentWrapper iw = new IntentWrapper(intent);
      iw.m_alwaysStartNewActivity = true;
      return iw;
    }

    @Override
    public IntentWrapper notSupported() {
      return new IntentWrapper(L.getString(R.string.CARBON_OFFSETS_OPEN_ACCESS_ERROR));
    }

    @Override
    public boolean fullAuthRequired(List<String> displayRules) {
      return true;
    }
  },
  CARBON_OFFSETS_TRANSACTION_HISTORY("co2tx") {
    @Override
    public boolean isSupported() {
      return AllowedFeatures.allowCarbonOffsets();
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {


      // Reuses the orders-and-trades screen, opened transparent on its carbon transactions page.
      return new IntentWrapper(
          new OrdersTradesIntentBuilder(OrdersTradesPageType.CARBON_TRANSACTIONS)
              .transparent(true)
              .build(activity));
    }

    @Override
    public IntentWrapper notSupported() {
      return new IntentWrapper(L.getString(R.string.CARBON_OFFSETS_OPEN_ACCESS_ERROR));
    }
  },
  OPTION_EXPIRATION("oep") {
    @Override
    public boolean isSupported() {
      // Impact builds only, and only with impact option trading allowed.
      return AllowedFeatures.impactBuild() && AllowedFeatures.allowImpactAndGTOptionTrading();
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return new IntentWrapper(new Intent(activity, SharedFactory.getClassProvider().getImpactOptionExpirationActivity()));
    }

    @Override
    public IntentWrapper notSupported() {
      return new IntentWrapper(L.getString(R.string.OPTION_EXPIRATION_NOT_SUPPORTED));
    }
  },
  OPTION_CHAIN("och") {
    @Override
    public boolean isSupported() {
      // The two helpers depend on opposite build types, so at most one applies: outside impact
      // builds option exercise must be allowed, inside them impact option trading.
      return isIBKRMobileOptionChain() || isImpactOptionChain();
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      if (uriPathMissedOrRoot(uri)) {

        Intent intent;
        if (AllowedFeatures.impactBuild()) {
          // The impact search requires a contract with option derivatives and redirects to OPTIONS
          // once one is picked.
          intent = QueryContractStarter.queryContractWithRequiredDerivative(activity, RedirectTarget.OPTIONS, SecType.OPT);
        } else {
          intent = OptionChainComboUtils.createInlineSearchIntentForOptCombo(activity);
          // Marks the option wizard mode as DO_NOT_ADD, passed by its id.
          intent.putExtra("com.lannelor.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.getId());
        }
        return new IntentWrapper(intent);
      }
      return null;
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Guard for direct calls; through openTool a bare link never gets here.
      if (uriPathMissedOrRoot(uri)) {
        return;
      }
      String conid = uri.getQueryParameter(CONID_QUERY_PARAM);
      // openSettings is honoured only in impact builds; the other branch passes false, so
      // ?conid=42&openSettings=true opens settings only there.
      boolean openSettings = S.parseBoolean(uri.getQueryParameter("openSettings"));
      if (AllowedFeatures.impactBuild()) {
        // Impact accounts with option exercise disabled get a permissions request through the
        // subscription instead of the chain.
        if (Control.instance().allowedFeatures().disableOptionExercise()) {
          requestOptionsPermissions(dataProvider);
        } else {
          openOptionsChain(conid, openSettings, activity, uri, dataProvider);
        }
      } else {
        openOptionsChain(conid, false, activity, uri, dataProvider);
      }
    }

    private void openOptionsChain(String conid, boolean openSettings, Activity activity, Uri uri,
        IMobileToolDataProvider dataProvider) {
      if (BaseUtils.isNotNull(conid)) {
        // Symbol and security type are preloaded before the chain intent is built. The chain then
        // starts through the wrapper-based openTool, whose returned error text is dropped here.
        new RecordPreloader(new FlagsHolder(MktDataField.SYMBOL,
            MktDataField.SEC_TYPE)).preloadRecord(conid, (Record record) -> {
          IntentWrapper intentWrapper = new IntentWrapper(
              SharedFactory.getOptionsHelper().getOptionChainIntent(activity, OptionChainParams.Companion.fromConidExAndOpenSettings(conid, openSettings)));
          openTool(activity, intentWrapper, uri, dataProvider);
        });
      } else {
        s_logger.err(".OPTION_CHAIN.runAction can't start tool. conid query param was not found");
      }
    }

    @Override
    public IntentWrapper notSupported() {
      return new IntentWrapper(L.getString(R.string.OPTION_CHAIN_NOT_SUPPORTED));
    }

    private boolean uriPathMissedOrRoot(Uri uri) {
      String path = uri.getPath();
      return (BaseUtils.isNull(path) || "/".equals(path)) && uri.getQueryParameterNames().isEmpty();
    }

    @Override
    public String featureFlagId() {
      return "supportsNakedOch";
    }
  },
  FUNDAMENTALS("fundamentals") {
    @Override
    public boolean isSupported() {
      RestWebAppDescriptor webAppDescr = RestWebAppDescriptor.byType(RestWebAppType.FUNDAMENTALS);
      // Needs a FUNDAMENTALS web-app descriptor and canRequestSSO.
      return webAppDescr != null && AllowedFeatures.canRequestSSO();
    }

    @Override
    public IntentWrapper notSupported() {
      return new IntentWrapper(L.getString(R.string.FUNDAMENTALS_WEBAPP_IS_NOT_SUPPORTED));
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri,
        IMobileToolDataProvider dataProvider) {
      final URLDataTriplet urlData = partsOfURL(uri);
      final String relUrl = urlData.relUrl();
      // A path equal to the DISCOVER web app's code name goes to the discover screen, which has
      // its own support check.
      if (RestWebAppType.DISCOVER.codeName().equals(relUrl)) {
        return getDiscoverStartingIntent(activity, uri);
      }
      Record rec = dataProvider.getRecord();
      String dataToShow = null;
      String type = null;
      // With a record from the provider, its raw contract-details section names are joined, so [A,
      // B] becomes A,B, and the type becomes CD; without a record both stay null.
      if (rec != null) {
        final List<String> names = rec.rawCDSectionsNames();
        dataToShow = names != null ? String.join(",", names) : null;
        type = "CD";
      }
      // The path is sent as a hash route, so overview becomes #/overview, together with the link's
      // query and the provider's title.
      final Intent fundamentalsIntent = 
          SharedFactory.getFundamentalsHelper()
              .getActivityStartIntent(activity, "#/"+relUrl, null, dataToShow, null, dataProvider.getTitle(), type, urlData.query());
      // A null intent is logged and turned into the not-supported message.
      if (fundamentalsIntent == null) {
        s_logger.err("Can't open webapp url, FUNDAMENTALS webapp descriptor is missing.");
        return notSupported();
      }
      return new IntentWrapper(fundamentalsIntent);
    }

    private boolean isSupportedDiscover() {
      RestWebAppDescriptor webAppDescr = RestWebAppDescriptor.byType(RestWebAppType.DISCOVER);
      return webAppDescr != null && AllowedFeatures.canRequestSSO();
    }

    private IntentWrapper getDiscoverStartingIntent(Activity activity, Uri uri) {
      if (isSupportedDiscover()) {
        // The discover screen gets the container_id query parameter, which may be null.
        return new IntentWrapper(SharedFactory.getDiscoverHelper().getStartIntent(activity, uri.getQueryParameter("container_id")));
      } else {
        return notSupported();
      }
    }
  },
  OPTION_WIZARD("owiz") {
    @Override
    public boolean isSupported() {
      return Control.instance().allowedFeatures().allowOptionWizard();
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Always null, so openTool always goes on to runAction.
      return null;
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      String conId = uri.getQueryParameter(CONID_QUERY_PARAM);
      String legSecType = uri.getQueryParameter("legSecType");
      String symbol = uri.getQueryParameter("symbol");
      // Impact accounts with option exercise disabled get the permissions request instead of the
      // wizard.
      if (AllowedFeatures.impactBuild() && Control.instance().allowedFeatures().disableOptionExercise()) {
        requestOptionsPermissions(dataProvider);
      } else {
        // No conid: search for a contract with option derivatives and redirect to the wizard. With
        // a conid, the wizard opens at once with legSecType and symbol, either of which may be
        // null.
        openTool(
            activity,
            BaseUtils.isNull(conId)
                ? new IntentWrapper(QueryContractStarter.queryContractWithRequiredDerivative(activity, RedirectTarget.OPTIONS_WIZARD, SecType.OPT))
                : new IntentWrapper(SharedFactory.getOptionsHelper().getOptionWizardIntent(activity, new OptionsWizardParams(conId, legSecType, symbol))), uri, dataProvider
        );
        }
      }

    @Override
    public IntentWrapper notSupported() {
      return new IntentWrapper(L.getString(R.string.OPTION_WIZARD_NOT_SUPPORTED));
    }
  },
  OVERNIGHT_TRADING("overnight") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return null;
    }

    @Override
    public String openTool(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Acts only when the top-most activity can switch to overnight trading; otherwise the link
      // is ignored.
      Activity topActivity = SharedFactory.topMostActivity();
      if(topActivity instanceof ICanEnableOvernightTrading) {
        ((ICanEnableOvernightTrading)topActivity).switchToOvernightTrading();
      }
      return null;
    }
  },
  MARKETS("mkt") {
    @Override
    public boolean isSupported() {
      return AllowedFeatures.canRequestSSO();
    }

    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Impact builds and non-root activities open the markets web app; the root container in
      // other builds gets null, so runAction switches its page.
      return AllowedFeatures.impactBuild() || !activityIsRoot(activity) ? new IntentWrapper(new Intent(activity, SharedFactory.getClassProvider().getMarketsWebAppActivity())) : null;
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Same condition as above, so only the root-page case acts here.
      if (AllowedFeatures.impactBuild() || !activityIsRoot(activity)) {
        return;
      }
      ((IRootContainer) activity).switchPage(SharedFactory.getClassProvider().getMarketsFragment(), null);
    }

    @Override
    public IntentWrapper notSupported() {
      return new IntentWrapper(L.getString(R.string.MARKETS_SCREEN_NOT_SUPPORTED));
    }

    @Override
    public String featureFlagId() {
      return "supportsMarketsPage";
    }
  },
  CONVERT("convert") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return null;
    }

    @Override
    public String openTool(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // The conversion flow needs a support fragment manager, so only a FragmentActivity can host
      // it; other activities get no action and no message.
      if (activity instanceof FragmentActivity) {
        SharedFactory.convertCurrencyOrShowDialog(((FragmentActivity) activity).getSupportFragmentManager(), activity, "clspcsh");
      }
      return null;
    }

    @Override
    public IntentWrapper notSupported() {
      return new IntentWrapper(L.getString(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT, L.getString(R.string.CONVERT)));
    }
  },
  DEPOSIT("bankTransfer") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Always null, so opening a deposit link always calls runAction.
      return null;
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      SharedFactory.depositOrShowDialog(activity);
    }

    @Override
    public boolean isSupported() {
      // Decided by SharedFactory.allowDepositOrShowDialog, which also runs whenever supported-tool
      // lists or feature flags are built.
      return SharedFactory.allowDepositOrShowDialog();
    }
  },
  ANNOTATE_FIELD("annotateField") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return null;
    }

    @Override
    public String openTool(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      String annotateId = uri.getQueryParameter("id");
      if (BaseUtils.isNotNull(annotateId)) {
        s_logger.log("opening annotateField bottomsheet for id=" + annotateId, true);
        AccountAnnotateFieldUtil.onAnnotationClick(AccountAnnotateData.create(annotateId), "BalancePage", "");
      } else {
        s_logger.err("annotateField url has no id QueryParameter: " + uri);
      }
      return null;
    }
  },
  ACCOUNT_DEPOSIT("account_deposit") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // All three hooks delegate to DEPOSIT; only the feature flag id differs.
      return DEPOSIT.getToolStartingIntent(activity, uri, dataProvider);
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      DEPOSIT.runAction(activity, uri, dataProvider);
    }

    @Override
    public boolean isSupported() {
      return DEPOSIT.isSupported();
    }

    @Override
    public String featureFlagId() {
      return "supportsAccountDeposit";
    }
  },
  ACCOUNT_WITHDRAW("account_withdraw") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return null;
    }

    @Override
    public String openTool(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Passes its own id, account_withdraw, to the links request. Overriding openTool means
      // isSupported and notSupported are not checked on open; they still feed the supported-tool
      // lists and the feature flag.
      AssoAuthenticator.requestUrlViaLinksAndProcess(activity, toolId());
      return null;
    }

    @Override
    public boolean isSupported() {
      // Needs canRequestSSO and the FINANCIAL_OUTBOUND access right.
      return AllowedFeatures.canRequestSSO() && UARDataManager.INSTANCE.checkPermission(UserAccessRight.FINANCIAL_OUTBOUND);
    }

    @Override
    public IntentWrapper notSupported() {
      return new IntentWrapper(L.getString(R.string.FEATURE_IS_UNAVAILABLE_FOR_ACCOUNT, L.getString(R.string.WITHDRAW)));
    }

    @Override
    public String featureFlagId() {
      return "supportsAccountWithdraw";
    }
  },
  FXCONV_BOTTOMSHEET("fxconvBottomsheet") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return CONVERT.getToolStartingIntent(activity, uri, dataProvider);
    }

    @Override
    public String openTool(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Delegates the opening itself, so like CONVERT it skips the support check.
      return CONVERT.openTool(activity, uri, dataProvider);
    }

    @Override
    public IntentWrapper notSupported() {
      return CONVERT.notSupported();
    }

    @Override
    public String featureFlagId() {
      return "supportsFxConv";
    }
  },
  CLOSE_POSITION("close_position") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return new IntentWrapper(new Intent(activity, SharedFactory.getClassProvider().getMelreLiaActivity()));
    }

    @Override
    public boolean isSupported() {
      // Needs the close-all feature, a current account, and allocation properties with close-all
      // enabled; a null account or null properties make it unsupported.
      boolean isSupported = Control.instance().allowedFeatures().allowCloseAll();
      if(isSupported){
        Account account = Control.instance().account();
        if(account != null){
          AllocationProperties ap = account.allocationProperties();
          isSupported = ap != null && ap.isCloseAllEnabled();
        } else {
          isSupported = false;
        }
      }
      return isSupported;
    }

    @Override
    public String featureFlagId() {
      return "supportsClosePosition";
    }

    @Override
    public boolean fullAuthRequired(List<String> displayRules) {
      return true;
    }
  },
  ACCOUNT_BALANCES("balances") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Starts the balances web app when not on the root container or when the portfolio's
      // BALANCES page is disabled; otherwise null lets runAction switch pages.
      return !activityIsRoot(activity) || !SharedFactory.getPortfolioHelper().isPageEnabled(PortfolioPageNames.BALANCES) ? new IntentWrapper(new Intent(activity, SharedFactory.getClassProvider().getBalancesWebAppActivity())) : null;
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Root check first; the page switch happens only when that root also implements
      // IPortfolioContainer.
      if (!activityIsRoot(activity)) {
        return;
      }
      if (activity instanceof IPortfolioContainer) {
        ((IPortfolioContainer) activity).switchToPortfolioPage(PortfolioPageNames.BALANCES, true);
      }
    }

    @Override
    public boolean isSupported() {
      return AppType.currentApp() == AppType.ATWS;
    }

    @Override
    public String featureFlagId() {
      return "supportsBalances";
    }
  },
  FORECAST_TRADER("et") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return null;
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Opens the browser with the event-trader action instead of starting an in-app screen.
      AssoAuthenticator.openBrowser(activity, SsoAction.eventTrader());
    }

    @Override
    public boolean isSupported() {
      return Control.instance().allowedFeatures().eventContractsAllowed();
    }

    @Override
    public String featureFlagId() {
      Integer forecastTraderState = FeaturesHelper.instance().forecastTraderState();
      // States 1 and 2 report supportsForecastTrader; null, zero, negative or above 2 report
      // supportsEventTrader.
      return forecastTraderState != null && forecastTraderState > 0 && forecastTraderState <= 2 ? "supportsForecastTrader" : "supportsEventTrader";
    }
  },
  STOCK_SCANNERS("stk_scn") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return null;
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      SharedFactory.getScannersHelper().startStockScanner(activity);
    }

    @Override
    public boolean isSupported() {
      return Control.instance().allowedFeatures().allowStockScanners();
    }

    @Override
    public String featureFlagId() {
      return "supportsStkScn";
    }
  },

  OPTION_ANALYSIS("optAnalysis"){
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return null;
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      String fiConid = uri.getQueryParameter(CONID_QUERY_PARAM);
      try {
        // Integer.parseInt throws NumberFormatException for a missing, non-numeric or out-of-range
        // conid such as abc or 99999999999, and the catch logs it.
        int iConid = Integer.parseInt(fiConid);
        SharedFactory.getOptAnalysisHelper().startActivity(activity, iConid);
      } catch (NumberFormatException ex) {
        s_logger.err(".optAnalysis.runAction can't parse string: " + fiConid + " to integer");
      }
    }

    @Override
    public boolean isSupported() {
      return FeaturesHelper.instance().allowOptAnalysis() && AllowedFeatures.canRequestSSO();
    }

    @Override
    public String featureFlagId() {
      return "supportsOptAnalysis";
    }
  },

  IA_DISCLOSURE("open_ia_disclosure") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      return null;
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // Only a FragmentActivity starts the disclosure; the source query parameter may be null.
      if (activity instanceof FragmentActivity) {
        String source = uri.getQueryParameter("source");
        SharedFactory.getIADisclosureHelper().startActivity(((FragmentActivity) activity), source);
      }
    }

    @Override
    public String featureFlagId() {
      return "supportsOpenIaDisclosure";
    }
  },

  OPEN_ORDER_ENTRY("open_order_entry") {
    @Override
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri,
        IMobileToolDataProvider dataProvider) {
      return null;
    }

    @Override
    public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      String conid = uri.getQueryParameter(CONID_QUERY_PARAM);
      if(BaseUtils.isNotNull(conid)) {
        // IMPACT_TRADE_ELIGIBLE is loaded along with symbol and security type so the callback can
        // test eligibility in impact builds.
        new RecordPreloader(
            new FlagsHolder(MktDataField.SYMBOL, MktDataField.SEC_TYPE, MktDataField.IMPACT_TRADE_ELIGIBLE))
            .preloadRecord(conid, record -> {
              if (AllowedFeatures.impactBuild() && !record.impactTradeEligible()) {
                // This branch casts the calling activity to FragmentActivity.
                SharedFactory.getUnsupportedBottomSheetHelper().showDialog(((FragmentActivity) activity), record);
              } else {
                Intent intent = new Intent(activity, SharedFactory.getClassProvider().getOrderEditActivity());
                intent.putExtra("com.lannelor.contractdetails.data",
                    ContractSelectedParcelable.createFromRecord(record));
                String side = uri.getQueryParameter("side");
                if(BaseUtils.isNotNull(side)) {
                  // Only the first letter is used, upper-cased: side=buy sends 'B', side=sell
                  // sends 'S'.
                  intent.putExtra("com.lannelor.act.contractdetails.orderSide", Character.toUpperCase(side.charAt(0)));
                } else {
                  s_logger.warning(".OPEN_ORDER_ENTRY.runAction side param was not found, Order Entry will be opened with default side");
                }
                // The calling activity is cast to IRoRwSwitchContextProvider, and the order screen
                // starts in read-write mode.
                RoRwSwitchLogic.startActivityRwMode((IRoRwSwitchContextProvider) activity, intent, null);
              }
            });
        } else {
          s_logger.err(".OPEN_ORDER_ENTRY.runAction can't start tool. conid query param was not found");
        }
      }

    @Override
    public boolean isSupported() {
      return FeaturesHelper.instance().allowOpenOrderEntry();
    }
  },

  IB_KEY_SESSION_ID_ENABLE_USER("qr-codes") {
    public IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
      // The class provider builds the intent from the whole URI; when it returns null, a
      // white-labeled error message is returned instead.
      Intent iib = SharedFactory.getClassProvider().getIbKeySIdEnableUserActivity(activity, uri);
      if (iib != null) {
        return new IntentWrapper(iib);
      }
      MobileTool.s_logger.err(".IB_KEY_SESSION_ID_ENABLE_USER.getToolStartingIntent(...) - Failed to generate starting Intent from incoming Uri.");
      return new IntentWrapper(L.getWhiteLabeledString(R.string.IBKEY_ENABLEUSER_SESSIONID_NOSESSIONID, "${keyApp}"));
    }

    @Override
    public String featureFlagId() {
      return "supportQRActivate";
    }
  };

  public String url() {
    return "tws://" + m_toolId;
  }

  public IntentWrapper notSupported() {
    // Default error text, formatted with the tool id; openTool returns it when isSupported is
    // false.
    return new IntentWrapper(L.getString(R.string.MOBILETOOL_IS_NOT_SUPPORTED, toolId()));
  }

  public String toolId() {
    return m_toolId;
  }

  MobileTool(String toolId) {
    m_toolId = toolId;
  }

  public final String open(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
    // Only tools that require login check it: a logged-out user gets the PLEASE_LOGIN text back
    // and nothing opens. Null means the link was handled or there is nothing to report.
    return isLoggedInRequires() ? (Control.instance().isLoggedIn() ? openTool(activity, uri, dataProvider) : L.getString(R.string.PLEASE_LOGIN)) : openTool(activity, uri, dataProvider);
  }

  public String openTool(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) {
    IntentWrapper intentWrapper;
    // Constants that override this three-argument openTool skip all of the checks below.
    if (isSupported()) {
      intentWrapper = getToolStartingIntent(activity, uri, dataProvider);
      if (intentWrapper == null) {
        // A null intent means the tool acts in place, so runAction does the work and no message is
        // returned.
        runAction(activity, uri, dataProvider);
        return null;
      }
    } else {
      // The error wrapper goes through the same openTool below, which returns its message.
      intentWrapper = notSupported();
    }
    return openTool(activity, intentWrapper, uri, dataProvider);
  }

  public String openTool(Activity activity, IntentWrapper intentWrapper, Uri uri, IMobileToolDataProvider dataProvider) {
    if (intentWrapper.m_intent != null) {
      if (!intentWrapper.m_alwaysStartNewActivity) {
        // setFlags replaces any flags the tool's intent already had with SINGLE_TOP alone; tools
        // that set m_alwaysStartNewActivity keep theirs.
        intentWrapper.m_intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
      }
      intentWrapper.m_intent.setAction(Intent.ACTION_MAIN);
      // Every started activity receives the id of the tool that opened it, plus the open_in_root
      // and transparent extras.
      intentWrapper.m_intent.putExtra("com.lannelor.tws.link.tool", toolId());
      intentWrapper.m_intent.putExtra("open_in_root", false);
      intentWrapper.m_intent.putExtra("com.lannelor.activity.transparent", true);
      final String query = uri.getQuery();
      if (BaseUtils.isNotNull(query)) {
        intentWrapper.m_intent.putExtra("com.lannelor.uri.query", query);
      }
      final String fragment = uri.getFragment();
      if (BaseUtils.isNotNull(fragment)) {
        intentWrapper.m_intent.putExtra("com.lannelor.uri.conidex", fragment);
      }
      final int resultCode = startForResultCode();
      // The start is wrapped in a callback so it can run now or after full authentication; codes
      // above -1 start for a result.
      IBaseCallBack continuation = (alwaysIsAActivity) -> {
        if (resultCode > -1) {
          ((Activity) alwaysIsAActivity).startActivityForResult(intentWrapper.m_intent, resultCode);
        } else {
          ((Context) alwaysIsAActivity).startActivity(intentWrapper.m_intent);
        }
      };
      if(fullAuthRequired(dataProvider.getDisplayRules())) {
        RoRwSwitchLogic.startFullAuthIfNeeded(activity, null, continuation);
      } else {
        continuation.done(activity);
      }
    } else {
      // Reached for error wrappers and for any wrapper built around a null intent; the stored
      // message, possibly null, is returned.
      s_logger.err("MobileTool.openTool(...) doesn't do anything, because MobileTool.getToolStartingIntent(...) returned null. toolId = " + toolId());
      return intentWrapper.m_errorMessage;
    }
    return null;
  }

  public static MobileTool getMobileToolByURI(Uri uri) {
    // The URI host is the tool id, matched ignoring case.
    return getMobileToolByToolId(uri.getHost());
  }

  public static MobileTool getMobileToolByToolId(String toolId) {
    for (MobileTool mt : MobileTool.values()) {
      if (S.equalsIgnoreCase(mt.toolId(), toolId)) {
        return mt;
      }
    }
    // Unknown ids give null, and callers must handle that.
    return null;
  }

  public static JSONArray getJSONArrayOfSupportedTools() {
    JSONArray jsonArray = new JSONArray();
    for (MobileTool mt : MobileTool.values()) {
      // Calls isSupported on every constant, so whatever those checks do also runs here.
      if (mt.isSupported()) {
        jsonArray.put(mt.toolId());
      }
    }
    return jsonArray;
  }

  public static List<FYIFields.ToolId> getSupportedTools() {
    List<FYIFields.ToolId> supportedTools = new ArrayList<>();
    for (MobileTool mt : MobileTool.values()) {
      if (mt.isSupported()) {
        FYIFields.ToolId toolId = FYIFields.ToolId.fromString(mt.toolId());
        // Only ids that FYIFields.ToolId can parse are kept; the rest come back as INVALID and are
        // dropped.
        if(toolId != FYIFields.ToolId.INVALID ){
          supportedTools.add(toolId);
        }
      }
    }
    return supportedTools;
  }

  public static Stream<Pair<String, Boolean>> getToolsFeatureFlags() {
    // The stream is lazy: featureFlagId and isSupported run when the caller consumes it, so the
    // pairs reflect state at that moment.
    return Arrays.stream(values())
      .filter(tool -> BaseUtils.isNotNull(tool.featureFlagId()))
      .map(tool -> new Pair<>(tool.featureFlagId(), tool.isSupported()));
  }

  private static List<String> getPathSegmentsFromURI(Uri uri) {
    // A null uri is logged and gives null; otherwise Android's path segments are returned.
    if (uri == null) {
      s_logger.err("MobileTool.WATCHLIST.getPathSegmentsFromURI no params to create intent");
      return null;
    }
    return uri.getPathSegments();
  }

  /**
   * valOne holds the relative path and valTwo the query; the third value, the text after #, has no
   * accessor here.
   */
  public static class URLDataTriplet extends TripleData {
    public URLDataTriplet(String valOne, String valTwo, String valThree) {
      super(valOne, valTwo, valThree);
    }

    public String relUrl() {
      // Passed through BaseUtils.notNull; callers such as FAQ and NEWS call length() and equals()
      // on the result without checking for null themselves.
      return BaseUtils.notNull((String) valOne());
    }

    public String query() {
      return BaseUtils.notNull((String) valTwo());
    }
  }

  public static URLDataTriplet partsOfURL(Uri uri) {
    String query = uri.getQuery();
    String relUrl = uri.getPath();
    // Only one leading slash is removed, so the relative path never starts with the separator the
    // URI path carries.
    if(relUrl != null && relUrl.startsWith("/")) {
      relUrl = relUrl.substring(1);
    }
    final String urlStr = uri.toString();
    final int idx = urlStr.indexOf("#");
    // A trailing # with nothing after it gives null rather than an empty string.
    final String extra = (idx > -1 && idx + 1 < urlStr.length()) ? urlStr.substring(idx + 1) : null;
    return new URLDataTriplet(relUrl, query, extra);
  }

  public boolean isLoggedInRequires() {
    // Default login requirement; open() checks Control.isLoggedIn first unless a tool overrides
    // this.
    return true;
  }

  public boolean isSupported() {
    return true;
  }

  public int startForResultCode() {
    // -1 means a plain startActivity; any higher value is used as the request code for
    // startActivityForResult.
    return -1;
  }

  /**
   * Returning null means the tool acts in place through runAction; an error wrapper makes openTool
   * return its message.
   */
  public abstract IntentWrapper getToolStartingIntent(Activity activity, Uri uri, IMobileToolDataProvider dataProvider);

  /**
   * Default does nothing, so a tool that returns a null intent without overriding this opens
   * nothing.
   */
  public void runAction(Activity activity, Uri uri, IMobileToolDataProvider dataProvider) { }

  private static void addDisplayRulesToIntentExtras(Intent intent, List<String> rules) {
    // Reuses any url.data holder already in the intent, so display rules are added beside a
    // relative path set earlier.
    RestWebAppDataHolder h = intent.getParcelableExtra("com.lannelor.activity.webapp.url.data");
    if(h == null) {
      h = new RestWebAppDataHolder();
    }
    h.displayRules(rules);
    intent.putExtra("com.lannelor.activity.webapp.url.data", h);
  }

  public String featureFlagId() {
    // Null keeps a tool out of getToolsFeatureFlags.
    return null;
  }

  public boolean fullAuthRequired(List<String> displayRules) {
    // Tools that override this with true go through RoRwSwitchLogic.startFullAuthIfNeeded before
    // their activity starts.
    return false;
  }

  /**
   * Carries either an intent to start or an error message to return; each constructor sets one and
   * leaves the other null.
   */
  public static class IntentWrapper {
    public final Intent m_intent;
    public final String m_errorMessage;

    /**
     * False by default, which makes openTool set FLAG_ACTIVITY_SINGLE_TOP; true keeps the intent's
     * own flags.
     */
    public boolean m_alwaysStartNewActivity;

    public IntentWrapper(Intent intent) {
      m_intent = intent;
      m_errorMessage = null;
    }

    public IntentWrapper(String errorMessage) {
      m_intent = null;
      m_errorMessage = errorMessage;
    }
  }

  public interface IMobileToolDataProvider {
    /**
     * Raw List; the rules are read as List<String> by the display-rule helpers and
     * fullAuthRequired.
     */
    List getDisplayRules();

    /**
     * Only FUNDAMENTALS reads the record; with the default null it sends no contract-details
     * sections.
     */
    default Record getRecord() {
      return null;
    }

    /**
     * The default null means requestOptionsPermissions does nothing.
     */
    default BaseSubscription getSubscription() {
      return null;
    }

    String getTitle();
  }

  private static final ILog s_logger = new NamedLogger("MobileTool");
  private final String m_toolId;

  /**
   * Query parameter holding the contract id for OPTION_CHAIN, OPTION_WIZARD, OPTION_ANALYSIS and
   * OPEN_ORDER_ENTRY.
   */
  public static final String CONID_QUERY_PARAM = "conid";

  private static IntentWrapper createFaqContainerIntentKeepUriQuery(Activity activity,
      String path, List<String> displayRules, Map<String, String> queryParams) {
    // FAQ container intents always start a new activity, with the link's query map kept.
    Intent i = FAQUtils.openFaqContainerIntent(activity, path, null, displayRules, queryParams);
    IntentWrapper iw = new IntentWrapper(i);
    iw.m_alwaysStartNewActivity = true;
    return iw;
  }

  private static void requestOptionsPermissions(IMobileToolDataProvider dataProvider) {
    BaseSubscription subscription = dataProvider.getSubscription();
    // A null subscription or one without the options capability interface gets no request.
    if(subscription instanceof IOptionsUserCapabilitiesHelper) {
      ((IOptionsUserCapabilitiesHelper)subscription).requestOptionsPermissionsWithAccountSelectionIfNeeded();
    }
  }

  private static void passRelativeURLToIntent(Intent intent, String relUrl) {
    // Reuses an existing url.data holder if the intent already has one; otherwise a new one is put
    // into the extras before its path is set.
    RestWebAppDataHolder h = WebHtmlUtil.webAppInitDataFromBundle(intent.getExtras());
    if(h == null) {
      h = new RestWebAppDataHolder();
      intent.putExtra("com.lannelor.activity.webapp.url.data", h);
    }
    h.relUrl(relUrl);
  }

  private static boolean activityIsRoot(Activity activity) {
    // Root means the activity implements IRootContainer, which many tools require before switching
    // pages in place.
    return activity instanceof IRootContainer;
  }

  private static boolean isIBKRMobileOptionChain() {
    return !AllowedFeatures.impactBuild() && Control.instance().allowedFeatures().allowOptionExercise();
  }

  private static boolean isImpactOptionChain() {
    return AllowedFeatures.impactBuild() && AllowedFeatures.allowImpactAndGTOptionTrading();
  }

  private static IntentWrapper tryToOpenTransactionsScreeenAsLeaf(Activity activity, OrdersTradesPageType startPage) {
    IUserPersistentStorage ups = UserPersistentStorage.instance();
    // Returns an intent whenever the page can't be switched in place: a non-root activity, no user
    // storage, or no transactions entry in the bottom navigation. It returns null in exactly the
    // case tryToSwitchToTransactionsScreen handles.
    if(!activityIsRoot(activity) || ups == null || !ups.bottomNavMenuHasTransactions()) {
      return new IntentWrapper(prepareOrdersAndTradesIntent(activity, startPage));
    }
    return null;
  }

  private static void tryToSwitchToTransactionsScreen(Activity activity, OrdersTradesPageType startPage) {
    if(activityIsRoot(activity)) {
      IUserPersistentStorage ups = UserPersistentStorage.instance();
      // Uses the extras of the same builder intent as the leaf path, so both routes open the page
      // with the same data.
      if(ups != null && ups.bottomNavMenuHasTransactions()) {
        ((IRootContainer) activity).switchPage(SharedFactory.getClassProvider().getOrdersTradesFragment(), prepareOrdersAndTradesIntent(activity, startPage).getExtras());
      }
    }
  }

  private static Intent prepareOrdersAndTradesIntent(Context context, OrdersTradesPageType defaultPage) {
    // Always built as transparent; the start page may be null.
    return new OrdersTradesIntentBuilder(defaultPage).transparent(true).build(context);
  }

}
