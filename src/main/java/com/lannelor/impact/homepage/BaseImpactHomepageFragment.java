/*
 * Shared base for the homepage fragments: it subscribes through ImpactHomepageSubscription, adds
 * the account chooser to the toolbar once the view exists, and keeps one account spinner holder
 * per toolbar of the hosting activity. Holders are rebuilt on each resume, then stopped and
 * dropped on pause and on destroy, so they listen only while the screen is resumed. Most other
 * overrides turn off the title, config items, watermark and horizontal scroll. Vertical scrolling
 * of the web view drives the floating button of a trade launchpad activity.
 */
package com.lannelor.impact.homepage;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragmentActivity;
import com.lannelor.activity.base.TradeLaunchpadActivity;
import com.lannelor.activity.homepage.HomepageFragment;
import com.lannelor.activity.melneno.IAccountChooserContextProvider;
import com.lannelor.handydsa.R;
import com.lannelor.impact.app.base.ImpactActivityLogic;
import com.lannelor.shared.account.oe2.Oe2AccountSpinnerHolder;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.ui.component.NestedScrollingWebView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

abstract public class BaseImpactHomepageFragment extends HomepageFragment<ImpactHomepageSubscription> {

    /**
     * One holder per toolbar, filled only between onResumeGuarded and the next onPauseGuarded or
     * onDestroyGuarded.
     */
    private final List<Oe2AccountSpinnerHolder> m_accountSpinnerHolder = new ArrayList<>();

    @Override
    public ImpactHomepageSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params) {
        return new ImpactHomepageSubscription(key);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Clearing first keeps holders from piling up across repeated resumes.
        m_accountSpinnerHolder.clear();
        // getActivity() is null while the fragment is detached, and then no holders are made.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        if (baseActivity != null) {
            // Toolbars come back as plain objects, and each is cast to View to build its holder.
            for (Object toolbar : baseActivity.getTwsToolbars()) {
                m_accountSpinnerHolder.add(new Oe2AccountSpinnerHolder(baseActivity, (View) toolbar));
            }
        }
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Runs after the parent has set up the view, so the chooser is added to a toolbar that
        // already exists.
        ImpactActivityLogic.Companion.addAccountChooserToToolbar(accessor());
    }

    @Override
    public void onDestroyGuarded() {
        super.onDestroyGuarded();
        destroyAccSpinnerHolder();
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        // Stopping the holders on pause, not only on destroy, limits account listening to the
        // resumed period; the next resume builds fresh holders.
        destroyAccSpinnerHolder();
    }

    /**
     * Each holder stops listening before the list is emptied. When pause is followed by destroy,
     * the second call finds an empty list and does nothing.
     */
    private void destroyAccSpinnerHolder() {
        for (Oe2AccountSpinnerHolder spinnerHolder : m_accountSpinnerHolder) {
            spinnerHolder.stopListenAccount();
        }
        m_accountSpinnerHolder.clear();
    }

    @Override
    public String getTitle() {
        return "";
    }

    @NonNull
    @Override
    public List<PageConfigContext> configItemsList() {
        return new ArrayList<>();
    }

    @Override
    public boolean configItemsPresent() {
        return false;
    }

    @Override
    public boolean webAppHasConfigPage() {
        return false;
    }

    @Override
    public boolean isWebViewHScrollVisible() {
        return false;
    }

    @Override
    public boolean showWaterMark() {
        return false;
    }

    @Override
    public BaseFragmentActivity.ToolbarBehavior toolbarBehavior() {
        return BaseFragmentActivity.ToolbarBehavior.ALPHA;
    }

    @Override
    public IAccountChooserContextProvider.AccountChoicerMode accountChoicerMode() {
        // HIDE sets the chooser mode reported to the base class; the chooser this fragment shows
        // comes from addAccountChooserToToolbar and the spinner holders.
        return IAccountChooserContextProvider.AccountChoicerMode.HIDE;
    }

    @Override
    public int getWebDrivenLayout() {
        return R.layout.scrolling_web_driven_layout_with_acc_chooser;
    }

    @Override
    public String screenNameForFeedback() {
        return "Homepage";
    }

    /**
     * Only a NestedScrollingWebView gets a vertical scroll listener; any other web view is left
     * without one.
     */
    @Override
    public void onWebViewInstanceUpdated(WebView webView) {
        if (webView instanceof NestedScrollingWebView) {
            ((NestedScrollingWebView) webView).setOnVerticalScrollChangeListener(y -> {
                // The activity is looked up at each scroll event rather than captured once. When
                // it is null or not a TradeLaunchpadActivity, the event is ignored.
                final FragmentActivity activity = getActivity();
                if (activity instanceof TradeLaunchpadActivity)
                    ((TradeLaunchpadActivity) activity).shrinkExpandFab(webView);
            });
        }
    }
}
