/*
 * Hosts a performance-details web app inside the content view's web container and serves as the
 * context that the web app processor works through. The constructor inflates the web layout into
 * the container and registers a local broadcast receiver. When the continue-with-current-webview
 * action arrives and a subscription is set, that receiver re-inflates the layout and marks the
 * subscription subscribed. A successful inflation binds the web view and loading widgets and
 * replaces the processor. Load, send and destroy calls reach the processor only after that.
 * setDestroyed unregisters the receiver and destroys the processor.
 */
package com.lannelor.activity.performancedetails;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.IWebpageEventListener;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.WebHtmlUtil;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;

import utils.S;

import melneno.WebAppType;
import melneno.WebDrivenUrlHolder;

public abstract class PerformanceDetailsWebViewWrapper implements IWebDrivenContextProvider {

    public final WebAppType m_webAppType;
    public Gen2BaseWebAppProcessor m_webAppProcessor;
    public Activity m_activity;
    public View m_contentView;
    public WebView m_webView;
    public IWebpageEventListener m_webpageEventListener;

    public View m_loadingSign;
    public TextView m_loadingText;
    public ProgressBar m_loadingProgressBar;
    public BroadcastReceiver m_broadcastReceiver;
    public LocalBroadcastManager m_broadcastManager;
    public final int m_layoutResId;
    /**
     * Becomes true on the first successful web view inflation and is never set back to false here.
     * It gates every call that is forwarded to the processor.
     */
    public boolean m_initialized;

    public WebDrivenSubscription m_subscription;

    public PerformanceDetailsWebViewWrapper(View contentView, Activity activity, WebAppType WebAppType, int layoutResId) {
        m_contentView = contentView;
        m_webAppType = WebAppType;
        m_layoutResId = layoutResId;
        // The container is looked up once and captured by the receiver, so a re-inflation replaces
        // the content of the same container.
        FrameLayout webContainer = m_contentView.findViewById(R.id.web_driven_layout_container);
        m_initialized = false;

        // With a null activity no receiver is registered and nothing is inflated, so m_initialized
        // stays false and the forwarding methods do nothing.
        if (activity != null) {
            m_broadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    BaseSubscription subscription = subscription();
                    if (subscription != null) {
                        createAndSetContentView(activity, webContainer);
                        subscription.setSubscribed(true);
                    }
                }
            };
            m_broadcastManager = LocalBroadcastManager.getInstance(activity);
            m_broadcastManager.registerReceiver(m_broadcastReceiver, new IntentFilter("com.lannelor.CONTINUE_WITH_CURRENT_WEBVIEW_ACTION"));

            createAndSetContentView(activity, webContainer);
        }
        else {
            S.err("PerformanceDetailsWebViewWrapper can't inflate layout due activity is null");
        }

    }

    public void createAndSetContentView(Activity activity, ViewGroup webContainer) {
        Pair<Boolean, View> inflatedWebView = WebHtmlUtil.inflateWebView(activity.getLayoutInflater(), m_layoutResId, null, false, true, true);
        View webContentView = inflatedWebView.second;
        // The first element of the pair reports whether a web view was inflated, and a null flag
        // counts as failure.
        if (S.safeUnbox(inflatedWebView.first, false)) {
            m_initialized = true;
            m_webView = webContentView.findViewById(R.id.tws_web_view);
            m_loadingSign = webContentView.findViewById(R.id.loading_sign);
            m_loadingText = webContentView.findViewById(R.id.loading_text);
            m_loadingProgressBar = webContentView.findViewById(R.id.loading_progress);
            m_activity = activity;
            // The old processor is destroyed before a new one is created, so a re-inflation
            // triggered by the broadcast leaves only one processor.
            if (m_webAppProcessor != null)
                m_webAppProcessor.destroy();
            m_webAppProcessor = Gen2BaseWebAppProcessor.createProcessor(this);
            m_webAppProcessor.setupWebView(m_webView);
        }
        // The container is cleared and refilled even when the flag is false, so whatever view the
        // inflation returned is shown.
        webContainer.removeAllViews();
        webContainer.addView(webContentView);
    }

    @Override
    public void onWebappReady(String launchUrl, Integer requestId) {
        // The listener is read once into a local, so the null check and the call see the same
        // object even if setDestroyed clears the field.
        IWebpageEventListener listener = m_webpageEventListener;
        if (listener != null) {
            listener.onPageLoaded(requestId);
        }
    }

    @Override
    public boolean pageLoaded() {
        Gen2BaseWebAppProcessor processor = m_webAppProcessor;
        return processor != null && processor.pageLoaded();
    }

    public void setDestroyed() {
        if (m_broadcastManager != null && m_broadcastReceiver != null) {
            m_broadcastManager.unregisterReceiver(m_broadcastReceiver);
        }
        // Clearing the listener stops any further onPageLoaded callbacks after destruction.
        m_webpageEventListener = null;
        if (m_initialized)
            m_webAppProcessor.destroy();
    }

    /**
     * Forwards directly to the processor, skipping the URL check and the debug dialog that
     * loadWebViewData applies.
     */
    public final void loadWebViewDataInt(final WebDrivenUrlHolder urlHolder) {
        if (m_initialized) {
            m_webAppProcessor.loadWebViewData(urlHolder);
        }
    }

    @Override
    public void loadWebViewData(final WebDrivenUrlHolder urlHolder) {
        if (m_initialized) {
            // A missing holder or URL is logged and dropped, and nothing is loaded.
            if (urlHolder == null || !BaseUtils.isNotNull(urlHolder.url())) {
                S.err(getClass().getSimpleName() + "PerformanceDetailsWebViewWrapper.loadWebViewData failed data is null ");
                return;
            }
            // With the debug flag on, a dialog on the UI thread shows the URL for editing. OK
            // stores the trimmed text, and the load runs on dismiss either way, so closing the
            // dialog without OK loads the original URL.
            if (AllowedFeatures.s_debugWebAppURL.get()) {
                Activity activity = m_activity;
                if (activity == null)
                    return;
                activity.runOnUiThread(() -> {
                    if (m_activity != null) {
                        final EditText editText = new EditText(m_activity);
                        editText.setText(urlHolder.url());
                        new AlertDialog.Builder(m_activity)
                                .setView(editText)
                                .setTitle("WebApp URL")
                                .setMessage("This URL will be loaded into WebView")
                                .setPositiveButton("OK", (dialog, which) -> {
                                    String url = editText.getText().toString().trim();
                                    urlHolder.url(url);
                                })
                                .setOnDismissListener((i) -> loadWebViewDataInt(urlHolder))
                                .create().show();
                    }
                });
            } else {
                loadWebViewDataInt(urlHolder);
            }
        }
    }

    @Override
    public void sendToWebApp(String payload) {
        if (m_initialized)
            m_webAppProcessor.sendToWebApp(payload);
    }

    @Override
    public void sendHttpResponseToWebApp(String httpResponse) {
        if (m_initialized)
            m_webAppProcessor.sendHttpResponseToWebApp(httpResponse);
    }

    @Override
    public Resources getResources() {
        // Returns null when no web view has been inflated.
        if (m_initialized) {
            View webView = m_webView;
            if (webView != null) {
                return webView.getResources();
            }
        }
        return null;
    }

    @Override
    public WebView renewWebView() {
        // Returns null if no web view was ever bound. Otherwise it takes a fresh web view from the
        // content view, reattaches the processor when initialized, and returns the new view, which
        // may be null.
        if (m_webView == null)
            return null;
        m_webView = WebHtmlUtil.renewWebView(m_contentView);
        if (m_initialized && m_webView != null) {
            if (m_webAppProcessor != null)
                m_webAppProcessor.setupWebView(m_webView);
            else
                S.err(".renewWebView can not setup webView. m_webAppProcessor is null");
        }
        return m_webView;
    }

    @Override
    public void sendHandshakeIfNeeded() {
        // m_subscription is not null-checked here, so subscription(WebDrivenSubscription) must
        // have been called first.
        m_subscription.doHandshake();
    }

    @Override
    public Activity activity() {
        return m_activity;
    }

    @Override
    public View contentView() {
        return m_contentView;
    }

    @Override
    public boolean isWebViewZoomAllowed() {
        // Zoom inside the web view is always disabled for this section.
        return false;
    }

    @Override
    public ProgressBar loadingProgressBar() {
        return m_loadingProgressBar;
    }

    @Override
    public View loadingSign() {
        return m_loadingSign;
    }

    @Override
    public TextView loadingText() {
        return m_loadingText;
    }

    @Override
    public WebDrivenSubscription subscription() {
        return m_subscription;
    }

    /**
     * The broadcast receiver re-inflates only when a subscription has been set through this
     * method.
     */
    public void subscription(WebDrivenSubscription subscription) {
        m_subscription = subscription;
    }

    @Override
    public Gen2BaseWebAppProcessor webAppProcessor() {
        return m_webAppProcessor;
    }

    @Override
    public WebView webView() {
        return m_webView;
    }

    @Override
    public WebAppType webappType() {
        return m_webAppType;
    }

    public void webpageEventListener(IWebpageEventListener listener) {
        m_webpageEventListener = listener;
    }
}
