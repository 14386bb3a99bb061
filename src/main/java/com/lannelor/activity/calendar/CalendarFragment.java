/*
 * Shows the calendar web app and layers native navigation over its state. That state comes from
 * CalendarFragmentSubscription: filtersInvoked reports the web app's filter panel, and
 * search-result mode means the init data holds a relative URL. Back presses and nav-menu clicks
 * close the filters first. When the screen was opened as root, they next leave search-result mode
 * by clearing the contract; otherwise the base class handles them. Contract search runs in a
 * separate activity, and its result is rewritten into a relative URL in the init data before the
 * subscription resubscribes.
 */
package com.lannelor.activity.calendar;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.ITwsToolbarAccessor;
import com.lannelor.activity.selectcontract.LightweightSearcher;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.QueryContractStarter;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;

import utils.BaseUrlLogic;
import utils.TwsPrivacyModeSnackbar;

import melneno.WebAppType;

public class CalendarFragment extends RestWebAppFragment<CalendarFragmentSubscription> implements IExternalCalendarHandler {

    /**
     * Read from the "open_in_root" argument in onCreateGuarded; only when true do back and
     * nav-menu clicks leave search-result mode, and only then can the screen be navigation root.
     */
    private boolean m_openInRoot;

    public static CalendarFragment getCalendarFragmentInstance(Bundle args) {
        CalendarFragment calendarFragment = new CalendarFragment();
        calendarFragment.setArguments(args);
        return calendarFragment;
    }

    @Override
    public WebAppType webappType() {return WebAppType.RestApi_SSO;}

    @Override
    public boolean allowGlobalSearch() {
        // Global search is disabled while the filter panel is open.
        return super.allowGlobalSearch() && !filtersInvoked();
    }

    @Override
    public CalendarFragmentSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey subscriptionKey, RestWebAppDataHolder data) {
        // Non-null init data is rewritten by updateInitData so a contract identifier becomes a
        // relative URL; null is replaced by an empty holder.
        return new CalendarFragmentSubscription(subscriptionKey, data != null ? updateInitData(data) : new RestWebAppDataHolder());
    }

    private void changeConidEx(String conidExStr) {
        CalendarFragmentSubscription subscription = getSubscription();
        // Without a subscription there is no init data to change, so the request is logged and
        // dropped.
        if (subscription == null) {
            logger().err(".changeConidEx: can't change contract during inline search. Subscription is null");
            return;
        }
        RestWebAppDataHolder initData = subscription.webAppInitData();
        initData.conidExStr(conidExStr);
        // When BaseUtils.isNull accepts the identifier, such as the null passed from back and
        // nav-menu handling, the relative URL is cleared, which ends search-result mode.
        if (BaseUtils.isNull(conidExStr)) {
            initData.relUrl(null);
        }
        // The identifier is set again on the same holder, then the holder is rewritten and the
        // subscription restarted.
        updateInitDataAndResubscribe(initData.conidExStr(conidExStr));
    }

    /**
     * Rewrites the holder in place and returns that same holder; nothing changes when no contract
     * identifier is present.
     */
    private RestWebAppDataHolder updateInitData(RestWebAppDataHolder initData) {
        String conidExStr = initData.conidExStr();
        if (BaseUtils.isNotNull(conidExStr)) {

            String url = initData.relUrl();
            if (BaseUtils.isNotNull(url)) {

                // With an existing URL only its path is kept, plus a conid parameter for the new
                // contract if the old query had one; every other query parameter is dropped, so a
                // URL with conid and x keeps its path, gets the new conid and loses x.
                Uri uri = Uri.parse(url);

                String path = uri.getPath();
                StringBuilder relatedURL = new StringBuilder(path);

                Set<String> paramNames = uri.getQueryParameterNames();
                for (String paramName : paramNames) {
                    if ("conid".equals(paramName)) {
                        BaseUrlLogic.appendParam(relatedURL, paramName, new ConidEx(conidExStr).conid());
                        // Stops at the first match, so at most one conid parameter is appended.
                        break;
                    }
                }
                initData.relUrl(relatedURL.toString());
            } else {
                // Without a URL one is built from "simplified" or "search", chosen by simplified
                // mode, plus the conid parameter.
                StringBuilder relatedURL = new StringBuilder(initData.simplifiedMode() ? "simplified" : "search");
                BaseUrlLogic.appendParam(relatedURL, "conid", new ConidEx(conidExStr).conid());
                initData.relUrl(relatedURL.toString());
            }
        }
        return initData;
    }

    private void updateInitDataAndResubscribe(RestWebAppDataHolder initData) {
        updateInitData(initData);
        CalendarFragmentSubscription subscription = getSubscription();
        // Only an already subscribed subscription is restarted.
        if (subscription != null &&  subscription.subscribed()) {
            subscription.resubscribe();
        }
    }

    private boolean filtersInvoked() {
        CalendarFragmentSubscription subscription = getSubscription();
        return subscription != null &&  subscription.filtersInvoked();
    }

    private boolean searchResultMode() {
        CalendarFragmentSubscription subscription = getSubscription();
        return subscription != null && subscription.isSearchResultsMode();
    }

    public void toggleFilters() {
        // Callers send this one command both to close an open filter panel and, from the settings
        // item, to open it.
        String command = "{ \"action\": \"showFilters\" }";
        sendToWebApp(command);
    }

    @Override
    public void onActivityResultGuarded(final int requestCode, int resultCode, Intent data) {
        // Only successful results of the contract search started by startSearch are handled; the
        // chosen contract identifier arrives in this extra.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE) {
                String conidExStr = data.getStringExtra("com.lannelor.activity.conidExchange");
                if (BaseUtils.isNotNull(conidExStr)) {
                    changeConidEx(conidExStr);
                } else {
                    logger().err(".onActivityResultGuarded can't change conidex. Conidex was not found");
                }
            }
        }
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);
        // Keeps the fragment instance across configuration changes.
        setRetainInstance(true);
        // requireArguments throws when no arguments were set; a missing key reads as false.
        m_openInRoot = requireArguments().getBoolean("open_in_root");
    }

    public void updateTitle() {
        Activity activity = getActivity();
        if (activity != null) {
            // Posted to the UI thread so the subscription's message handling can call it as well
            // as onViewCreatedGuarded; the toolbar may be absent, in which case nothing is set.
            activity.runOnUiThread(() -> {
                ITwsToolbarAccessor toolbarAccessor = twsToolbarAccessor();
                if (toolbarAccessor != null) {
                    toolbarAccessor.setTitle(getTitle(), getTitleView());
                }
            });
        }
    }

    @Override
    public void exportToCalendar(String name, String description, long time) {
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            // Does nothing while detached from an activity.
            AndroidCalendarHelper.exportToCalendar(name, description, time, fragmentActivity);
        }
    }

    @Override
    public Boolean onNavMenuClick(View moreButton) {
        // Same priority as onBackPressed: close filters, then leave search-result mode when opened
        // as root, else defer to the base; the first two return null instead of the base result.
        if (filtersInvoked()) {
            toggleFilters();
            return null;
        } else if (m_openInRoot && searchResultMode()) {
            changeConidEx(null);
            return null;
        } else {
            return super.onNavMenuClick(moreButton);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when the back press is consumed here.
        if (filtersInvoked()) {
            toggleFilters();
            return true;
        } else if (m_openInRoot && searchResultMode()) {
            changeConidEx(null);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    @Override
    public boolean isNavigationRoot() {
        // Root only when opened as root with neither filters nor search results showing;
        // navigationType uses this to pick the menu opener over a back arrow.
        return m_openInRoot && !filtersInvoked() && !searchResultMode();
    }

    @Override
    public boolean startSearch(Activity fragmentOwner) {
        Intent intent = QueryContractStarter.
            queryContractWithLocalSearchIntent(fragmentOwner, L.getString(R.string.SHOW_SYMBOL_CALENDAR_EVENTS),
                LightweightSearcher.SearchMode.CALENDAR);
        // Marks the search as inline and sets its title; the result returns through
        // onActivityResultGuarded with SEARCH_CONTRACT_REQUEST_CODE.
        intent.putExtra("com.lannelor.form.selectcontract.inlineSearchMode", true);
        intent.putExtra("com.lannelor.selectcontract.title", L.getString(R.string.SEARCH_TITTLE_EVENT_CALENDAR));
        fragmentOwner.startActivityForResult(intent, ActivityRequestCodes.SEARCH_CONTRACT_REQUEST_CODE);
        return true;
    }

    @Override
    public String getTitle() {
        String webAppTitle = getOrCreateSubscription().webAppTitle();
        // Falls back to the localized CALENDAR string until the web app sends a non-empty title
        // through setTitle; getOrCreateSubscription may create the subscription here.
        return !BaseUtils.isNotNull(webAppTitle) ? L.getString(R.string.CALENDAR) : webAppTitle;
    }

    @Override
    public TwsToolbar.NavDefaultDrawable navigationType(TwsToolbar twsToolbar) {
        return isNavigationRoot() ? TwsToolbar.defaultMenuOpener() : TwsToolbar.NavDefaultDrawable.BACK;
    }

    @Override
    public boolean configItemsPresent() {
        // The settings entry is added only in portrait with no filters open and no search results
        // showing.
        return super.configItemsPresent() || isCalendarSettingsToShow();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> pageConfigContextList = new ArrayList<>();
        if (isCalendarSettingsToShow()) {
            // The action opens the filter panel and closes the configuration dialog.
            pageConfigContextList.add(new PageConfigContext(R.string.CALENDAR_SETTINGS, PageConfigContext.PageConfigType.ACTION, () -> {
                toggleFilters();
                dismissPageConfigurationDialog();
            }, null, "CalendarSettings", R.drawable.config));
        }
        return pageConfigContextList;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            // In landscape an open filter panel is closed on resume; in portrait it stays open,
            // where the settings entry is offered.
            if (filtersInvoked() && !BaseUIUtil.inPortraitNow(activity)) {
                toggleFilters();
            }
        }
    }

    @Override
    public boolean allowThreeDotMenu() {
        // The three-dot menu is hidden while search results are showing.
        return !searchResultMode();
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View v, @Nullable Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(v, savedInstanceState);
        updateTitle();
        new TwsPrivacyModeSnackbar().showIfNeeded(this, contentView());
    }

    private boolean isCalendarSettingsToShow() {
        FragmentActivity activity = getActivity();
        return !searchResultMode() &&
            !filtersInvoked() &&
            activity != null && BaseUIUtil.inPortraitNow(activity);
    }

    @Override
    public boolean closeOnNavMenuClick() {
        return true;
    }

    @Override
    public String loggerName() {
        return "CalendarFragment";
    }

    @Override
    public boolean supportsAccountChange() {
        return true;
    }

}
