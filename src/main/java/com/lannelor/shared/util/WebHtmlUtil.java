package com.lannelor.shared.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.shared.R;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.GuardedWebView;
import com.lannelor.shared.ui.component.NestedScrollingWebView;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.AbstractMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

/**
 * Common web/html helper functions.
 */
public abstract class WebHtmlUtil {

	/**
	 * Inflate WebView with given layout trying to handle situation
	 * if webview is not available or old version - in that case
	 * show initialization failure instructions with options
	 * to upgrade webview or continue with old.
	 *
	 * @param inflater Layout inflater
	 * @param layoutId Webview layout id
	 * @param root The root ViewGroup
	 * @param attach Whether webview should be attached to the root
	 * @param allowInstall True to allow install option. False to disable.
	 * @param allowContinue True to allow continue option. False to disable.
	 * @return Pair of Boolean state (true if webView could be inflated) and
	 * View that could have web view or message view indicating webview problems with options.
	 */
	public static Pair<Boolean, View> inflateWebView(
		final LayoutInflater inflater,
		@LayoutRes final int layoutId,
	    @Nullable final ViewGroup root,
		final boolean attach,
		final boolean allowInstall,
		final boolean allowContinue) {

		View view = null;
		boolean abort = false;

		// Inflation is tried only when the guarded state reports the WebView as available; every
		// other state goes straight to the fallback layout.
		final GuardedWebView.State state = GuardedWebView.state();

		if (state == GuardedWebView.State.AVAILABLE) {
			try {
				view = inflater.inflate(layoutId, root, attach);
			} catch (Throwable inflationFailed) {
				abort = true;
				if (S.debugEnabled()) {
					S.err("Unable to initialize webview", inflationFailed);
				} else {
					S.err("Unable to initialize webview");
				}
			}
		} else {
			abort = true;
		}

		final boolean ok = !abort;
		if (abort) {
			// The fallback layout is inflated with the same root and attach arguments, so callers
			// get the same attachment behavior either way.
			view = inflater.inflate(R.layout.no_webview, root, attach);

			if (state == GuardedWebView.State.OLD_VERSION) {
				BaseUIUtil.findViewAndApply(view, R.id.error_msg
					, (TextView text) -> text.setText(
						L.getString(R.string.WEBVIEW_OLD, "83.0.0")));
				BaseUIUtil.findViewAndApply(view, R.id.install_button
					, (TextView button) -> button.setText(R.string.UPDATE_WEBVIEW));
				if (allowContinue) {
					// Continuing records the WebView as available for this process and broadcasts
					// locally, so listeners can retry with the current WebView.
					BaseUIUtil.findViewAndApply(view, R.id.continue_button, (View continueButton) -> {
						continueButton.setOnClickListener((View v) -> {
							GuardedWebView.state(GuardedWebView.State.AVAILABLE);
							LocalBroadcastManager.getInstance(inflater.getContext()).
								sendBroadcast(new Intent("com.lannelor.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION"));
						});
						BaseUIUtil.visibleOrGone(continueButton, true);
					});
				}
			}

			// Applies to every failure state: the install button either opens the WebView store
			// page or is hidden.
			BaseUIUtil.findViewAndApply(view, R.id.install_button, (View installButton) -> {
				if (allowInstall) {
					installButton.setOnClickListener(b -> {
						final String url = BaseUIUtil.composeAppOpenOnMarketUrl("com.google.android.webview");
						BaseClient.instance().openUrl(url, false);
					});
				} else {
					BaseUIUtil.visibleOrGone(installButton, allowInstall);
				}
			});
		}

		// The first element is false whenever the returned view is the fallback message instead of
		// the requested layout.
		return Pair.create(ok, view);
	}

	/**
	 * Shortcut to inflate WebView with default settings (install and continue buttons enabled).
	 *
	 * @param inflater Layout inflater
	 * @param layoutId Webview layout id
	 * @return same as in {@link #inflateWebView(LayoutInflater, int, ViewGroup, boolean, boolean, boolean)}
	 */
	public static Pair<Boolean, View> inflateWebView(
		final LayoutInflater inflater, @LayoutRes final int layoutId) {
		return inflateWebView(inflater, layoutId, null, false);
	}

	public static Pair<Boolean, View> inflateWebView(
		final LayoutInflater inflater,
		@LayoutRes final int layoutId,
		@Nullable final ViewGroup root,
		final boolean attach) {
		return inflateWebView(inflater, layoutId, root, attach, true, true);
	}

	/**
	 * Re-create the web view held by the given container, replacing the old instance.
	 *
	 * @param webHolder The container that holds web view.
	 */
	public static WebView renewWebView(final View webHolder) {
		// Returns null when WebView is unavailable or the holder has no attached tws_web_view
		// child.
		if (GuardedWebView.isAvailable()) {
			WebView webView = null;
			ViewGroup webViewHolder = null;
			if (webHolder != null) {
				webView = webHolder.findViewById(R.id.tws_web_view);
			}
			if (webView != null) {
				webViewHolder = (ViewGroup) webView.getParent();
			}
			if (webViewHolder == null) {
				return null;
			}
			final int webViewIndex = webViewHolder.indexOfChild(webView);
			webViewHolder.removeView(webView);
			WebView newWebView;
			// Keeps the same WebView subclass, id, layout params and visibility, so the new
			// instance takes the old one's place.
			if (webView instanceof NestedScrollingWebView) {
				newWebView = new NestedScrollingWebView(webHolder.getContext());
			} else {
				newWebView = new GuardedWebView(webHolder.getContext());
			}
			newWebView.setId(R.id.tws_web_view);
			webViewHolder.addView(newWebView, webViewIndex, webView.getLayoutParams());
			newWebView.setVisibility(webView.getVisibility());
			// The old view is destroyed only after it has been detached and replaced; a failing
			// destroy is logged so the new view is still returned.
			try {
				webView.destroy();
			} catch (Throwable t) {
				S.err("Failed to destroy", t);
			}
			return newWebView;
		}
		return null;
	}


	/**
	 * Create CSS style style string of format '<style> [param] { [param_value]
	 * } </style>, according to specific parameter and it's value
	 *
	 * @param cssStyles       selector and declaration pairs
	 * @return formatted CSS style string
	 */
	@SafeVarargs
	public static String createCssStyle(final Map.Entry<String, String>... cssStyles) {
		final StringBuilder style = new StringBuilder();
		style.append("<style>");
		// Each entry becomes "selector{declarations}" with no escaping, so values must already be
		// valid CSS.
		for (Map.Entry<String, String> cs : cssStyles) {
			style.append(cs.getKey()).append('{').append(cs.getValue()).append('}');
		}
		style.append("</style>");
		return style.toString();
	}

	public static String createCssStyleTws(final Context context) {
		final String backgroundColor = BaseUIUtil.formatColor(
			BaseUIUtil.getColorFromTheme(context, android.R.attr.windowBackground));
		final String textColor = BaseUIUtil.formatColor(
			BaseUIUtil.getColorFromTheme(context, R.attr.primary_text));
		final String linkColor = BaseUIUtil.formatColor(
			BaseUIUtil.getColorFromTheme(context, R.attr.link_blue));
		return createCssStyle(
			new AbstractMap.SimpleImmutableEntry<>("body", "color:" + textColor + ";" +
				"background-color:" + backgroundColor + ";"),
			new AbstractMap.SimpleImmutableEntry<>("a:link", "color:" + linkColor + ";"));
	}

	public static String injectDocumentDirection(String content) {
		if (BaseUIUtil.isInRtl()) {
			final String tag = "<html>";
			int index = content.indexOf(tag);
			if (index >= 0) {
				index += tag.length();
				// index was moved past the tag, so this recovers the text before "<html>"; the
				// plain tag is swapped for one with dir="rtl". Only the first exact "<html>" is
				// changed, and a tag that carries attributes is not matched.
				final String head = content.substring(0, index - tag.length());
				final String tail = content.substring(index);
				content = head + "<html dir=\"rtl\">" + tail;
			}
		}
		return content;
	}

	/**
	 * Attempt to inject CSS style into html
	 *
	 * @param content content to inject style into
	 * @param style   CSS style
	 * @return new content with style injected
	 */
	public static String injectCssStyle(final String content, final String style) {
		// Uses exact tag matches only. The style goes straight after "<head>" if there is one;
		// otherwise a head is created after "<html>", and missing html and body wrappers are
		// added.
		final StringBuilder resultContent = new StringBuilder(content.length() + style.length());
		/* Try to insert into head - if it is there */
		final String headStartTag = "<head>";
		final int headStartIndex = content.indexOf(headStartTag);
		final int headEndIndex = headStartIndex + headStartTag.length();
		if (headStartIndex >= 0) {
			resultContent.append(content, 0, headEndIndex /* 1 after end */);
			resultContent.append(style);
			resultContent.append(content, headEndIndex, content.length());
		} else {
			final String htmlStartTag = "<html>";
			final int htmlStartIndex = content.indexOf(htmlStartTag);
			final int htmlEndIndex = htmlStartIndex < 0 ? 0 : htmlStartIndex + htmlStartTag.length();
			if (htmlStartIndex < 0) {
				resultContent.append(htmlStartTag);
			} else {
				resultContent.append(content, 0, htmlEndIndex /* 1 after end */);
			}
			resultContent.append("<head>");
			resultContent.append(style);
			resultContent.append("</head>");
			final String bodyStartTag = "<body>";
			final int bodyStartIndex = content.indexOf(bodyStartTag);
			if (bodyStartIndex < 0) {
				resultContent.append(bodyStartTag);
				final String htmlEndTag = "</html>";
				final int htmlEndIndex2 = content.indexOf(htmlEndTag);
				// The body wraps everything between "<html>" and "</html>"; for example
				// "<html>x</html>" becomes "<html><head>…</head><body>x</body></html>". When
				// htmlStartIndex is -1, htmlEndIndex is 0, so all the content is wrapped.
				if (htmlEndIndex2 > 0) {
					resultContent.append(content, htmlEndIndex /* 1 after end */, htmlEndIndex2);
					resultContent.append("</body>");
					resultContent.append(content, htmlEndIndex2, content.length());
				} else {
					resultContent.append(content, htmlEndIndex /* 1 after end */, content.length());
					resultContent.append("</body>");
				}
			} else {
				resultContent.append(content, htmlEndIndex /* 1 after end */, content.length());
			}
			if (htmlStartIndex < 0) {
				resultContent.append("</html>");
			}
		}
		return resultContent.toString();
	}

	/**
	 * Attempt to inject tws style into html
	 *
	 * @param content html content to inject style into
	 * @return new content with style injected.
	 */
	public static String injectCssStyleTws(final Context context, final String content) {
		return injectCssStyle(content, createCssStyleTws(context));
	}

	public static void loadHtmlIntoWebView(
		final WebView webView,
		final String html) {
		// The content is passed base64-encoded so characters such as '#' or '%' in the HTML are
		// not read as URL syntax. Encoding uses the platform default charset.
		webView.loadData(
			Base64.encodeToString(html.getBytes(), Base64.NO_PADDING),
			"text/html",
			"base64");
	}

	/**
	 * Turns on file and content scheme access so a bundled local web app can load its resources;
	 * null is ignored.
	 */
	public static void setupAccessToLocalWebapp(final WebView localWebappView) {
		if (localWebappView == null) return;

		final WebSettings settings = localWebappView.getSettings();
		settings.setAllowFileAccess(true);
		settings.setAllowContentAccess(true);
	}

	/**
	 * The session id is included only when present; on a JSON error an empty string is returned.
	 */
	public static String createReconnectMessage() {
		try {
			final JSONObject json = new JSONObject();
			json.putOpt("action", "connection_restored");
			final String ccpSessionId = Control.instance().ccpSessionId();
			if (BaseUtils.isNotNull(ccpSessionId)) {
				final JSONObject data = new JSONObject();
				data.put("SESSIONID", ccpSessionId);
				json.put("data", data);
			}
			return json.toString();
		} catch (JSONException e) {
			S.err("WebHtmlUtil.createReconnectMessage", e);
		}
		return "";
	}

	/**
	 * Retrieve web app model instance for properly populated bundle.
	 */
	@Nullable
	public static RestWebAppDataHolder webAppInitDataFromBundle(@Nullable final Bundle args) {
		// SDK 33 and above use the typed getParcelable; older versions fall back to the untyped
		// call.
		return args != null
			? Build.VERSION.SDK_INT >= 33
				? args.getParcelable(
					"com.lannelor.activity.webapp.url.data",
					RestWebAppDataHolder.class)
				: args.getParcelable("com.lannelor.activity.webapp.url.data")
			: null;
	}
}
