/*
 * Watches a WebView preload and reports its end once to a callback. The end comes from the web app
 * posting a 'mounted' telemetry message through the sendJSON bridge, from a resource load error,
 * or from a 10-second timer started in preLoadStarted. onPageFinished injects a sendToNativeApp
 * JavaScript function that serializes its data and calls $app.sendJSON, so an object with this
 * sendJSON must be exposed to JavaScript as $app. The m_finished flag, checked and set under the
 * instance lock, lets only the first path reach the callback. A timeout reports an error message,
 * and the other paths report null.
 */
package com.lannelor.handydsa;

import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.web.JSInjector;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import java.util.Collections;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import utils.NamedLogger;

public class PreloadWebViewClient extends WebViewClient {
    // Listener that notifies when preloading finished
    public interface PreloadCallback {
        void preLoadFinished(String errMessage);
    }
    public final ILog LOG = new NamedLogger("PreloadWebViewClient.");
    public final PreloadCallback m_callback;
    /**
     * Set once the 'mounted' message arrives; later messages are ignored without being parsed.
     */
    public boolean m_messageReceived = false;
    public final Timer m_timer = new Timer();
    private boolean m_finished = false;
    /**
     * Set in preLoadStarted; preLoadFinished measures the logged duration from here.
     */
    public long m_loadStartTime;
    public PreloadWebViewClient(PreloadCallback m_callback) {
        this.m_callback = m_callback;
    }
    public void preLoadStarted() {
        LOG.log("Preload started", true);
        m_loadStartTime = System.currentTimeMillis();
        // After 10000 ms the task ends the preload unless another path got there first; for
        // example, with no 'mounted' message within 10 s the callback gets " predownload finished
        // by timeout. Timeout: 10000 ms".
        final int timeout = 10000; // ms
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // Same lock and flag as preLoadFinished, so the timer thread and the WebView
                // callbacks cannot both report.
                synchronized (PreloadWebViewClient.this) {
                    if (m_finished) return;
                    m_finished = true;
                }
                m_timer.cancel();
                if (m_callback != null) {
                    String errorMessageTimeout = " predownload finished by timeout. Timeout: " + timeout + " ms";
                    LOG.err(errorMessageTimeout);
                    m_callback.preLoadFinished(errorMessageTimeout);
                }
            }
        };
        m_timer.schedule(task, timeout);
    }
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        LOG.log("shouldInterceptRequest " + url);
        // Returning null lets the WebView load each request normally; the override only logs the
        // URL.
        return null;
    }
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        String url = request.getUrl().toString();
        LOG.err("onReceivedError. Error occured on request URL: " + url);
        // A failed load on any request ends the preload and reports null rather than an error
        // message.
        preLoadFinished();
    }
    @Override
    public void onPageFinished(WebView view, String url) {
        LOG.log("onPageFinished URL: " + BaseUIUtil.obfuscateUserMentionsForLog(url), true);
        super.onPageFinished(view, url);
        // The injection is posted to the UI thread through BaseTwsPlatform, because WebView calls
        // belong there.
        BaseTwsPlatform.invokeInUIThread(() -> {
            JSInjector.makeInjections(view, Collections.singletonList("javascript:function sendToNativeApp(data) {var str = JSON.stringify(data); console.debug('sendToNativeApp data: '+ str); $app.sendJSON(str); }"), Optional.empty(), Optional.of(LOG));
        });
    }
    @JavascriptInterface
    public void sendJSON(String data) {
        LOG.log("sendJSON rawData = " + data, true);
        processMessageFromWebApp(data);
    }
    public void processMessageFromWebApp(final String rawData) {
        // Only action "web_app_telemetry" with data.a equal to "mounted" ends the preload, as in
        // {"action":"web_app_telemetry","data":{"a":"mounted"}}. Other JSON is ignored, and text
        // that fails to parse is logged.
        if (!m_messageReceived) {
            JSONObject request;
            try {
                request = new JSONObject(rawData);
                String action = request.optString("action");
                if (BaseUtils.equals("web_app_telemetry", action)) {
                    JSONObject data = request.optJSONObject("data");
                    if (data != null) {
                        String type = data.optString("a");
                        if (BaseUtils.equals("mounted", type)) {
                            m_messageReceived = true;
                            preLoadFinished();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                LOG.err("processMessageFromWebApp error parse to JSON rawData = " + rawData);
            }
        }
    }

    public final void preLoadFinished() {
        synchronized (this) {
            if (m_finished) return;
            m_finished = true;
        }
        long loadFinishedTime = System.currentTimeMillis();
        LOG.log("preLoadFinished duration: " + (loadFinishedTime - m_loadStartTime) + " ms", true);
        // Timer.cancel also stops the timer for good, so preLoadStarted cannot be called again on
        // this instance. Calling it twice is harmless; only the first report, here or by the
        // timeout, reaches the callback.
        m_timer.cancel();
        if (m_callback != null)
            m_callback.preLoadFinished(null);
    }
}
