/*
 * Drives the calendar web app's session and turns the JSON messages it sends into native actions.
 * The init data holder decides search-result mode, present when it holds a relative URL, and feeds
 * CalendarURLLogic, which builds the web app URL for the CALENDAR type with the account included.
 * preProcessCustomSentData records the filter-panel state and the web app title, starts a
 * time-based alert or an external calendar export for addEvent, then hands the message to the base
 * class. Toolbar and bottom navigation are refreshed on the UI thread whenever the filter state
 * changes or a subscription starts.
 */
package com.lannelor.activity.calendar;

import account.Account;

import alerts.AlertInfo;
import alerts.ConditionType;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.base.IConditionalNavigationRootActivity;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.activity.navmenu.NavigationBase;
import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alerts.AlertParamsParcelable;
import com.lannelor.shared.activity.alerts.ConditionInfoParcelableWrapper;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import utils.DateFormatHelper;

import melneno.RestWebAppType;
import melneno.WebDrivenUrlHolder;

public class CalendarFragmentSubscription extends RestWebAppSubscription {

    /**
     * Set from showFilters messages and reset to false on each subscribe; CalendarFragment reads
     * it for back, menu and toolbar decisions.
     */
    public boolean m_filtersInvoked = false;
    /**
     * Null until the web app sends setTitle; CalendarFragment falls back to a localized title
     * meanwhile.
     */
    public String m_webAppTitle = null;

    public CalendarFragmentSubscription(BaseSubscription.SubscriptionKey subscriptionKey, RestWebAppDataHolder initData) {
        super(subscriptionKey, initData);
    }

    @Override
    public RestWebAppDataHolder webAppInitData() {
        // Throws NullPointerException if the base returns null, so callers dereference the result
        // without checks.
        return Objects.requireNonNull(super.webAppInitData());
    }

    public boolean isSearchResultsMode() {
        // A non-empty relative URL means a contract search result is showing.
        return BaseUtils.isNotNull(webAppInitData().relUrl());
    }

    @Override
    public boolean isReadyToSubscribe() {
        // Also waits for the GUI to be bound, on top of the base conditions.
        return isGUIAlreadyBinded() && super.isReadyToSubscribe();
    }

    @Override
    public void onSubscribeImpl() {
        super.onSubscribeImpl();
        // A fresh subscription starts with the filter panel closed, and the toolbar is refreshed
        // to match.
        m_filtersInvoked = false;
        refreshActivityToolbarAndBottomNavMenu();
    }

    @Override
    public RestWebAppUrlLogic newLogicInstance() {
        return new CalendarURLLogic(webAppInitData());
    }

    /**
     * An inner class, so it can reach the enclosing subscription's account.
     */
    public class CalendarURLLogic extends CombinatorLinkRequesterURLLogic {

        public CalendarURLLogic(RestWebAppDataHolder webAppInitData) {
            super(CalendarFragmentSubscription.this, RestWebAppType.CALENDAR, webAppInitData);
        }

        @Override
        public Account account() {
            return CalendarFragmentSubscription.this.account();
        }

        @Override
        public WebDrivenUrlHolder createWebDrivenUrlHolder(boolean extraQuotes) {
            // Ignores the argument and always requests extra quotes from the base.
            return super.createWebDrivenUrlHolder(true);
        }

        @Override
        public boolean addAccount() {
            return true;
        }

    }

    @Override
    public String preProcessCustomSentData(JSONObject root, String action) throws JSONException {
        // Returns null without further handling when the SSO validation-failure handler takes the
        // action.
        if (handleSsoValidationFailed(action)) return null;

        // getJSONObject throws JSONException when there is no data object; the opt getters below
        // yield empty strings, false or 0 for missing fields.
        JSONObject data = root.getJSONObject("data");

        switch (action) {
            case "showFilters":
                this.m_filtersInvoked = data.optBoolean("showFilters");
                refreshActivityToolbarAndBottomNavMenu();
                break;

            case "addEvent":
                String type = data.optString("type");
                String text = data.optString("notes");
                String name = data.optString("title");
                long time1 = data.optLong("time");
                // Multiplying by 1000 treats the message time as seconds and gives milliseconds,
                // so 90 becomes 90000.
                long date1 = time1 * 1000L;

                if ("alert".equals(type)) {
                    // A missing time reads as 0, so the alert is refused with a logged error and a
                    // toast.
                    if (time1 > 0L) {
                        startAlertEntry(name, text, DateFormatHelper.formatFixDateEng(date1));
                    } else {
                        logger().err(".preProcessCustomSentData can't create alert. Time data is absent");
                        showErrorToast(L.getString(R.string.ALERT_CREATION_FAILED));
                    }
                } else if ("calendar".equals(type)) {
                    if (time1 > 0L) {
                        IWebDrivenContextProvider contextProvider = contextProvider();
                        // Export goes through the context provider only when it implements
                        // IExternalCalendarHandler, as CalendarFragment does; otherwise the event
                        // is silently dropped.
                        if (contextProvider instanceof IExternalCalendarHandler) {
                            tryToRunInUI(() -> ((IExternalCalendarHandler) contextProvider).exportToCalendar(name, text, date1));
                        }
                    } else {
                        logger().err(".preProcessCustomSentData can't create calendar event. Time data is absent");
                        showErrorToast(L.getString(R.string.CALENDAR_EXPORT_FAILED));
                    }
                }
                break;

            case "setTitle":
                IBaseFragment fragment = fragment();
                if (fragment instanceof CalendarFragment) {
                    String title = data.optString("title");
                    // The fragment title is updated only when the received title differs from the
                    // stored one.
                    if (m_webAppTitle == null || !m_webAppTitle.equals(title)) {
                        m_webAppTitle = title;
                        ((CalendarFragment) fragment).updateTitle();
                    }
                }
                break;

            default:
                break;
        }
        // Every action handled above still reaches the base class.
        return super.preProcessCustomSentData(root, action);
    }

    public final void refreshActivityToolbarAndBottomNavMenu() {
        // Each refresh runs only when the current activity has the matching type, and both can
        // apply to one activity.
        runOnUIThread(() -> {
            Activity activity = activity();
            if (activity instanceof BaseSingleFragmentActivity) {
                ((BaseSingleFragmentActivity)activity).refreshToolbar();
            }
            if (activity instanceof RootContainerActivity) {
                ((RootContainerActivity)activity).refreshBottomNavMenu();
            }
        });
    }

    public final void startAlertEntry(String name, String description, String dateStr) {
        Activity activity = activity();
        if (activity == null) {
            logger().err(".startAlertEntry failed. Activity is null");
            return;
        }
        // One time condition comparing with >= against the formatted date string.
        AlertInfo.ConditionInfo conditionInfo1 = new AlertInfo.ConditionInfo();
        conditionInfo1.type(ConditionType.CONDITION_TIME.key());
        conditionInfo1.operator(">=");
        conditionInfo1.value(dateStr);
        conditionInfo1.logicBind("n");

        ArrayList<ConditionInfoParcelableWrapper> conditions = new ArrayList<>();
        conditions.add(new ConditionInfoParcelableWrapper(conditionInfo1));

        AlertParamsParcelable alertParams = new AlertParamsParcelable(name, description, conditions, true, null, false);

        // The alert editor class comes from the shared class provider and opens transparent with
        // the prefilled alert.
        Intent intent = new Intent(activity, SharedFactory.getClassProvider().getAlertEditActivity());
        intent.putExtra("com.lannelor.activity.alerts.AlertData", alertParams);
        intent.putExtra("com.lannelor.activity.transparent", true);
        activity.startActivity(intent);
    }

    @Override
    public void onFinishWebApp(BaseActivity activity) {
        // Activities that do not implement IConditionalNavigationRootActivity get no handling; a
        // navigation-root activity gets root back-press handling instead of the base finish.
        if (activity instanceof IConditionalNavigationRootActivity) {
            if (((IConditionalNavigationRootActivity) activity).isNavigationRoot()) {
                NavigationBase.processNavRootActivityBackPress(activity, activity.navigationDrawer());
            } else {
                super.onFinishWebApp(activity);
            }
        }
    }

    public final void showErrorToast(String text) {
        runOnUIThread(() -> {
            Activity activity = activity();
            // Skipped if no activity is available when the posted task runs.
            if (activity != null) {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public boolean filtersInvoked() {
        return m_filtersInvoked;
    }

    @Override
    public String loggerName() {
        return "CalendarFragmentSubscription";
    }

    public String webAppTitle() {
        return m_webAppTitle;
    }

}
