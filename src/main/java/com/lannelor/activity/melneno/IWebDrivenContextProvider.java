package com.lannelor.activity.melneno;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannelor.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import com.lannelor.handydsa.R;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.web.DownloadManagerMediator;
import com.connection.util.BaseUtils;

import java.net.HttpURLConnection;

import ssoserver.RestWebAppSsoParamsMgr;

import melneno.WebAppType;
import melneno.WebDrivenUrlHolder;

public interface IWebDrivenContextProvider {

	/**
	 * Loads data in the web view.
	 *
	 * @param data the URL holder for the data
	 */
	void loadWebViewData(WebDrivenUrlHolder data);

	/**
	 * Reports whether the page is fully loaded. Not to be confused with the
	 * handshake.
	 */
	boolean pageLoaded();

	/**
	 * @return the activity of this provider
	 */
	Activity activity();

	/**
	 * The web view of the processor.
	 *
	 * @return the web view
	 * @see #contentView()
	 */
	WebView webView();

	/**
	 * Should send message from the java app to the WebApp. The WebApp is the same running in the webview.
	 *
	 * @param message Message to send.
	 */
	void sendToWebApp(final String message);

	/**
	 * Sends a response to an HTTP GET/POST request to the Web App
	 * @param response - response from the Http request
	 */
	void sendHttpResponseToWebApp(final String response);

	/**
	 * @return true if the web view may open new windows, false otherwise
	 */
	default boolean allowToOpenNewWindow() {
		return false;
	}

	/**
	 * Sends the webapp (Javascript) handshake if it is needed, otherwise does nothing
	 */
	void sendHandshakeIfNeeded();

	/**
	 * Gets notified when the web page has been loaded and the message
	 * handshake with the webapp has just been completed.
	 *
	 * @param webAppId the id of the web app
	 * @param handshakeCode the handshake code
	 */
	void onWebappReady(final String webAppId, final Integer handshakeCode);

	/**
	 * @return a non-null instance
	 */
	Gen2BaseWebAppProcessor webAppProcessor();

	ProgressBar loadingProgressBar();

	/**
	 * @return the renewed web view
	 */
	WebView renewWebView();

	TextView loadingText();

	/**
	 * @return view to make visible or hidden while loading
	 */
	View loadingSign();

	/**
	 * Base web settings for this WebView.
	 *
	 * @return true if zooming is allowed, false otherwise
	 */
	boolean isWebViewZoomAllowed();

	/**
	 * @return true if the horizontal scroll bar is shown, false otherwise
	 */
	default boolean isWebViewHScrollVisible() {
		return true;
	}

	/**
	 * @return the over-scroll mode of the web view
	 * @see View#setOverScrollMode
	 */
	default int webViewOverscrollMode() {
		return View.OVER_SCROLL_NEVER;
	}

	/**
	 * @return the content view
	 */
	View contentView();

	/**
	 * @return true if the vertical scroll bar is shown, false otherwise
	 */
	default boolean isWebViewVScrollVisible() {
		return true;
	}

	/**
	 * @return the background color of the web view
	 */
	default int webViewBackgroundColor() {
		return Color.TRANSPARENT;
	}

	WebAppType webappType();

	/**
	 * Tells if this Web Driven content should get loaded with SSO token
	 * or with a regular URL
	 */
	default boolean handlesSSO() {
		// SSO loading applies only when the web app type needs a token and the common skip
		// condition does not hold.
		return webappType().needSSOToken() && !allowSkipSSOCommonCondition();
	}

	static boolean allowSkipSSOCommonCondition() {
		// Skipping is allowed whenever the REUTERS2 SSO type is not allowed, whatever the web app
		// type.
		return !RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2.isAllowed();
	}

	/**
	 * @return true if no page has been loaded yet, or the last loaded page is
	 * the URL of the pending download
	 */
	default boolean contentIsEmpty() {
		final DownloadManagerMediator downloadManager = webAppProcessor().downLoadManagerMediator();
		// Without a download manager, the pending URL is null; a null loaded page still counts as
		// empty.
		final String urlPending = downloadManager != null ? downloadManager.getUrl() : null;
		final WebDrivenSubscription currentSubscription = subscription();
		final String currentLoadedPage = currentSubscription != null ? currentSubscription.lastLoadedURL() : null;
		// A page that is only the pending download URL counts as empty, since no real content was
		// shown.
		return (null == currentLoadedPage) || BaseUtils.equals(currentLoadedPage, urlPending);
	}

	/**
	 * @return the current subscription
	 */
	WebDrivenSubscription subscription();

	default void onAttemptToLoadEmptyURL() {
		// The web view is hidden first, so only the failure text remains visible.
		BaseUIUtil.visibleOrGone(webView(), false);

		final TextView text = loadingText();
		// Providers without a loading text only get their views hidden.
		if (text != null) {
			text.setText(R.string.WEB_APP_LOADING_FAILED);
			BaseUIUtil.visibleOrGone(text, true);
		}

		BaseUIUtil.visibleOrGone(loadingSign(), false);
	}

	/**
	 * Hides the web view and shows the error description instead.
	 *
	 * @param code the code
	 * @param description the description
	 */
	static void processError(final int code, final String description, final IWebDrivenContextProvider context) {
		// Without a web view nothing is changed, not even the loading text.
		if (context.webView() != null) {
			// hide the web view and show the error text
			WebDrivenSubscription.showOrHideWebView(false, context);
			final TextView text = context.loadingText();
			// A null description clears the text.
			if (text != null)
				text.setText(description);

			BaseUIUtil.visibleOrGone(context.loadingSign(), false);
			// the progress bar stays visible only for HTTP OK
			final ProgressBar bar = context.loadingProgressBar();
			if (bar != null)
				BaseUIUtil.visibleOrGone(bar, code == HttpURLConnection.HTTP_OK);
		}
	}

	/**
	 * @return true if media playback requires a user gesture, false otherwise
	 */
	default boolean isWebViewMediaPlaybackRequiresUserGesture() {
		return false;
	}

	default String expectedMimeTypeForDownload() {
		// Defaults to PDF; override this for other download types.
		return "application/pdf";
	}

	/**
	 * @return true if the webapp height instruction is supported; default false
	 */
	default boolean supportsWebappHeightInstruction() {
		return false;
	}

	Resources getResources();
}
