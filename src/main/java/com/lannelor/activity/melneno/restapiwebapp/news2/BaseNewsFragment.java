/*
 * Fragment base for news webapps whose toolbar behaviour follows the web-driven header state held
 * by its subscription. Global search, the three-dot menu and toolbar notifications are allowed
 * only when a subscription exists and it has neither web-driven navigation nor web-driven title
 * buttons. Web-driven navigation also turns the navigation icon into BACK. The title comes from
 * the subscription or falls back to a localized default from subclasses, and is pushed to the
 * toolbar after view creation and whenever the subscription calls updateTitle. The custom web
 * processor sends HTTP and HTTPS links under the webapp's base URL to an external opener.
 */
package com.lannelor.activity.melneno.restapiwebapp.news2;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.ITwsToolbarAccessor;
import com.lannelor.activity.navmenu.NavigationBase;
import com.lannelor.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.BaseUIUtil;

import control.AllowedFeatures;

import org.json.JSONException;

import utils.BaseLinkUtil;

import melneno.WebAppType;

public abstract class BaseNewsFragment<T extends BaseNewsSubscription> extends RestWebAppFragment<T> {

    @Override
    public WebAppType webappType() {
        return WebAppType.RestApi_SSO;
    }

    @Override
    public boolean allowGlobalSearch() {
        T subscription = getSubscription();

        // A null subscription yields false, as it does in the other toolbar flags below.
        return subscription != null
                && !subscription.hasWebDrivenNavigation()
                && !subscription.hasWebDrivenTitleButtons();
    }

    @Override
    public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar toolbar) {
        T subscription = getSubscription();

        // With no subscription or no web-driven navigation, the toolbar's own default drawable is
        // kept.
        return subscription != null && subscription.hasWebDrivenNavigation() ? TwsToolbar.NavDefaultDrawable.BACK : toolbar.getNavDrawableDefault();
    }

    @Override
    public boolean allowFeedback() {
        T subscription = getSubscription();

        // Feedback needs all four: not an impact build, the base class allows it, a subscription
        // exists, and the page has put no title buttons on the toolbar.
        return !AllowedFeatures.impactBuild() && super.allowFeedback() && subscription != null && !subscription().hasWebDrivenTitleButtons();
    }

    /**
     * check super and if false check explicitly
     */
    @Override
    public boolean closeOnNavMenuClick() {
        if (super.closeOnNavMenuClick()) {
            return true;
        }
        T subscription = getSubscription();
        // Without a subscription the menu click does not close the fragment; with one, it closes
        // only while the page is not driving navigation.
        return subscription != null ? !subscription.hasWebDrivenNavigation() : false;
    }

    @Override
    public boolean allowThreeDotMenu() {
        T subscription = getSubscription();

        return subscription != null && !subscription.hasWebDrivenNavigation() && !subscription.hasWebDrivenTitleButtons();
    }

    @Override
    public boolean allowNotificationsOnToolbar() {
        T subscription = getSubscription();

        return subscription != null && !subscription.hasWebDrivenNavigation() && !subscription.hasWebDrivenTitleButtons();
    }

    public void updateTitle() {
        ITwsToolbarAccessor twsToolbarAccessor = twsToolbarAccessor();
        // Without a toolbar accessor the title update is silently skipped.
        if (twsToolbarAccessor != null) {
            twsToolbarAccessor.setTitle(getTitle(), getTitleView());
        }
    }

    @Override
    public String getTitle() {
        T subscription = getSubscription();
        String title = subscription != null ? subscription.title() : null;

        // A null title covers both a missing subscription and a subscription that has not yet
        // received a title from the page.
        if (title == null) {
            return L.getString(defaultTitleId());
        }
        else {
            return title;
        }
    }

    /**
     * Reached from BaseNewsSubscription.onFinishWebApp when this fragment is the navigation root,
     * so finishing is handled as a root back press with the activity's drawer.
     */
    public void onFinishWebApp() {
        BaseActivity activity = getBaseActivity();

        if (activity != null) {
            NavigationBase.processNavRootActivityBackPress(activity, activity.navigationDrawer());
        }
        else {
            logger().err(".onFinishWebApp can't send back press due activity is null");
        }
    }

    /**
     * String resource id that getTitle resolves through L.getString when no page title is
     * available.
     */
    public abstract int defaultTitleId();

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // Runs after the base setup so the toolbar shows at least the default title from the
        // start.
        updateTitle();
    }

    @Override
    public Gen2BaseWebAppProcessor createWebDrivenWebAppProcessor() {
        return new Gen2BaseWebAppProcessor(this) {
            @Override
            public String loggerName() {
                return "BaseNewsFragment.Gen2BaseWebAppProcessor";
            }

            @Override
            public android.webkit.WebViewClient createWebViewClient() {
                return new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                        Uri requestUrl = request.getUrl();
                        String scheme = requestUrl.getScheme();
                        FragmentActivity activity = BaseNewsFragment.this.getActivityIfSafe();
                        boolean handled = false;
                        BaseNewsSubscription subscription = BaseNewsFragment.this.getSubscription();

                        // Only http or https links whose full string starts with the webapp's base
                        // URL qualify, and they are skipped when no subscription is attached.
                        if ((BaseLinkUtil.isHTTPLink(scheme) || BaseLinkUtil.isHTTPSLink(scheme)) && subscription != null && subscription.isWebAppUrl(requestUrl.toString())) {
                            try {
                                // Any Throwable is caught, so a failed external launch leaves
                                // handled false and the request falls through to the base client.
                                handled = BaseUIUtil.openUrlExternallyIfPossible(activity, requestUrl, logger());
                            } catch (Throwable throwable) {
                                logger().err(String.format("failed to open \"%s\" externally", requestUrl), throwable);
                            }
                        }

                        // Returning true stops the WebView from loading the URL itself; otherwise
                        // the base client decides.
                        return handled || super.shouldOverrideUrlLoading(webView, request);
                    }
                };
            }
        };
    }

    /**
     * Opens the native feedback form.
     */
    public void invokeNativeFeedback() {
        // requireActivity throws IllegalStateException when the fragment is not attached, and the
        // cast requires the host to be a BaseActivity.
        BaseActivity baseActivityIfSafe = (BaseActivity)requireActivity();
        baseActivityIfSafe.getOrCreateFeedbackLogic().startFeedbackForm(baseActivityIfSafe.screenNameForFeedback());
    }
}
