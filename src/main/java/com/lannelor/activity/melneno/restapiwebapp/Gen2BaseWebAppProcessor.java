/*
 * Runs a WebView that hosts a web app for a screen backed by a subscription. setupWebView sets up
 * the WebView before loadWebViewData loads a URL: it applies settings, installs the nested
 * WebViewClient, a chrome client and a download listener, and registers the $app and $blobSupport
 * JavaScript bridges. Page callbacks from the WebViewClient reach onLoadingStarted and
 * onLoadingFinished, which use m_loaded and m_loadingErrorCode to inject parameters once per load
 * and to reveal the UI, either at once or when the page posts a ready message. Messages from the
 * page go through the $app bridge to the subscription, and replies come back as javascript:
 * expressions run on the UI thread. Most methods first check m_contextProvider, which destroy
 * clears.
 */
package com.lannelor.activity.melneno.restapiwebapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.lannelor.activity.base.IWebAppBackButtonProcessor;
import com.lannelor.activity.melneno.IAccountChooserContextProvider;
import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.app.ADeviceInfo;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ui.component.GuardedWebView;
import com.lannelor.shared.ui.component.IPrivacyModeHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.MobileTool;
import com.lannelor.shared.util.TwsLinkUtil;
import com.lannelor.shared.util.TwsThemeUtils;
import com.lannelor.shared.util.WebHtmlUtil;
import com.lannelor.shared.web.DownloadManagerMediator;
import com.lannelor.shared.web.DynamicWebAppParams;
import com.lannelor.shared.web.IGen2WebappProcessor;
import com.lannelor.shared.web.JSInjector;
import com.lannelor.shared.web.WebChromeClientWithInjections;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import control.Control;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.Base64;
import utils.BaseLinkUtil;
import utils.BaseUrlLogic;
import utils.NamedLogger;
import utils.S;
import utils.StringUtils;

import melneno.BaseWebChromeClient;
import melneno.WebAppType;
import melneno.WebDrivenUrlHolder;

public class Gen2BaseWebAppProcessor implements IGen2WebappProcessor, DownloadManagerMediator.IDownloadMediatorHelper {
	@SuppressWarnings("unused")
	public class Gen2BaseWebappBridge {

		/**
		 * Debounce flag for handleURLOpen: true from the first accepted open until the delayed
		 * reset on the main looper clears it.
		 */
		public final AtomicBoolean m_urlOpenLatch = new AtomicBoolean();
		/**
		 * Extra options and params set by jsInterfacesMap from the processor's unmodifiable maps;
		 * either may be null, and the collect methods then skip them.
		 */
		public Map m_extraOptions;
		public Map m_extraParams;

		public void extraOptions(Map extraOp) {
			m_extraOptions = extraOp;
		}

		public void extraParams(Map extraP) {
			m_extraParams = extraP;
		}

		/**
		 * Called by page script; the returned JSON text is the mandatory options merged with the
		 * extra options, and the user name is masked only in the log line, never in the returned
		 * value.
		 */
		@JavascriptInterface
		public final String requestedOption() {
			final Map optionsMap = collectRequestedOptionsMap();
			final JSONObject objToptions = JSInjector.mapToJSON(optionsMap, logger());
			final String requestedOptions = objToptions.toString();
			if (logger().logAll()) {
				logger().log(".Gen2BaseWebappBridge.requestedOption data = " + obfuscateUserName(requestedOptions));
			}
			return requestedOptions;
		}

		/**
		 * Same as requestedOption but for params; with no extras on a non-daily, non-dev build
		 * this returns "{}".
		 */
		@JavascriptInterface
		public final String requestedParam() {
			final Map paramsMap = collectRequestedParamsMap();
			final JSONObject objToParams = JSInjector.mapToJSON(paramsMap, logger());
			final String requestedParams = objToParams.toString();
			if (logger().logAll()) {
				logger().log(".Gen2BaseWebappBridge.requestedParam data = " + obfuscateUserName(requestedParams));
			}
			return requestedParams;
		}

		/**
		 * Web app sends a JSON message to the native subscription
		 *
		 * @param rawData message from web app
		 */
		@JavascriptInterface
		public void sendJSON(String rawData) {
			// The user name is masked before logging because the raw message may contain it.
			if (Control.logAll()) {
				m_logger.log(".Gen2BaseWebappBridge.sendJSON rawData: " + (BaseUtils.isNotNull(rawData) ? obfuscateUserName(rawData) : "empty string"), WebDrivenFragment.DEBUG_WEB_APPS);
			}
			// handleSpecificWebappMessages always returns false, so every message, including
			// "ready", still reaches the subscription; rawData that fails BaseUtils.isNotNull is
			// forwarded without any parsing attempt.
			if (!BaseUtils.isNotNull(rawData) || !handleSpecificWebappMessages(rawData)) {
				sendToNativeAppInt(rawData);
			}
		}

		/**
		 * Web app uses this bridge to send an http request via the subscription.
		 *
		 * @param httpRequestParams JSON with the request parameters
		 */
		@JavascriptInterface
		public void nativeHttpRequest(final String httpRequestParams) {
			// Requests are dropped without a log entry when the params or the provider are null;
			// only a missing subscription is logged.
			if (httpRequestParams != null) {
				final IWebDrivenContextProvider provider = m_contextProvider;
				if (provider != null) {
					final WebDrivenSubscription subscription = provider.subscription();
					if (subscription != null) {
						subscription.httpRequest(httpRequestParams);
					} else {
						m_logger.err(".Gen2BaseWebappBridge.nativeHttpRequest failed due null subscription");
					}
				}
			}
		}

		/**
		 * Opens the url; further requests are ignored for 350 ms after each one.
		 *
		 * @param url to open
		 */
		@JavascriptInterface
		public void handleURLOpen(String url) {
			// getAndSet makes the check and the claim one atomic step, so two page calls racing on
			// bridge threads cannot both open. For example, calls at 0 ms and 200 ms open once,
			// and a call at 400 ms opens again, because the reset runs 350 ms after the first open
			// is posted.
			if (!m_urlOpenLatch.getAndSet(true)) {
				BaseUIUtil.invokeInUiThreadIfNeeded(() -> {
					BaseClient.instance().openUrl(url);
					new Handler(Looper.getMainLooper()).postDelayed(() -> m_urlOpenLatch.set(false), 350);
				});
			}
		}


		/**
		 * Base options sent to every page. Keys added later override earlier ones, so the
		 * DynamicWebAppParams entries can replace the fixed keys above them, and
		 * collectRequestedOptionsMap lets extra options override all of them.
		 */
		public Map mandatoryOptionsMap() {
			final Map m = new HashMap<>();
			m.put("englishNumbers", Boolean.TRUE);
			m.put("platform", "android");
			m.put("fontSize", BaseUIUtil.webViewDefaultFontSize());
			m.put("language", getCurrentAppLangAndRegion());

			final IWebDrivenContextProvider provider = m_contextProvider;
			if (provider != null) {
				final WebDrivenSubscription subscription = provider.subscription();
				final Activity activity = provider.activity();
				// With a provider, the dynamic params are built from its activity, which may be
				// null; without a provider the application context is used instead.
				m.putAll(DynamicWebAppParams.asNameValueMap(activity));
				m.put("privacyMode", subscription != null && subscription.privacyModeSupport() && activity instanceof IPrivacyModeHolder
						? ((IPrivacyModeHolder) activity).privacyMode()
						: false); // privacyMode is always sent, false when it's not supported by the holder
				// SSO data is added only for providers that handle SSO and only when the stored
				// REUTERS2 response is valid; otherwise the page gets no userid or header, and the
				// gap is only logged.
				if (provider.handlesSSO()) {
					final RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoType = RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
					final RestWebAppSsoParamsMgr.SsoResponseParamsHolder responseParamsHolder = RestWebAppSsoParamsMgr.getSSOResponseHolder(ssoType);
					if (responseParamsHolder.isValid()) {
						m.put("userid", responseParamsHolder.userId());
						
						final Map header = new HashMap<>();
						header.put("X-XYZAB", responseParamsHolder.xyzabToken());
						header.put("X-USERID", responseParamsHolder.userId());
						// The user-name header is optional and is left out when
						// BaseUrlLogic.userName() fails isNotNull, while the token, user id and
						// service headers are always present once the holder is valid.
						if (BaseUtils.isNotNull(BaseUrlLogic.userName())) header.put("X-USERNAME", BaseUrlLogic.userName());
						header.put("X-SERVICE", ssoType.ssoAction().action());
						m.put("header", header);
					} else {
						logger().err(".SSOGen2WebappBridge.mandatoryOptionsMap can't add option userid due ssoResponseParamsHolder is invalid");
					}
				}
			} else {
				m.putAll(DynamicWebAppParams.asNameValueMap(TwsApp.instance().getApplicationContext()));
			}
			return m;
		}

		public Map mandatoryParamsMap() {
			final Map<String, Boolean> m = new HashMap<>();
			// The extLogs flag is sent only on daily or dev builds, so release builds start from
			// an empty map.
			if (ADeviceInfo.isDailyOrDev()) m.put("extLogs", Boolean.TRUE);
			return m;
		}

		/**
		 * Builds a fresh map on each call, so changes to the returned map do not touch the extras.
		 */
		public final Map collectRequestedOptionsMap() {
			final Map m = mandatoryOptionsMap();
			if (!BaseUtils.isNull(m_extraOptions)) m.putAll(m_extraOptions);
			return m;
		}

		public final Map collectRequestedParamsMap() {
			final Map m = mandatoryParamsMap();
			if (!BaseUtils.isNull(m_extraParams)) m.putAll(m_extraParams);
			return m;
		}

		/**
		 * Builds the value of the "language" option. A locale of en and US gives "en_US", and a
		 * locale with an empty country gives "en". When LanguageManager reports Hebrew the
		 * language part is replaced with "he" whatever code the Locale holds.
		 */
		public String getCurrentAppLangAndRegion(){
			final Locale curLocale = LanguageManager.getCurrentLocale();
			String lang = curLocale.getLanguage();
			final String region = curLocale.getCountry();
			if (LanguageManager.isHebrew()) {
				lang = "he";
			}
			return BaseUtils.isNotNull(region) ? lang + "_" + region : lang;
		}
	}

	public class WebViewClient extends android.webkit.WebViewClient {

		/**
		 * Data provider handed to TwsLinkUtil.openTwsLink; both of its methods return null, so
		 * link handling gets no display rules or title from this client.
		 */
		public final MobileTool.IMobileToolDataProvider m_dataProviderStub = new MobileTool.IMobileToolDataProvider() {
			@Override
			public List getDisplayRules() {
				return null;
			}

			@Override
			public String getTitle() {
				return null;
			}
		};

		/**
		 * Page callbacks act only while a provider and its subscription exist and the subscription
		 * reports subscribed; missing pieces are logged as warnings and block processing.
		 */
		public final boolean processingAllowed() {
			boolean processingAllowed = true;
			if (m_contextProvider == null) {
				logger().warning(".processingAllowed Context provider missed");
				processingAllowed = false;
			} else {
				final BaseSubscription subscription = m_contextProvider.subscription();
				if (subscription == null) {
					logger().warning(".processingAllowed Context subscription missed");
					processingAllowed = false;
				} else {
					processingAllowed = subscription.subscribed();
				}
			}
			return processingAllowed;
		}

		@Override
		public void onPageStarted(WebView view, final String url, Bitmap favIcon) {
			final String urlForLogging = getUrlForLogging(url);
			logger().log(".onPageStarted URL: " + urlForLogging + ((m_loadingErrorCode != null) ? " with HTTP error: " + m_loadingErrorCode : ""));
			// Resets m_loaded through resetLoading, so the next onPageFinished counts as a first
			// finish again.
			if (processingAllowed()) onLoadingStarted();
			super.onPageStarted(view, url, favIcon);
		}

		@Override
		public void onPageFinished(WebView view, final String url) {
			final String urlForLogging = getUrlForLogging(url);
			logger().log(".onPageFinished URL: " + urlForLogging + ((m_loadingErrorCode != null) ? " with HTTP error: " + m_loadingErrorCode : ""));
			super.onPageFinished(view, url);
			// Nothing past logging and the superclass call runs when processing is not allowed, so
			// m_loaded stays as it was and the UI is not revealed.
			if (processingAllowed()) {
				if (m_loadingErrorCode == null) {
					IWebDrivenContextProvider melnenoHandler = m_contextProvider;
					if (melnenoHandler != null) {
						final WebDrivenSubscription subscription = melnenoHandler.subscription();
						if (subscription != null) {
							// The handshake is sent on finish only for web app types that talk to
							// the server and only if it has not gone out yet; the subscription is
							// then told which page finished, with its URL decoded.
							if (m_contextProvider.webappType().iServerInteraction() && !subscription.isHandshakeSent()) {
								m_contextProvider.sendHandshakeIfNeeded();
							}
							subscription.onPageFinished(S.safeDecodeURL(url, logger()));
						}
					}
				} else{
					// On a load error in the dark theme the error page's body text is set to
					// white; this runs only when the view exists and its context reports the dark
					// theme.
					if (view != null && TwsThemeUtils.isDarkTheme(view.getContext())) {
						BaseTwsPlatform.invokeInUIThread(() ->
								JSInjector.makeInjections(view,
														  Collections.singletonList("document.body.style.color = \"white\""), // readable text on an http error page in the dark theme
														  Optional.empty(),
														  Optional.of(logger())), 100);
					}
				}
				// Reached for both outcomes, success and error, and passes the error code, which
				// becomes m_httpErrorCode on the first finish after a load starts.
				onLoadingFinished(m_loadingErrorCode);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			final Uri uri = request.getUrl();
			// A null result from overrideUrlLoading hands the decision to the default
			// WebViewClient handling.
			final Boolean res = overrideUrlLoading(uri);
			return res != null ? res : super.shouldOverrideUrlLoading(view, request);
		}
		
		/**
		 * Hosts are matched exactly against Uri.getHost(), so "play.google.com" matches but a
		 * subdomain or a host with a different case does not.
		 */
		public List forcedToOpenExternally() { return s_forcedToOpenExternally; }

		/**
		 * This callback will be invoked for each request to load an url.
		 * @return "null" means default handling, false tells webView that it can
		 * load the url as usual, true tells webView to do nothing, e.g. we open
		 * an external browser or app that will handle the url.
		 */
		public final Boolean overrideUrlLoading(Uri uri) {
			// Outcomes in order: no provider returns false so the WebView loads it; no activity
			// returns null; SSO scheme links are handed off; TWS links handled by openTwsLink
			// return true; blob links, and http or https links to hosts not in the forced list,
			// return false; a forced host opens externally; web app storage links stay in the
			// view; anything else is tried externally.
			final IWebDrivenContextProvider provider = m_contextProvider;
			if (provider == null) return Boolean.FALSE;
			final Activity activity = provider.activity();
			if (activity == null) {
				logger().err(".WebViewClient.shouldOverrideUrlLoading: can't get activity to start dialer");
				return null;
			}
			final String urlString = uri.toString();
			// With an SSO base URL and a logged-in session the authenticator handles the link;
			// otherwise the text after the link's first six characters is appended to the portal
			// login URL and opened through BaseClient.
			if (BaseLinkUtil.isSSOLink(uri.getScheme())) {
				// special case for SSO link
				if (BaseUtils.isNotNull(BaseClient.instance().ssoBaseUrl()) && Control.instance().isLoggedIn()) {
					return AssoAuthenticator.openBrowserForSSOLink(activity, urlString);
				} else {
					final String url = "https://portal.example/sso/Login?" + urlString.substring(6);
					return BaseClient.instance().openUrl(url, true);
				}
			}
			String res = TwsLinkUtil.openTwsLink(activity, uri, getMobileToolDataProvider());
			if (res == null) {
				// special tws link was processed
				return Boolean.TRUE;
			}
			boolean retVal = false;
			final String scheme = uri.getScheme();
			if (BaseLinkUtil.isBlobLink(scheme)) {
				return Boolean.FALSE;
			}
			if (BaseLinkUtil.isHTTPLink(scheme) || BaseLinkUtil.isHTTPSLink(scheme)) {
				// For a forced host such as play.google.com the activity is finished only when the
				// external open succeeded, through the web app's own finish path when the activity
				// provides one. If opening throws, the error is logged and control falls through
				// to the checks below.
				if (forcedToOpenExternally().stream().anyMatch(x-> x.equals(uri.getHost()))){
					try {
						retVal = BaseUIUtil.openUrlExternallyIfPossible(activity, uri, logger());
						if (retVal) {
							if (activity instanceof IWebAppBackButtonProcessor) {
								((IWebAppBackButtonProcessor) activity).finishWebAppActivity();
							} else {
								activity.finish();
							}
						}
						return retVal;
					} catch (Throwable e) {
						logger().err(String.format("failed to open \"%s\" externally", uri), e);
					}
				} else {
					return Boolean.FALSE;
				}
			}
			// Links into the web app's local storage are never sent outside and load in the
			// WebView.
			if (SharedPersistentStorage.instance().isLinkToWebAppStorage(uri)) {
				logger().err(String.format("Gen2BaseWebAppProcessor '%s' can't be opened externally", uri));
				return Boolean.FALSE;
			}
			if (logger().extLogEnabled()) {
				final String urlForLogging = m_contextProvider.webAppProcessor().getUrlForLogging(urlString);
				logger().log(".WebViewClient.overrideUrlLoading: request " + urlForLogging + " overridden");
			}
			try {
				// A failed external open returns null rather than false, which gives the default
				// handling a chance.
				return BaseUIUtil.openUrlExternallyIfPossible(activity, uri, logger());
			} catch (Throwable e) {
				logger().err(String.format("failed to open \"%s\" externally", uri), e);
				return null;
			}
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			// An error is recorded only while view.getOriginalUrl() is null. The code stays set
			// until loadWebViewDataInt clears it before the next load, and onPageFinished reads it
			// to choose between success handling and the error path.
			if (view.getOriginalUrl() == null) {
				m_loadingErrorCode = error.getErrorCode();
			}
		}

		@Override
		public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
			super.onReceivedHttpError(view, request, errorResponse);
			// HTTP errors use the same rule, so for example a 404 received while the original URL
			// is still null becomes m_loadingErrorCode 404, which onPageFinished then passes to
			// onLoadingFinished.
			if (view.getOriginalUrl() == null) {
				m_loadingErrorCode = errorResponse.getStatusCode();
			}
		}

		public MobileTool.IMobileToolDataProvider getMobileToolDataProvider() {
			return m_dataProviderStub;
		}
	}

	/**
	 * Download listener installed by setupWebView; the subscription it is given is the one current
	 * at setup time and is never refreshed.
	 */
	public class DownloadFileListener extends DownloadManagerMediator {

		public final WebDrivenSubscription m_subscription;

		public DownloadFileListener(IDownloadMediatorHelper downloadMediatorHelper, ILog logger, WebDrivenSubscription subscription) {
			super(downloadMediatorHelper, logger, null);
			m_subscription = subscription;
		}

		@Override
		public void enqueueDownloadRequest(Activity activity, String userAgent, String contentDisposition, String mimetype) {
			// Blob URLs are not passed to the superclass download path. Instead
			// JSInjector.startBlobDownload is run inside the page, with the MIME type taken from
			// the mediator rather than from the parameter and a file name composed from the URL,
			// content disposition and type.
			if (m_contextProvider == null) return;
			final String downloadURL = getUrl();
			final Uri uri = Uri.parse(downloadURL);
			final String scheme = uri.getScheme();
			if (BaseLinkUtil.isBlobLink(scheme)) {
				final WebView webView = m_contextProvider.webView();
				mimetype = getMimeType();
				if (BaseUtils.isNotNull(downloadURL) && BaseUtils.isNotNull(mimetype) && webView != null) {
					JSInjector.startBlobDownload(webView, downloadURL, composeFileName(downloadURL, getContentDisposition(), mimetype));
				} else {
					logger().err(".DownloadFileListener.addDownloadRequest failed. downloadURL: " + downloadURL + " mimeType: " + mimetype + " webView: " + webView);
				}
			} else {
				super.enqueueDownloadRequest(activity, userAgent, contentDisposition, mimetype);
			}
		}

		@Override
		public BroadcastReceiver createBroadCastReceiver(long downloadID) {
			// When a subscription exists it supplies the download broadcast receiver; otherwise
			// the superclass receiver is used.
			return m_subscription != null ? m_subscription.createDownloadBroadcastReceiver(downloadID) : super.createBroadCastReceiver(downloadID);
		}

		@Override
		public String downloadStartedToastText() {
			// Returns null instead of the superclass text when the provider reports empty content,
			// which is the state onEmptyContent displays.
			return getHelper().emptyContentDetected() ? null : super.downloadStartedToastText();
		}

		@Override
		public String loggerName() {
			return "DownloadFileListener";
		}
	}

	public WebChromeClientWithInjections m_chromeClient;
	public DownloadFileListener m_downloadListener;

	/**
	 * Extras are stored as unmodifiable views or null, and are shared by the bridge and the
	 * page-load injections.
	 */
	public final Map m_webAppExtraOptions;
	public final Map m_webAppExtraParams;
	public IWebDrivenContextProvider m_contextProvider;
	public final ILog m_logger;
	/**
	 * Error code of the current load, written by the client's error callbacks and cleared in the
	 * cookie callback just before each loadUrl; it is null while loading succeeds.
	 */
	public Integer m_loadingErrorCode = null;
	/**
	 * Snapshot of the error code taken on the first onLoadingFinished of a load and passed to
	 * onWebappReady.
	 */
	public Integer m_httpErrorCode;
	/**
	 * Set by onLoadingFinished with getAndSet and cleared by resetLoading when a page starts, so
	 * injections and the readiness step run once per page load even if finish fires several times.
	 */
	public AtomicBoolean m_loaded = new AtomicBoolean(false); // Treat the web-UI as loaded after the first "onPageFinished" call.
	public final static List s_forcedToOpenExternally = Collections.unmodifiableList(Arrays.asList(new String[]{"play.google.com"}));
	// Hosts which are forced to be opened in external browser

	public boolean pageLoaded() {
		return m_loaded.get();
	}

	public static Gen2BaseWebAppProcessor createProcessor(IWebDrivenContextProvider contextProvider) {
		return createProcessor(contextProvider, null, null);
	}

	public static Gen2BaseWebAppProcessor createProcessor(IWebDrivenContextProvider contextProvider, Map extraOp, Map extraP) {
		return new Gen2BaseWebAppProcessor(contextProvider, extraOp, extraP);
	}

	/**
	 * Replaces the provider after construction; passing null has the same effect on guarded
	 * methods as destroy, but the chrome client is kept.
	 */
	public void contextProvider(IWebDrivenContextProvider provider) {
		m_contextProvider = provider;
		m_logger.log(".contextProvider: " + provider);
	}

	public Gen2BaseWebAppProcessor(IWebDrivenContextProvider contextProvider, Map extraOp, Map extraP) {
		m_contextProvider = contextProvider;
		// The hash code in the logger name tells apart log lines from processors that exist at the
		// same time.
		m_logger = new NamedLogger(loggerName() + "@" + hashCode());
		m_logger.log(".new instance");
		m_webAppExtraOptions = extraOp != null ? Collections.unmodifiableMap(extraOp) : null;
		m_webAppExtraParams = extraP != null ? Collections.unmodifiableMap(extraP) : null;
	}

	public Gen2BaseWebAppProcessor(IWebDrivenContextProvider contextProvider) {
		this(contextProvider, null, null);
	}

	/**
	 * After this, most methods, bridge calls and client callbacks return early or do nothing
	 * because they check m_contextProvider first.
	 */
	public void destroy() {
		logger().log(".destroy");
		m_contextProvider = null;
		if (m_chromeClient != null) {
			m_chromeClient.destroy();
		}
	}

	/**
	 * Order matters: settings, clients and JavaScript interfaces are installed here, before any
	 * URL is loaded through loadWebViewData, so the first page already sees $app. The container is
	 * hidden here for types that hide it before load, and updateUIonWebappReady later shows the
	 * WebView.
	 */
	public void setupWebView(final WebView webView) {
		if (m_contextProvider == null) return;
		BaseUIUtil.visibleOrGone(m_contextProvider.contentView(), !m_contextProvider.webappType().hideContainerBeforeWebappLoaded());

		setupWebViewSettings(webView);
		final android.webkit.WebViewClient wvClient = createWebViewClient();
		webView.setWebViewClient(wvClient);
		final WebChromeClient chromeClient = createWebChromeClient();
		webView.setWebChromeClient(chromeClient);

		webView.setVerticalScrollBarEnabled(m_contextProvider.isWebViewVScrollVisible());
		webView.setHorizontalScrollBarEnabled(m_contextProvider.isWebViewHScrollVisible());

		prepareJSInterfaces(webView);

		// Uses the provider's subscription at setup time; restartDownload and
		// downLoadManagerMediator depend on this field being set here.
		m_downloadListener = createDownloadListener(m_contextProvider.subscription());
		webView.setDownloadListener(m_downloadListener);
		customizeWebView(webView);
	}

	public DownloadFileListener createDownloadListener(WebDrivenSubscription subscription) {
		return new DownloadFileListener(this, m_logger, subscription);
	}

	public android.webkit.WebViewClient createWebViewClient() {
		return new WebViewClient();
	}

	/**
	 * Height comes from the page's ready message or is null. For example, 600 with a provider that
	 * supports height instructions sets the layout height to 600 px, while null or 0 leaves the
	 * layout unchanged. The loading views are then hidden and the provider is told the web app is
	 * ready.
	 */
	public void updateUIonWebappReady(Integer height) {
		if (m_contextProvider == null) {
			logger().log(".updateUIonWebappReady UI can't be updated. Context provider is null");
		} else {
			final WebView webView = m_contextProvider.webView();
			if (webView != null) {
				final int h = S.safeUnbox(height, 0);
				final ViewGroup.LayoutParams lp = webView.getLayoutParams();
				if (h > 0 && m_contextProvider.supportsWebappHeightInstruction()) {
					lp.height = h;
					webView.setLayoutParams(lp);
				}
				BaseUIUtil.visibleOrGone(m_contextProvider.webView(), true);
			}
			BaseUIUtil.visibleOrGone(m_contextProvider.loadingSign(), false);
			BaseUIUtil.visibleOrGone(m_contextProvider.loadingText(), false);
			if (m_contextProvider.loadingProgressBar() != null) {
				BaseUIUtil.visibleOrGone(m_contextProvider.loadingProgressBar(), false);
			}
			m_contextProvider.onWebappReady(m_contextProvider.webView().getUrl(), m_httpErrorCode);
			// The account chooser is shown only when the web app type supports it and the provider
			// implements the chooser interface.
			if (m_contextProvider.webappType().supportAccountChooser() && m_contextProvider instanceof IAccountChooserContextProvider) {
				((IAccountChooserContextProvider) m_contextProvider).showAccountChooserInGUI(true);
			}
		}
	}

	public void onLoadingStarted() {
		resetLoading();
	}

	/**
	 * m_chromeClient is kept only for types that need JS injections, so resetLoading and destroy
	 * touch it only in that case; every other path returns a BaseWebChromeClient.
	 */
	public WebChromeClient createWebChromeClient() {
		if(m_contextProvider == null){
			logger().err(".createWebChromeClient context provider missed. Using BaseWebChromeClient");
			return new BaseWebChromeClient();
		}
		final WebAppType wType = m_contextProvider.webappType();
		if (wType.needJSInjections()) {
			m_chromeClient = new WebChromeClientWithInjections(this);
			return m_chromeClient;
		} else {
			return new BaseWebChromeClient();
		}
	}

	/**
	 * Clearing m_loaded here lets the next onLoadingFinished run its first-finish work again.
	 */
	public void resetLoading() {
		m_loaded.set(false);
		if (m_chromeClient != null) { m_chromeClient.resetInjectionState(); }
	}

	public void startLoadingAnimation() {
		// The loading sign is shown only before the current page has finished loading.
		if (m_contextProvider != null && !m_loaded.get()) {
			BaseUIUtil.visibleOrGone(m_contextProvider.loadingSign(), true);
		}
	}

	public void restartDownload() {
		if (m_contextProvider != null) {
			m_downloadListener.restartDownload();
		}
	}

	@Override
	public boolean emptyContentDetected() {
		// Feeds the download mediator and downloadStartedToastText; false once the provider is
		// gone.
		return m_contextProvider != null && m_contextProvider.contentIsEmpty();
	}

	@Override
	public void onEmptyContent() {
		// Swaps the WebView for the loading sign and a localized "downloading file" text, for
		// content that turned out to be a download.
		if (m_contextProvider != null) {
			BaseUIUtil.visibleOrGone(m_contextProvider.loadingSign(), true);
			BaseUIUtil.visibleOrGone(m_contextProvider.webView(), false);
			final TextView textView = m_contextProvider.loadingText();
			if (textView != null) {
				textView.setText(L.getString(R.string.DOWNLOADING_FILE));
				BaseUIUtil.visibleOrGone(textView, true);
			}
		}
	}

	@Override
	public Activity getActivity() {
		return m_contextProvider != null ? m_contextProvider.activity() : null;
	}

	/**
	 * Each map key becomes the global JavaScript name of its object in the page, so this must run
	 * before the page loads.
	 */
	public void prepareJSInterfaces(WebView webView) {
		final Map interfaces = jsInterfacesMap();
		for (Object o : interfaces.keySet()) {
			final String nextKey = (String) o;
			webView.addJavascriptInterface(interfaces.get(nextKey), nextKey);
		}
	}

	/**
	 * Javascript interfaces exposed to the web app: the "$app" bridge and the "$blobSupport" bridge.
	 *
	 * @return map of interface name to bridge object
	 */
	public Map jsInterfacesMap() {
		// A new bridge is built on each call and gets the processor's extras, so overriding this
		// map changes what the page can call.
		final Map interfaces = new HashMap();
		final Gen2BaseWebappBridge appBridge = new Gen2BaseWebappBridge();
		appBridge.extraOptions(m_webAppExtraOptions);
		appBridge.extraParams(m_webAppExtraParams);
		interfaces.put("$app", appBridge);
		interfaces.put("$blobSupport", new BlobSupportWebappBridge());
		return interfaces;
	}

	/**
	 * Object exposed as "$blobSupport"; saveBlobData expects a data URL. For example,
	 * "data:application/pdf;base64,AAAA" gives the MIME type "application/pdf" and the payload
	 * "AAAA".
	 */
	public class BlobSupportWebappBridge {
		@JavascriptInterface
		public void saveBlobData(String url, String name) {
			final IWebDrivenContextProvider provider = m_contextProvider;
			if (provider != null) {
				// The MIME type is the text between the first ":" and the first ";". When that is
				// empty it falls back to the type for the file name, then to the provider's
				// expected download type.
				String mimeType = url.substring(url.indexOf(":") + 1, url.indexOf(";"));
				if (BaseUtils.isNull(mimeType)) {
					mimeType = BaseUIUtil.getMimeType(name);
				}
				if (BaseUtils.isNull(mimeType)) {
					mimeType = provider.expectedMimeTypeForDownload();
				}
				String base64 = url.substring(url.indexOf(",") + 1);
				byte[] fileAsBytes = Base64.decode(base64.getBytes());
				final File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				final File file = new File(downloadDir + "/" + name);
				// The name comes from the page, so the resolved path is checked to stay inside the
				// public Downloads folder before anything is written.
				if (!isInsideFolder(downloadDir, file)) {
					logger().err("BlobSupportWebappBridge.saveBlobData file name points outside of the download folder: " + name);
					return;
				}
				// Save the file and try to open it right away
				try (FileOutputStream fileOutputStream = new FileOutputStream(file, false)) {
					fileOutputStream.write(fileAsBytes);
					fileOutputStream.flush();
					final Activity activity = provider.activity();
					final Uri downloadedFileUri = FileProvider.getUriForFile(activity, "com.lannelor.fileprovider", file);
					BaseUIUtil.openUrlExternallyIfPossible(activity, downloadedFileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION, mimeType, logger());
				} catch (Exception e) {
					logger().err("BlobSupportWebappBridge.saveBlobData can't save file " + file);
				}
			}
		}
	}

	/**
	 * Compares canonical paths, so "../" parts and links are resolved first. For example, with the
	 * folder "/sdcard/Download", a name "../x" resolves to "/sdcard/x" and is rejected, and a
	 * trailing separator is added so that "/sdcard/Download2/x" does not pass as a prefix match.
	 * An IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			final String base = folder.getCanonicalPath();
			final String path = file.getCanonicalPath();
			return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Unlike its callers, this reads m_contextProvider without a null check, so it relies on
	 * setupWebView having checked it.
	 */
	public void customizeWebView(WebView webView) {
		webView.setBackgroundColor(m_contextProvider.webViewBackgroundColor());
		webView.setOverScrollMode(m_contextProvider.webViewOverscrollMode());
	}

	public void setupWebViewSettings(WebView webView) {
		final WebSettings webSettings = webView.getSettings();
		// JavaScript and DOM storage are required for the bridges and the web app. Text zoom is
		// fixed at 100 percent so that page text follows the same default font size that is also
		// sent to the page as the fontSize option.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setDefaultFontSize(BaseUIUtil.webViewDefaultFontSize());
		webSettings.setTextZoom(100);
		if (m_contextProvider != null) {
			if (m_contextProvider.isWebViewZoomAllowed()) {
				setupZoom(webSettings);
			}
			webSettings.setSupportMultipleWindows(m_contextProvider.allowToOpenNewWindow());
			webSettings.setMediaPlaybackRequiresUserGesture(m_contextProvider.isWebViewMediaPlaybackRequiresUserGesture());
			WebHtmlUtil.setupAccessToLocalWebapp(webView);
		}
	}

	/**
	 * Posts to the UI thread and checks the provider again inside the task, since destroy may run
	 * between posting and running. A holder that requires a reload gets a renewed WebView first.
	 */
	public void loadWebViewData(final WebDrivenUrlHolder urlHolder) {
		if (m_contextProvider != null) {
			final Activity activity = m_contextProvider.activity();
			if (activity != null) {
				activity.runOnUiThread(
						() -> {
							if (m_contextProvider != null) {
								final WebView webView;
								if (urlHolder.webViewReloadRequired()) {
									webView = m_contextProvider.renewWebView();
								} else {
									webView = m_contextProvider.webView();
								}
								if (webView != null) {
									if (BaseUtils.isNotNull(urlHolder.url())) {
										loadWebViewDataInt(webView, urlHolder);
									} else {
										m_contextProvider.onAttemptToLoadEmptyURL();
										m_logger.log(".loadWebViewData Web app not loaded, url is null", WebDrivenFragment.DEBUG_WEB_APPS);
									}
								}

							} else {
								m_logger.err(".loadWebViewData Webapp is not loaded. context is null");
							}
						});
			} else {
				m_logger.err(".loadWebViewData Webapp is not loaded. Activity is null");
			}
		}
	}

	public void loadWebViewDataInt(WebView webView, WebDrivenUrlHolder urlHolder) {
		if (m_contextProvider == null) return;
		// The current URL is decoded before comparison because the holder's URL is compared in
		// decoded form.
		final String loadedUrl = webView.getUrl();
		final String decodedUrl = BaseUtils.isNotNull(loadedUrl) ? S.safeDecodeURL(loadedUrl, logger()) : loadedUrl;
		final String desiredUrl = urlHolder.url();
		// The reload is skipped only when all hold: no server handshake is needed or it is already
		// acknowledged, no reload is required, the decoded URL equals the desired one, and the
		// page has finished loading.
		if ((!m_contextProvider.webappType().iServerInteraction() || m_contextProvider.subscription().handShakeAckReceived())
				&& !urlHolder.webViewReloadRequired() && BaseUtils.equals(decodedUrl, desiredUrl) && pageLoaded()) {
			// the same page is already loaded, no reload needed
			return;
		}
		final CookieManager cookieManager = CookieManager.getInstance();
		final String themeStr = TwsThemeUtils.themeToStream(webView.getContext());
		// The theme cookie is set for the target URL first, and loadUrl runs in the cookie
		// callback, so the request carries IB_THEME; the success flag is not checked.
		cookieManager.setCookie(desiredUrl, "IB_THEME=" + themeStr, (success) -> {
			final String urlForLogging = getUrlForLogging(desiredUrl);
			m_loadingErrorCode = null;
			// A GuardedWebView also gets the URL masked for logging, while the plain path loads
			// without it.
			if (webView instanceof GuardedWebView) {
				((GuardedWebView) webView).loadUrl(desiredUrl, urlForLogging);
			} else {
				webView.loadUrl(desiredUrl);
			}
			m_logger.log(".loadWebViewData Web app loaded. URL = " + urlForLogging, WebDrivenFragment.DEBUG_WEB_APPS);
		});
	}

	public String getUrlForLogging(final String urlString) {
		return BaseUIUtil.obfuscateUserMentionsForLog(urlString);
	}

	/**
	 * Sends data to the page by running $app.receive on the UI thread; null data and a missing
	 * activity or WebView are dropped without a log entry.
	 */
	public void sendToWebApp(String processedData) {
		if (m_contextProvider == null) return;
		if (processedData != null) {
			if (Control.logAll()) m_logger.log(".sendToWebApp processedData: " + obfuscateUserName(processedData), true);

			final Activity activity = m_contextProvider.activity();
			final WebView webView = m_contextProvider.webView();
			if (activity != null && webView != null) {
				activity.runOnUiThread(
						() -> JSInjector.makeInjections(webView, Collections.singletonList(prepareJSExpression(processedData)), Optional.empty(), Optional.of(logger())));
			}
		}
	}

	/**
	 * The data is inserted as raw script, not as a quoted string, so it must already be a valid
	 * JavaScript expression. For example, {"a":1} becomes javascript:$app.receive({"a":1}).
	 */
	public String prepareJSExpression(String data) {
		return "javascript:$app.receive(" + data + ")";
	}

	public void onLoadingFinished(Integer httpError) {
		// Only the first finish after a load starts does the work here, and later calls return
		// without effect until resetLoading clears the flag.
		final boolean alreadyLoaded = m_loaded.getAndSet(true);
		if (!alreadyLoaded) {
			m_httpErrorCode = httpError;
			boolean reactOnReadinessWebappMessage = false;
			if (m_contextProvider != null) {
				final WebView webView = m_contextProvider.webView();
				final WebAppType wType = m_contextProvider.webappType();
				// Types that show an on-ready message keep the loading UI until the page sends the
				// "ready" action, which handleSpecificWebappMessages turns into
				// updateUIonWebappReady; all other types update the UI right here.
				reactOnReadinessWebappMessage = wType.showOnReadyMessage();
				if (httpError == null) {
					if (webView != null && wType.needJSInjections()) {
						// Parameter injections run only for a load without errors and only for
						// types that need JS injections.
						final List injections = JSInjector.paramsInjectionsForPageLoaded(this, m_webAppExtraOptions, logger());
						JSInjector.makeInjections(webView, injections, Optional.empty(), Optional.of(logger()));
					}
				}
			}
			if (!reactOnReadinessWebappMessage) {
				updateUIonWebappReady(null);
			}
		}
	}

	public void sendHttpResponseToWebApp(String jsonWithResponse) {
		if (jsonWithResponse != null && m_contextProvider != null) {
			// Same raw insertion as prepareJSExpression, but calls the page's global
			// nativeHttpResponse function, answering requests sent through nativeHttpRequest.
			String javaScript = "javascript:nativeHttpResponse(" + jsonWithResponse + ')';
			final Activity activity = m_contextProvider.activity();
			final WebView webView = m_contextProvider.webView();
			if (activity != null && webView != null) {
				activity.runOnUiThread(
						() -> JSInjector.makeInjections(webView, Collections.singletonList(javaScript), Optional.empty(), Optional.of(logger())));
			}
		}
	}

	public void sendToNativeAppInt(String processedData) {
		// Reads the provider into a local once, so a concurrent destroy cannot null it between the
		// check and its use.
		final IWebDrivenContextProvider melnenoHandler = m_contextProvider;
		if (melnenoHandler == null) return;
		final WebDrivenSubscription subscription = melnenoHandler.subscription();
		if (subscription != null) {
			subscription.send(processedData);
		} else {
			m_logger.err(".sendToNativeApp failed due null subscription");
		}
	}

	/**
	 * Acts only on JSON whose "action" is "ready" and always returns false. Height examples:
	 * "120px" gives 120, "50dp" gives convertDpToPx(50), "80" gives 80, and "abc" is logged and
	 * leaves the height null. JSON that cannot be parsed is only logged.
	 */
	public final boolean handleSpecificWebappMessages(String rawData) {
		try {
			final JSONObject jsonData = new JSONObject(rawData);
			final String action = jsonData.optString("action");
			final boolean res = "ready".equals(action);
			if (res) {
				final JSONObject jsData = jsonData.optJSONObject("data");
				Integer height = null;
				if (jsData != null) {
					String heightStr = jsData.optString("height");
					if (BaseUtils.isNotNull(heightStr)) {
						try {
							if (heightStr.endsWith("px")) {
								heightStr = heightStr.substring(0, heightStr.length() - 2);
							} else if (heightStr.endsWith("dp")) {
								heightStr = heightStr.substring(0, heightStr.length() - 2);
								height = BaseUIUtil.convertDpToPx(Integer.parseInt(heightStr));
							}
							// Reached after stripping "px" or when no unit is given; a "dp" value
							// already holds its converted height and skips this parse.
							if (height == null) {
								height = Integer.parseInt(heightStr);
							}
						} catch (NumberFormatException nfe) {
							logger().err(".handleSpecificWebappMessages can't parse string: '" + heightStr + "' as integer");
						}
					}
				}
				final IWebDrivenContextProvider provider = m_contextProvider;
				final Activity activity = provider != null ? provider.activity() : null;
				if (activity != null) {
					Integer finalHeight = height;
					// The lambda needs an effectively final copy of the height, and the UI update
					// runs on the UI thread because bridge calls arrive on another thread.
					activity.runOnUiThread(() -> updateUIonWebappReady(finalHeight));

				} else {
					logger().err(".handleSpecificWebappMessages can't update UI. Activity is null");
				}
			}
		} catch (JSONException je) {
			logger().err(".handleSpecificWebappMessages can't parse string: '" + rawData + "' to JSON object");
		}
		return false;
	}

	public void setupZoom(WebSettings webSettings) {
		// Pinch zoom is enabled while the on-screen zoom buttons stay hidden.
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
	}

	/**
	 * Null until setupWebView has created the download listener.
	 */
	public DownloadManagerMediator downLoadManagerMediator() {
		return m_downloadListener;
	}

	@Override
	public Integer loadingErrorCode() {
		return m_loadingErrorCode;
	}

	public ILog logger() {
		return m_logger;
	}

	public String loggerName() {
		return "Gen2BaseWebAppProcessor";
	}

	/**
	 * Masks the current BaseUrlLogic user name in text before it is logged; every bridge and
	 * sendToWebApp log line goes through this.
	 */
	public static String obfuscateUserName(String url) {
		return StringUtils.obfuscateSensitiveDataForLog(url, BaseUrlLogic.userName());
	}
}
