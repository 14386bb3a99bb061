/*
 * WebView subclass that refuses in-page navigation and keeps exceptions in touch and key dispatch
 * from propagating. It forwards released keys to the private hotkey manager, can log cookies
 * before loads, and counts live instances. A static State, computed once by
 * setAcceptFileSchemeCookies from the installed WebView package version, tells other code whether
 * web content can be used. Until that call or state(State) runs, the state is null and isAvailable
 * returns false.
 */
package com.lannelor.shared.ui.component;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lannelor.activity.base.BasePrivateHotkeyManager;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.concurrent.atomic.AtomicInteger;

import utils.S;

public class GuardedWebView extends WebView {

    public enum State {
        AVAILABLE,
        UNAVAILABLE,
        OLD_VERSION
    }

    public static final String MINIMAL_WEBVIEW_VERSION = "83.0.0";
    private static final String WEBVIEW_VERSION_PATTERN = "^(\\s*(\\d+\\s*\\.)?)*\\s*(\\d+)?\\s*(\\d+)?\\s*(\\d+)?\\s*";

    /**
     * Once the live-instance count exceeds this, each new construction is logged.
     */
    private static final int START_TO_LOG_AMMOUNT = 5;
    /**
     * Incremented in every constructor and decremented in finalize, so it counts instances not yet
     * garbage-collected.
     */
    private static AtomicInteger s_counter = new AtomicInteger(0);

    /**
     * Null until setAcceptFileSchemeCookies or state(State) assigns it.
     */
    private static State s_state = null;

    public static boolean isAvailable() {
        return s_state == State.AVAILABLE;
    }

    public static boolean isAvailableOrOld() {
        return isAvailable() || s_state == State.OLD_VERSION;
    }

    /**
     * Installed by init on every instance, so each navigation the page itself requests is refused.
     */
    public static class AtwsWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
            // returning true causes the current WebView to abort loading the URL
            return true;
        }
    }

    public GuardedWebView(Context context) {
        super(context);
        init();
    }

    public GuardedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GuardedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LanguageManager.reinforceLocale(getContext());
        setWebViewClient(new AtwsWebViewClient());
        updateCounterAndLog(true);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any exception from the platform dispatch is logged, and the event is reported as
        // unhandled instead of propagating.
        boolean handled = false;

        try {
            handled = super.dispatchTouchEvent(event);
        } catch (Exception ex) {
            S.err("Failed dispatchTouchEvent: " + ex, ex);
        }

        return handled;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled = false;
        try {
            handled = super.dispatchKeyEvent(event);

            // Only key-up events reach the hotkey manager, and none while the global flag marks it
            // inaccessible; the WebView's own result is returned either way.
            if (event.getAction() != KeyEvent.ACTION_UP || BaseUIUtil.s_isPrivateHotKeyManagerInaccessible) {
                return handled;
            }

            Activity activity = BaseUIUtil.getActivityFromContext(getContext());
            if (activity == null) {
                return handled;
            }

            // getUnicodeChar returns 0 for keys with no character, which is then passed on as char
            // 0.
            int keyCode = event.getUnicodeChar();
            BasePrivateHotkeyManager.instance().keyReleased((char) keyCode, activity);

        } catch (Exception ex) {
            S.err("Failed dispatchKeyEvent: " + ex, ex);
        }

        return handled;
    }

    @Override
    public void loadUrl(String url) {
        logCookieIfNeeded(url, url);
        super.loadUrl(url);
    }

    /**
     * Loads like loadUrl but labels the cookie log line with logMessage instead of the URL.
     */
    public void loadUrl(String url, String logMessage) {
        logCookieIfNeeded(url, logMessage);
        super.loadUrl(url);
    }

    public void logCookieIfNeeded(String url, String logMessage) {
        // Logs only when the cookie-logging feature is allowed and the URL passes
        // BaseUtils.isNotNull.
        if (!Control.instance().allowedFeatures().allowCookieLogging() || !BaseUtils.isNotNull(url)) {
            return;
        }

        String cookie = CookieManager.getInstance().getCookie(url);

        StringBuilder builder = new StringBuilder();
        builder.append("Cookies of URL(");
        builder.append(logMessage);
        builder.append("): ");
        builder.append(BaseUtils.isNull(cookie) ? "no cookies have been set." : cookie);

        S.log(builder.toString(), true);
    }

    @Override
    public void finalize() throws Throwable {
        // Mirrors the increment made in init, keeping the live count balanced.
        updateCounterAndLog(false);
        super.finalize();
    }

    public final void updateCounterAndLog(boolean constructor) {
        AtomicInteger counter = s_counter;
        // Only construction logs; for example, the sixth live instance logs "GuardedWebView has 6
        // instances".
        int ammount = constructor ? counter.incrementAndGet() : counter.decrementAndGet();

        if (constructor && ammount > START_TO_LOG_AMMOUNT) {
            S.log("GuardedWebView has " + ammount + " instances");
        }
    }

    @Override
    public void destroy() {
        try {
            // Clients and the download listener are detached and child views removed before the
            // native destroy; failures are logged, not thrown.
            setWebChromeClient(null);
            setWebViewClient(null);
            setDownloadListener(null);

            removeAllViews();

            super.destroy();
        } catch (Exception e) {
            S.err("Failed to destroy GuardedWebView: " + e, e);
        }
    }

    /**
     * Sets s_state only while it is null; later calls just re-enable file scheme cookies, unless a
     * Throwable sets UNAVAILABLE.
     */
    public static void setAcceptFileSchemeCookies() {
        try {
            CookieManager.setAcceptFileSchemeCookies(true);

            if (s_state == null) {
                PackageInfo currentWebViewPackage = WebView.getCurrentWebViewPackage();
                String version;
                if (currentWebViewPackage != null) {
                    version = BaseUtils.notNull(currentWebViewPackage.versionName);
                    // The version string is stored in Config before the comparison, so it is kept
                    // even when comparing throws.
                    Config.INSTANCE.webViewVersion(version);
                    int result = BaseUtils.compareVersions(MINIMAL_WEBVIEW_VERSION, version, WEBVIEW_VERSION_PATTERN);
                    // A non-negative result from comparing the minimum with the installed version
                    // maps to AVAILABLE, and a negative one to OLD_VERSION.
                    if (result >= 0) {
                        s_state = State.AVAILABLE;
                    } else {
                        s_state = State.OLD_VERSION;
                    }
                } else {
                    // A missing WebView package is still treated as AVAILABLE, with a warning and
                    // a placeholder text stored as the version.
                    S.warning("Web view component was not found");
                    Config.INSTANCE.webViewVersion("Web view component not found");
                    s_state = State.AVAILABLE;
                }
            }
        }
        // Illegal arg. exception will be thrown when compared versions are not following the pattern
        catch (IllegalArgumentException e) {
            S.warning("WebView versions can't be compared. Minimal version is: " + GuardedWebView.MINIMAL_WEBVIEW_VERSION + ". Compare issue: " + e.getMessage());
            s_state = State.AVAILABLE;
        } catch (Throwable ex) {
            s_state = State.UNAVAILABLE;
            S.err("WebView is not available, CookieManager couldn't be set to accept FileSchemeCookies. Web Apps will fail to load.");
        }
    }

    public static State state() {
        return s_state;
    }

    /**
     * Overrides the computed state; because setAcceptFileSchemeCookies computes only when the
     * state is null, a value set here stays until a Throwable in that method replaces it.
     */
    public static void state(State state) {
        GuardedWebView.s_state = state;
    }
}
