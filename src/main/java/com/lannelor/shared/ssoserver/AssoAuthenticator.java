/*
 * Obtains single sign-on parameters for an SsoAction and turns the returned URL into a browser or
 * web-view launch. Callers go through execute or openBrowser, which build an SsoRequestDataHolder,
 * fetch an auth_redirect link, pass the full-auth check and start the shared
 * AssoAuthenticatorState. The state's worker thread runs runAuthentication, which either reuses
 * cached web-app parameters or posts to the SSO server via getSsoResult, trying single-step first
 * and two-step challenge second. The resulting Properties, holding URL or ERROR, reach an
 * ISsoResponseListener; the listeners here first clear the matching AssoAuthenticatorState and
 * drop the result if it was cancelled or replaced. Web-app results are cached as JSON in Config,
 * bound to the encrypted session token and expiring after WEB_APP_SSO_PARAMS_EXPIRY_TIME.
 */
package com.lannelor.shared.ssoserver;

import account.Account;

import amc.connection.LoginParameters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.app.AppStartupParamsMgr;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.msg.DetailedErrorDialog;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.ui.component.GuardedWebView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.IBaseCallBack;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.SingleStepStChallenge;
import com.connection.auth2.SingleStepStDataHolder;
import com.connection.auth2.Util;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenEncryptionData;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.util.BaseUtils;
import com.connection.util.BigInteger;
import com.ib.utils.IbCommonUtils;

import control.AllowedFeatures;
import control.Control;
import control.ISsoTelemetryManager;
import control.LinksCache;
import control.LoginTelemetryDataHolder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import links.ILinksProcessor;
import links.LinkData;

import login.ILoginListener;
import login.UserCredentials;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;
import ssoserver.SsoActionBrowserType;

import utils.AdvErrorDialogData;
import utils.BaseDeviceInfo;
import utils.BaseUrlLogic;
import utils.CoreSettings;
import utils.FeaturesHelper;
import utils.NamedLogger;
import utils.S;

/**
 * Performs SSO authentication for the requested action and opens the resulting URL
 * in the internal or external browser.
 */
public abstract class AssoAuthenticator
{
	/**
	 * Keys that getPairs or addSingleStepParams put in the request but that
	 * extendResultUrlIfNeeded must not copy onto the returned URL; every other request pair
	 * missing from the URL's query is appended.
	 */
	public static final List DO_NOT_EXTENDR_SSO_URL_PARAM = Arrays.asList("Challenge", "challenge", "response", "stoken_type", "hardware_info", "user_name", "prod_user", "ACCESS_TYPE");
	/**
	 * Age limit for cached web-app SSO parameters, 170 minutes; it is not final, and
	 * checkSsoKeyTimestampExpiredAndLogIfNeeded reads it on each call.
	 */
	public static long WEB_APP_SSO_PARAMS_EXPIRY_TIME = TimeUnit.MINUTES.toMillis(170L);

	///////////////////////// TEST features
	public static final AtomicBoolean s_simulateSingleStepFail = new AtomicBoolean(false);
	/**
	 * One-shot flag read by simulateInvalidSSOTokenIfNeeded with getAndSet(false), so setting it
	 * corrupts the TOKEN of exactly one later non-web-app URL in daily or dev builds.
	 */
	public static final AtomicBoolean s_simulateBrokenSSOkey = new AtomicBoolean(false);

	/**
	 * Error text for the account-management failure dialog; onParamsReceived sets it just before
	 * requesting dialog 48, and createAccountManagementOpenFailDialog reads it when building that
	 * dialog.
	 */
	public static AdvErrorDialogData s_errData;

	public static final NamedLogger LOG = new NamedLogger("AssoAuthenticator");

	/**
	 * Shared listener for external-browser launches; it holds no state, so one instance serves
	 * every call of executeAndOpenExtBrowser.
	 */
	public static final ISsoResponseListener s_openExtBrowserAction = new SsoUrlOpenBrowserAction();

	/**
	 * Toast shown by runAuthentication while account management launches; onParamsReceived cancels
	 * it on the UI thread before acting on the result.
	 */
	public static Toast s_toast;

	/**
	 * Defers SSO until login completes: the registered callback receives a Context, clears the
	 * after-login action so it runs only once, then runs an internal-browser SSO whose result
	 * reaches callback as a RestWebAppDataHolder, or null on failure.
	 */
	public static void executeAfterLogin(final SsoAction action, final IRestWebAppDataHolderCallback callback)
	{
		BaseClient.instance().afterLoginExtraAction(new IBaseCallBack()
		{
			@Override
			public void done(Object object)
			{
				final Context context = (Context)object;
				BaseClient.instance().resetAfterLoginExtraAction();
				execute(context, action, SsoActionBrowserType.INTERNAL, new SsoRestWebAppParamsListener(callback));
			}
		});
	}

	/**
	 * @param context - {@link android.app.Activity} or {@link android.content.Context}
	 * @param action - {@link SsoAction}
	 */
	public static boolean openBrowser(Context context, SsoAction action)
	{
		// The browser type picks the route: INTERNAL starts a web-view activity carrying the
		// action, any other type runs SSO now and hands the URL to the external browser.
		if (action.browserType() == SsoActionBrowserType.INTERNAL)
		{
			return openIntBrowser(context, action);
		}

		return executeAndOpenExtBrowser(context, action);
	}

	/**
	 * @param context - {@link android.app.Activity} or {@link android.content.Context}
	 * @param action -{@link SsoAction}
	 */
	public static boolean openIntBrowser(final Context context, final SsoAction action)
	{
		// false is returned only here; every other path returns true even though the activity
		// starts later, possibly after a full-authentication step.
		if (!GuardedWebView.isAvailable())
		{
			LOG.err(".openIntBrowser. Error: WebView is not available or old");
			return false;
		}
		final IBaseCallBack callback = new IBaseCallBack()
		{
			@Override
			public void done(Object object)
			{
				final Context context = (Context) object;
				// The copy has progress dialog and toast turned off before it is placed in the
				// holder for the web-view activity.
				final SsoAction copy = action.copy().showProgressDialog(false).showToast(false);
				// An action-specific activity class wins; otherwise the class provider's Gen2
				// web-view activity is used.
				final Class clazz = copy.activityToStartClass() != null ? copy.activityToStartClass()
						: SharedFactory.getClassProvider().getGen2WebViewActivity();
				final Intent intent = new Intent(context, clazz);
				intent.putExtra("com.lannelor.activity.webapp.url.data",
								new RestWebAppDataHolder().ssoAction(copy)
								.title(copy.header())
								.allowNavigateInExtBrowser(copy.allowNavigationToExternal()));
				context.startActivity(intent);

			}
		};

		// Actions allowed in read-only access start at once; others go through RoRwSwitchLogic,
		// which may require full authentication before calling back.
		if (action.allowRoAccess())
		{
			callback.done(context);
		}
		else
		{
			RoRwSwitchLogic.startFullAuthIfNeeded(context, action, callback);
		}

		return true;
	}

	public static boolean executeAndOpenExtBrowser(Context context, SsoAction action)
	{
		return execute(context, action, SsoActionBrowserType.EXTERNAL, s_openExtBrowserAction);
	}

	/**
	 * Internal-browser variant: the SSO URL is delivered to callback wrapped in a
	 * RestWebAppDataHolder, or null on error.
	 */
	public static boolean execute(Context context, final SsoAction action, final IRestWebAppDataHolderCallback callback)
	{
		return execute(context, action, SsoActionBrowserType.INTERNAL, new SsoRestWebAppParamsListener(callback));
	}

	/**
	 * Starts an SSO request that reaches responseListener asynchronously; true only means the
	 * request was started, false comes only from the event-trader check. Steps: build a holder
	 * with WEB access and single-step auth, fetch the auth_redirect link to fill ssoRedirectURL,
	 * run the full-auth check on the UI thread, then start the shared AssoAuthenticatorState,
	 * whose worker thread calls runAuthentication.
	 */
	public static boolean execute(final Context context, final SsoAction action, final SsoActionBrowserType browserType, final ISsoResponseListener responseListener)
	{
		if(showEventTraderNotSuportedIfNeeded(action))
		{
			return false;
		}

		final SsoRequestDataHolder requestDataHolder = new SsoRequestDataHolder(action, browserType, responseListener)
				.accessType("WEB")
				.singleStepAuth(true)
				.ssoURL(SsoAction.ssoBaseUrl(action))
				.showHourGlass(action.showProgressDialog())
				.header(action.header());

		// Runs after any full-authentication step; getInstance resets the shared state to this
		// holder before starting it.
		final IBaseCallBack fullAuthCallback = new IBaseCallBack()
		{
			@Override
			public void done(Object object)
			{
				AssoAuthenticatorState.getInstance(requestDataHolder).startAction();
			}
		};

		LinksCache.instance().requestLinks("auth_redirect", new ILinksProcessor()
		{
			@Override
			public void onLinks(Map linksMap)
			{
				final LinkData linkData = LinksCache.getSingleLinkFromCache("auth_redirect", linksMap);
				// A missing link or an error link leaves ssoRedirectURL unset, which only turns
				// off the AM session check in isAMSSODataValid; the request still proceeds.
				if (linkData != null)
				{
					final String error = linkData.error();
					if (!BaseUtils.isNull(error))
					{
						// fail already calls onResponseReceived, so returning here keeps the flow
						// from starting twice.
						fail(error);
						return;
					}
					requestDataHolder.ssoRedirectURL(linkData.url());
				}
				else
				{
					LOG.err(".execute links request for auth_redirect failed");
				}
				onResponseReceived();
			}

			@Override
			public void fail(String error)
			{
				LOG.err(".execute links request for auth_redirect failed. Reason: " + error);
				onResponseReceived();
			}

			private void onResponseReceived()
			{
				// RoRwSwitchLogic is called on the main thread; the links callback may arrive on
				// another thread, in which case the call is posted to the main looper.
				if (IbCommonUtils.isUiThread())
				{
					startFullAuth();
				}
				else
				{
					new Handler(Looper.getMainLooper()).post(new Runnable()
					{
						@Override
						public void run()
						{
							startFullAuth();
						}
					});
				}
			}

			private void startFullAuth()
			{
				RoRwSwitchLogic.startFullAuthIfNeeded(context, action, fullAuthCallback);
			}
		});

		return true;
	}

	/**
	 * Returns true, after showing dialog 206, when the action is EVENT_TRADER and event contracts
	 * are not allowed; callers then abandon the request. The dialog goes to the login
	 * subscription's activity or, when that is null as on the login screen, the top-most activity;
	 * with neither, only a log entry is made but true is still returned.
	 */
	public static boolean showEventTraderNotSuportedIfNeeded(SsoAction action)
	{
		if(BaseUtils.equals(SsoAction.EVENT_TRADER, action)) //is EventTrader
		{
			boolean notSupported = !Control.instance().allowedFeatures().eventContractsAllowed();
			if(notSupported)
			{
				Activity activity = ((StatefullSubscription) BaseClient.instance().loginSubscription()).activity();
				if (activity == null) // can be there on Login screen
				{
					activity = SharedFactory.topMostActivity();
				}
				if (activity != null)
				{
					activity.showDialog(206);
				}
				else
				{
					LOG.err(".execute EventTrade is not supported dialog can't be shown. Activity was not found");
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * Requests a session id for SsoAction.SESSIONID_FOR_IBKEY with SOCKET access and the client's
	 * base SSO URL, skipping the auth_redirect link and full-auth steps of the other execute; the
	 * result reaches SessionIdRequesterAction.
	 */
	public static boolean executeSessionIdRequesterAction()
	{
		return execute(new SsoRequestDataHolder(SsoAction.SESSIONID_FOR_IBKEY, new SessionIdRequesterAction())
				.accessType("SOCKET")
				.ssoURL(BaseClient.instance().ssoBaseUrl()));
	}

	/**
	 * Starts the shared state directly with a prepared holder; always returns true.
	 */
	public static boolean execute(SsoRequestDataHolder requestDataHolder)
	{
		final AssoAuthenticatorState state = AssoAuthenticatorState.getInstance(requestDataHolder);
		state.startAction();
		return true;
	}

	/**
	 * Wraps runAuthentication for callers that schedule it themselves; the Runnable does blocking
	 * network I/O, so it must not run on the Android main thread.
	 */
	public static Runnable createTask(final SsoRequestDataHolder ssoRequestDataHolder)
	{
		return new Runnable()
		{
			public void run()
			{
				runAuthentication(ssoRequestDataHolder);
			}
		};
	}

	/**
	 * Worker-thread body that produces the Properties handed to the listener. Order: feature gate,
	 * SSO URL, credentials and session token, cache lookup, then live SSO with single-step first
	 * and two-step fallback, each attempt reported to telemetry. The failures it checks for are
	 * reported as a Properties holding only an ERROR entry rather than thrown.
	 */
	public static void runAuthentication(SsoRequestDataHolder ssoRequestDataHolder)
	{
		Properties sso = null;

		ISsoResponseListener listener = ssoRequestDataHolder.listener();
		Control ctrl = Control.instance();
		Account account = ctrl.baseSsoAccount();
		// When SSO cannot be requested, the else branch logs coverage and login state and reports
		// ACCOUNT_MANAGEMENT_ACCESS_FAILED.
		if(AllowedFeatures.canRequestSSO())
		{
			String ssoURL = ssoRequestDataHolder.ssoURL();
			if (!BaseUtils.isNotNull(ssoURL))
			{
				LOG.log("error: ssoBaseUrl is null", true);

				Properties props = new Properties();
				props.put("ERROR", L.getString(R.string.ACCOUNT_MANAGEMENT_NOT_AVAILABLE));
				listener.onParamsReceived(ssoRequestDataHolder, props);
				return;
			}
			SsoAction action = ssoRequestDataHolder.action();

			// The toast is made on the UI thread because this method runs on the worker thread; it
			// is kept in s_toast so onParamsReceived can cancel it.
			if(ssoRequestDataHolder.showHourGlass() && SsoAction.showAccMngmntToast(action))
			{
				BaseTwsPlatform.invokeInUIThread(new Runnable()
				{
					@Override
					public void run()
					{
						s_toast = Toast.makeText(SharedFactory.getTwsApp().instance(), R.string.LAUNCHING_ACCOUNT_MANAGEMENT, Toast.LENGTH_LONG);
						s_toast.show();
					}
				});
			}
			String hardwareInfo = BaseDeviceInfo.instance().hardwareInfo();

			LoginParameters params = BaseClient.instance().loginParameters();
			UserCredentials userCredentials = params != null ? params.userCredentials() : null;
			XYZSessionToken sst = AuthenticationHandler.k();
			// Both values are needed for every SSO request; the error names whichever is missing,
			// checking credentials first.
			if (userCredentials == null || sst == null)
			{
				String errorMsg = userCredentials == null ? "UserCredentials is undefined" : "Session-token is undefined";
				LOG.log("error: " + errorMsg, true);

				Properties props = new Properties();
				props.put("ERROR", errorMsg);
				listener.onParamsReceived(ssoRequestDataHolder, props);
				return;
			}

			// Only web-app actions with a matching, unexpired, same-token cache entry skip the
			// network; any other case yields null and leads to a live request.
			sso = findCashedSsoParameters(ssoRequestDataHolder, sst);
			if (sso == null || sso.isEmpty())
			{
				ISsoTelemetryManager telemetryMgr = CoreSettings.provideSsoLoginTelemetryMgr();
				//login
				String loginName;

				//get paper account name if exist
				loginName = userCredentials.paperOrLoginOrNameFromAlias();
				LoginTelemetryDataHolder request = telemetryMgr.startSsoTelemetry();
				// The login name is lower-cased before being sent as user_name; this first attempt
				// uses the holder's single-step flag.
				sso = getSsoResult(ssoRequestDataHolder, BaseUtils.notNull(loginName).toLowerCase(), sst, account.account(), action, hardwareInfo, ssoRequestDataHolder.accessType(), ssoRequestDataHolder.singleStepAuth(), ssoRequestDataHolder.ssoTypeForWebApps());
				boolean ssoSucceeded = isResultSucceeded(sso);
				if (!ssoSucceeded)
				{
					//send telemetry
					request.reason(sso.getProperty("ERROR"));
				}
				request.sso(ssoRequestDataHolder.singleStepAuth());
				telemetryMgr.reportSsoTelemetryAndUpload(request, ssoSucceeded, ssoURL);
				// A failed single-step attempt is repeated once with singleStepAuth false, the
				// two-step challenge exchange, and reported as a separate telemetry record.
				// Example: single-step returns ERROR, the second call runs, and if it also fails
				// its ERROR Properties is what the listener receives.
				if (ssoRequestDataHolder.singleStepAuth() && !ssoSucceeded)
				{
					request = telemetryMgr.startSsoTelemetry();
					sso = getSsoResult(ssoRequestDataHolder, BaseUtils.notNull(loginName).toLowerCase(), sst, account.account(), action, hardwareInfo, ssoRequestDataHolder.accessType(), false, ssoRequestDataHolder.ssoTypeForWebApps());
					ssoSucceeded = isResultSucceeded(sso);
					if (!ssoSucceeded)
					{
						//send telemetry
						request.reason(sso.getProperty("ERROR"));
					}
					request.sso(false);
					telemetryMgr.reportSsoTelemetryAndUpload(request, ssoSucceeded, ssoURL);
				}
				// Test corruption is applied after telemetry, so telemetry records the real
				// outcome, and before the listener sees the result.
				simulateInvalidSSOTokenIfNeeded(ssoRequestDataHolder, sso);
				listener.onParamsReceived(ssoRequestDataHolder, sso, sst);

				// Saved after the listener runs; saveSsoParametersIfNeeded ignores non-web-app
				// actions and, lacking USERID or an XYZAB key, as with an ERROR-only result,
				// removes any stale entry instead.
				saveSsoParametersIfNeeded(ssoRequestDataHolder, sso, sst);
			}
			else
			{
				// Cached parameters are logged in full only when auth-secret logging is on.
				if (AuthenticationHandler.logAuthSecrets())
				{
					LOG.log(String.format("findCashedSsoParameters: %s -> using cached SSO parameters: %s", action.action(), sso));
				}
				else
				{
					LOG.log(String.format("findCashedSsoParameters: %s -> using cached SSO parameters", action.action()), true);
				}
				// Cached results also go through the test corruption but are not saved again, so
				// the entry keeps its original saving time.
				simulateInvalidSSOTokenIfNeeded(ssoRequestDataHolder, sso);
				listener.onParamsReceived(ssoRequestDataHolder, sso, sst);
			}

		}
		else
		{
			boolean haveCoverage = BaseDeviceInfo.instance().haveCoverage();
			boolean isLoggedIn = ctrl.isLoggedIn();
			LOG.log("error: haveCoverage=" + haveCoverage + ", isLoggedIn=" + isLoggedIn + ", baseSsoAccount=" + account, true);

			Properties props = new Properties();
			props.put("ERROR", L.getString(R.string.ACCOUNT_MANAGEMENT_ACCESS_FAILED));
			listener.onParamsReceived(ssoRequestDataHolder, props);
		}
	}

	//Daily or dev builds only: corrupts SSO keys to exercise the fallback logic
	public static void simulateInvalidSSOTokenIfNeeded(SsoRequestDataHolder ssoRequestDataHolder, Properties sso)
	{
		// Web-app results, whose holder has an ssoTypeForWebApps, get XYZAB_WEB_APP_ACTION
		// reversed when that type asks to simulate invalidation, e.g. "abc123" becomes "321cba";
		// other results get their URL's TOKEN replaced once per s_simulateBrokenSSOkey setting.
		// Only daily or dev builds change anything.
		RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoTypeForWebApps = ssoRequestDataHolder.ssoTypeForWebApps();
		if(BaseDeviceInfo.instance().isDailyOrDevBuild())
		{
			if(ssoTypeForWebApps != null)
			{
				if(sso.containsKey("XYZAB_WEB_APP_ACTION") && ssoTypeForWebApps.simulateInvalidate())
				{
					String xyzab = sso.getProperty("XYZAB_WEB_APP_ACTION");
					String invalidSSOKey = new StringBuffer(xyzab).reverse().toString();
					sso.put("XYZAB_WEB_APP_ACTION", invalidSSOKey);
					LOG.warning("simulated to invalidateXYZAB");
				}
			}
			else
			{
				if(sso.containsKey("URL"))
				{
					boolean simulateBrokenSSO = s_simulateBrokenSSOkey.getAndSet(false);
					if(simulateBrokenSSO)
					{
						final String url = sso.getProperty("URL");
						if(BaseUtils.isNotNull(url))
						{
							String fakeSSOKey = url.replaceFirst("&TOKEN=[A-Za-z0-9]+", "&TOKEN=FAKE");
							sso.put("URL", fakeSSOKey);
						}
					}
				}
			}
		}

	}

	/**
	 * Success means at least one entry and no ERROR key; an empty Properties counts as failure.
	 */
	public static boolean isResultSucceeded(Properties result)
	{
		return !result.isEmpty() && !result.containsKey("ERROR");
	}

	/**
	 * Returns the value of the first key whose upper-cased name starts with "XYZAB", e.g.
	 * "xyzab_web_app_action"; Properties enumeration order is unspecified, so with several such
	 * keys any one may be chosen. Null when none matches.
	 */
	public static String findXyzabKey(Properties sso)
	{
		final Enumeration keys = sso.keys();
		while(keys.hasMoreElements())
		{
			Object key = keys.nextElement();
			if(((key != null) ? key.toString() : "").toUpperCase().startsWith("XYZAB"))
			{
				Object value = sso.get(key);
				return (value != null ? value.toString() : null);
			}
		}

		return null;
	}

	/**
	 * Caches a web-app SSO result under cacheKey for findCashedSsoParameters. The token is
	 * encrypted by the security provider and Base64-encoded, with flag 4 for fallback encryption
	 * and 0 otherwise, plus the saving time and the string properties of the result. The stored
	 * string is replaced by a root holding only this entry, so entries saved under other keys are
	 * dropped. Any failure removes this key instead.
	 */
	public static void saveSsoParametersIfNeeded(SsoRequestDataHolder ssoRequestDataHolder, Properties sso, XYZSessionToken sst)
	{
		final SsoAction action = ssoRequestDataHolder.action();
		if (!SsoAction.isWebAppAction(action))
		{
			return;
		}
		String uid = sso.getProperty("USERID");
		String xyzab = findXyzabKey(sso);
		// Both USERID and an XYZAB-prefixed value are needed for a reusable entry; an ERROR-only
		// result fails this and clears the stale entry.
		final boolean noDataToKeep = BaseUtils.isNull(uid) || BaseUtils.isNull(xyzab);
		if (noDataToKeep)
		{
			LOG.err(String.format("saveSsoParametersIfNeeded: failed to save %s, %s or %s is missing", sso, "USERID", "XYZAB"));
			cleanupSsoParams(ssoRequestDataHolder);
			return;
		}
		try
		{
			JSONObject params = new JSONObject();
			params.put("token_type", sst.tokenType().id());
			XYZSessionTokenEncryptionData encrypted = BaseClient.instance().securityProvider().encryptData(sst.token().toByteArray());
			params.put("token_value", Base64.encodeToString(encrypted.data(), Base64.DEFAULT));
			// findCashedSsoParameters passes this saved value to
			// XYZSessionToken.isFallBackEncrypted to pick the matching decoder.
			params.put("token_flags", encrypted.isFallbackEncryption() ? 4L : 0L);
			params.put("token_saving_tme", System.currentTimeMillis());

			JSONObject ssoData = new JSONObject();
			// stringPropertyNames yields only entries whose key and value are both Strings, so any
			// other entries are not cached.
			for (String key : sso.stringPropertyNames())
			{
				ssoData.put(key, sso.get(key));
			}
			params.put("sso_response", ssoData);

			JSONObject root = new JSONObject();
			root.put(cacheKey(ssoRequestDataHolder), params);
			if (AuthenticationHandler.logAuthSecrets())
			{
				LOG.log("saveSsoParametersIfNeeded: saving" + root);
			}
			Config.INSTANCE.cachedSsoParams(root.toString());
		}
		catch (Throwable ex)
		{
			cleanupSsoParams(ssoRequestDataHolder);
			LOG.err("saveSsoParametersIfNeeded failed", ex);
		}

	}

	/**
	 * Returns cached Properties only when every check passes, otherwise null: web-app action,
	 * non-null current token, no renew request (which also deletes the entry), a stored entry
	 * under cacheKey, age below WEB_APP_SSO_PARAMS_EXPIRY_TIME, complete fields, same token type,
	 * and a decrypted token equal to the current one. Binding to the token means a new session
	 * token makes old entries unusable.
	 */
	public static Properties findCashedSsoParameters(SsoRequestDataHolder ssoRequestDataHolder, XYZSessionToken sst)
	{
		final SsoAction action = ssoRequestDataHolder.action();
		if (!SsoAction.isWebAppAction(action) || sst == null)
		{
			return null;
		}
		if (ssoRequestDataHolder.isRenew())
		{
			LOG.log(".findCashedSsoParameters: requested to renew SSO parameters:" + action.action(), true);
			cleanupSsoParams(ssoRequestDataHolder);
			return null;
		}
		String root = Config.INSTANCE.cachedSsoParams();
		if (AuthenticationHandler.logAuthSecrets())
		{
			LOG.log(".findCashedSsoParameters:" + root);
		}
		if (BaseUtils.isNull(root))
		{
			return null;
		}
		JSONObject cached = null, ssoResponse = null;
		int ttype = -1;
		String xyzToken = null;
		long ttime = 0, tflags = 0;
		// A parse failure leaves ttime at 0, which the expiry check treats as expired, so null is
		// returned without the incomplete-data log.
		try
		{
			JSONObject allParams = new JSONObject(root);
			cached = allParams.optJSONObject(cacheKey(ssoRequestDataHolder));
			if (cached == null)
			{
				return null;
			}
			ttype = cached.optInt("token_type");
			xyzToken = cached.optString("token_value");
			tflags = cached.optLong("token_flags");
			ttime = cached.optLong("token_saving_tme");
			ssoResponse = cached.optJSONObject("sso_response");
		}
		catch (Exception ex)
		{
			LOG.log(".findCashedSsoParameters No valid cached SSO data found", true);
		}
		if (AuthenticationHandler.logAuthSecrets())
		{
			LOG.log(".findCashedSsoParameters findCashedSsoParameters:" + ttype + "/" + xyzToken + "/" + ssoResponse);
		}
		// Example with the default limit: an entry saved 171 minutes ago is out of date; one saved
		// 100 minutes ago passes on to the next checks.
		boolean outOfDate = checkSsoKeyTimestampExpiredAndLogIfNeeded(ttime, "AssoAuthenticator.findCashedSsoParameters");
		if (outOfDate || BaseUtils.isNull(xyzToken) || ssoResponse == null)
		{
			if (!outOfDate)
			{
				LOG.err("AssoAuthenticator.findCashedSsoParameters: data isn't complete:" + root);
			}
			return null;
		}

		// An entry saved under one token type is never used with another.
		XYZSessionTokenType cachedType = XYZSessionTokenType.byId(ttype);
		if (cachedType != sst.tokenType())
		{
			LOG.log(String.format("findCashedSsoParameters: current token TYPE %s doesn't match with cached %s", sst.tokenType(), cachedType));
			return null;
		}

		BigInteger apiToken = null;
		try
		{
			final byte[] encryptedData = Base64.decode(xyzToken, Base64.DEFAULT);
			// The saved flags pick the fallback or native wrapper before decryption; the decrypted
			// bytes are read as a non-negative BigInteger for comparison.
			final XYZSessionTokenEncryptionData encryptedObject = (XYZSessionToken.isFallBackEncrypted(tflags) ?
					XYZSessionTokenEncryptionData.createFallback(encryptedData) :
					XYZSessionTokenEncryptionData.createNative(encryptedData));
			XYZSessionTokenEncryptionData sstDecrypted = BaseClient.instance().securityProvider().decryptData(encryptedObject, XYZSessionTokenType.NONE);
			apiToken = new BigInteger(1, sstDecrypted.data());
		}
		catch (Throwable ex)
		{
			LOG.err(".findCashedSsoParameters", ex);
		}
		// If decoding or decryption throws, apiToken stays null and this comparison decides the
		// outcome.
		if (!BaseUtils.equals(apiToken, sst.token()))
		{
			LOG.log(String.format("findCashedSsoParameters: current token=\"%s\" doesn't match with cached with cached=\"%s\"", AuthenticationHandler.logAuthSecrets() ? sst.token() : "<hidden>", AuthenticationHandler.logAuthSecrets() ? apiToken : "<hidden>"));
			return null;
		}

		// Values are read back with optString, so every cached value returns as a string; a name
		// that fails to read is logged and skipped.
		Properties params = new Properties();
		final JSONArray ssoNames = ssoResponse.names();
		for (int i = 0; i < ssoNames.length(); i++)
		{
			try
			{
				final String name = ssoNames.getString(i);
				params.put(name, ssoResponse.optString(name));
			}
			catch (Exception ex)
			{
				LOG.err(ex);
			}
		}
		return params;
	}

	/**
	 * Removes only this holder's key from the stored JSON and writes the rest back; nothing
	 * happens when nothing is stored, and a parse error is only logged.
	 */
	public static void cleanupSsoParams(SsoRequestDataHolder ssoRequestDataHolder)
	{
		String root = Config.INSTANCE.cachedSsoParams();
		if (BaseUtils.isNull(root))
		{
			return;
		}
		try
		{
			JSONObject allParams = new JSONObject(root);
			allParams.remove(cacheKey(ssoRequestDataHolder));
			Config.INSTANCE.cachedSsoParams(allParams.toString());
		}
		catch (Exception ex)
		{
			LOG.err(ex);
		}
	}

	/**
	 * Key is the action name, an underscore, then the web-app SSO type's code name; e.g. action
	 * "portal" with code "pa" gives "portal_pa". The holder must carry a non-null
	 * ssoTypeForWebApps, since codeName is called on it.
	 */
	public static String cacheKey(SsoRequestDataHolder ssoRequestDataHolder)
	{
		return ssoRequestDataHolder.action().action() + "_" + ssoRequestDataHolder.ssoTypeForWebApps().codeName();
	}

	/** Determines SSO WebAPPs token has expired and returns true if it did
	 * @param savingTme should be in a way as {@code System.currentTimeMillis()}
	 */
	public static boolean checkSsoKeyTimestampExpiredAndLogIfNeeded(final long savingTme, final String tag)
	{
		// A savingTme of 0, or any time at least the limit ago, counts as expired; a future
		// savingTme gives a negative difference and counts as fresh.
		if (System.currentTimeMillis() - savingTme < WEB_APP_SSO_PARAMS_EXPIRY_TIME)
		{
			return false;
		}
		// The log shows whole hours, truncated: the 170-minute default prints "2 hours"; below one
		// hour minutes are shown instead.
		final long hours = TimeUnit.MILLISECONDS.toHours(WEB_APP_SSO_PARAMS_EXPIRY_TIME);
		final String waitTime = (hours == 0 ?
				TimeUnit.MILLISECONDS.toMinutes(WEB_APP_SSO_PARAMS_EXPIRY_TIME) + " minutes" :
				hours + " hours");
		LOG.log(String.format("%s:timestamp is older that %s, re-request", tag, waitTime));
		return true;
	}

	/**
	 * Performs one SSO attempt and returns a Properties holding a redirect from the AM session
	 * check, a parsed server reply, or an ERROR entry built from a non-200 status or an exception.
	 * In single-step mode one POST carries a locally made challenge and response; otherwise the
	 * server's "Challenge" is answered in a second POST on the same JSESSIONID. Any URL in the
	 * result is then extended with request pairs.
	 */
	public static Properties getSsoResult(SsoRequestDataHolder ssoRequestDataHolder, String login, XYZSessionToken sst, String accId, SsoAction action, String hardwareInfo, String accessType, boolean singleStepAuth, RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoTypeForWebApps)
	{
		Properties sso = null;
		final String ssoURL = ssoRequestDataHolder.ssoURL();

		Map pairs = getPairs(login, accId, action, hardwareInfo, accessType);
		String serverResponse = null, requestData = null;
		String challengeScript = null;

		try
		{
			//////////////////II. Log onto AMSSO/////////////////////////////////////////////////////
			challengeScript = isAMSSODataValid(ssoRequestDataHolder, action, accId);
			// A non-null value is a redirect URL for a still-valid AM session, used as the result
			// without contacting the SSO server.
			if (BaseUtils.isNotNull(challengeScript))
			{
				S.log("AssoAuthenticator.getSsoResult current SSO data is valid. Redirect URL: " + challengeScript);
				sso = new Properties();
				sso.put("URL", challengeScript);
				extendResultUrlIfNeeded(sso, pairs, ssoTypeForWebApps);
				return sso;
			}
			//////////////////III. Log onto SSO Server/////////////////////////////////////////////////////
			URL url = new URL(ssoURL);
			BigInteger R = sst.token();
			LOG.log(String.format(".getSsoResult SSO%s at ", singleStepAuth ? "(SingleStepAuth)":"") + url.toString() +
					(BaseUtils.isNotNull(hardwareInfo) ? " hardware_info=" + hardwareInfo : ""), true);

			// Permanent tokens are marked PST in the request; actions not allowing read-only
			// access are rejected here by an exception that ends up as an ERROR entry.
			if (sst.tokenType().isPermanentToken())
			{
				if (!action.allowRoAccess())
				{
					throw new Exception("Attempt to use SSO action in Read-Only mode! TokenType=" + sst.tokenType() + " Action:" + action);
				}

				pairs.put("stoken_type", "PST");
			}
			addHostedWebappIfNeeded(pairs, action);
			if (singleStepAuth)
			{
				addSingleStepParams(pairs, sst);
			}
			requestData = getQuery(pairs);

			if(Control.logAll() || AuthenticationHandler.logAuthSecrets())
			{
				LOG.log(ssoQueryToLog(singleStepAuth, requestData), true);
			}

			HttpURLConnection connection = getConnection(url, null);
			serverResponse = readResponseAndDisconnect(connection, requestData);

			// A non-200 status becomes an ERROR entry of response message and code, e.g.
			// "Forbidden 403".
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				sso = new Properties();
				sso.setProperty("ERROR", connection.getResponseMessage() + " " + connection.getResponseCode());
			}
			else
			{
				sso = readSsoResponse(serverResponse);
				// Two-step: the first reply carries the server challenge as hex;
				// getChallengeResponse hashes it with the token, the result is added as "response"
				// to the same pairs and posted again. Without a "Challenge" entry the first reply
				// is the result as is.
				if (!singleStepAuth)
				{
					challengeScript = sso.getProperty("Challenge");
					if (challengeScript != null)
					{
						String response = getChallengeResponse(new BigInteger(challengeScript, 16), R);
						pairs.put("response", response);
						requestData = getQuery(pairs);

						// reuse the JSESSIONID cookie of the first step
						HttpCookie cookie= IbCommonUtils.findSessionIdCookie(connection);

						if (cookie != null)
						{
							LOG.log("2-step response, reuse from 1-st step:" + cookie);
						}

						connection = getConnection(url, cookie != null ? cookie.getValue() : null);
						serverResponse = readResponseAndDisconnect(connection, requestData);

						sso = readSsoResponse(serverResponse);
						if (sso.getProperty("URL") == null)
						{
							LOG.err("Auth Error! ST,Ch,Resp: " + (AuthenticationHandler.logAuthSecrets() ? R.toString(16) : "<hidden>") + "," + challengeScript + "," + serverResponse);
						}
					}
				}
				else
				{
					sso = readSsoResponse(serverResponse);
					if (sso.getProperty("URL") == null)
					{
						LOG.err("Auth Error! ST,Ch,Resp: " + (AuthenticationHandler.logAuthSecrets() ? R.toString(16) : "<hidden>") + "," + pairs.get("challenge") + "," + serverResponse);
					}
				}
			}
		}
		catch (SAXParseException e)
		{
			sso = new Properties();
			sso.put("ERROR", "invalid SSO response: " + e.getMessage());
			LOG.err(ssoQueryToLog(singleStepAuth, requestData));
			LOG.err("SSO response:" + BaseUtils.notNull(serverResponse), e);
		}
		catch (Exception e)
		{
			LOG.err(ssoQueryToLog(singleStepAuth, requestData));
			LOG.err("getSsoResult error: " + e, e);

			sso = new Properties();
			sso.put("ERROR", e.toString());
		}

		// Any ERROR result, including non-200 statuses that threw nothing, logs the query and the
		// error text here.
		if (sso.containsKey("ERROR"))
		{
			LOG.err(ssoQueryToLog(singleStepAuth, requestData));
			LOG.err("URL connection Error: " + sso.getProperty("ERROR"));
		}

		extendResultUrlIfNeeded(sso, pairs, ssoTypeForWebApps);
		return sso;
	}

	/**
	 * Builds the log line for a query: the raw query only when auth-secret logging is on,
	 * otherwise the query after BaseUIUtil's user-mention masking for logs.
	 */
	public static String ssoQueryToLog(boolean singleStepAuth, String requestData)
	{
		final boolean logAuthSecrets = AuthenticationHandler.logAuthSecrets();
		return new StringBuilder().append(String.format("SSO Params%s: ", (singleStepAuth ? "(SingleStepAuth)" : ""))).append((logAuthSecrets ? requestData : BaseUIUtil.obfuscateUserMentionsForLog(requestData))).toString();
	}

	/**
	 * @return redirect URL string if SSO data is valid
	 */
	public static String isAMSSODataValid(SsoRequestDataHolder requestDataHolder, SsoAction action, String accId)
	{
		// Returns a redirect URL when the web view still holds a valid AM session. Runs only for
		// non-external browsers with a usable web view, actions using redirect, AM login services,
		// and when both the last loaded SSO URL and the auth_redirect URL are known. The web
		// view's cookies for that SSO URL become a JSON body posted to the redirect URL; only a
		// 302 with a non-empty Location yields a value, every other case null.
		if (requestDataHolder.browserType() != SsoActionBrowserType.EXTERNAL && GuardedWebView.isAvailableOrOld())
		{
			if (!action.useRedirect())
			{
				return null;
			}
			String ssoUrl = BaseClient.instance().lastLoadedSSOURL();
			String redirectUrl = requestDataHolder.ssoRedirectURL();

			if (BaseUtils.isNotNull(ssoUrl) && BaseUtils.isNotNull(redirectUrl) && SsoAction.isAMLoginService(action.service()))
			{
				String jsonParameters = prepareAMSSOCheckRequest(cookieData(CookieManager.getInstance().getCookie(ssoUrl)), action, accId);
				try
				{
					// Redirects are not followed so the 302 and its Location header stay visible
					// here.
					HttpURLConnection connection = createHTTPConnectionWithoutRedirects(new URL(redirectUrl), null);
					String response = readResponseAndDisconnect(connection, jsonParameters);
					int status = connection.getResponseCode();
					if (connection.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP)
					{
						final List<String> valueList = connection.getHeaderFields().get("Location");
						if (S.isNotNull(valueList))
						{
							String redirectURL = valueList.get(0);
							if (BaseUtils.isNotNull(redirectURL))
							{
								return redirectURL;
							}
							else
								LOG.err(".isAMSSODataValid redirect URL missed or empty");
						}
						else
							LOG.err(".isAMSSODataValid Location header was not found or empty");
					}
					else
					{
						LOG.err(".isAMSSODataValid unexpected service response. HTTP code: " + status + " response: " + response);
					}
				}
				catch (Exception e)
				{
					LOG.err(".isAMSSODataValid exception occured: " + e.getMessage());

				}
			}
		}
		return null;
	}

	public static void extendResultUrlIfNeeded(Properties sso, Map pairs, RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoTypeForWebApps)
	{
		String url = sso.getProperty("URL");
		if (BaseUtils.isNull(url) || BaseUtils.isNull(pairs))
		{
			return;
		}

		Uri uri = Uri.parse(url);
		StringBuilder adjustedUrl = new StringBuilder(url);
		Set<String> keys = pairs.keySet();
		for (String key : keys)
		{
			if (DO_NOT_EXTENDR_SSO_URL_PARAM.contains(key))
			{
				continue;
			}

			if (BaseUtils.isNull(uri.getQueryParameter(key)))
			{
				BaseUrlLogic.appendParam(adjustedUrl, key, (String)pairs.get(key));
			}

		}

	   if (ssoTypeForWebApps == null) //should be added for any URLs but for WebAPPs
	   {
		   BaseUrlLogic.appendAdidIfNeeded(adjustedUrl);
	   }

		// A changed length shows that something was appended, which is the only case logged.
		if (url.length() != adjustedUrl.length())
		{
			LOG.log(".extendResultUrlIfNeeded. URL extended. New URL is: " + adjustedUrl);
		}
		sso.put("URL", adjustedUrl.toString());
	}

	/**
	 * Builds the single-step challenge locally: a JSON challenge carrying a timestamp and random
	 * value, the token-derived response in hex, and the token type name. If the response cannot be
	 * made, no keys are added and the request goes out without them.
	 */
	public static void addSingleStepParams(Map pairs, XYZSessionToken sst)
	{
		final SingleStepStChallenge challenge = SingleStepStChallenge.newInstance();
		final String challengeStr = challenge.generateJson();
		BigInteger response = null;
		try
		{
			response = SingleStepStDataHolder.createSingleStepStResponse(sst.token(), challenge.timestamp(), challenge.randLong());
		}
		catch (Exception e)
		{
			LOG.err(e);
		}

		if (response != null)
		{
			if(s_simulateSingleStepFail.get())
			{
				LOG.warning(".addSingleStepParams: Simulate Single Step SSO authentication FAIL is ON(MOBILEPLAT-6714)");
				pairs.put("Challenge"/*simulate old logic*/, challengeStr);
			}
			else
			{
				pairs.put("challenge", challengeStr);
			}
			pairs.put("response", response.toString(16));
			pairs.put("stoken_type", String.valueOf(sst.tokenType().tokenName()));
		}
	}

	/**
	 * Only SsoAction.CRYPTO gets hostedWebapp=true.
	 */
	public static void addHostedWebappIfNeeded(Map pairs, SsoAction action)
	{
		if (BaseUtils.equals(action, SsoAction.CRYPTO))
		{
			pairs.put("hostedWebapp", "true");
		}
	}

	/**
	 * Connection for SSO server requests with browser-like User-Agent and Accept headers; an
	 * optional JSESSIONID is sent as a cookie. setDoOutput(true) together with the later body
	 * write makes the request a POST.
	 */
	public static HttpURLConnection getConnection(URL url, String p_jsessionId) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setDoOutput(true);

		//browser-like request headers
		c.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.5) Gecko/20091102 Firefox/3.5.5");
		c.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

		if (BaseUtils.isNotNull(p_jsessionId))
		{
			c.setRequestProperty("Cookie", "JSESSIONID=" + p_jsessionId);
		}

		return c;
	}

	/**
	 * Like getConnection but with a JSON content type and redirects off, used for the AM session
	 * check.
	 */
	public static HttpURLConnection createHTTPConnectionWithoutRedirects(URL url, String p_jsessionId) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/json");
		if (BaseUtils.isNotNull(p_jsessionId))
		{
			connection.setRequestProperty("Cookie", "JSESSIONID=" + p_jsessionId);
		}
		return connection;
	}

	/**
	 * Writes requestData as UTF-8, then reads the whole reply; readLine drops line breaks, so
	 * multi-line replies come back joined. The connection is disconnected even when writing or
	 * reading throws, and the exception propagates.
	 */
	public static String readResponseAndDisconnect(HttpURLConnection connection, String requestData) throws IOException
	{
		StringBuilder response = new StringBuilder();
		BufferedWriter writer = null;
		BufferedReader reader = null;
		try
		{
			writer = new BufferedWriter(new OutputStreamWriter(connection.getOutputStream(), "UTF-8"));
			writer.write(requestData);
			writer.flush();

			reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null)
			{
				response.append(line);
			}
		}
		finally
		{
			if (writer != null)
			{
				writer.close();
			}
			if (reader != null)
			{
				reader.close();
			}
			connection.disconnect();
		}

		return response.toString();
	}

	/**
	 * Builds the common request pairs. prod_user is added only when a paid username exists and
	 * differs from login ignoring case; service only when set. The action's extraParams are put
	 * last, so they override earlier keys of the same name, e.g. an extra "IB_LANG" replaces the
	 * locale value.
	 */
	public static Map getPairs(String login, String accId, SsoAction action, String hardwareInfo, String accessType)
	{
		Map pairs = new HashMap();

		pairs.put("user_name", login);
		if (BaseUtils.isNotNull(hardwareInfo))
		{
			pairs.put("hardware_info", hardwareInfo);
		}
		String pUser = BaseClient.instance().paidUsername();
		if(BaseUtils.isNotNull(pUser) && !S.equalsIgnoreCase(login, pUser))
		{
			pairs.put("prod_user", BaseClient.instance().paidUsername());
		}

		pairs.put("ACCESS_TYPE", accessType);
		pairs.put("acct_id", accId);

		if (BaseUtils.isNotNull(action.service()))
		{
			pairs.put("service", action.service());
		}

		pairs.put("action", action.action());
		pairs.put("client_app", clientAppInfo());
		pairs.put("IB_LANG", LanguageManager.getCurrentLocale().toString());

		Map p = action.extraParams();
		for(Object key: p.keySet())
		{
			pairs.put(key, p.get(key));
		}

		return pairs;

	}

	/**
	 * client_app value: a fixed prefix followed by the device's build id for external services.
	 */
	public static String clientAppInfo()
	{
		return "IBKRMOBILE_" + BaseDeviceInfo.instance().buildIdForExtSrv();
	}

	/**
	 * Joins pairs as name=value with '&', URL-encoding both in UTF-8; e.g. service "a b" gives
	 * "service=a+b". HashMap order is unspecified, so parameter order may vary between calls. Keys
	 * and values must be Strings for the casts to succeed.
	 */
	public static String getQuery(Map pairs) throws UnsupportedEncodingException
	{
		StringBuilder query = new StringBuilder();
		boolean first = true;
		for (Object o : pairs.keySet())
		{
			String name = (String) o;

			if (first)
			{
				first = false;
			}
			else
			{
				query.append("&");
			}
			query.append(URLEncoder.encode(name, "UTF-8"));
			query.append("=");
			query.append(URLEncoder.encode((String) pairs.get(name), "UTF-8"));
		}
		return query.toString();
	}

	/**
	 * Parses the XML reply with AssoResponseHandler, whose processedResponse supplies the
	 * Properties. The entity resolver feeds an empty source for every external entity so none is
	 * fetched. Malformed input throws SAXParseException, which getSsoResult handles separately.
	 */
	public static Properties readSsoResponse(String response) throws IOException, ParserConfigurationException, SAXException
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser saxParser = factory.newSAXParser();
		XMLReader xmlReader = saxParser.getXMLReader();
		// external entities are never resolved
		xmlReader.setEntityResolver(new EntityResolver()
		{
			@Override
			public InputSource resolveEntity(String publicId, String systemId)
			{
				return new InputSource(new StringReader(""));
			}
		});
		AssoResponseHandler handler = new AssoResponseHandler();
		xmlReader.setContentHandler(handler);
		StringReader reader = null;
		try
		{
			reader = new StringReader(response);
			xmlReader.parse(new InputSource(reader));
		}
		finally
		{
			if (reader != null)
			{
				reader.close();
			}
		}
		return handler.processedResponse();
	}

	/**
	 * Two-step response: SHA-1 over the challenge bytes then the token bytes, each passed through
	 * Util.trim, returned as unsigned hex without leading zeros. Returns null only if SHA-1 is
	 * unavailable.
	 */
	public static String getChallengeResponse(BigInteger S, BigInteger R)
	{
		String response = null;
		try
		{
			MessageDigest md;
			md = MessageDigest.getInstance("SHA-1");

			md.update(Util.trim(S.toByteArray()));
			md.update(Util.trim(R.toByteArray()));
			response = new BigInteger(1, md.digest()).toString(16);

		}
		catch (NoSuchAlgorithmException e)
		{
			LOG.err(e);
		}

		return response;
	}

	/**
	 * Returns true and clears the state only when the login subscription's current state is an
	 * uncancelled AssoAuthenticatorState for this same action object, compared by identity; false
	 * means the user cancelled or a request for another action replaced it, and callers drop the
	 * result.
	 */
	public static boolean checkStateAndClear(final SsoAction action)
	{
		final StatefullSubscription subscription = (StatefullSubscription) BaseClient.instance().loginSubscription();
		final StatefullSubscription.AbstractState state = subscription.currentState();
		if(state instanceof AssoAuthenticatorState)
		{
			AssoAuthenticatorState authenticatorState = ((AssoAuthenticatorState) state);
			if(!authenticatorState.cancelled() && authenticatorState.m_reqHolder.action() == action)
			{
				subscription.clearStateSync(authenticatorState);
				return true;
			}
		}
		return false;
	}

	public static DetailedErrorDialog createAccountManagementOpenFailDialog(Activity activity)
	{
		return createAccountManagementOpenFailDialog(activity, null);
	}

	/**
	 * Builds dialog 48 from s_errData; callback, if given, receives the DialogInterface when the
	 * dialog is dismissed.
	 */
	public static DetailedErrorDialog createAccountManagementOpenFailDialog(Activity activity, IBaseCallBack callback)
	{
		DetailedErrorDialog dialog = BaseUIUtil.createAdvErrorDialog(activity, 48, s_errData);
		if (callback != null)
		{
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialogInterface)
				{
					callback.done(dialogInterface);
				}
			});
		}
		return dialog;
	}

	/**
	 * Dialog text is built from forecastTraderLabel(false) on each call, independent of s_errData.
	 */
	public static DetailedErrorDialog createEventTraderOpenFailDialog(Activity activity)
	{
		return BaseUIUtil.createAdvErrorDialog(activity, 48,
				new AdvErrorDialogData(L.getString(
						R.string.FORECAST_TRADER_IS_NOT_SUPPORTED_AB,
						FeaturesHelper.ABStrings.forecastTraderLabel(false))));
	}

	/**
	 * Requests Links for the passed {@code linksRequestType} and opens browser for received SSO Link
	 * @param activity - UI activity for backgroung UI operations
	 * @param linksRequestType - type of the links to request
	 */
	public static void requestUrlViaLinksAndProcess(final Activity activity, final String linksRequestType)
	{
		// Uses only the first link of the requested type; a missing or empty list is logged and
		// dropped. The browser opens on the activity's UI thread with the link header as title.
		LinksCache.instance().requestLinks(linksRequestType, new ILinksProcessor()
		{
			@Override
			public void onLinks(final Map linksMap)
			{
				final List list = (List)linksMap.get(linksRequestType);
				if (list == null || list.isEmpty())
				{
					LOG.err(".requestUrlViaLinksAndProcess failed. No link received");
					return;
				}
				final LinkData linkData = (LinkData)list.get(0);
				final String url = linkData.url();
				final String header = linkData.header();
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						openBrowserForSSOLink(activity, url, header);
					}
				});
			}

			@Override
			public void fail(String reason)
			{
				LOG.err(".requestUrlViaLinksAndProcess cache request failed. reason = " + reason);
			}
		});
	}

	/**
	 * Open browser for SSO Link URL with default header
	 * @param context - Android UI context
	 * @param ssoLink - SSO Link URL as String
	 * @return true if the URL can be processed otherwise false
	 */
	public static boolean openBrowserForSSOLink(Context context, String ssoLink)
	{
		return openBrowserForSSOLink(context, ssoLink, null);
	}

	/**
	 * Open browser for SSO link
	 * @param context - Android UI context
	 * @param ssoLink - SSO Link URL as String
	 * @param header - custom header to displayed on UI in browser
	 * @return true if the URL can be processed otherwise false
	 */
	public static boolean openBrowserForSSOLink(Context context, String ssoLink, String header)
	{
		// Parses the link into an SsoAction; null means it could not be turned into one.
		final SsoAction ssoAction = SsoAction.createSsoAction(ssoLink, header);
		if (ssoAction != null)
		{
			final Activity activity = SharedBaseActivityLogic.topMostActivity();
			// When logged out but an activity is visible, the action is stored as the
			// OTHER_SSO_ACTION startup action and the stack collapses to the login activity; true
			// is returned in that case too.
			if (Control.instance().isLoggedIn())
			{
				LOG.log(".processSsoLinkClick handled SSO Link '" + ssoLink + "'");
				return openBrowser(context, ssoAction);
			}
			else if (activity != null)
			{
				AppStartupParamsMgr.StartupMode.OTHER_SSO_ACTION.setSsoAction(ssoAction);
				AppStartupParamsMgr.instance().appOpenParams(null, Collections.singletonMap("otherSSOAction", (Map)null));
				SharedFactory.getStackCollapser().collapseTo(activity, SharedFactory.getClassProvider().getLoginActivity(), null);
				return true;
			}
			else
			{
				LOG.err(".openBrowserForSSOLink can't process SSO link. User is not logged in and top activity was not found");
			}
		}
		else
		{
			LOG.err(".openBrowserForSSOLink: failed to open Link'" + ssoLink + "'");
		}
		return false;
	}

	/** Opens BROWSER 'Cmplete Application' via SSO or via HTTPS */
	public static void openCompleteApplicationSsoOrHttpsUrl(final Context context)
	{
		// APP_COMPLETE is used when defined: a non-null plain URL opens directly with its extra
		// params appended, otherwise the action goes through SSO. When undefined, one of two
		// pending-account completion actions is chosen by allowOpenPlusPend and opened via SSO.
		final SsoAction ssoAction = SsoAction.APP_COMPLETE;
		if (ssoAction.isDefined())
		{
			if (LOG.extLogEnabled())
			{
				LOG.log(String.format(".openCompleteApplicationSsoOrHttpsUrl: using %s to 'Complete Application'", ssoAction));
			}
			final String ssoUrl = ssoAction.url();
			if (BaseUtils.isNotNull(ssoUrl))
			{
				final StringBuilder builder = new StringBuilder(ssoUrl);
				BaseClient.instance().openUrl(BaseUrlLogic.appendParams(builder, ssoAction.extraParams()).toString(), true);
			}
			else
			{
				AssoAuthenticator.openBrowser(context, ssoAction);
			}
		}
		else
		{
			final SsoAction ssoActionFB;
			if (Control.instance().allowedFeatures().allowOpenPlusPend())
				ssoActionFB = SsoAction.PEND_ACC_COMPLETE_HSBC_APPLICATION;
			else
				ssoActionFB = SsoAction.PEND_ACC_COMPLETE_IB_APPLICATION;

			if (LOG.extLogEnabled())
			{
				LOG.log(String.format(": using %s to 'Complete Application'", ssoActionFB));
			}
			AssoAuthenticator.openBrowser(context, ssoActionFB);
		}
	}

	/**
	 * Shared result handler. A cleared or replaced state turns any result into errorCallback with
	 * "Auth cancelled by user". Otherwise, on the UI thread, success goes to urlCallback; failure
	 * logs, sets s_errData, opens the contact-us failover for CONTACT_US or dialog 48 elsewhere,
	 * then calls errorCallback.
	 */
	public static void onParamsReceived(final SsoRequestDataHolder ssoRequestDataHolder, final Properties sso, final IOpenUrlCallback urlCallback, final IErrorCallback errorCallback)
	{
		if (!checkStateAndClear(ssoRequestDataHolder.action()))
		{
			errorCallback.error("Auth cancelled by user");
			return;
		}
		final String errorMsg = sso.getProperty("ERROR");
		final String url = sso.getProperty("URL");

		final String errorMsgCopy = BaseUtils.isNotNull(errorMsg) ? errorMsg : L.getString(R.string.MISSING_URL);

		final SsoAction action = ssoRequestDataHolder.action();

		BaseTwsPlatform.invokeInUIThread(new Runnable()
		{
			public void run()
			{
				if (s_toast != null)
				{
					s_toast.cancel();
				}
				// Example: {URL: u} succeeds; {URL: u, ERROR: e} fails with e; {} fails with the
				// MISSING_URL text.
				if (errorMsg == null && url != null)
				{
					LOG.log(".onParamsReceived Account management auth done. openUrl: " + url, true);
					urlCallback.callback(url);
					// Opening recurring investments also resets RecurringInvestmentManager and
					// sends a telemetry event.
					if(BaseUtils.equals(SsoAction.RECURR_INV.action(), action.action()))
					{
						RecurringInvestmentManager.instance().cleanup();
						Control.instance().getTelemetryManager().sendRecurringInvestmentsOpenEvent();
					}
				}
				else
				{
					final String msg = "Failed to access to account management:" + errorMsgCopy;
					LOG.err(msg);
					s_errData = new AdvErrorDialogData(L.getString(R.string.ACCOUNT_MANAGEMENT_ACCESS_FAILED));

					final StatefullSubscription subscription = (StatefullSubscription) BaseClient.instance().loginSubscription();
					if (SsoAction.CONTACT_US == action) //anyway failover dialog exist for CU action.
					{
						subscription.openFailoverContactUs();
					}
					else
					{
						Activity activity = subscription.activity();
						if (activity == null) // can be there on Login screen
						{
							activity = SharedFactory.topMostActivity();
						}
						if (activity != null)
						{
							activity.showDialog(48);
						}
						else
						{
							LOG.err(".onParamsReceived Account management access failed dialog can't be shown. Activity was not found");
						}
					}
					errorCallback.error(msg);
				}
			}
		});
	}

	/** Splits a cookie header value into name/value pairs */
	public static Map cookieData(String cookies)
	{
		// Example: "XYZAB=abc; USERID=42; flag" gives XYZAB to "abc" and USERID to "42"; a part
		// without '=' is skipped, names and values are trimmed. A null header gives an empty map.
		Map data = new HashMap();
		if (BaseUtils.isNotNull(cookies))
		{
			String[] cookieList = cookies.split(";");
			for (String cookie : cookieList)
			{
				String[] pair = cookie.split("=");
				if (pair.length >= 2)
				{
					String name = pair[0].trim();
					String value = pair[1];
					data.put(name, value != null ? value.trim() : null);
				}
			}
		}
		return data;
	}

	/**
	 * @return JSON request checking the current AM SSO session or null if any parameter is missing
	 */
	public static String prepareAMSSOCheckRequest(Map cookies, SsoAction action, String accId)
	{
		// Mandatory fields are checked in order: XYZAB cookie, service, USERID cookie, account id
		// and action name; the first missing one is logged and null returned. partnerID is
		// optional.
		String sid = (String) cookies.get("XYZAB");
		if (BaseUtils.isNull(sid))
		{
			LOG.err(".prepareAMSSOCheckRequest can't compose request. Param: XYZAB was not found");
			return null;
		}
		String service = action.service();
		if (BaseUtils.isNull(service))
		{
			LOG.err(".prepareAMSSOCheckRequest can't compose request. Param: service is null");
			return null;
		}
		String uid = (String) cookies.get("USERID");
		if (BaseUtils.isNull(uid))
		{
			LOG.err(".prepareAMSSOCheckRequest can't compose request. Param: USERID was not found");
			return null;
		}
		if (BaseUtils.isNull(accId))
		{
			LOG.err(".prepareAMSSOCheckRequest can't compose request. Param: acct_id is null");
			return null;
		}
		String actionName = action.action();
		if (BaseUtils.isNull(actionName))
		{
			LOG.err(".prepareAMSSOCheckRequest can't compose request. Param: action is null");
			return null;
		}
		String clientApp = clientAppInfo();
		String language = LanguageManager.getCurrentLocale().toString();
		String partnerId = (String) cookies.get("partnerID");
		JSONObject request = new JSONObject();
		try
		{
			request.put("sid", sid);
			request.put("service", service);
			request.put("uid", uid);
			request.put("acct_id", accId);
			request.put("action", actionName);
			request.put("client_app", clientApp);
			request.put("IB_LANG", language);
			if (BaseUtils.isNotNull(partnerId))
			{
				request.put("partnerID", partnerId);
			}
			return request.toString();
		}
		catch (JSONException e)
		{
			LOG.err(".prepareAMSSOCheckRequest can't compose request", e);
			return null;
		}
	}

	public static class SsoUrlOpenBrowserAction implements ISsoResponseListener
	{
		@Override
		public void onParamsReceived(final SsoRequestDataHolder ssoRequestDataHolder, final Properties sso)
		{
			AssoAuthenticator.onParamsReceived(ssoRequestDataHolder, sso, new IOpenUrlCallback()
					{
						@Override
						public void callback(String url)
						{
							// EVENT_TRADER URLs are not opened directly: the URL is stored on the
							// login listener as the one to open on login and a logout is started;
							// other actions open in the browser with the holder's header.
							SsoAction action = ssoRequestDataHolder.action();
							if(BaseUtils.equals(action, SsoAction.EVENT_TRADER))
							{
								LOG.log("open SSO EVENT_TRADER, do logout and keep tokens", true);
								ILoginListener listener = SharedFactory.getClient().loginSubscription();
								listener.setUrlToOpenOnLogin(new RestWebAppDataHolder().baseUrl(url).allowNavigateInExtBrowser(true).ssoAction(action));
								listener.doLogout(true);
							}
							else
							{
								BaseClient.instance().openUrl(url, false, ssoRequestDataHolder.header(), action.allowNavigationToExternal(), action);
							}
						}
					},
					new IErrorCallback()
					{
						@Override
						public void error(String errorMsg)
						{
							LOG.err(".SsoUrlOpenBrowserAction.onParamsReceived Error: " + errorMsg);
						}
					}
			);
		}
	}

	/**
	 * Passes the SSO URL to the callback as a RestWebAppDataHolder marked to skip SSO
	 * authentication, with external navigation off; on any error, including cancellation, the
	 * callback receives null.
	 */
	public static class SsoRestWebAppParamsListener implements ISsoResponseListener
	{
		public final IRestWebAppDataHolderCallback m_callback;

		public SsoRestWebAppParamsListener(IRestWebAppDataHolderCallback callback)
		{
			m_callback = callback;
		}

		@Override
		public void onParamsReceived(final SsoRequestDataHolder ssoRequestDataHolder, final Properties sso)
		{
			AssoAuthenticator.onParamsReceived(ssoRequestDataHolder, sso, new IOpenUrlCallback()
					{
						@Override
						public void callback(String url)
						{
							final RestWebAppDataHolder holder = new RestWebAppDataHolder().ssoAction(ssoRequestDataHolder.action()).skipSsoAuthentication(true)
									.baseUrl(url)
									.allowNavigateInExtBrowser(false);
							m_callback.callback(holder);
						}
					},
					new IErrorCallback()
					{
						@Override
						public void error(String errorMsg)
						{
							LOG.err(".SsoRestWebAppParamsListener.onParamsReceived Error: " + errorMsg);
							m_callback.callback(null);
						}
					}
			);
		}
	}

	public static class SessionIdRequesterAction implements ISsoResponseListener
	{
		@Override
		public void onParamsReceived(SsoRequestDataHolder ssoRequestDataHolder, Properties sso)
		{
			// Cancelled or replaced requests are dropped silently.
			if (!checkStateAndClear(ssoRequestDataHolder.action()))
				return;

			final Activity act = SharedFactory.topMostActivity();
			if (act != null)
			{
				final String url = sso.getProperty("URL");
				if (url != null)
				{
					final Uri uri = Uri.parse(url);
					// The class provider builds the intent from the URL; a null intent is only
					// logged.
					Intent ibkeyIntent = SharedFactory.getClassProvider().getIbKeySIdEnableUserActivity(act, uri);
					if (ibkeyIntent != null)
					{
						ibkeyIntent.putExtra("open_in_root", true);
						BaseUIUtil.startActivitySafe(act, ibkeyIntent);
					}
					else
					{
						LOG.err(".SessionIdRequesterAction.onParamsReceived Could not start IB Key/Enable User via Session Id from aTWS because URL returned by SSO is lack of Session Id.");
					}
				}
				else
				{
					LOG.err(".SessionIdRequesterAction.onParamsReceived Could not start IB Key/Enable User via Session Id from aTWS because URL returned by SSO is missing.");
				}
			}
			else
			{
				LOG.err(".SessionIdRequesterAction.onParamsReceived Could not start IB Key/Enable User via Session Id from aTWS because"
						+"\"top most\" Activity was not found");
			}
		}
	}

	/**
	 * Hourglass state driving a request: one static instance is reused, its holder swapped by
	 * getInstance. doAction runs authentication on a lazily started HandlerThread; the cancel
	 * callback marks the state cancelled and clears it, which makes checkStateAndClear reject the
	 * late result.
	 */
	public static class AssoAuthenticatorState extends StatefullSubscription.HourglassState
	{
		public static AssoAuthenticatorState s_instance;
		public SsoRequestDataHolder m_reqHolder;
		public Handler m_handler;
		public boolean m_cancelled;

		public AssoAuthenticatorState(final StatefullSubscription subscription, SsoRequestDataHolder reqHolder)
		{
			// HourglassState is an inner class, so the subscription is passed as its enclosing
			// instance.
			subscription.super(true);
			cancelCallback(new Runnable()
			{
				@Override
				public void run()
				{
					m_cancelled = true;
					subscription.clearStateSync(AssoAuthenticatorState.this);
				}
			});
			m_reqHolder = reqHolder;
		}

		/**
		 * Reuses the instance for a new holder: clears cancellation and removes this state from
		 * the subscription, so a still-running request for another action fails
		 * checkStateAndClear.
		 */
		public final void reset(StatefullSubscription subscription, SsoRequestDataHolder reqHolder)
		{
			m_reqHolder = reqHolder;
			m_cancelled = false;
			subscription.clearStateSync(this);
		}

		@Override
		public void doAction()
		{
			// doAction creates the worker thread only on first use and keeps it; as the instance
			// is static, later requests share it.
			if (m_handler == null)
			{
				initHandler();
			}
			// Pending messages are dropped so only the latest request runs; handleMessage reads
			// m_reqHolder when it runs, not when queued.
			m_handler.removeCallbacksAndMessages(null);
			m_handler.sendMessage(Message.obtain());
		}

		@Override
		public Dialog createDialog()
		{
			// No dialog when the holder does not ask for an hourglass.
			return m_reqHolder.showHourGlass() ? super.createDialog() : null;
		}

		/**
		 * Returns the one shared instance, creating it on first use or resetting it to reqHolder;
		 * the login subscription must be a StatefullSubscription for the cast.
		 */
		public static AssoAuthenticatorState getInstance(SsoRequestDataHolder reqHolder)
		{
			final StatefullSubscription subscription = (StatefullSubscription) BaseClient.instance().loginSubscription();
			if (s_instance == null)
			{
				s_instance = new AssoAuthenticatorState(subscription, reqHolder);
			}
			else
			{
				s_instance.reset(subscription, reqHolder);
			}
			return s_instance;
		}

		public final void initHandler()
		{
			final HandlerThread ssoWorkerThread = new HandlerThread("AssoAuthenticatorWorker");
			ssoWorkerThread.start();
			m_handler = new Handler(ssoWorkerThread.getLooper())
			{
				@Override
				public void handleMessage(Message msg)
				{
					AssoAuthenticator.runAuthentication(m_reqHolder);
				}
			};
		}

		public boolean cancelled()
		{
			return m_cancelled;
		}
	}

	/**
	 * Receives the authenticated URL; onParamsReceived calls it on the UI thread.
	 */
	public interface IOpenUrlCallback
	{
		void callback(String url);
	}

	/**
	 * Receives the error message for a failed or cancelled request.
	 */
	public interface IErrorCallback
	{
		void error(String errorMsg);
	}

	/**
	 * Receives the web-app holder, or null when SSO failed or was cancelled.
	 */
	public interface IRestWebAppDataHolderCallback
	{
		void callback(RestWebAppDataHolder holder);
	}

}
