/*
 * Implements the app-side factory that the shared, connection, key and common modules call to
 * reach app-specific screens, singletons and helpers without depending on those classes directly.
 * Many members forward to a singleton such as Client, TwsApp, TwsPlatform, Control,
 * SubscriptionMgr or S, and others return a helper object held in a public field. Those fields are
 * built once, when the factory is constructed. Many helpers, and the class provider, choose
 * between impact and standard screens by calling AllowedFeatures.impactBuild() on every call, so
 * the choice follows the feature flags at call time rather than when the field was built. Several
 * helpers call back into this instance, for example through getClassProvider(), so they need the
 * factory to be fully constructed before use.
 */
package com.lannelor.handydsa;

import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.PhoneType;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.account.AccountActivity;
import com.lannelor.activity.alerts.AlertEditActivity;
import com.lannelor.activity.alerts.ConditionEditActivity;
import com.lannelor.activity.base.ActivityStackCollapser;
import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.INavigationDrawer;
import com.lannelor.activity.alrafen.AlraFenActivity;
import com.lannelor.activity.alrafen.AlraFenModifyOrderActivity;
import com.lannelor.activity.alrafen.AlraFenOrderEntryActivity;
import com.lannelor.activity.bulletin.BulletinFragmentDialog;
import com.lannelor.activity.calendar.CalendarActivity;
import com.lannelor.activity.melrelia.MelreLiaActivity;
import com.lannelor.activity.combo.OptionChainActivity;
import com.lannelor.activity.combo.webapp.WebAppComboActivity;
import com.lannelor.activity.completelogin.CompleteLoginCQEMessagesActivity;
import com.lannelor.activity.contactus.ContactUsActivity;
import com.lannelor.activity.contractdetails2.ContractDetailsActivity2;
import com.lannelor.activity.contractdetails4.ContractDetailsActivity4;
import com.lannelor.activity.converter.ConverterActivity;
import com.lannelor.activity.deposit.DepositBottomSheetFragment;
import com.lannelor.activity.exercise.OptionExerciseActivity;
import com.lannelor.activity.exercise.OptionExerciseListActivity;
import com.lannelor.activity.futuredelivery.DeliveryIntentActivity;
import com.lannelor.activity.beltevia.ConvertOrCloseCurrencyBottomSheetFragment;
import com.lannelor.activity.fyi.NotificationActivity;
import com.lannelor.activity.homepage.HomepageFragment;
import com.lannelor.activity.ibbot.IBBotActivity;
import com.lannelor.activity.ibkey.challenge.IbKeyChallengeActivity;
import com.lannelor.activity.ibkey.challenge.IbKeyChallengeActivitySingleInstance;
import com.lannelor.activity.ibkey.custverify.IbKeyCustomerVerificationActivity;
import com.lannelor.activity.ibkey.debitcard.IbKeyCardPushPreAuthActivity;
import com.lannelor.activity.ibkey.enableuser.sessionid.IbKeySIdEnableUserActivity;
import com.lannelor.activity.ibkey.landing.IbKeyLandingActivity;
import com.lannelor.activity.image.WelcomeActivity;
import com.lannelor.activity.liveorders.OrdersTradesActivity;
import com.lannelor.activity.liveorders.OrdersTradesFragment;
import com.lannelor.activity.login.FullAccessLoginActivity;
import com.lannelor.activity.main.HeaderNotificationMgr;
import com.lannelor.activity.main.IAwayNavigationActivity;
import com.lannelor.activity.mta.MtaActivity;
import com.lannelor.activity.optionwizard.TwsOptionWizardWebAppActivity;
import com.lannelor.activity.orders.OrderEditActivity;
import com.lannelor.activity.orders.PostTradeExperienceActivity;
import com.lannelor.activity.orders.oca.OneCancelsAnotherOrderActivity;
import com.lannelor.activity.orders.orderconditions.OrderConditionsActivity;
import com.lannelor.activity.orders.orderconditions.OrderConditionsFragmentParams;
import com.lannelor.activity.portfolio.IAOpener;
import com.lannelor.activity.portfolio.PortfolioContainerActivity;
import com.lannelor.activity.portfolio.PortfolioContainerFragment;
import com.lannelor.activity.portfolio.PortfolioPageNames;
import com.lannelor.activity.portfolio.PortfolioPages;
import com.lannelor.activity.portfolio.ia.IAOpenAccountActivity;
import com.lannelor.activity.quotes.QuotesActivity;
import com.lannelor.activity.quotes.QuotesFragment;
import com.lannelor.activity.rating.TwsFriendReferralActivity;
import com.lannelor.activity.recurringinvesttment.RecurringInvestmentCreateActivity;
import com.lannelor.activity.scanners.EditFiltersActivity;
import com.lannelor.activity.scanners.ScannerActivity;
import com.lannelor.activity.scanners.ScannerFiltersActivity;
import com.lannelor.activity.scanners.ScannersListActivity;
import com.lannelor.activity.scanners.SelectInstrumentActivity;
import com.lannelor.activity.scanners.SelectScannerTypeActivity;
import com.lannelor.activity.selectcontract.FilterResultActivity;
import com.lannelor.activity.selectcontract.QueryContractActivity;
import com.lannelor.activity.selectcontract.SwapHoldingsActivity;
import com.lannelor.activity.storage.WatchlistSyncActivity;
import com.lannelor.activity.tradelaunchpad.TwsTradeLaunchpadFragment;
import com.lannelor.activity.trades.TradingSettingsActivity;
import com.lannelor.activity.video.VideoActivity;
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewActivity;
import com.lannelor.activity.melneno.restapiwebapp.balances.BalancesWebAppActivity;
import com.lannelor.activity.melneno.restapiwebapp.discover.DiscoverActivity;
import com.lannelor.activity.melneno.restapiwebapp.faq.FAQWebAppActivity;
import com.lannelor.activity.melneno.restapiwebapp.fundamentals.FundamentalsWebAppActivity;
import com.lannelor.activity.melneno.restapiwebapp.lens.fin.FinLensWebAppActivity;
import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebActivity;
import com.lannelor.activity.melneno.restapiwebapp.lens.settings.LensSettingsWebAppActivity;
import com.lannelor.activity.melneno.restapiwebapp.markets.MarketsWebAppActivity;
import com.lannelor.activity.melneno.restapiwebapp.markets.MarketsWebAppContainerFragment;
import com.lannelor.activity.melneno.restapiwebapp.news2.NewsActivity;
import com.lannelor.activity.melneno.restapiwebapp.news2.NewsFragment;
import com.lannelor.activity.melneno.restapiwebapp.optanalysis.OptAnalysisActivity;
import com.lannelor.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import com.lannelor.activity.melneno.restapiwebapp.tradeworldwide.TradeWorldwideActivity;
import com.lannelor.activity.melneno.restapiwebapp.uservoice.UserVoiceActivity;
import com.lannelor.global.homepage.GTHomepageFragment;
import com.lannelor.ibkey.IbKeyError;
import com.lannelor.ibkey.model.IBKeyPlatformAccessor;
import com.lannelor.impact.account.details.AccountDetailsActivity;
import com.lannelor.impact.app.eventtrader.EventTraderContractBottomSheetDialog;
import com.lannelor.impact.app.unsupported.UnsupportedContractBottomSheetDialog;
import com.lannelor.impact.carbonoffsets.CarbonOffsetsWebAppActivity;
import com.lannelor.impact.contractdetails3.ContractDetailsActivity3;
import com.lannelor.impact.converter.ImpactCurrencyConverterActivity;
import com.lannelor.impact.dialogs.tradelaunchpad.ImpactTradeLaunchpadBottomSheet;
import com.lannelor.impact.explore.ExploreWebAppActivity;
import com.lannelor.impact.finlens.ImpactFinLensWebAppActivity;
import com.lannelor.impact.friendreferral.ImpactFriendReferralActivity;
import com.lannelor.impact.fyi.ImpactNotificationActivity;
import com.lannelor.impact.homepage.ImpactHomepageFragment;
import com.lannelor.impact.lens.ImpactLensSettingsWebAppActivity;
import com.lannelor.impact.lens.imp.ImpactImpLensWebAppActivity;
import com.lannelor.impact.list.ImpactListWebappActivity;
import com.lannelor.impact.login.ImpactFullAccessLoginActivity;
import com.lannelor.impact.options.ImpactOptionChainActivity;
import com.lannelor.impact.options.ImpactOptionExpirationActivity;
import com.lannelor.impact.options.exercise.ImpactOptionExerciseActivity;
import com.lannelor.impact.options.wizard.ImpactOptionsWizardWebAppActivity;
import com.lannelor.impact.orders.ImpactOrderEditActivity;
import com.lannelor.impact.orders.OrderStatusBottomSheetDialogFragment;
import com.lannelor.impact.orders.posttrade.ImpactPostTradeExperienceActivity;
import com.lannelor.impact.portfolio.ImpactPortfolioContainerActivity;
import com.lannelor.impact.portfolio.ImpactPortfolioContainerFragment;
import com.lannelor.impact.quotes.ImpactQuotesActivity;
import com.lannelor.impact.quotes.ImpactQuotesFragment;
import com.lannelor.impact.search.ImpactQueryContractActivity;
import com.lannelor.impact.transactionhistory.ImpactTransactionHistoryActivity;
import com.lannelor.impact.transactionhistory.ImpactTransactionHistoryFragment;
import com.lannelor.impact.melneno.restapiwebapp.news2.ImpactNewsFragment;
import com.lannelor.impact.welcome.ImpactWelcomeActivity;
import com.lannelor.shared.activity.alerts.IAlertsSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ICollapseToFinishedCallback;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.combo.IOptionChainSubscription;
import com.lannelor.shared.activity.ibbot.IBBotHelper;
import com.lannelor.shared.activity.main.IMainProvider;
import com.lannelor.shared.activity.quotes.IQuotesSubscription;
import com.lannelor.shared.activity.scanners.IScannerQuoteSubscription;
import com.lannelor.shared.activity.scanners.IScannersListSubscription;
import com.lannelor.shared.activity.selectcontract.IQueryContractSubscription;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.app.ILoginSubscription;
import com.lannelor.shared.bulletin.INotificationsUIListener;
import com.lannelor.shared.fyi.INotificationProvider;
import com.lannelor.shared.fyi.NotificationMode;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.raltara.ui.TwsPushMessageHandler;
import com.lannelor.shared.interfaces.ICQELoginMessageHelper;
import com.lannelor.shared.interfaces.IClassProvider;
import com.lannelor.shared.interfaces.IClient;
import com.lannelor.shared.interfaces.ICurrencyConverterHelper;
import com.lannelor.shared.interfaces.IDiscoverHelper;
import com.lannelor.shared.interfaces.IFundamentalsHelper;
import com.lannelor.shared.interfaces.IIADisclosureHelper;
import com.lannelor.shared.interfaces.IIbKeyHelper;
import com.lannelor.shared.interfaces.ILensHelper;
import com.lannelor.shared.interfaces.IOpenCdAuxBottomSheetHelper;
import com.lannelor.shared.interfaces.IOptAnalysisHelper;
import com.lannelor.shared.interfaces.IOptExerciseHelper;
import com.lannelor.shared.interfaces.IOptionsHelper;
import com.lannelor.shared.interfaces.IPortfolioHelper;
import com.lannelor.shared.interfaces.IScannersHelper;
import com.lannelor.shared.interfaces.ISharedFactory;
import com.lannelor.shared.interfaces.IStackCollapser;
import com.lannelor.shared.interfaces.ISubscriptionMgr;
import com.lannelor.shared.interfaces.ISwapOrderStatusProvider;
import com.lannelor.shared.interfaces.ITaxOptimizerHelper;
import com.lannelor.shared.interfaces.ITradeWorldwide;
import com.lannelor.shared.interfaces.ITwsApp;
import com.lannelor.shared.interfaces.IUIUtil;
import com.lannelor.shared.interfaces.IUserVoiceHelper;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.options.OptionChainParams;
import com.lannelor.shared.options.OptionsUtils;
import com.lannelor.shared.options.OptionsWizardParams;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IPersistentStorage;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.lannelor.shared.selectcontract.RedirectTarget;
import com.lannelor.shared.tradelaunchpad.ITradeLaunchpadHelper;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.QueryContractStarter;
import com.lannelor.shared.web.Lens;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;
import com.connection.util.IRaltaRaFactory;
import com.connection.util.ISecurityProvider;
import com.ib.factory.IKeyModuleFactory;
import com.ib.ibkey.BaseIbKeyError;
import com.ib.utils.ICommonFactory;
import com.ib.utils.IbCommonUtils;
import com.raltara.service.IPushScheduledJob;
import com.raltara.service.PushConnectionHandler;

import contract.SecType;

import control.AllowedFeatures;
import control.Control;
import control.Record;

import java.util.HashMap;
import java.util.Map;

import login.LoginProcessor;
import login.UserCredentials;

import mktdata.FlagsHolder;

import ssoserver.SsoAction;

import utils.ICriteria;
import utils.S;

/**
 * Helper fields are assigned in their initializers. Only m_uiutil, m_subMgr and
 * m_notificationProvider are public and non-final, so those three can be reassigned from outside,
 * and later getter calls then return the new object.
 */
public class SharedFactoryImpl implements ISharedFactory, IRaltaRaFactory, IKeyModuleFactory, ICommonFactory {

	@Override
	public IClient getClient() {
		return Client.instance();
	}

	@Override
	public IPersistentStorage getPersistentStorage() {
		return SharedPersistentStorage.instance();
	}

	@Override
	public Activity topMostActivity() {
		// Both activity queries read the activity tracking kept in SharedBaseActivityLogic, so the
		// answer reflects whatever that logic last recorded.
		return SharedBaseActivityLogic.topMostActivity();
	}

	@Override
	public Class lastActivity() {
		return SharedBaseActivityLogic.lastActivity();
	}

	@Override
	public void showUserMessage(final String msg) {
		// Routes the message through the Client singleton's login subscription, and paid login
		// below takes the same route. The factory keeps no login state of its own.
		Client.instance().loginSubscription().showUserMessage(msg);
	}

	@Override
	public void doPaidLogin(final UserCredentials uc) {
		Client.instance().loginSubscription().doPaidLogin(uc);
	}

	@Override
	public INavigationDrawer navigationDrawer(final Activity activity) {
		// Only BaseActivity instances carry a navigation drawer. Any other activity, and a null
		// argument (instanceof is false for null), yields null, so callers must null-check the
		// result.
		if (activity instanceof BaseActivity) {
			return ((BaseActivity)activity).navigationDrawer();
		} else {
			return null;
		}
	}

	@Override
	public void initPlatformIfNeeded(final BaseTwsPlatform.PlatformContext platformContext) {
		// The platform is created on first use with the given context. After that, only a TwsApp
		// context is pushed into the existing platform and any other context is ignored. Example:
		// a first call with context X initializes, a second call with TwsApp switches the context,
		// and a third call with X changes nothing.
		BaseTwsPlatform platform = TwsPlatform.instance();
		if (platform == null) {
			TwsPlatform.initPlatform(platformContext);
		} else if (platformContext == BaseTwsPlatform.PlatformContext.TwsApp) {
			platform.platformContext(platformContext);
		}
	}

	@Override
	public ISecurityProvider securityProvider() {
		BaseClient client = BaseClient.instance();
		// Returns null while no BaseClient instance exists, so callers must handle a null
		// provider.
		return client != null ? client.securityProvider() : null;
	}

	@Override
	public ISubscriptionMgr getSubscriptionMgr() {
		// Returns the current value of the public non-final m_subMgr, so a reassignment is seen by
		// every later caller.
		return m_subMgr;
	}

	/**
	 * The logging methods here and below forward their arguments unchanged to the S utility, which
	 * decides levels and filtering.
	 */
	@Override
	public void log(String s, final boolean myDebug) {
		S.log(s, myDebug);
	}

	@Override
	public void log(String s) {
		S.log(s);
	}

	@Override
	public void debug(String s) {
		S.debug(s);
	}

	@Override
	public void err(final String msg, final Throwable thr) {
		S.err(msg, thr);
	}

	@Override
	public boolean allowDepositOrShowDialog() {
		// The whole decision, including any dialog it shows, is delegated to
		// DepositBottomSheetFragment.
		return DepositBottomSheetFragment.allowDepositOrShowDialog();
	}

	@Override
	public ITwsApp getTwsApp() {
		return m_twsApp;
	}

	@Override
	public ISwapOrderStatusProvider getSwapOrderStatusProvider() {
		return m_swapOrderStatusProvider;
	}

	@Override
	public void startOrderConditionsScreen(final Context ctx, final ActivityResultLauncher activityResultLauncher, final OrderConditionsFragmentParams params) {
		// The result comes back through the caller's launcher, not through this factory. The final
		// true argument is passed to startForResult unchanged.
		OrderConditionsActivity.startForResult(ctx, activityResultLauncher, params, true);
	}

	@Override
	public void startOneCancelsAnotherScreen(final Context ctx, final String[] secTypeStrings) {
		// No FLAG_ACTIVITY_NEW_TASK is added, so ctx should be an Activity context when this is
		// called.
		Intent intent = new Intent(ctx, OneCancelsAnotherOrderActivity.class);
		// The security type strings go under the company-search extra key for the started activity
		// to read. A null array is stored as given.
		intent.putExtra("com.lannelor.form.selectcontract.companySearchSecTypes", secTypeStrings);
		ctx.startActivity(intent);
	}

	/**
	 * Adapts the TwsApp and TwsPlatform statics to the ITwsApp interface. Each call reads the
	 * singletons afresh, so results track whatever instance exists at call time.
	 */
	public final ITwsApp m_twsApp = new ITwsApp() {
		@Override
		public Application instance() {
			return TwsApp.instance();
		}

		@Override
		public boolean correctStartUp() {
			return TwsApp.correctStartUp();
		}

		// Delegates to startOrStopRaltaRaService, so this call can also stop the service, not only
		// start it.
		@Override
		public void startPushIfNeeded(final IPushScheduledJob pushScheduledJob) {
			TwsApp.instance().startOrStopRaltaRaService(pushScheduledJob);
		}

		@Override
		public BaseTwsPlatform twsPlatform() {
			return TwsPlatform.instance();
		}

		@Override
		public PushConnectionHandler pushHandler() {
			return TwsApp.instance().pushHandler();
		}

		@Override
		public void registerReceiverApiIndependently(final BroadcastReceiver receiver, final IntentFilter filter, final boolean exported) {
			TwsApp.instance().registerReceiverApiIndependently(receiver, filter, exported);
		}
	};

	/**
	 * Bridges two BaseUIUtil static helpers to the IUIUtil interface, passing the arguments
	 * straight through.
	 */
	public IUIUtil m_uiutil = new IUIUtil() {

		@Override public int getMarketTextColor(String market, Context ctx) {
			return BaseUIUtil.getMarketTextColor(market, ctx);
		}

		@Override
		public boolean inPortraitNow(final Context ctx) {
			return BaseUIUtil.inPortraitNow(ctx);
		}
	};

	@Override
	public byte[] securitySeed() {
		// Returns whatever Control.securitySeed() returns, with no copy made here.
		return Control.instance().securitySeed();
	}

	@Override
	public IUIUtil getUIUtil() {
		return m_uiutil;
	}

	public final IPortfolioHelper m_portfolioHelper = new IPortfolioHelper() {
		@Override
		public Intent getStartIntent(final Context ctx, final PortfolioPageNames pageToShow) {
			// The portfolio class comes from the class provider, so it is the impact or standard
			// container depending on the build at call time. pageToShow must be non-null because
			// symbol() is called on it.
			Intent intent = new Intent(ctx, getClassProvider().getPortfolioActivity());
			final String pageName = pageToShow.symbol();
			final PortfolioPages page = PortfolioPages.bySymbol(pageName);
			// The page extra is added only when the symbol resolves to a PortfolioPages entry that
			// the user has enabled. If bySymbol returns null, or the page is disabled, the bare
			// intent is returned with no page name.
			if (page != null && page.userEnabled()) {
				final String key = "com.lannelor.activity.tabbed.page.name";
				intent.putExtra(key, pageName);
			}
			return intent;
		}

		// Applies the same test as getStartIntent, so this is true exactly when getStartIntent
		// would add the page extra.
		@Override public boolean isPageEnabled(final PortfolioPageNames page) {
			final PortfolioPages pageToCheck = PortfolioPages.bySymbol(page.symbol());
			return pageToCheck != null && pageToCheck.userEnabled();
		}
	};

	@Override
	public IPortfolioHelper getPortfolioHelper() {
		return m_portfolioHelper;
	}

	public final ITaxOptimizerHelper m_taxOptimizerHelper = new ITaxOptimizerHelper() {
		@Override
		public Intent getStartIntent(final Context ctx, final int conid, final String symbol, final String tradeExecId, final String localSymbol, final String accountAllocation) {
			Intent intent = new Intent(ctx, TaxOptimizerWebAppActivity.class);
			RestWebAppDataHolder restWebAppDataHolder = new RestWebAppDataHolder();
			restWebAppDataHolder.conid(conid);
			if (BaseUtils.isNotNull(symbol)) {
				restWebAppDataHolder.title(symbol);
			}
			if (BaseUtils.isNotNull(tradeExecId)) {
				restWebAppDataHolder.companyName(tradeExecId);
			}
			if (BaseUtils.isNotNull(localSymbol)) {
				restWebAppDataHolder.tradeExecId(localSymbol);
			}
			if (BaseUtils.isNotNull(accountAllocation)) {
				restWebAppDataHolder.accountAllocationId(accountAllocation);
			}
			// The holder travels under the web-app url data key that the tax optimizer web
			// activity is started with.
			intent.putExtra("com.lannelor.activity.webapp.url.data", restWebAppDataHolder);
			return intent;
		}

		@Override
		public Intent getIntentForQueryContract(final Context ctx) {
			// Builds a contract-search intent that redirects to the tax optimizer once a contract
			// is chosen. It passes a fixed list of three sec types plus the encoded set of
			// tax-optimizer-supported sec types, and QueryContractStarter defines the role of
			// each.
			return QueryContractStarter.queryContractIntentWithRedirect(ctx, new String[]{
							SecType.IND.toString(),
							SecType.BAG.toString(),
							SecType.CASH.toString(),
					},
					SecType.encodeFromList(SecType.taxOptimizerSupportedSecTypes()),
					RedirectTarget.TAX_OPTIMIZER);
		}
	};

	@Override
	public ITaxOptimizerHelper getTaxOptimizerHelper() {
		return m_taxOptimizerHelper;
	}


/**
 * Maps each screen role to a concrete Activity or Fragment class. Getters that consult
 * AllowedFeatures or Control do so on every call, so a class cached by a caller can go stale if
 * the flags change.
 */
public final IClassProvider m_classProvider = new IClassProvider() {

	@Override
	public Class getAlertEditActivity() {
		return AlertEditActivity.class;
	}

	@Override
	public Class getAccountActivity() {
		return AllowedFeatures.impactBuild() ? AccountDetailsActivity.class : AccountActivity.class;
	}

	@Override
	public Class getAlraFenActivity() {
		return AlraFenActivity.class;
	}

	@Override
	public Class getAlraFenOrderEntryActivity() {
		return AlraFenOrderEntryActivity.class;
	}

	@Override
	public Class getAlraFenModifyOrderActivity() {
		return AlraFenModifyOrderActivity.class;
	}

	@Override
	public Class getConditionEditActivity() {
		return ConditionEditActivity.class;
	}

	@Override
	public Class getPortfolioActivity() {
		return AllowedFeatures.impactBuild() ? ImpactPortfolioContainerActivity.class : PortfolioContainerActivity.class;
	}

	@Override
	public Class getQuotesActivity() {
		return AllowedFeatures.impactBuild() ? ImpactQuotesActivity.class : QuotesActivity.class;
	}

	@Override
	public Class getPortfolioContainerFragment() {
		return AllowedFeatures.impactBuild() ? ImpactPortfolioContainerFragment.class : PortfolioContainerFragment.class;
	}

	@Override
	public Class getQuotesFragment() {
		return AllowedFeatures.impactBuild() ? ImpactQuotesFragment.class : QuotesFragment.class;
	}

	@Override
	public Class getWelcomeActivity() {
		return AllowedFeatures.impactBuild() ? ImpactWelcomeActivity.class : WelcomeActivity.class;
	}

	@Override
	public Intent getWelcomeActivityIntent(final Context context) {
		// For impact builds a plain intent to ImpactWelcomeActivity is built here. Otherwise
		// WelcomeActivity builds its own start intent, with true passed as its flag.
		return  AllowedFeatures.impactBuild() ? new Intent(context, ImpactWelcomeActivity.class)
				:WelcomeActivity.createStartIntent(context, true);
	}

	@Override
	public Class getHomepageFragment() {
		// globalTrader is checked first, so it wins even when impactBuild is also true. The order
		// is GT, then Impact, then the default homepage.
		return AllowedFeatures.globalTrader() ? GTHomepageFragment.class : AllowedFeatures.impactBuild() ? ImpactHomepageFragment.class : HomepageFragment.class;
	}

	@Override
	public Intent getTwsFriendReferralActivityIntent(final Context context) {
		return TwsFriendReferralActivity.createStartIntent(context);
	}

	@Override
	public Intent getImpactFriendReferralActivityIntent(final Context context) {
		return ImpactFriendReferralActivity.createStartIntent(context);
	}

	@Override
	public Class getLoginActivity() {
		// LoginSubscription picks the login screen class, so this provider adds no build check of
		// its own.
		return LoginSubscription.loginActivityClass();
	}

	@Override
	public Class getFullAccessLoginActivity() {
		return AllowedFeatures.impactBuild() ? ImpactFullAccessLoginActivity.class : FullAccessLoginActivity.class;
	}

	@Override
	public Class getContractDetailsActivity() {
		// Makes a three-way choice. Impact builds always get version 3. Otherwise version 4 is
		// used only when Control's allowed features report it as allowed and on, else version 2.
		// The non-impact path reads Control.instance(), so Control must exist by then.
		if (AllowedFeatures.impactBuild()) {
			return ContractDetailsActivity3.class;
		} else {
			if  (Control.instance().allowedFeatures().contractDetails4AllowedAndOn()) {
				return ContractDetailsActivity4.class;
			} else {
				return ContractDetailsActivity2.class;
			}
		}
	}

	@Override
	public Class getMarketsWebAppActivity() {
		return MarketsWebAppActivity.class;
	}


	@Override
	public Class getOrderEditActivity() {
		return AllowedFeatures.impactBuild() ? ImpactOrderEditActivity.class : OrderEditActivity.class;
	}

	@Override
	public Class getPostTradeExperienceActivity() {
		return AllowedFeatures.impactBuild() ? ImpactPostTradeExperienceActivity.class : PostTradeExperienceActivity.class;
	}

	@Override
	public Class getOrdersTradesActivity() {
		return AllowedFeatures.impactBuild() ? ImpactTransactionHistoryActivity.class: OrdersTradesActivity.class;
	}

	@Override
	public Class getOrdersTradesFragment() {
		return AllowedFeatures.impactBuild() ? ImpactTransactionHistoryFragment.class: OrdersTradesFragment.class;
	}


	@Override
	public Class getQueryContractActivity() {
		return AllowedFeatures.impactBuild() ? ImpactQueryContractActivity.class : QueryContractActivity.class;
	}

	@Override
	public Class getFyiActivity() {
      // This getter and the intent-handling getter below return the same class in each build, so
      // the FYI list and its intent entry point are one activity.
      return  AllowedFeatures.impactBuild() ? ImpactNotificationActivity.class : NotificationActivity.class;
	}

	@Override
	public Class getFyiIntentHandlingActivity() {
		return AllowedFeatures.impactBuild() ? ImpactNotificationActivity.class : NotificationActivity.class;
	}

	@Override
	public Class getWatchlistSyncActivity() {
		return WatchlistSyncActivity.class;
	}

	@Override
	public Intent getTradingSettingsActivityIntent(final Activity sourceActivity, final Uri dataUri) {
		return TradingSettingsActivity.getStartingIntent(sourceActivity, dataUri);
	}

	@Override
	public Class getBalancesWebAppActivity() {
		return BalancesWebAppActivity.class;
	}

	@Override
	public Intent getNewsActivityIntent(final Context context, final RestWebAppDataHolder urlData) {
		return NewsActivity.getStartIntent(context, urlData);
	}

	@Override
	public Class getNewsFragment() {
		return AllowedFeatures.impactBuild() ? ImpactNewsFragment.class : NewsFragment.class;
	}

	@Override
	public Class getCarbonOffsetsWebAppActivity() {
		return CarbonOffsetsWebAppActivity.class;
	}

	@Override
	public Class getMelreLiaActivity() {
		return MelreLiaActivity.class;
	}

	@Override
	public Class getContactUsWebAppActivity() {
		return ContactUsActivity.class;
	}

	@Override
	public Class getTradeFragment() {
		return TwsTradeLaunchpadFragment.class;
	}

	@Override public Class getDeliveryIntentActivity() {
		return DeliveryIntentActivity.class;
	}

	@Override
	public Class getFAQWebAppActivity() {
		return FAQWebAppActivity.class;
	}

	@Override
	public Class getGen2WebViewActivity() {
		return Gen2WebViewActivity.class;
	}

	@Override
	public Class getIBBotActivity() {
		return IBBotActivity.class;
	}

	@Override
	public Class getMarketsFragment() {
		return MarketsWebAppContainerFragment.class;
	}

	@Override
	public Class getScannerActivity() {
		return ScannerActivity.class;
	}

	@Override
	public Class getScannersListActivity() {
		return ScannersListActivity.class;
	}

	@Override
	public Class getSelectInstrumentActivity() {
		return SelectInstrumentActivity.class;
	}

	@Override
	public Class getSelectScannerTypeActivity() {
		return SelectScannerTypeActivity.class;
	}

	@Override
	public Class getTaxOptimizerWebActivity() {
		return TaxOptimizerWebAppActivity.class;
	}

	@Override
	public Class getVideoActivity() {
		return VideoActivity.class;
	}

	@Override
	public Class getIAOpenActivity() {
		return IAOpenAccountActivity.class;
	}

	@Override
	public Class getMtaActivity() {
		return MtaActivity.class;
	}

	@Override
	public Class getMTAIntentHandlingActivity() {
		// The MTA screen and the MTA intent-handling entry point are also the same activity class.
		return MtaActivity.class;
	}

	@Override
	public Class getIbKeyChallengeActivity() {
		return IbKeyChallengeActivity.class;
	}

	@Override
	public Class getIbKeyChallengeActivitySingleInstance() {
		return IbKeyChallengeActivitySingleInstance.class;
	}


	@Override
	public Class getSwapHoldingsActivity() { return SwapHoldingsActivity.class; }

	@Override
	public Intent getIbKeySIdEnableUserActivity(final Context context, final Uri data) {
		// The IbKey intent getters defer to each activity's createStartIntent, which owns the
		// extra keys. This provider only forwards the arguments.
		return IbKeySIdEnableUserActivity.createStartIntent(context, data);
	}

	@Override
	public Intent getIbKeyDebitCardPushPreauthActivity(
			final Context 	context,
			final String	userId,
			final String	response,
			final String	preAuthId,
			final String	preAuthName) {
		return IbKeyCardPushPreAuthActivity.createStartIntent(
				context,
				userId,
				response,
				preAuthId,
				preAuthName);
	}

	@Override
	public Class getIbKeyCustomerVerificationActivity() { return IbKeyCustomerVerificationActivity.class; }

	@Override
	public Class getIbKeyLandingActivity() {
		return IbKeyLandingActivity.class;
	}


	@Override
	public Class getImpactExploreWebActivity() {
		return ExploreWebAppActivity.class;
	}

	@Override
	public Class getImpactListWebappActivity() {
		return ImpactListWebappActivity.class;
	}

	@Override
	public Class getImpactOptionExpirationActivity() { return ImpactOptionExpirationActivity.class; }

	@Override
	public Class getOptionExerciseListActivity() { return OptionExerciseListActivity.class; }

	@Override
	public Class getRecurringInvActivity() {
		return RecurringInvestmentCreateActivity.class;
	}

	@Override
	public Class getFilterResultActivity() { return FilterResultActivity.class; }

	@Override
	public Class getEditFiltersActivity() { return EditFiltersActivity.class; }

	@Override
	public Class getCalendarActivity() { return CalendarActivity.class; }
};

	@Override
	public IClassProvider getClassProvider() {
		return m_classProvider;
	}

	/**
	 * The single-method helpers built from method references send each interface call straight to
	 * the named static. Their parameter lists must therefore stay compatible with those statics.
	 */
	public final IFundamentalsHelper m_fundamentalsHelper = FundamentalsWebAppActivity::createIntent;

	@Override
	public IFundamentalsHelper getFundamentalsHelper() {
		return m_fundamentalsHelper;
	}

	public final ITradeWorldwide m_tradeWorldwideHelper = TradeWorldwideActivity::getStartIntent;

	@Override
	public ITradeWorldwide getTradeWorldwideHelper() {
		return m_tradeWorldwideHelper;
	}

	public final IDiscoverHelper m_discoverHelper = DiscoverActivity::getStartIntent;

	@Override
	public IDiscoverHelper getDiscoverHelper() {
		return m_discoverHelper;
	}

	/**
	 * Pairs showing the sheet with the market-data flags that the sheet declares through
	 * requiredMktData. showDialog is left entirely to UnsupportedContractBottomSheetDialog.
	 */
	public final IOpenCdAuxBottomSheetHelper m_unsupportedBottomSheetHelper = new IOpenCdAuxBottomSheetHelper() {
		@Override
		public void showDialog(final FragmentActivity fragmentActivity, final Record record) {
			UnsupportedContractBottomSheetDialog.showDialog(fragmentActivity, record);
		}

		@Override
		public FlagsHolder requiredMktData() {
			return UnsupportedContractBottomSheetDialog.requiredMktData();
		}
	};
	@Override
	public IOpenCdAuxBottomSheetHelper getUnsupportedBottomSheetHelper() {
		return m_unsupportedBottomSheetHelper;
	}

	public final IOpenCdAuxBottomSheetHelper m_eventTradingBottomSheetHelper = new IOpenCdAuxBottomSheetHelper() {
		@Override
		public void showDialog(final FragmentActivity fragmentActivity, final Record record) {
			// Unlike the unsupported-contract helper, this one creates the dialog with newInstance
			// and shows it on the activity's support fragment manager directly.
			EventTraderContractBottomSheetDialog.newInstance(record).show(fragmentActivity.getSupportFragmentManager());
		}

		@Override
		public FlagsHolder requiredMktData() {
			return EventTraderContractBottomSheetDialog.requiredMktData();
		}
	};
	@Override
	public IOpenCdAuxBottomSheetHelper getEventTradingBottomSheetHelper() {
		return m_eventTradingBottomSheetHelper;
	}

	public final IOptionsHelper m_optionsHelper = new IOptionsHelper() {
		@Override
		public Intent getOptionChainIntent(final Context ctx, final OptionChainParams params) {
			// In impact builds both intents are built up front, because the wizard intent is also
			// needed to test whether ctx is already the wizard. Building the chain intent calls
			// Control.instance().getRecord(conidEx) even when the wizard intent ends up being
			// returned.
			if (AllowedFeatures.impactBuild()){
				final Intent optionWizardIntent = getOptionWizardIntent(ctx, new OptionsWizardParams(params.getConidEx()));
				final Intent impactOptionChainIntent = getImpactOptionChainIntent(ctx, params.getConidEx(), params.getOpenSettings());
				// The wizard is returned only when OptionsUtils prefers it and ctx is not itself
				// the wizard activity; otherwise the chain is returned. Example: the preference is
				// on and the call comes from the wizard screen, so the chain intent is returned
				// instead of a second wizard.
				if (OptionsUtils.isOptionWizardInsteadOptionChain() && !isCalledFromOptionsWizard(optionWizardIntent, ctx)) {
					return optionWizardIntent;
				} else {
					return impactOptionChainIntent;
				}
			}else {
				// Non-impact builds choose between the legacy chain and the web combo screen from
				// Config, read on each call. The legacy path also passes -1 as its last argument.
				if (Config.INSTANCE.showLegacyOptionChains()) {
					return OptionChainActivity.getStartActivityIntent(ctx, params.getConidEx(), params.getSymbol(), params.getUnderlyingSecType(), params.getLegSecType(), false, -1);
				} else {
					return WebAppComboActivity.getStartActivityIntent(ctx, params.getConidEx(), params.getSymbol(), params.getUnderlyingSecType(), params.getLegSecType(), false);
				}
			}
		}

		@Override
		public Class getOptionsActivityClass() {
			if (AllowedFeatures.impactBuild()) {
				// Makes the same choice as getOptionChainIntent, without the check on whether the
				// caller is already the wizard.
				return OptionsUtils.isOptionWizardInsteadOptionChain() ? ImpactOptionsWizardWebAppActivity.class : ImpactOptionChainActivity.class;
			} else {
				return Config.INSTANCE.showLegacyOptionChains() ? OptionChainActivity.class : WebAppComboActivity.class;
			}
		}


		@Override
		public Intent getOptionWizardIntent(final Context ctx, final OptionsWizardParams params) {
			// The TWS wizard receives the whole params object, while the impact wizard receives
			// only its conidex.
			if (!AllowedFeatures.impactBuild()) {
				return TwsOptionWizardWebAppActivity.getStartActivityIntent(ctx, params);
			}
			return ImpactOptionsWizardWebAppActivity.getStartActivityIntent(ctx, params.getConidex());
		}

		@Override
		public Class getOptionsWizardActivityClass() {
			if (!AllowedFeatures.impactBuild()){
				return TwsOptionWizardWebAppActivity.class;
			}
			return ImpactOptionsWizardWebAppActivity.class;
		}

		public final Intent getImpactOptionChainIntent(final Context ctx, final String conidEx, final boolean isAutoOpensettings) {
			// The short symbol comes from Control's record for conidEx, so getRecord must return a
			// record for that conidEx.
			return ImpactOptionChainActivity.getStartActivityIntentWithOpenSettings(ctx, conidEx, Control.instance().getRecord(conidEx).getShortSymbol(), isAutoOpensettings);

		}

		// true when the wizard intent would open the activity that is already showing
		public final boolean isCalledFromOptionsWizard(final Intent optionWizardIntent, final Context ctx) {
			return optionWizardIntent.getComponent().getClassName().equals(ctx.getClass().getCanonicalName());
		}
	};
	@Override
	public IOptionsHelper getOptionsHelper() {
		return m_optionsHelper;
	}

	@Override public boolean isExtendedLogAllowed() {
		// Reads the flag from Config on every call, so a changed setting takes effect at once.
		return Config.INSTANCE.raltaRaExtendedLog();
	}

	@Override
	public String getPhoneTypeLocaleString(final PhoneType phoneType) {
		// Starts from the mobile string and switches only for MOBILE_WORK or MOBILE_OTHER. Any
		// other value, including null, keeps mobile. Example: MOBILE_OTHER selects the OTHER
		// resource, which L then resolves for the current locale.
		int phoneTypeStringResourceId = R.string.IBKEY_ENABLE_USER_PHONE_TYPE_MOBILE;

		if (phoneType != PhoneType.MOBILE) {
			if (phoneType == PhoneType.MOBILE_WORK) {
				phoneTypeStringResourceId = R.string.IBKEY_ENABLE_USER_PHONE_TYPE_WORK;
			} else if (phoneType == PhoneType.MOBILE_OTHER) {
				phoneTypeStringResourceId = R.string.IBKEY_ENABLE_USER_PHONE_TYPE_OTHER;
			}
		}
		return L.getString(phoneTypeStringResourceId);
	}

	@Override
	public boolean isDailyOrDev() {
		return ADeviceInfo.isDailyOrDev();
	}

	@Override
	public boolean whiteLabeled() {
		return Control.whiteLabeled();
	}

	@Override
	public String getCountryCode() {
		return ADeviceInfo.getCountryCode();
	}

	public final IScannersHelper m_scannerHelper = ScannerFiltersActivity::startStockScanner;

	@Override
	public IScannersHelper getScannersHelper() {
		return m_scannerHelper;
	}

	/**
	 * Backs getSwapOrderStatusProvider, which is declared earlier. Field initializers run during
	 * construction, so the field is set before any getter can run.
	 */
	public final ISwapOrderStatusProvider m_swapOrderStatusProvider = OrderStatusBottomSheetDialogFragment::newInstance;

	/**
	 * Does nothing unless ctx is a BaseActivity in an impact build. The cast to FragmentActivity
	 * relies on BaseActivity being one.
	 */
	public final ITradeLaunchpadHelper m_tradeLaunchpadHelper = ctx -> {
		if (ctx instanceof BaseActivity) {
			if (AllowedFeatures.impactBuild()) {
				FragmentManager fm = ((FragmentActivity) ctx).getSupportFragmentManager();
				String tag = "trade_launchpad";
				// Pending transactions are flushed first so that a sheet committed moments ago is
				// visible to findFragmentByTag. Without this step, two quick calls could each find
				// no tagged fragment and show two sheets.
				fm.executePendingTransactions();
				if (fm.findFragmentByTag(tag) == null) {
					ImpactTradeLaunchpadBottomSheet.newInstance().show(fm, tag);
				}
			}
		}
	};

	@Override
	public ITradeLaunchpadHelper getTradeLaunchpadHelper() {
		return m_tradeLaunchpadHelper;
	}

	@Override
	public ILensHelper getLensHelper() {
		return m_lenHelper;
	}

	/**
	 * Each getter picks the impact or standard screen per call. One settings screen serves both
	 * lenses, and Lens.FIN or Lens.IMPACT tells it which lens to show.
	 */
	public final ILensHelper m_lenHelper = new ILensHelper() {

		@Override
		public Intent getFinLensSettingStartIntent(final Context ctx) {
			return AllowedFeatures.impactBuild() ? ImpactLensSettingsWebAppActivity.getStartIntent(ctx, Lens.FIN) : LensSettingsWebAppActivity.getStartIntent(ctx, Lens.FIN);
		}

		@Override
		public Intent getFinLensStartIntent(final Context ctx) {
			return AllowedFeatures.impactBuild() ? ImpactFinLensWebAppActivity.getStartIntent(ctx) : FinLensWebAppActivity.getStartIntent(ctx);
		}

		@Override
		public Intent getImpLensSettingStartIntent(final Context ctx) {
			return AllowedFeatures.impactBuild() ? ImpactLensSettingsWebAppActivity.getStartIntent(ctx, Lens.IMPACT) : LensSettingsWebAppActivity.getStartIntent(ctx, Lens.IMPACT);
		}

		@Override
		public Intent getImpLensStartIntent(final Context ctx) {
			return AllowedFeatures.impactBuild() ? ImpactImpLensWebAppActivity.Companion.getStartIntent(ctx) : ImpLensWebActivity.getStartIntent(ctx);
		}
	};

	@Override
	public void runInUIThread(final Runnable r) {
		// On the UI thread, r runs synchronously and finishes before this returns. From any other
		// thread it is queued and this returns at once.
		if (IbCommonUtils.isUiThread()) {
			r.run();
		} else {
			BaseTwsPlatform.invokeInUIThread(r);
		}
	}

	@Override
	public IPlatformAccessor createPlatformAccessor() {
		// Builds a new accessor on every call, bound to the Application returned by app().
		return new IBKeyPlatformAccessor(app());
	}

	@Override
	public void warning(final String s) {
		S.warning(s);
	}

	@Override
	public BaseIbKeyError createIbKeyError(final KeyCallbackError keyCbError) {
		// Wraps the key callback error in a new IbKeyError on each call.
		return new IbKeyError(keyCbError);
	}

	@Override
	public Map getOrCreateAuthTokenNamesMap() {
		return LoginProcessor.getOrCreateAuthTokenNamesMap();
	}

	@Override
	public boolean extLogEnabled() {
		return S.extLogEnabled();
	}

	@Override
	public Application app() {
		// Goes through getTwsApp(), so the Application is whatever TwsApp.instance() returns at
		// call time.
		return getTwsApp().instance();
	}

	@Override
	public String lastSdsaChallenge() {
		return Control.instance().lastSdsaChallenge();
	}

	@Override
	public void setSeamlessPassedTimestamp() {
		BaseClient.setSeamlessPassedTimestamp();
	}

	@Override
	public void depositOrShowDialog(final Activity sourceActivity) {
		DepositBottomSheetFragment.depositOrShowDialog(sourceActivity);
	}

	/**
	 * Forwards each subscription operation to the SubscriptionMgr statics. This object holds no
	 * subscription state itself.
	 */
	public ISubscriptionMgr m_subMgr = new ISubscriptionMgr() {
		@Override
		public void unsubscribeAll() {
			SubscriptionMgr.unsubscribeAll();
		}

		@Override
		public BaseSubscription getSubscriptionByKey(final BaseSubscription.SubscriptionKey key) {
			return SubscriptionMgr.getSubscriptionByKey(key);
		}

		@Override
		public void removeSubscription(final BaseSubscription.SubscriptionKey key) {
			SubscriptionMgr.removeSubscription(key);
		}

		@Override
		public void removeSubscription(final BaseSubscription subscription) {
			SubscriptionMgr.removeSubscription(subscription);
		}

		@Override
		public void setSubscription(final BaseSubscription subscription) {
			SubscriptionMgr.setSubscription(subscription);
		}

		@Override
		public IOptionChainSubscription optionChainSubscription() {
			return SubscriptionMgr.optionChainSubscription();
		}

		@Override
		public IQuotesSubscription quotesSubscription() {
			return SubscriptionMgr.quotesSubscription();
		}

		@Override
		public IQueryContractSubscription queryContractSubscription(final int secTypeCode) {
			return SubscriptionMgr.queryContractSubscription(secTypeCode);
		}

		@Override
		public IAlertsSubscription alertsSubscription() {
			return SubscriptionMgr.alertsSubscrition();
		}

		@Override
		public BaseSubscription.SubscriptionKey aboutSubscriptionKey() {
			// Exposes the ABOUT key constant rather than a subscription, so callers look the
			// subscription up by key.
			return SubscriptionMgr.ABOUT;
		}

		@Override
		public IScannersListSubscription scannersListSubscription() {
			return SubscriptionMgr.scannersListSubscription();
		}

		@Override
		public IScannerQuoteSubscription scannerQuoteSubscription() {
			return SubscriptionMgr.scannerQuoteSubscription();
		}

		@Override
		public boolean portfolioSubscriptionPresent() {
			// Reports only whether a portfolio subscription exists; the subscription object itself
			// is not exposed.
			return SubscriptionMgr.portfolioSubscription() != null;
		}

		@Override
		public void resubscribeAllFxCharts() {
			SubscriptionMgr.resubscribeAllFxCharts();
		}
	};

	public INotificationProvider m_notificationProvider = new INotificationProvider() {
		@Override
		public void updateFyiCount(final Activity activity) {
			// Activities that do not implement INotificationsUIListener, and null, are skipped
			// without any error. The in-nutshell count below follows the same rule.
			if (activity instanceof INotificationsUIListener) {
				INotificationsUIListener uiListener = (INotificationsUIListener) activity;
				uiListener.onFyisUpdated();
			}
		}

		@Override
		public void updateInNutshellFyiCount(final Activity activity) {
			if (activity instanceof INotificationsUIListener) {
				final INotificationsUIListener uiListener = (INotificationsUIListener) activity;
				uiListener.onInNutshellFyiCountUpdated();
			}
		}

		@Override
		public void openIBot(final Activity activity) {
			// Wrapped in invokeInUiThreadIfNeeded so that the bot screen opens on the UI thread
			// whichever thread calls this.
			BaseUIUtil.invokeInUiThreadIfNeeded(() -> IBBotHelper.openIBotInFYIMode(activity));
		}

		@Override
		public boolean onNotificationButtonClick() {
			// Picks the feed for a header click by priority: unread push messages first, then
			// unread bulletins, then FYI. A null login subscription skips the bulletin check.
			// Example: all push messages read and one bulletin unread gives Bulletin. Every branch
			// acts on the current top-most activity.
			final ILoginSubscription ls = SharedFactoryImpl.this.getClient().loginSubscription();
			if (!TwsPushMessageHandler.instance().allMessagesRead()) {
				return HeaderNotificationMgr.onHeaderControlClick(SharedFactory.topMostActivity(), HeaderNotificationMgr.ClickSource.TwsPush);
			} else if ((ls != null) && !ls.asyncNotificationManager().bulletinsMessageHandler().allBulletinsRead()) {
				return HeaderNotificationMgr.onHeaderControlClick(SharedFactory.topMostActivity(), HeaderNotificationMgr.ClickSource.Bulletin);
			} else {
				return HeaderNotificationMgr.onHeaderControlClick(SharedFactory.topMostActivity(), HeaderNotificationMgr.ClickSource.Fyi);
			}
		}

		@Override
		public void openFyiScreen(final Activity activity, final boolean expandLatestUnread) {
			S.debug("IFyiProvider.openFyiScreen(...) expandLatestUnread == " + expandLatestUnread);
			// Every notification screen opens through the same intent-handling activity, with the
			// notification_mode extra selecting the mode. FYI mode also carries the flag for
			// expanding the newest unread item.
			final Intent intent = getFyiHandlingIntent(activity);
			intent.putExtra("com.lannelor.fyi.notification_mode", NotificationMode.FYI.codeName());
			intent.putExtra("com.lannelor.fyi.expand_latest_unread", expandLatestUnread);
			openNotificationScreenWithIntent(activity, intent);
		}

		// The target class comes from the class provider, so it follows the impact or standard
		// build at call time.
		public final Intent getFyiHandlingIntent(final Context baseContext) {
			return new Intent(baseContext, getClassProvider().getFyiIntentHandlingActivity());
		}

		public final void openNotificationScreenWithIntent(final Activity activity, final Intent intent) {
			// An activity implementing IAwayNavigationActivity runs its own leave step and starts
			// the screen from the callback. Any other activity starts the screen immediately.
			if (activity instanceof IAwayNavigationActivity) {
				((IAwayNavigationActivity)activity).navigateAway(() ->
						BaseUIUtil.startActivity(activity, intent));
			} else {
				BaseUIUtil.startActivity(activity, intent);
			}
		}

		@Override
		public DialogFragment getBulletinFragmentDialog() {
			// A new dialog is created on each call, and the caller is responsible for showing it.
			return new BulletinFragmentDialog();
		}

		@Override
		public void openBulletinScreen(final Activity activity, final int bulletinId) {
			S.debug("IFyiProvider.openBulletinScreen(...) expandLatestUnread == ");
			final Intent intent = getFyiHandlingIntent(activity);
			intent.putExtra("com.lannelor.fyi.notification_mode", NotificationMode.BULLETIN.codeName());
			// The bulletin id is carried under the order-id extra key, so the receiving screen
			// must read that key in bulletin mode.
			intent.putExtra("com.lannelor.act.order.orderId", bulletinId);
			openNotificationScreenWithIntent(activity, intent);
		}

		@Override
		public void openTwsPushMessages(final Activity activity, final boolean expandLatestUnread) {
			S.debug("IFyiProvider.openTwsPushMessages");
			final Intent intent = getFyiHandlingIntent(activity);
			intent.putExtra("com.lannelor.fyi.notification_mode", NotificationMode.TWS_PUSH.codeName());
			// Push mode uses its own expand key, separate from the FYI expand key, so the two
			// flags do not mix.
			intent.putExtra("com.lannelor.ib_push.expand_latest_unread", expandLatestUnread);
			openNotificationScreenWithIntent(activity, intent);
		}
	};
	@Override
	public INotificationProvider notificationProvider() {
		return m_notificationProvider;
	}

	/**
	 * Both overloads forward to the ActivityStackCollapser singleton. One stops at the first
	 * activity matching a predicate, the other at a given class, and the callback reports
	 * completion.
	 */
	public final IStackCollapser m_stackCollapser = new IStackCollapser() {
		@Override
		public void collapseTo(final Activity a, final ICriteria<Activity> activityCriteria, final ICollapseToFinishedCallback callback) {
			ActivityStackCollapser.instance().collapseTo(a, activityCriteria, callback);
		}

		@Override
		public void collapseTo(final Activity a, final Class activityClass, final ICollapseToFinishedCallback callback) {
			ActivityStackCollapser.instance().collapseTo(a, activityClass, callback);
		}
	};
	@Override
	public IStackCollapser stackCollapser() {
		return m_stackCollapser;
	}

	@Override
	public void convertCurrencyOrShowDialog(final FragmentManager fm, final Activity sourceActivity, final String heldCurrency) {
		ConvertOrCloseCurrencyBottomSheetFragment.convertCurrencyOrShowDialog(fm, sourceActivity, heldCurrency);
	}

	/**
	 * Opens the converter with a null initial argument. The impact variant also passes false as
	 * its extra flag.
	 */
	public final ICurrencyConverterHelper m_currencyConverterHelper = (ctx) -> {
		return AllowedFeatures.impactBuild()
				? ImpactCurrencyConverterActivity.getStartIntent(ctx,null,false)
				: ConverterActivity.getStartIntent(ctx, null);
	};
	@Override
	public ICurrencyConverterHelper getCurrencyConverterHelper() {
		return m_currencyConverterHelper;
	}

	/**
	 * A single IbKeyHelper is created per factory, and getIbKeyHelper returns it each time.
	 */
	public final IIbKeyHelper m_iBKeyHelper = new IbKeyHelper();
	@Override
	public IIbKeyHelper getIbKeyHelper() {
		return m_iBKeyHelper;
	}

	@Override
	public void warn(final String msg) {
		// Has the same effect as warning(String) above: both go to S.warning.
		S.warning(msg);
	}

	@Override
	public IUserVoiceHelper getUserVoiceHelper() {
		return m_userVoiceHelper;
	}

	public final IUserVoiceHelper m_userVoiceHelper = UserVoiceActivity::prepareStartIntent;

	/**
	 * Wraps source in a one-entry map under the key "source" and opens the IA flow with the
	 * IA_INVEST action and the class provider's IA activity.
	 */
	public final IIADisclosureHelper m_IADisclosureHelper = (context, source) -> {
		final Map<String, String> extraParamsMap = new HashMap<>();
		extraParamsMap.put("source", source);
		IAOpener.INSTANCE.openIA(context, SsoAction.IA_INVEST.copy().extraParams(extraParamsMap), getClassProvider().getIAOpenActivity());
	};
	@Override
	public IIADisclosureHelper getIADisclosureHelper() {
		return m_IADisclosureHelper;
	}

	/**
	 * The conidEx string goes into a web-app data holder under the url data key. The exercise
	 * class is chosen by build at call time.
	 */
	public final IOptExerciseHelper m_optExerciseHelper = (sourceActivity,conidEx) -> {
		final Intent optExerciseintent = new Intent(sourceActivity, AllowedFeatures.impactBuild() ? ImpactOptionExerciseActivity.class : OptionExerciseActivity.class);
		optExerciseintent.putExtra("com.lannelor.activity.webapp.url.data", new RestWebAppDataHolder().conidExStr(conidEx));
		if (Control.instance().notPendingAccount()) {
			// the exercise screen is opened only once full authentication is done
			RoRwSwitchLogic.startFullAuthIfNeeded(sourceActivity, (cbCtx) -> ((Context) cbCtx).startActivity(optExerciseintent));
		} else {
			// When notPendingAccount is false, the screen starts at once from sourceActivity with
			// no full-authentication step.
			sourceActivity.startActivity(optExerciseintent);
		}
	};

	@Override
	public IOptExerciseHelper getOptExerciseHelper() {
		return m_optExerciseHelper;
	}

	@Override
	public void startPushIfNeeded() {
		// Goes through SharedFactory's static accessor rather than this instance's m_twsApp, and
		// passes a null scheduled job.
		SharedFactory.getTwsApp().startPushIfNeeded(null);
	}

	@Override
	public void invokeInUIThread(final Runnable r) {
		// Always goes through the platform, even when already on the UI thread, unlike
		// runInUIThread above.
		BaseTwsPlatform.invokeInUIThread(r);
	}

	public final ICQELoginMessageHelper m_cqeLoginMessageHelper = CompleteLoginCQEMessagesActivity::startActivity;

	@Override
	public ICQELoginMessageHelper getCQELoginMessageHelper() {
		return m_cqeLoginMessageHelper;
	}

	/**
	 * Forwards the context and conid to OptAnalysisActivity.startOptAnalysis, which starts the
	 * screen.
	 */
	public final IOptAnalysisHelper m_optAnalysisHelper = (context, conid) -> OptAnalysisActivity.startOptAnalysis(context, conid);

	@Override
	public IOptAnalysisHelper getOptAnalysisHelper() {
		return m_optAnalysisHelper;
	}

	@Override
	public IMainProvider getMainProvider(Object o) {
		return null;
	}

	@Override public boolean isBeta() {
		// Always reports false, whatever the build or configuration.
		return false;
	}
}
