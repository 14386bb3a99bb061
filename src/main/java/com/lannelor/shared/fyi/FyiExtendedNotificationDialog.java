/*
 * Dialog that shows an FYI's extended HTML in a WebView, with its window height set to 70% of the
 * display. If inflating the WebView layout throws, it uses a fallback layout whose button opens
 * the store page for the Android System WebView package, and the WebView setup is skipped. Inside
 * the page, links that BaseLinkUtil marks as SSO links are handed to the SSO authenticator, and
 * other links get the default WebViewClient handling.
 */
package com.lannelor.shared.fyi;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.lannelor.shared.R;
import com.lannelor.shared.app.AppCompatBaseDialog;
import com.lannelor.shared.app.BaseClient;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.WebHtmlUtil;

import utils.BaseLinkUtil;
import utils.S;

public class FyiExtendedNotificationDialog extends AppCompatBaseDialog {

	public Button m_doneButton;
	public WebView m_webView;
	public ViewGroup m_containerView;

	public FyiExtendedNotificationDialog(Context context, String html) {
		super(context);

		boolean initializedSuccessful = true;
		// Any exception from inflating the WebView layout switches to the fallback layout, and
		// initializedSuccessful becomes false so the WebView code below is skipped.
		try {
			m_containerView = (ViewGroup) getLayoutInflater().inflate(R.layout.fyi_extended_notification, null);
		} catch (Exception e) {
			S.err("Unable to initialize webview", e);
			initializedSuccessful = false;
			m_containerView = (ViewGroup) getLayoutInflater().inflate(R.layout.no_webview, null);
			Button button = m_containerView.findViewById(R.id.install_button);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					String uri = BaseUIUtil.composeAppOpenOnMarketUrl("com.google.android.webview");
					BaseClient.instance().openUrl(uri, false);
				}
			});
		}
		setView(m_containerView);
		setCanceledOnTouchOutside(false);

		Window window = getWindow();
		WindowManager.LayoutParams layoutParams = window.getAttributes();
		DisplayMetrics screenSize = BaseUIUtil.getDisplayDimension(context);
		// 70% of the display height, truncated by the cast; for example, 2000 px gives 1400. This
		// runs in both branches.
		layoutParams.height = (int) (screenSize.heightPixels * 0.7);

		if(initializedSuccessful) {
			m_doneButton = (Button) m_containerView.findViewById(R.id.done_button);
			m_webView = (WebView) m_containerView.findViewById(R.id.extended_fyi_web_view);
			m_doneButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					FyiExtendedNotificationDialog.this.dismiss();
				}
			});
			configureWebView();
			WebHtmlUtil.loadHtmlIntoWebView(m_webView, html);
			BaseUIUtil.makeDialogBig(this);
		}
	}

	public final void configureWebView() {
		WebSettings s = m_webView.getSettings();
		// Cached resources are used when present, even if expired; the network is used only
		// otherwise.
		s.setCacheMode(android.webkit.WebSettings.LOAD_CACHE_ELSE_NETWORK);
		s.setJavaScriptEnabled(true);
		m_webView.setWebViewClient(new WebViewClient() {
			// Only the WebResourceRequest overload is overridden, and the platform calls it from
			// API 24 (N); on older versions the default handling applies.
			@TargetApi(Build.VERSION_CODES.N)
			@Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				String url = request.getUrl().toString();
				if (BaseLinkUtil.isSSOLinkURLBased(url)) {
					// The authenticator's result tells the WebView whether the URL was handled
					// outside it.
					return AssoAuthenticator.openBrowserForSSOLink(m_webView.getContext(), url);
				}
				return super.shouldOverrideUrlLoading(view, request);
			}
		});
	}

	/**
	 * Factory that takes an Activity, which serves as the dialog's context.
	 */
	public static FyiExtendedNotificationDialog createDialog(Activity activity, String extendedHtml) {
		return new FyiExtendedNotificationDialog(activity, extendedHtml);
	}


}
