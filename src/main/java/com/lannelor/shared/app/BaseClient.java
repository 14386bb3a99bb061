/*
 * Holds the app's single client object: the current login parameters, guarded by a lock, and the
 * user classification drawn from them (paid, demo, free, read-only, touch). It builds the
 * capability list and client settings sent at login, and owns four token access controllers whose
 * stored tokens it loads, checks and clears. onLoggedIn sets up per-user storage, FYI
 * notifications, decision makers and image loaders after a successful login, and
 * logoutAndDisconnect tears most of that down and nulls the login parameters. The constructor
 * publishes the object statically for instance() and the static helpers. Subclasses supply the
 * context, URL opening, connection params, the paid-user check and application logout.
 */
package com.lannelor.shared.app;

import account.Account;

import amc.connection.LoginParameters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Pair;

import com.lannelor.activity.orders.orderconditions.OrderConditionsAsyncInitialParamsManager;
import com.lannelor.ibkey.model.IBKeyPlatformAccessor;
import com.lannelor.push.PushRegistrationManager;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.config.TimeZoneSelectDialog;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.activity.orders.FractionalSizeUtils;
import com.lannelor.shared.activity.partitions.ia.IAPartitionDataManager;
import com.lannelor.shared.activity.scanners.CloudScannersManager;
import com.lannelor.shared.activity.storage.UserStorageInitializer;
import com.lannelor.shared.activity.storage.WatchlistSyncHelper;
import com.lannelor.shared.auth.token.KeyStoreAccessor;
import com.lannelor.shared.auth.token.StAccessController;
import com.lannelor.shared.auth.token.TstAccessController;
import com.lannelor.shared.auth.token.UserCredentialsValidationCallback;
import com.lannelor.shared.beltevia.FlagImageLoader;
import com.lannelor.shared.fyi.FyiNotificationLogic;
import com.lannelor.shared.fyi.FyiUnreadCounterMgr;
import com.lannelor.shared.raltara.SstAccessController;
import com.lannelor.shared.interfaces.IClient;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.intro.FYIIntroManager;
import com.lannelor.shared.intro.NewIntroManager;
import com.lannelor.shared.logos.CompanyLogoLoader;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.uar.UARDataManager;
import com.lannelor.shared.ui.table.BaseFixedColumnTableRowAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.IBaseCallBack;
import com.lannelor.shared.util.MobileTool;
import com.connection.auth2.AuthTokenType;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.BaseAuthenticationHandler;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.MobileAuthParams;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.connect.BaseConnectLogic;
import com.connection.connect.CommunicationFailure;
import com.connection.connect.ConnectionParams;
import com.connection.connect.IConnectionLogic;
import com.connection.util.BaseUtils;
import com.ib.auth.AuthToken;

import control.AllowedFeatures;
import control.Control;
import control.DisconnectParams;
import control.LogoutState;
import control.TradingModes;

import beltevia.AvailableCurrenciesDataManager;
import beltevia.CashPositionsDataManager;
import beltevia.CurrencyIncrementDataManager;
import beltevia.ExchangeRatesDataManager;

import fyi.FYIManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import login.ClientCapabilities;
import login.UserCredentials;
import login.UserCredentialsForDemoEmail;

import notify.ClientSettings;

import orders.AccountRelatedDataManager;
import orders.AlgoConfigMgr;
import orders.DecisionMakersDataManager;

import portfolio.TradeLaunchpadDataManager;

import scanner.ScannersManager;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import storage.manager.CloudStorageManager;

import zalbevio.ZalbeVioType;

import utils.BaseDeviceInfo;
import utils.BaseWorker;
import utils.PairData;
import utils.S;
import utils.SimulationValueHolder;
import utils.StringUtils;
import utils.StringsPairData;

public abstract class BaseClient  implements IClient
{
	/**
	 * Set by the constructor to the most recently built client. instance(),
	 * isReconnectSecurityAllowed, logForReconnectSecurity and the physical-delivery check in
	 * applyCapabilities all read it.
	 */
	public static BaseClient s_instance;

	/**
	 * Publishes this object as the static instance before the fields are built. The key store
	 * failure is only logged, which leaves m_keystore null, and generateStoreKeyIfNecessary
	 * then skips the general keys.
	 */
	public BaseClient() {
		// Assigned before the controllers and storage initializer are built, so any code reached
		// from their constructors that calls instance() finds this object rather than null.
		s_instance = this;
		m_readOnlyAccessController = new ReadOnlyAccessController();

		// context() is abstract and is called here during superclass construction, so a subclass
		// implementation runs before the subclass's own field initializers and must not rely on
		// them.
		m_userStorageInitializer = new UserStorageInitializer(this, context());

		try {
			m_keystore = new KeyStoreAccessor();
		} catch (Throwable e) {
			S.err("Failed to init key store!", e);
		}
		m_tstAccessController = new TstAccessController();
		m_stAccessController = new StAccessController();
		m_sstAccessController = new SstAccessController();
	}

	public abstract Context context();

	public final UserStorageInitializer m_userStorageInitializer;

	/**
	 * Not final because its construction may fail and leave it null. securityProvider() returns it
	 * as is, so callers can receive null.
	 */
	public KeyStoreAccessor			m_keystore;
	public final TstAccessController	m_tstAccessController;
	public final StAccessController	m_stAccessController;
	public final SstAccessController	m_sstAccessController;

	/**
	 * Created lazily by initFYIs and never set back to null. logoutAndDisconnect destroys it but
	 * keeps the reference, so the next initFYIs reuses the same object and only updates its
	 * reconnecting flag and intro manager.
	 */
	public FYIManager m_fyiManager;
	public NewIntroManager m_newIntroManager;

	public final ReadOnlyAccessController m_readOnlyAccessController;

	/**
	 * These three static switches are read only by applyCapabilities. When one is false, the
	 * matching capability is left out and a log line is written instead.
	 */
	public static boolean s_allowDSA = true;
	public static boolean s_allowDSAviaSMSandB2FRO = true;
	public static boolean s_enableImprovedStudies = true;
	public IBaseCallBack m_afterLoginExtraAction;
	/**
	 * Pending read-write follow-ups. afterRWSwitchAction hands them out once together with
	 * m_afterRwUpgradeIntent, and resetRWSwitchAction clears both.
	 */
	public IBaseCallBack m_afterSwitchToRWAction;
	public Intent m_afterRwUpgradeIntent;
	public Bitmap m_whiteLabeledLogoIcon;

	/**
	 * Set by onRedirected and cleared both in onLoggedIn and on logout.
	 */
	public boolean m_redirected;
	public String m_lastLoadSSOURL;

	/**
	 * Its getAndInit() result decides whether applyCapabilities advertises the on-demand account
	 * list.
	 */
	public static final SimulationValueHolder s_accountOnDemand = new SimulationValueHolder("Account on demand capability", true);

	@Override
	public boolean allowB2FRO() {
		return loginSubscription().allowB2FRO();
	}

	@Override
	public NewIntroManager newIntroManager() {
		// Built lazily. If user storage is missing, the exception is only logged and null is
		// returned, and the next call tries again.
		if (m_newIntroManager == null) {
			try {
				m_newIntroManager = new NewIntroManager();
			} catch (UserPersistentStorage.NoUserPersistentStorageException e) {
				S.err(e);
			}
		}
		return m_newIntroManager;
	}

	public IBaseCallBack afterLoginExtraAction() {
		return m_afterLoginExtraAction;
	}

	public void afterLoginExtraAction(IBaseCallBack ar) {
		m_afterLoginExtraAction = ar;
	}

	/**
	 * Consumes the pending action: it returns (intent, callback) and then clears both fields, so a
	 * second call gets a pair of nulls.
	 */
	public Pair afterRWSwitchAction() {
		Pair result = new Pair<>(m_afterRwUpgradeIntent, m_afterSwitchToRWAction);

		resetRWSwitchAction();

		return result;
	}

	public void onRedirected() {
		m_redirected = true;
	}

	public boolean redirected() {
		return m_redirected;
	}

	public String lastLoadedSSOURL() {
		return m_lastLoadSSOURL;
	}

	public void lastLoadedSSOURL(String lastLoadedSSOURL) {
		m_lastLoadSSOURL = lastLoadedSSOURL;
	}

	public String m_ssoBaseUrl;

	@Override
	public String ssoBaseUrl()
	{
		// Only daily or dev builds may override the URL from config. Otherwise the value stored by
		// ssoBaseUrl(String) is returned, which is null after logout.
		if( BaseDeviceInfo.instance().isDailyOrDevBuild() )
		{
			final String simulated = Config.INSTANCE.simulateSsoBaseUrl();
			if( BaseUtils.isNotNull( simulated ) )
				return simulated;   // allow simulate on demand
		}
		return m_ssoBaseUrl;
	}

	public void ssoBaseUrl(String ssoBaseUrl) {
		m_ssoBaseUrl = ssoBaseUrl;
	}

	public synchronized void whiteLabeledLogoImage(Bitmap whiteLabeledLogoIcon) {
		m_whiteLabeledLogoIcon = whiteLabeledLogoIcon;
	}

	public Bitmap whiteLabeledLogoImage() {
		return m_whiteLabeledLogoIcon;
	}

	public void openCQELink(final Context ctx, final String link) {
		// The CQE link always opens with RW mode, browser opening and the CQE SSO type. When that
		// type needs read-write access, opening waits for the full-auth callback, whose argument
		// is ignored.
		final Runnable open = () -> openUrl(link, true, null, false, null, RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE, null);

		if (RestWebAppSsoParamsMgr.SSOTypeForWebApps.CQE.needRWAccess()) {
			RoRwSwitchLogic.startFullAuthIfNeeded(ctx, null, s -> open.run());
		} else {
			open.run();
		}
	}

	/**
	 * Each shorter overload fills in defaults and ends in the abstract seven-argument openUrl:
	 * openInRW true, title null, bOpenBrowser true, and no SSO action, SSO type or tool provider.
	 */
	public boolean openUrl(final String url) {
		return openUrl(url, true);
	}

	public boolean openUrl(String url, boolean openInRW) {
		return openUrl(url, openInRW, null);
	}

	public boolean openUrl(String url, boolean openInRW, String title) {
		return openUrl(url, openInRW, title, true);
	}

	public boolean openUrl(String url, List displayRules) {

		// The anonymous provider returns the given rules and no title. Through the four-argument
		// overload, any rules that S.isNull does not treat as null turn browser opening off.
		return openUrl(url, true, null, new MobileTool.IMobileToolDataProvider() {
			@Override
			public List getDisplayRules() {
				return displayRules;
			}

			@Override
			public String getTitle() {
				return null;
			}
		});
	}

	public boolean openUrl(String url, boolean openInRW, String title, MobileTool.IMobileToolDataProvider toolProvider) {
		// bOpenBrowser is true only when no provider is given or S.isNull treats its display rules
		// as null. A provider with rules therefore keeps the page out of the external browser.
		return openUrl(url, openInRW, title, toolProvider == null || S.isNull(toolProvider.getDisplayRules()), null, null, toolProvider);
	}

	public boolean openUrl(String url, boolean openInRW, String title, boolean bOpenBrowser) {
		return openUrl(url, openInRW, title, bOpenBrowser, null);
	}

	public boolean openUrl(String url, boolean openInRW, String title, boolean bOpenBrowser, SsoAction ssoAction) {
		return openUrl(url, openInRW, title, bOpenBrowser, ssoAction, null, null);
	}

	public abstract boolean openUrl(final String url, boolean openInRW, final String title, boolean bOpenBrowser, SsoAction ssoAction, RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoTypeForWebApps, MobileTool.IMobileToolDataProvider toolProvider);

	public static IConnectionLogic connectionLogic() {
		return BaseConnectLogic.instance();
	}

	public static Control control() {
		return Control.instance();
	}

	public void generateStoreKeyIfNecessary(final Context ctx) {
		// The TST store key is always attempted. The general keys need m_keystore, which is absent
		// if the constructor's key store setup failed.
		m_tstAccessController.generateStoreKeyIfNecessary(ctx);
		if (m_keystore != null) {
			m_keystore.generateGeneralKeysIfNecessary(ctx);
		}
	}

	public List applyCapabilities(Integer[] caps) {
		// Wraps the fixed-size Arrays.asList view in an ArrayList so the add calls below do not
		// throw UnsupportedOperationException. Entries are appended without checking for
		// duplicates, so a capability already in caps can appear twice.
		final List l = new ArrayList(Arrays.asList(caps));

		// Called only for its effects; the returned params are not used here.
		lookupConnectionParams();

		l.add(ClientCapabilities.SUPPORTS_SSL);
		// isPaidUser() is checked three times in this method. For a free or demo user, bulletins,
		// FYI, web news and SSO for the option chain web app are all left out.
		if (isPaidUser()) {
			l.add(ClientCapabilities.SUPPORTS_BULLETINS);
			l.add(ClientCapabilities.SUPPORTS_FYI);
			S.log("Client capable for BULLETINS", true);
		}

		if (s_allowDSA) {
			l.add(ClientCapabilities.SUPPORTS_DSA_AUTH);
		} else {
			S.log("DSA disabled");
		}

		if (s_enableImprovedStudies) {
			l.add(ClientCapabilities.SUPPORTS_COMPLEX_STUDIES);
		} else {
			S.log("Complex Studies disabled");
		}

		if (s_allowDSAviaSMSandB2FRO) {
			l.add(ClientCapabilities.SUPPORTS_DSA_VIA_SMS_AND_B2FRO);
		} else {
			S.log("DSA via SMS and B2FRO disabled");
		}

		if (Control.COMPACT_LOGIN) {
			l.add(ClientCapabilities.SUPPORTS_COMPACT_LOGIN_MESSAGE);
		}

		if (s_accountOnDemand.getAndInit()) {
			l.add(ClientCapabilities.SUPPORTS_ON_DEMAND_ACCOUNT_LIST);
		}

		if (AllowedFeatures.s_positionContext.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_POSITION_CONTEXT);
		}

		if (AllowedFeatures.s_enablePriceAlgoAttribute.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_PRICE_ALGO_ATTRIBUTE);
		}

		if (AllowedFeatures.s_enableCcpScanners.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_CCP_SCANNERS);
		}

		if (AllowedFeatures.s_allowLite.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_IBKR_LITE);
		}

		if (AllowedFeatures.s_allowManualOrderTime.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_MANUAL_ORDER_TIME);
			l.add(ClientCapabilities.SUPPORTS_MANUAL_CANCEL_TIME);
		}

		if (AllowedFeatures.s_allowFractionalSizeSubmission.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_FRACTIONAL_SIZE);
		}

		if (AllowedFeatures.s_allowCashQuantityMode.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_CASH_QTY);
		}

		if (isPaidUser()) {
			l.add(ClientCapabilities.SUPPORTS_WEB_NEWS);
		}

		if (AllowedFeatures.s_allowKeyProfileWebappInFund.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_WEB_MFUNDS);
		}

		if (AllowedFeatures.s_allowTrailLimit.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_TRAIL_LIMIT);
		}

		l.add(ClientCapabilities.SUPPORTS_POST_TRADE);
		l.add(ClientCapabilities.SUPPORTS_SOCKET_DROP_TIMEOUT);

		// These two capabilities follow the server-side allowed features on Control rather than
		// the static simulated switches used above.
		if(Control.instance().allowedFeatures().allowSessionResume()) {
			l.add(ClientCapabilities.SUPPORTS_SESSION_RESUME);
		}
		if(Control.instance().allowedFeatures().allowFullPortfolio()) {
			l.add(ClientCapabilities.SUPPORTS_FULL_PORTFOLIO);
		}

		if (AllowedFeatures.allowExLiqAnnotation()) {
			l.add(ClientCapabilities.SUPPORTS_EXCESS_LIQUIDITY_ANNOTATION);
		}

		l.add(ClientCapabilities.SUPPORTS_ESG_IMPACT_SETTINGS);
		l.add(ClientCapabilities.SUPPORTS_COLUMN_COLOR_FORMATTING);
		l.add(ClientCapabilities.SUPPORTS_COLUMN_IMAGE);
		l.add(ClientCapabilities.SUPPORTS_IMPACT_IN_ORDER_PREVIEW);

		// Physical delivery also needs a non-demo user, checked through the static instance rather
		// than this object.
		if(AllowedFeatures.s_allowPhysicalDelivery.simulated(true) && !instance().isDemoUser()) {
			l.add(ClientCapabilities.SUPPORTS_PHYSICAL_DELIVERY);
		}

		if(AllowedFeatures.s_allowOrderSwap.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_SWAP);
		}

		if (AllowedFeatures.s_allowCQEHttpPost.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_CQE_HTTP_POST_DATA);
		}

		if (AllowedFeatures.s_allowFundsOnHold.simulated(true)) {
			l.add(ClientCapabilities.SHOW_FUNDS_ON_HOLD);
		}

		if (AllowedFeatures.allowIbalgo()) {
			l.add(ClientCapabilities.SUPPORTS_IBALGO);
		}

		if (AllowedFeatures.allowReloginLive()) {
			l.add(ClientCapabilities.SUPPORTS_RELOGIN_LIVE);
		}

		if (AllowedFeatures.s_allowHideAllContractsInPartitionPortfolio.simulated(true)) {
			l.add(ClientCapabilities.CAN_HIDE_ALL_CONTRACTS_PP);
		}
		l.add(ClientCapabilities.SUPPORTS_QD_CALENDAR);

		if (AllowedFeatures.s_allowFinLens.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_FINANCIAL_LENS);
		}

		if (AllowedFeatures.allowCarbonOffsets()) {
			l.add(ClientCapabilities.SUPPORTS_CARBON_TRADING);
		}

		if(AllowedFeatures.s_allowDescriptionForCrypto.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_CRYPTO_DESC);
		}

		if (AllowedFeatures.s_allowTradingViewChart.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_TRADINGVIEW);
		}

		if (AllowedFeatures.impactOptionsTradingAllowed()) {
			l.add(ClientCapabilities.SUPPORTS_OPTIONS_TRADING);
		}

		// By De Morgan, crypto is left out only when the build is global trader and white labeled
		// at the same time. For example, a white-labeled non-global-trader build still gets both
		// crypto capabilities.
		if (!AllowedFeatures.globalTrader() || !Control.whiteLabeled()) {
			l.add(ClientCapabilities.SUPPORTS_CRYPTO);
			l.add(ClientCapabilities.SUPPORTS_CRYPTO_WITH_PAX_TIF);
		}

		l.add(ClientCapabilities.SUPPORTS_EXTERNAL_OE);

		// The same event-contract switch also controls SUPPORTS_EVENT_SEARCH further down, so both
		// capabilities are always added together or not at all.
		if (AllowedFeatures.s_eventContractsAllowed.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_EVENT_TRADING);
		}

		if (AllowedFeatures.s_allowComboNews.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_NEWS_FOR_COMBO);
		}

		if (!AllowedFeatures.impactBuild()) {
			l.add(ClientCapabilities.SUPPORTS_BOND_TYPEAHEAD_SEARCH);
		}

		if (AllowedFeatures.allowNews3()) {
			l.add(ClientCapabilities.SUPPORTS_NEWS3);
		}

		if (AllowedFeatures.allowPreferredAccount()) {
			l.add(ClientCapabilities.SUPPORTS_DEFAULT_ACCOUNT);
		}

		if (AllowedFeatures.s_eventContractsAllowed.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_EVENT_SEARCH);
		}

		if (isPaidUser()) {
			l.add(ClientCapabilities.SUPPORTS_SSO_FOR_OPTION_CHAIN_WEBAPP);
		}

		l.add(ClientCapabilities.SUPPORTS_NLV_SEGMENTS);

		if (AllowedFeatures.s_allowOrderConditions.simulated(true)) {
			l.add(ClientCapabilities.SUPPORTS_CONDITIONAL_LIST);
		}

		l.add(ClientCapabilities.SUPPORTS_EU_UK_IBCAMPUS_LINK);

		if(Config.INSTANCE.allowMutualFundExchange()) {
			l.add(ClientCapabilities.SUPPORTS_MUTUAL_FUND_EXCHANGE);
		}

		return l;
	}

	public ClientSettings createSettings() {
		// Free users get null rather than settings, so callers must handle a null result.
		ClientSettings cs = null;
		if (!isFreeUser()) {
			Config c = Config.INSTANCE;
			String theme = themeCodeToValue(c.theme());
			String lang = LanguageManager.getCurrentLocale().toString();
			// "b" is used when position values are shown in base currency, and "c" otherwise.
			String positionCurrency = c.showPositionValuesInBaseCurrency() ? "b" : "c";
			cs = new ClientSettings(
					Boolean.TRUE,
					Boolean.valueOf(c.showFxPrecision()),
					Boolean.valueOf(c.allowFxPreciseOrders()),
					BaseUIUtil.calculateTimezone(),
					theme,
					lang,
					c.comboPositionsEnabled(),
					positionCurrency,
					"500"
			);
		}
		return cs;
	}

	public static String themeCodeToValue(final String tc) {
		// The code "1" maps to the dark value "d"; any other code maps to "l".
		return BaseUtils.equals("1", tc)
				? "d" // dark theme
				: "l" // default
				;
	}

	/**
	 * Guards m_loginParameters. The getter, serverName, loginParameters(p, reconnect),
	 * setPermanentFromB2Fro and clearPstToken all take it.
	 */
	public final Object m_loginParametersLock = new Object();

	public LoginParameters m_loginParameters;
	public final Object m_reconnectLock = new Object();

	public boolean supportsUserSpecificConfiguration() {
		// True for paid and demo users. Free users and the not-logged-in case give false, and
		// onLoggedIn stops early for them.
		return isPaidUser() || isDemoUser();
	}

	public String saveUsername() {
		// Uses the static isPaidUser(lp) on one snapshot of the parameters. A paid user's login
		// name wins; otherwise a non-empty demo email is used. Whichever name is chosen is written
		// to config and returned, and no login gives null.
		final LoginParameters lp = loginParameters();
		if(lp == null) {
			return null;
		}
		UserCredentials usrCred = lp.userCredentials();
		String name = null;
		if (isPaidUser(lp)) {
			name = usrCred.loginName();
			config().username(name);
		} else if (usrCred != null && BaseUtils.isNotNull(usrCred.demoEmail())) {
			name = usrCred.demoEmail();
		}
		if (name != null) {
			config().username(name);
		}
		return name;
	}

	@Override
	public void serverName(String serverName) {
		// Does nothing when no login parameters are held.
		synchronized (m_loginParametersLock) {
			if (m_loginParameters != null) {
				m_loginParameters.farmName(serverName);
			}
		}
	}

	@Override
	public LoginParameters loginParameters() {
		synchronized (m_loginParametersLock) {
			return m_loginParameters;
		}
	}

	public void loginParameters(LoginParameters p, boolean reconnect) {
		// Only the field write is under the lock; the storage start or reset below runs after it
		// is released.
		synchronized (m_loginParametersLock) {
			m_loginParameters = p;
		}

		if (p != null) {
			// A fresh login starts user storage init, while a reconnect with new parameters skips
			// it. Passing null resets the user persistent storage.
			if (!reconnect) {
				m_userStorageInitializer.startInitIfNeeded();
			}
		} else {
			UserPersistentStorage.reset();
		}
	}

	@Override
	public boolean isReadOnlyPaidUser() {
		final LoginParameters lp = loginParameters();
		// Once the server's allowed features are initialized, they decide. Before that, read-only
		// is inferred: a paid user whose preferred soft token is of a permanent type.
		if (control().allowedFeatures().initialized()) {
			return control().allowedFeatures().readOnlyAccess();
		} else {
			return isPaidUser(lp)
					&& lp.userCredentials().prefferedSoftToken() != null
					&& lp.userCredentials().prefferedSoftToken().tokenType().isPermanentToken();
		}
	}

	@Override
	public boolean isReadOnlyAccessRestricted() {
		// && binds tighter than ||, so the last term is (parameters present && simulated-trading
		// login with a live user). Any one of the three conditions restricts read-only access.
		return !isPaidUser() || !isReconnectSecurityAllowed() || loginParameters() != null && UserCredentials.isSimulatedTradingLoginWithLiveUser(loginParameters().userCredentials());
	}

	public boolean isTouchPaidUser() {
		final LoginParameters lp = loginParameters();

		// Touch users are paid users whose credentials carry TST data.
		return isPaidUser(lp)
				&& lp.userCredentials().hasTstData();
	}

	public boolean pwdDepended() {
		// True for a paid user who has neither a read-only token nor TST data, so only a password
		// stands behind the session.
		return isPaidUser()
				&& !isReadOnlyPaidUser()
				&& !isTouchPaidUser();
	}

	public static boolean isPaidUser(LoginParameters lp) {
		// These three static checks work on a given snapshot and are all false for null. Demo and
		// free are matched by identity against the UserCredentials.EDEMO and FREE objects, so paid
		// means present and neither of those.
		return (lp != null && !isDemoUser(lp))
				&& !isFreeUser(lp);
	}

	public static boolean isDemoUser(LoginParameters lp) {
		return lp != null
				&& (lp.userCredentials() == UserCredentials.EDEMO
					|| UserCredentials.isNewSharedDemoUser(lp.userCredentials()));
	}

	public static boolean isFreeUser(LoginParameters lp) {
		return lp != null
				&& lp.userCredentials() == UserCredentials.FREE;
	}

	public void setPermanentFromB2Fro(byte[] permToken) {
		// Calls loginParameters() while already holding the same lock; Java monitors are
		// reentrant, so this does not block.
		synchronized (m_loginParametersLock) {
			LoginParameters lp = loginParameters();
			if (lp != null) {
				UserCredentials cred = lp.userCredentials();
				if (cred != null) {
					LoadedTokenData data =
							new LoadedTokenData(
									cred.loginName(),
									new TokenByteData(permToken, TokenByteData.ENCRYPTION.PC_READY),
									XYZSessionTokenType.PERM_TOKEN);

					LoadedTokenDataList list = new LoadedTokenDataList(data);

					// The new credentials carry no password and a token list holding only the
					// permanent token, stored as PC_READY bytes. The other login fields are copied
					// unchanged.
					UserCredentials newCred = new UserCredentials(
							cred.loginName(),
							null,
							list,
							cred.isSimulatedTradingSelected());

					// Assigned directly instead of through loginParameters(p, reconnect), so user
					// storage init or reset is not triggered. Nothing happens when there are no
					// parameters or credentials.
					m_loginParameters = new LoginParameters(
							newCred,
							lp.loginId(),
							lp.compete(),
							lp.userType(),
							lp.connected(),
							lp.disableRedirect());
					S.log("User cred updated after B2FRO");
				}
			}
		}
	}

	public void clearPstToken() {
		synchronized (m_loginParametersLock) {
			final LoginParameters lp = loginParameters();
			final UserCredentials userCred = lp != null ? lp.userCredentials() : null;
			final LoadedTokenDataList cred = userCred != null ? userCred.tokenData() : null;
			// Removes the PSt entry from the current token list in place. Each null link in the
			// chain makes this a no-op.
			if (!BaseUtils.isNull(cred)) {
				cred.removePSt();
			}
		}
	}

	@Override
	public void onLoggedIn() {
		// The demo-login record, the suppressed-message flag, the redirect reset and the ST key
		// save all run for every user type before the try block.
		final LoginParameters lp = loginParameters();
		final UserCredentials cred = lp != null ? lp.userCredentials() : null;
		final UserCredentialsForDemoEmail demoCred = cred != null ? cred.userCredentialsForDemoEmail() : null;
		if (demoCred != null) {
			SharedPersistentStorage.instance().onDemoLogin(demoCred);
		}

		Control.instance().canSendSuprMessagesIds(true);
		TimeZoneSelectDialog.restartNeeded(false);

		// clear redirection flag
		resetRedirected();

		// save st key right after successful login
		stAccessController().tryToSaveStKey();

		// Setup storages mandatory for different modes(ro\rw etc)
		try {
			// Free and unknown users still get watchlist sync but none of the per-user setup
			// below.
			if (!supportsUserSpecificConfiguration()) {
				S.err("BaseClient.onLoggedIn: logged in with unknown user type doesn't supporting user specific configuration -" + lp);
				WatchlistSyncHelper.onUserLogin();
				return;
			}

			// init on login
			m_userStorageInitializer.initPersistenceStorage(); // re-init storage

			// Save this user as known(previewed that application)
			UserStorageInitializer.saveUserAsKnown(cred);

			IUserPersistentStorage storage = UserPersistentStorage.instanceGuarded();
			storage.allowAutoDelayed(true); // allow auto delayed on successful login

			WatchlistSyncHelper.onUserLogin();

			// Must come before subscribeForFYIs, which needs m_fyiManager: addFyiListeners and the
			// push callbacks skip their work while it is null.
			initFYIs(storage);

			newIntroManager();

			initDecisionMakers();

			Control c = control();
			AllowedFeatures aft = c.allowedFeatures();

			if (aft.allowFyi()) {
				subscribeForFYIs();
			}

			if (BaseUIUtil.isShowTradeLaunchpad()) {
				TradeLaunchpadDataManager.instance().subscribe();
			}

			SharedFactory.getPersistentStorage().logDataAvailabilityState();

			boolean approved = control().allowedFeatures().isProdAccountApproved();

			// The approval tag is recorded only once per user storage, on the first login of a
			// prod-like paper account after approval.
			// isRequiredPaperNoLongerInPreviewModeAcceptance reads it later.
			if (c.userAccountTypes().isProdLikePaperAccount() && approved && !storage.appHaveSeenProdAccountAproveTag()) {
				storage.appHaveSeenProdAccountAproveTag(true);

				S.log(String.format("BaseClient:user has seen '%s' tag (Prod account has been approved.)",
						"ORDANYMD"), true);
			}

			boolean applicant = aft.isApplicant();

			if (applicant) {
				S.log("BaseClient: user received APP(Applicant) feature tag.", true);
			}

			if (approved) {
				S.log("BaseClient: user received ORDANYMD( prod account approved ) feature tag.", true);
			}

			storage.prodUserLoggedInAsApplicant(applicant);

			// Reads the field directly rather than through loginParameters().
			if(m_loginParameters != null) {
				config().paperTrading(m_loginParameters.userCredentials().isSimulatedTradingSelected());
				config().lastLoginIsDemo(UserCredentials.isNewSharedDemoUser(m_loginParameters.userCredentials()));
			}

			// Moves the paper-trading logon state to REAL_LOGON_SEEN only once, for a
			// non-applicant who is not a shared demo user.
			if (!applicant &&
					!TradingModes.isRealLogonSeen(config().paperTradingLogonState()) &&
					m_loginParameters != null && !UserCredentials.isNewSharedDemoUser(m_loginParameters.userCredentials())) {
				config().paperTradingLogonState(TradingModes.REAL_LOGON_SEEN);

				S.log("BaseClient: changing \"Scary Red\" state to \"Real Logon Seen\"", true);
			}

			S.log("Delayed data auto acceptance is:" + storage.allowAutoDelayed(), true);

			if (!aft.allowCloud()) {
				S.log("!allowCloud, set watchlistImportFromLibrary false", true);
				storage.watchlistImportFromLibrary(false);
			}

			CompanyLogoLoader.instance().initBaseUrlIfNeeded();

			FlagImageLoader.instance().initBaseUrlIfNeeded();

			BaseUIUtil.sendSuppressedServerMessagesIdsIfNeeded();

			UARDataManager.INSTANCE.init(context());

		} catch (UserPersistentStorage.NoUserPersistentStorageException e) {
			S.err("BaseClient.onLoggedIn: No user persistent storage found");
		}
	}

	public final void initFYIs(IUserPersistentStorage storage) {
		// Asks the FYI counter handler whether this login is a reconnect, based on whether the
		// storage is in new-user state.
		final boolean reconnecting = SharedFactory.getClient()
				.loginSubscription()
				.asyncNotificationManager()
				.inNutshellFyiCounterHandler()
				.onLoggedIn(storage.isNewUserState());

		resetSystemNotificationsAndBadge();

		// The manager's first request size and later page size come from BaseUIUtil and a resource
		// integer, and are fixed when it is first created.
		if (m_fyiManager == null) {
			int requestCount = BaseUIUtil.calcFyisCountFirstRequest();
			int maxRecordsCount =  context().getResources().getInteger(R.integer.fyiManager_maxRecordsCount_moreRequest);
			m_fyiManager = new FYIManager(requestCount, maxRecordsCount);
		}
		m_fyiManager.reconnecting(reconnecting);

		m_fyiManager.fyiIntroManager(new FYIIntroManager());
	}

	public final void initDecisionMakers() {
		final DecisionMakersDataManager dmMgr = DecisionMakersDataManager.INSTANCE;
		// Decision makers are always reset. They are requested again only when a request was
		// already sent earlier and the feature is allowed, so a first login only resets.
		if (dmMgr.requestSent() && control().allowedFeatures().allowMobileDecisionMaker()) {
			dmMgr.resetDecisionMakers();
			dmMgr.requestDecisionMakersIfNeeded(null);
		} else {
			dmMgr.resetDecisionMakers();
		}
	}

	public static void resetSystemNotificationsAndBadge() {
		// reset unread
		SystemNotificationUtils.cancelFyiAndAutologoutSystemNotifications(SharedFactory.getTwsApp().instance());
		FyiUnreadCounterMgr.resetBadge();
	}

	// GCM registration.
	public final void subscribeForFYIs() {
		// Listeners are attached before push registration, so FYI counter and notification logic
		// see the manager whatever the registration result.
		addFyiListeners();

		final IUserPersistentStorage storage = UserPersistentStorage.instance();
		final IBKeyPlatformAccessor ibKeyPlatformAccessor = new IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance());
		final boolean configuredConcurrently = ibKeyPlatformAccessor.isIbKeyActivatedConcurrently();

		// Push registration runs only when user storage exists and IB Key was not activated
		// concurrently. Otherwise the manager is told "-1" at once.
		if (storage != null && !configuredConcurrently) {

			PushRegistrationManager.IRegistrationProcessor FYI_processor = new PushRegistrationManager.IRegistrationProcessor() {
				@Override
				public void onOk(PushRegistrationManager.RegistrationResult result) {
					// The result is handled on the AWorker thread. If push notifications are
					// disabled in storage, "-1" is reported instead of the real registration id.
					// With no worker, nothing is reported.
					AWorker worker = AWorker.instance();
					if (worker != null) {
						worker.addTask(
								() -> {
									// check if push registration disabled
									IUserPersistentStorage storage1 = UserPersistentStorage.instance();
									final boolean enabled = storage1 != null && storage1.pushNotificationsEnabled();
									String regID = result.registrationId();
									S.log("subscribeForFYIs.pushRegistrationManager.register.onOk()" +" registrationId=" + regID);
									if (m_fyiManager != null) {
										m_fyiManager.onPaidLogin(enabled ? regID : "-1");
									}
								});
					} else {
						S.warning("subscribeForFYIs.pushRegistrationManager.register.onOk-> worker is null");
					}
				}

				@Override
				public void onError(final String error) {
					AWorker worker = AWorker.instance();
					if (worker != null) {
						worker.addTask(
								new Runnable() {
									@Override
									public void run() {
										S.err(error);
										if (m_fyiManager != null) {
											m_fyiManager.onPaidLogin("-1");
										}
									}
								});
					} else {
						S.warning("subscribeForFYIs.pushRegistrationManager.register.onError-> worker is null");
					}
				}

				@Override
				public String toString() {
					return "BaseClient->FYI_processor";
				}

			};
			PushRegistrationManager.instance().register(FYI_processor);
		} else {
			if (storage == null) {
				S.err("BaseClient.subscribeForFYIs:no UserPersistent");
			}
			if (configuredConcurrently) {
				S.warning("BaseClient.subscribeForFYIs: skipped GCM registerForPush, IBKey configured concurrently");
			}
			if (m_fyiManager != null) {
				m_fyiManager.onPaidLogin("-1");
			}
		}
	}

	public final void addFyiListeners() {
		// Does nothing before initFYIs has created the manager.
		if (m_fyiManager != null) {
			FyiUnreadCounterMgr.INSTANCE.onPaidLogin(m_fyiManager);
			FyiNotificationLogic.instance().onPaidLogin(m_fyiManager);
		}
	}

	public void logoutAndDisconnect(DisconnectParams disconnectParams) {
		BaseWorker worker = AWorker.instance();
		// Only logs when called off the worker thread; the teardown still runs.
		if (worker != null && !worker.compareWithCurrent()) {
			S.err("logoutAndDisconnect called outside WorkerThread ( OK if exit)");
		}

		// FYI listeners are detached from the manager before it is destroyed, mirroring the order
		// in addFyiListeners.
		if (m_fyiManager != null) {
			FyiUnreadCounterMgr.INSTANCE.resetState(m_fyiManager);
			FyiNotificationLogic.instance().destroy(m_fyiManager);
			m_fyiManager.destroy();
		}

		TradeLaunchpadDataManager.instance().destroy();
		DecisionMakersDataManager.INSTANCE.resetDecisionMakers();

		AvailableCurrenciesDataManager.INSTANCE.cleanUp();
		ExchangeRatesDataManager.INSTANCE.cleanUp();
		CashPositionsDataManager.INSTANCE.cleanUp();
		CurrencyIncrementDataManager.INSTANCE.cleanUp();
		IAPartitionDataManager.INSTANCE.resetCacheIfNeeded();
		UARDataManager.INSTANCE.cleanUp();

		connectionLogic().onLogoutDisconnect();
		ScannersManager.destroy();
		CloudScannersManager.destroy();
		WatchlistSyncHelper.currentStorage().clearCache();

		// Clear cached objects:
		loginParameters(null, false);

		Control control = control();

		// Control's own logout runs after the local caches and login parameters are cleared.
		control.logoutAndDisconnect(disconnectParams);
		control.notificationManager().onLogout();
		control.roAccessStateListener(null);

		// init on logout
		m_redirected = false;
		m_whiteLabeledLogoIcon = null;
		m_ssoBaseUrl = null;
		m_lastLoadSSOURL = null;
		FractionalSizeUtils.clear();
		resetRWSwitchAction();
		resetAfterLoginExtraAction();
		FlagImageLoader.instance().destroy();
		CompanyLogoLoader.instance().destroy();
		AlgoConfigMgr.instance().cleanup();
		BaseFixedColumnTableRowAdapter.resetSavedSorting();

		BaseUIUtil.clearSecrets();
		AccountRelatedDataManager.INSTANCE.reset();
		OrderConditionsAsyncInitialParamsManager.reset();
	}

	public void applicationLogOut(boolean forced)
	{
		// Delegates without marking the session as logged out and with no logout state.
		applicationLogOut(forced, false, null);
	}

	public abstract void applicationLogOut(boolean forced, boolean markAsLoggedOut, LogoutState logoutState);

	public void resetAfterLoginExtraAction() {
		m_afterLoginExtraAction = null;
	}

	public boolean isRequiredPaperAccountUsageAcceptance()
	{
		Control control = control();

		// Every condition must hold: a logged-in paid user on a prod-like paper account who is not
		// read-only, not an applicant, not demo, and has not yet accepted the disclaimer this
		// session. For example, an applicant never gets the prompt.
		return control.isLoggedIn()
				&& isPaidUser()
				&& control.userAccountTypes().isProdLikePaperAccount()
				&& !isReadOnlyPaidUser()
				&& !control.allowedFeatures().isApplicant()
				&& !control.userAccountTypes().isDemoUser()
				&& !control.paperAccDisclaimerAcceptedForSession();
	}

	@Override
	public boolean isRequiredCompleteApplicationDialogShow() {
		Control control = control();
		AllowedFeatures allowedFeatures = control.allowedFeatures();
		// Shown only to applicants who are not read-only, when the server does not handle
		// application status itself, the dialog has not been shown yet, and email verification
		// startup mode is off.
		return !allowedFeatures.allowRequestUserApplicationStatus()
				&& !control.isCompleteApplicationDialogShown()
				&& allowedFeatures.isApplicant()
				&& !isReadOnlyPaidUser()
				&& !AppStartupParamsMgr.isModeTurnOn(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION);
	}

	@Override
	public boolean isRequiredPaperNoLongerInPreviewModeAcceptance()
	{
		Control control = control();
		AllowedFeatures allowedFeatures = control.allowedFeatures();

		boolean res = control.isLoggedIn()
				&& isPaidUser()
				&& control.userAccountTypes().isProdLikePaperAccount()
				&& !allowedFeatures.isApplicant();

		IUserPersistentStorage storage;

		// Storage is fetched inside the && chain, so it is looked up only when the earlier checks
		// pass, and null storage gives false. It is true only after onLoggedIn recorded the
		// approval tag but the account is no longer reported approved and the user has not yet
		// accepted.
		return res
				&& !allowedFeatures.isProdAccountApproved()
				&& (storage = UserPersistentStorage.instance()) != null
				&& storage.appHaveSeenProdAccountAproveTag()
				&& !storage.paperAccountNoLongerInPreviewModeAccepted();
	}

	public boolean isRequiredShowIBkeyAdsForSms2ndFactor() {

		if (!AllowedFeatures.twoFactorAllowed())
			return false;

		boolean sms2ndFactor = false;

		MobileAuthParams mobileAuthParams = AuthenticationHandler.mobileAuthParams();

		BaseAuthenticationHandler.AuthConfig authConfig = mobileAuthParams != null
				? mobileAuthParams.config()
				: null;

		if (control().isLoggedIn()
				&& !Control.instance().allowedFeatures().readOnlyAccess()
				&& authConfig != null
				&& !Control.instance().sms2ndFactorBottomSheetShownForSession())
		{
			if (S.extLogEnabled()) {
				S.log(String.format("SMS to IBKey bottom sheet, cur. auth=\"%s\", auth list=\"%s\"", authConfig.getSelectedToken(), authConfig.tokensProtocolList()));
			}

			// True only when SMS OTP is the selected token and neither IB Key type is in the
			// protocol list, for a logged-in, non-read-only session whose bottom sheet has not
			// been shown yet.
			sms2ndFactor = AuthToken.OTP_SMS.equals(authConfig.getSelectedToken()) &&
					!authConfig.tokensProtocolList().contains(AuthToken.IB_KEY_ANDROID) && !authConfig.tokensProtocolList().contains(AuthToken.IB_KEY_IOS);
		}

		return sms2ndFactor;
	}

	public boolean isNewRoUser() {
		IUserPersistentStorage pstStr = UserPersistentStorage.instance();
		// Needs the read-only feature and user storage in new-user state; missing storage gives
		// false.
		return control().allowedFeatures().allowRo() && pstStr != null && pstStr.isNewUserState();
	}

	public String userNameToEncrypt() {
		final LoginParameters lp = loginParameters();
		final UserCredentials cred = lp != null ? lp.userCredentials() : null;
		final String demoEmail = cred != null ? cred.demoEmail() : null;

		String name = null;

		if (!isPaidUser() && !BaseUtils.isNull(demoEmail)) {
			if (!BaseUtils.isNull(demoEmail)) {
				name = CloudStorageManager.makeObfuscatedLogin(BaseUtils.notNull(demoEmail).toLowerCase());
				S.log(String.format("demo=email-encrypted client name is based on email '%s'", name), true);
			}
		} else {
			PairData<String, String> names = findUserConfigNameInner();

			if (names != null) {
				name = names.valOne();

				// The pair is (paper, login or alias name; paper user name), so equal values mean
				// the paper name was chosen. Only encrypted forms of the names are logged.
				if (BaseUtils.equals(name, names.valTwo())) {
					S.log(String.format("mapProdToPaper-encrypted client name is based on PAPER userName=%s instead of PROD userName=%s .",
							StringUtils.encryptUserFileName(name), StringUtils.encryptUserFileName(paidUsername())), true);
				} else {
					S.log(String.format("mapProdToPaper-encrypted client name is based on userName=%s.",
							StringUtils.encryptUserFileName(name)), true);
				}
			} else {
				S.err("encrypted client name failed due missing userCredentials");
			}

			// The returned name is lower-cased. It stays null when there are no credentials.
			if (names != null && names.valOne() != null) {
				name = names.valOne().toLowerCase();
			}
		}

		return name;
	}

	public final StringsPairData findUserConfigNameInner() {
		final LoginParameters lp = loginParameters();
		final UserCredentials userCredentials = lp != null ? lp.userCredentials() : null;

		// Returns null when not logged in or when there are no credentials.
		if (userCredentials == null) {
			return null;
		}

		String userName = userCredentials.paperOrLoginOrNameFromAlias();

		return new StringsPairData(userName, userCredentials.paperUserName());
	}

	public void clearAvailableTokens(AuthTokenType toClear) {
		clearAvailableTokens(toClear, false);
	}

	public void clearAvailableTokens(AuthTokenType toClear, boolean byPass) {
		// A null type is treated like NULL, which clears the same three controllers as a password
		// type.
		if (toClear == null) {
			toClear = AuthTokenType.NULL;
		}

		S.log("Clearing tokens for code:" +
				toClear, true);

		// Password and NULL clear ST, read-only and TST data, but not SST. byPass also removes the
		// IB Key access token. Every other type clears only its own controller, and an unmatched
		// type is only logged.
		if (AuthTokenType.isPwd(toClear.code()) || AuthTokenType.NULL.code() == toClear.code()) {
			m_stAccessController.clearTokenData();
			m_readOnlyAccessController.clearTokenData();
			m_tstAccessController.clearTokenData();

			if (byPass) {
				new IBKeyPlatformAccessor(SharedFactory.getTwsApp().instance()).removeAccessKeyToken();
			}
		}
		else if (AuthTokenType.isSoft(toClear.code())) {
			m_stAccessController.clearTokenData();
		}
		else if (AuthTokenType.isPermanent(toClear.code())) {
			m_readOnlyAccessController.clearTokenData();
		}
		else if (AuthTokenType.isTst(toClear.code())) {
			m_tstAccessController.clearTokenData();
		}
		else if (AuthTokenType.isSst(toClear.code())) {
			m_sstAccessController.clearTokenData();
		}
		else {
			S.err(String.format("BaseClient.clearAvailableTokens: failed to clear token for %s", toClear));
		}
	}

	public LoadedTokenDataList loadAllAvailableTokens() {
		return loadAllAvailableTokens(LoadedTokenDataList.ReadTokensMode.ReadTokensFromPersistence);
	}

	public LoadedTokenDataList loadAllAvailableTokens(LoadedTokenDataList.ReadTokensMode readTokensMode) {
		// Tokens are loaded in priority order: ST, then TST, then read-only. The first loaded
		// token's user becomes the preferred user, and later tokens for a different user are
		// dropped. SST data is loaded but never added to the list.
		final LoadedTokenDataList tl = new LoadedTokenDataList();

		LoadedTokenData data = m_stAccessController.loadInitialTokenData(readTokensMode);
		// The preferred user is taken even when this token's bytes are empty. For example, an
		// empty ST for user a is not added to the list, yet it still causes a TST stored for user
		// b to be skipped.
		String preferredUser = data != null ? data.user() : null;

		verifyLoadedToken(tl, data, preferredUser);

		data = m_tstAccessController.loadInitialTokenData(readTokensMode);

		if (preferredUser == null && data != null) {
			preferredUser = data.user();
		}

		verifyLoadedToken(tl, data, preferredUser);

		data = m_readOnlyAccessController.loadInitialTokenData(readTokensMode);

		if (preferredUser == null && data != null) {
			preferredUser = data.user();
		}

		verifyLoadedToken(tl, data, preferredUser);

		m_sstAccessController.loadInitialTokenData(readTokensMode);

		return tl;
	}

	public static void verifyLoadedToken(final LoadedTokenDataList tl, final LoadedTokenData td, final String preferredUser) {
		// Null or empty tokens are ignored. A null preferred user accepts any user.
		if (td != null && !td.byteData()
				.empty()) {
			if (preferredUser != null // already loaded
					&& !BaseUtils.equals(preferredUser, td.user())   // user mismatch
			) {
				S.err(td.tokenType() + " skipped due to user name mismatch with preferred!");
				return;
			}

			tl.put(td);
		}
	}

	public void verifyUserTokensIfNeeded(final UserCredentialsValidationCallback ar) {

		final LoadedTokenDataList list = ar.tokensToValidate();

		// Only a present list that asks for the user's fingerprint now goes through TST
		// decryption. Otherwise the callback is told at once that the list, possibly null, is
		// valid.
		if (!BaseUtils.isNull(list)
				&& (list.aksUserFingerPrintRightNow())
				) {
			m_tstAccessController.decryptLoadedTstData(ar);
		} else {
			// Tokens already verified(old tokens loading)
			ar.setValidTokensAndNotifyDone(list);
		}
	}

	public boolean disableRedirection() {
		// Redirects can be disabled only on daily or dev builds, and only when the config flag is
		// also set.
		return canDisableRedirect()
				&& config().disableRedirect();
	}

	public static boolean canDisableRedirect() {
		return ADeviceInfo.isDailyOrDev(); // NOTE: Supported only for Dev-Daily
	}

	public static boolean canChangeSecureConnect() {
		return ADeviceInfo.isDailyOrDev(); // NOTE: Supported only for Dev-Daily
	}

	public static boolean isReconnectSecurityAllowed() {
		Control control = Control.instance();
		AllowedFeatures aft = control.allowedFeatures();

		// Requires a non-demo user, the SHA-1 read-only feature, and a read-only backend state
		// from Control.
		return !instance().isDemoUser()
				&& aft.allowSHA1ReadOnly()
				&& control.readOnlyAccessBackendState() != null;
	}

	public static void logForReconnectSecurity(String reasonOrNull) {
		Control control = Control.instance();
		AllowedFeatures aft = control.allowedFeatures();

		// String concatenation turns a null reason into the text "null" at the start of the
		// message.
		String log = reasonOrNull +
				String.format("%s Demo, is %s Applicant, SHA-1 is %s, Read-Only is %s.",
				instance().isDemoUser() ? "" : "NONE",
						aft.isApplicant() ? "" : "NONE",
				aft.allowSHA1ReadOnly() ? "allowed" : "restricted",
				control.readOnlyAccessBackendState() != null ? "allowed" : "restricted"
		);

		S.log(log, true);
	}

	/**
	 * Wall-clock milliseconds of the last seamless pass, or 0 after a reset.
	 */
	public static long s_seamlessPassedTimestamp;

	@Override
	public void onDisconnected(CommunicationFailure failure) {
		TradeLaunchpadDataManager.instance().onDisconnected();
	}

	public static long getPassedFromSeamless() {
		// Set at T and read at T+1500 gives 1500. After a reset to 0 it returns the full current
		// epoch time, a very large value.
		return System.currentTimeMillis() - s_seamlessPassedTimestamp;
	}

	public static void setSeamlessPassedTimestamp() {
		s_seamlessPassedTimestamp = System.currentTimeMillis();
	}

	public static void resetSeamlessPassedTimestamp() {
		S.log("resetSeamlessPassedTimestamp");
		s_seamlessPassedTimestamp = 0;
	}

	public static boolean requestFXPortfolioAllowed() {
		final Account account = Control.instance().account();
		final Config config = config();

		// All four must hold: config present, an account present, FX portfolio enabled in config,
		// and the account supporting a virtual FX portfolio.
		return config != null
				&& account != null
				&& config.fxPortfolioEnabled()
				&& account.supportsVirtFXPortfolio();
	}

	public static ZalbeVioType regularPortfolioType() {
		// Chooses the forex-inclusive portfolio type only when the FX portfolio may be requested.
		return requestFXPortfolioAllowed()
				? ZalbeVioType.COMMON_FOREX
				: ZalbeVioType.COMMON;
	}

	public static Config config() {
		return Config.INSTANCE;
	}

	public static BaseClient instance() {
		return s_instance;
	}

	public KeyStoreAccessor securityProvider() {
		// May return null if key store setup failed in the constructor.
		return m_keystore;
	}

	public abstract boolean isHomePageAllowed();

	@Override
	public ReadOnlyAccessController readOnlyAccessController() {
		return m_readOnlyAccessController;
	}

	@Override
	public TstAccessController tstAccessController() {
		return m_tstAccessController;
	}

	public StAccessController stAccessController() {
		return m_stAccessController;
	}

	public SstAccessController sstAccessController() {
		return m_sstAccessController;
	}

	public void afterRwUpgradeIntent(Intent afterRWSUpgradeIntent) {
		m_afterRwUpgradeIntent = afterRWSUpgradeIntent;
	}

	public void afterRWSwitchAction(IBaseCallBack afterRWSUpgradeAction) {
		m_afterSwitchToRWAction = afterRWSUpgradeAction;
	}

	public void resetRWSwitchAction() {
		// Called by afterRWSwitchAction after it reads both fields, and again on logout.
		m_afterSwitchToRWAction = null;
		m_afterRwUpgradeIntent = null;
	}

	public void resetRedirected() {
		m_redirected = false;
	}

	@Override
	public FYIManager fyiManager() {
		return m_fyiManager;
	}

	public abstract void reloginLive();

	@Override
	public abstract ConnectionParams lookupConnectionParams();

	@Override
	public abstract boolean isPaidUser();
}
