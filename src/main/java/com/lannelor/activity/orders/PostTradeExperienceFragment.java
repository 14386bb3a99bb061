/*
 * Shows the outcome of one submitted order: its status, description and fill size, a row of order
 * action buttons, an optional price chart inside a "more details" panel, and either a calendar web
 * app or a post-trade web app depending on allowed features. Order data reaches the views through
 * the subscription from createSubscription, whose callbacks (updateMainOrderFromOrderData,
 * orderRequestFailed, updateFromRecord) rerender the screen on the UI thread. The inherited
 * m_subscribeState moves between SUBSCRIBED, SUCCEEDED and FAILED. It decides whether the calendar
 * may appear and whether the failure layout is applied. The chart exists only while the details
 * panel is open and is torn down when the panel closes or the fragment is destroyed. Cancelling,
 * turning the screen off and first-trade alerts go through numbered dialogs built in
 * onCreateDialog.
 */
package com.lannelor.activity.orders;

import account.Account;
import account.AllocationDataHolder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.alrafen.AlraFenActivity;
import com.lannelor.activity.calendar.CalendarFragment;
import com.lannelor.activity.combo.webapp.WebAppComboActivity;
import com.lannelor.activity.contractdetails2.OrderActionsHelper;
import com.lannelor.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet;
import com.lannelor.activity.orders.posttrade.PostTradeOrderDataFields;
import com.lannelor.activity.melneno.restapiwebapp.posttrade.PostTradeWebAppFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alerts.AlertsUtility;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ChildSubscription;
import com.lannelor.shared.activity.orders.BasePostTradeExperienceSubscription;
import com.lannelor.shared.activity.orders.CancelOrderLogic;
import com.lannelor.shared.activity.orders.IBaseEditProvider;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.chart.ChartAdapter;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.chart.IChartPaintCallback;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.options.OptionChainParams;
import com.lannelor.shared.options.OptionsWizardParams;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.recurringinvestment.RecurringInvData;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.ContractDetailsUtils;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AbstractRecord;
import control.AllowedFeatures;
import control.Control;
import control.MktDataChangesSet;
import control.Record;

import orders.AbstractOrderData;
import orders.ICancelOrderProcessor;

import org.json.JSONException;

import utils.S;
import utils.StringUtils;

/**
 * getSubscription returns the PostTradeExperienceSubscription made by createSubscription.
 * CancelOrderLogic receives this fragment as its provider, and chart subscriptions bind to it in
 * startChart through the IChartFragment interface.
 */
public class PostTradeExperienceFragment extends BasePostTradeExperienceFragment<PostTradeExperienceSubscription>
        implements IBaseEditProvider, ChartSubscription.IChartFragment {

    //region fields
    private static final String SHOW_MORE_DETAILS = "SHOW_MORE_DETAILS";
    /**
     * Both tags let addChildFragmentIfNeeded find a web app child that the child fragment manager
     * already holds, for example after recreation, so it is not added a second time.
     */
    private static final String POSTTRADE_WEBAPP_FRAGMENT_NAME = "PostTradeWebappFragment";
    private static final String CALENDAR_WEBAPP_FRAGMENT_NAME = "CalendarWebappFragment";

    /**
     * Set in onViewCreatedGuarded from saved state OR the persisted config. Changed only by
     * switchMoreDetails, and read on each successful order update to choose the panel's
     * visibility.
     */
    private boolean m_showMoreDetails;

    private View m_alraFenBtn;
    private View m_optionBtn;
    private View m_tryAlsoContainer;
    private TextView m_orderStatusDesc;
    private TextView m_orderDescription;
    private Button m_moreDetailsButton;
    private View m_moreDetailsPanel;
    private TwsToolbar m_toolbar;
    private View m_orderStatusPanel;
    private TextView m_sizeAndFills;
    private TextView m_upcomingFor;
    private Button m_viewTradesButton;
    /**
     * Owns the action buttons inflated from the order actions stub. Their enabled state is
     * refreshed on each successful order update and, for option actions, on underlying or leg
     * record updates.
     */
    private OrderActionsViewModel m_orderActionsVM;
    /**
     * Faded by computeNewBadgeAlpha as the action buttons scroll, and shown or hidden together
     * with the recurring investment badge.
     */
    private View m_orderActionsNewBadgeEnd;
    private HorizontalScrollView m_buttonsScroll;

    /**
     * May be null when the layout has no calendar container, so applyCalendarVisibility returns
     * early in that case.
     */
    private ViewGroup m_calendarWebAppLayout;

    /**
     * Shown only when the post-trade web app feature is allowed. The failure layout hides it.
     */
    private View m_postTradeWebAppContainer;

    /**
     * Non-null exactly while a chart is running: startChart returns early when it is set, and
     * destroyChartAdapter nulls it so a later startChart can build a new one.
     */
    private ChartAdapter m_chartAdapter;
    private ViewGroup m_chartHolder;
    /**
     * Opens contract details with the same contract parcelable, under the same key, that this
     * fragment received in its arguments. A click does nothing when the arguments lack it.
     */
    private final View.OnClickListener m_chartClickListener = v -> {
        Bundle data = getArguments();
        Parcelable parcelableDate = null;
        if (data != null) {
            parcelableDate = data.getParcelable("com.lannelor.contractdetails.data");
        }
        if (parcelableDate != null) {
            Intent intent = new Intent(activity(), SharedFactory.getClassProvider().getContractDetailsActivity());
            intent.putExtra("com.lannelor.contractdetails.data", parcelableDate);
            activity().startActivity(intent);
        }
    };
    /**
     * Built from the root view in onViewCreatedGuarded. It is refreshed from the subscription on
     * every successful update and told about new intents in onNewIntent.
     */
    private PostTradeOrderDataFields m_orderDataFields;
    //endregion

    @NonNull
    @Override
    public PostTradeExperienceSubscription createSubscription(@NonNull BaseSubscription.SubscriptionKey subscriptionKey, @NonNull Object... params) {
        // The key params are ignored. The subscription is built from the fragment arguments, and
        // requireArguments throws IllegalStateException if none were set.
        return new PostTradeExperienceSubscription(subscriptionKey, requireArguments());
    }

    //region android callbacks
    @Override
    public View onCreateViewGuarded(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery attaches the returned view itself.
        return inflater.inflate(R.layout.post_trade_experience, container, false);
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        // Must run before initCalendarWebapp and initPostTradeWebapp below, which read
        // getSubscription and only log an error when it is still null.
        getOrCreateSubscription();

        m_chartHolder = view.findViewById(R.id.chart_holder);
        m_toolbar = view.findViewById(R.id.twsToolbar0);
        // Routes the toolbar's navigation icon to the activity's back handling. The null check
        // covers a click that arrives after the fragment has left its activity.
        m_toolbar.getNavigationView().setOnClickListener(v -> {
            ComponentActivity activity1 = getActivity();
            if (activity1 != null) {
                activity1.onBackPressed();
            }
        });

        m_orderStatusPanel = view.findViewById(R.id.order_status_panel);
        m_orderStatusDesc = view.findViewById(R.id.order_status_description);
        m_orderDescription = view.findViewById(R.id.order_description);
        m_sizeAndFills = view.findViewById(R.id.order_fill_quantity);
        m_upcomingFor = view.findViewById(R.id.upcomingFor);
        // Takes the root view and finds its own fields inside it, so it must be created after
        // inflation.
        m_orderDataFields = new PostTradeOrderDataFields(view);

        m_optionBtn = view.findViewById(R.id.options_button);
        // Forwards a copy of all fragment arguments to the combo web app screen, adding the
        // transparent-activity flag.
        m_optionBtn.setOnClickListener(v -> {
            // notice: no check needed on click since the button is hidden when option trader is not allowed
            Bundle data = getArguments();
            Bundle extras = new Bundle(data);
            Intent intent = new Intent(getContext(), WebAppComboActivity.class);
            intent.putExtras(extras);
            intent.putExtra("com.lannelor.activity.transparent", true);
            getActivity().startActivity(intent);
        });

        m_alraFenBtn = view.findViewById(R.id.btn_book_trader);
        // Opens the AlraFen screen the same way the options button opens its screen: copied
        // arguments plus the transparent flag.
        m_alraFenBtn.setOnClickListener(v -> {
            // notice: no check needed on click since the button is hidden when book trader is not allowed
            Bundle data = getArguments();
            Bundle extras = new Bundle(data);
            Intent intent = new Intent(getContext(), AlraFenActivity.class);
            intent.putExtras(extras);
            intent.putExtra("com.lannelor.activity.transparent", true);
            getActivity().startActivity(intent);
        });

        m_tryAlsoContainer = view.findViewById(R.id.try_also_container);

        ViewStub viewStub = view.findViewById(R.id.orderActionsStub);

        // The screen width sets the size handed to the action view model: width / 2.5, truncated
        // by the int cast. For example, 1080 px gives 432.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        m_orderActionsVM = new OrderActionsViewModel(
                viewStub,
                (int)(point.x / 2.5),
                logger());

        // Closes the current activity and starts the modify-order screen built by
        // createModifyOrderIntent in its place.
        m_orderActionsVM.setOnClickListener(OrderActionsViewModel.OrderAction.MODIFY_ORDER, v -> {
            getActivity().finish();
            getActivity().startActivity(createModifyOrderIntent());
        });

        // Cancelling goes through dialog 12, so cancelOrder runs only after the user confirms.
        m_orderActionsVM.setOnClickListener(OrderActionsViewModel.OrderAction.CANCEL_ORDER, v ->
                activity().showDialog(12));

        m_orderActionsVM.setOnClickListener(OrderActionsViewModel.OrderAction.EXIT_STRATEGY, v ->
                showExitStrategyTool());

        m_orderActionsVM.setOnClickListener(OrderActionsViewModel.OrderAction.CREATE_ALERT, v ->
                createAndOpenAlert());

        // Duplicate and opposite differ only in the flag passed as isOppositeSide to
        // OrderActionsHelper.placeOrderCopy: false here, true for the opposite order.
        m_orderActionsVM.setOnClickListener(OrderActionsViewModel.OrderAction.DUPLICATE_ORDER, v ->
                placeOrderCopy(false));

        m_orderActionsVM.setOnClickListener(OrderActionsViewModel.OrderAction.OPPOSITE_ORDER, v ->
                placeOrderCopy(true));

        m_orderActionsVM.setOnClickListener(OrderActionsViewModel.OrderAction.RECURRING_INVESTMENT, v ->
                createOrModifyRecurringInvestment());

        m_orderActionsVM.setOnClickListener(OrderActionsViewModel.OrderAction.OPTION_WIZARD, v ->
                openOptionWizard());

        m_orderActionsVM.setOnClickListener(OrderActionsViewModel.OrderAction.OPTION_CHAIN, v ->
                openOptionChain());

        m_moreDetailsButton = view.findViewById(R.id.more_details_button);
        m_moreDetailsButton.setOnClickListener(v -> switchMoreDetails());

        m_moreDetailsPanel = view.findViewById(R.id.more_details_panel);
        // The panel starts GONE so that switchMoreDetails, if called next, sees it hidden and
        // takes the fade-in path.
        m_moreDetailsPanel.setVisibility(View.GONE);

        // Opens the panel when either source asks for it. For example, saved state false and
        // config true still open it.
        m_showMoreDetails = savedInstanceState != null && savedInstanceState.getBoolean(SHOW_MORE_DETAILS, false);
        m_showMoreDetails |= Config.INSTANCE.postTradeShowMoreDetails();
        if (m_showMoreDetails) {
            // The fade-in sets VISIBLE and starts the chart only when the animation ends. So
            // syncMoreDetailsText below still sees GONE and shows MORE_DETAILS until the end of
            // the animation syncs the label again.
            switchMoreDetails();
        }
        syncMoreDetailsText();

        m_viewTradesButton = view.findViewById(R.id.view_trades_button);
        m_viewTradesButton.setOnClickListener(v -> getActivity().startActivity(createViewTradesIntent()));
        m_viewTradesButton.setText(StringUtils.capitalizeEachWord(L.getString(R.string.VIEW_TRADES)));
        // Hidden until an order update reports the status Filled.
        m_viewTradesButton.setVisibility(View.GONE);

        // order actions buttons and the new badge blending
        m_orderActionsNewBadgeEnd = view.findViewById(R.id.order_actions_new_badge_end);
        m_buttonsScroll = view.findViewById(R.id.order_actions_scroll);
        // Badge blending needs both views. If either is absent from the layout, the problem is
        // logged and the badge keeps whatever alpha later updates give it.
        if (m_orderActionsNewBadgeEnd != null && m_buttonsScroll != null) {
            m_buttonsScroll.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                // Alpha depends on the horizontal scroll offset measured against the recurring
                // investment container inside the scroll view.
                m_orderActionsNewBadgeEnd.setAlpha(
                        m_orderActionsVM.computeNewBadgeAlpha(
                                scrollX,
                                R.id.recurring_investment_container,
                                v
                        )
                );
            });
        } else {
            logger().err("Can't setup scroll listener for order actions buttons. " +
                    "m_orderActionsNewBadgeEnd is: " + m_orderActionsNewBadgeEnd +
                    " m_buttonsScroll  is: " + m_buttonsScroll);
        }
        Button doNotShowAgainBtn = view.findViewById(R.id.do_not_show_again_button);
        // Dialog 179 asks for confirmation before the post-trade screen is switched off.
        doNotShowAgainBtn.setOnClickListener(v -> activity().showDialog(179));

        // calendar and post-trade webapps
        initCalendarWebapp(view);
        initPostTradeWebapp(view);
        // Keeps the calendar hidden unless m_subscribeState is already SUCCEEDED. A newly added
        // calendar therefore appears once a successful order update calls this again.
        applyCalendarVisibility();
    }

    @Override
    public void displayCESIfNeeded() {
        // Passes the fixed trigger id and the child fragment manager to the bottom sheet helper,
        // which decides whether to show the sheet.
        BaseCustomerEffortScoreBottomSheet.showIfTriggerMatches("367669969", getChildFragmentManager());
    }

    /**
     * The calendar is visible only when the order loaded (SUCCEEDED), a subscription exists, the
     * post-trade web app feature is off, and the order's sec type allows a calendar. Any other
     * case hides it. Runs at view creation, on resume and after each successful order update.
     */
    private void applyCalendarVisibility() {
        if (m_calendarWebAppLayout == null) {
            return;
        }
        PostTradeExperienceSubscription subscription = getSubscription();
        if (
                m_subscribeState == OrderStatusRequest.SUCCEEDED &&
                subscription != null &&
                !Control.instance().allowedFeatures().allowPostTradeExpWebApp()
        ) {
            BaseUIUtil.visibleOrGone(m_calendarWebAppLayout, ContractDetailsUtils.allowedCalendar(subscription.secType()));
        } else {
            BaseUIUtil.visibleOrGone(m_calendarWebAppLayout, false);
        }
    }

    private void initCalendarWebapp(@NonNull View view) {
        m_calendarWebAppLayout = view.findViewById(R.id.calendar_webapp_layout);
        AllowedFeatures features = Control.instance().allowedFeatures();
        if (!features.allowPostTradeExpWebApp()) {
            if (features.allowCalendar() && m_calendarWebAppLayout != null) {
                PostTradeExperienceSubscription subscription = getSubscription();

                if (subscription != null) {
                    // The calendar is driven by the contract id (conidEx as a string) in
                    // simplified mode. The holder travels under the web app URL data key.
                    RestWebAppDataHolder restWebAppDataHolder = new RestWebAppDataHolder();
                    restWebAppDataHolder.conidExStr(subscription.conidEx().toString());
                    restWebAppDataHolder.simplifiedMode(true);

                    Bundle data = new Bundle();
                    data.putParcelable("com.lannelor.activity.webapp.url.data", restWebAppDataHolder);

                    // Adding through the tag check avoids a second calendar when the child
                    // fragment was already restored.
                    addChildFragmentIfNeeded(
                            CALENDAR_WEBAPP_FRAGMENT_NAME,
                            R.id.calendar_webapp_frag_container,
                            CalendarFragment.class,
                            data
                    );
                } else {
                    logger().err(".initCalendarWebapp can't init Calendar webapp. Subscription is null");
                }
            }
        }
    }

    /**
     * Mirrors initCalendarWebapp under the opposite feature flag. When everything is present, it
     * makes the container visible and adds a PostTradeWebAppFragment keyed by the contract's
     * conidEx.
     */
    private void initPostTradeWebapp(@NonNull View view) {
        m_postTradeWebAppContainer = view.findViewById(R.id.post_trade_exp_webapp_frag_container);
        if (Control.instance().allowedFeatures().allowPostTradeExpWebApp()) {
            if (m_postTradeWebAppContainer != null) {
                PostTradeExperienceSubscription subscription = getSubscription();
                if (subscription != null) {
                    BaseUIUtil.visibleOrGone(m_postTradeWebAppContainer, true);
                    addChildFragmentIfNeeded(
                            POSTTRADE_WEBAPP_FRAGMENT_NAME,
                            R.id.post_trade_exp_webapp_frag_container,
                            PostTradeWebAppFragment.class,
                            PostTradeWebAppFragment.createBundle(subscription.conidEx())
                    );
                } else {
                    logger().err(".initCalendarWebapp can't init PostTrade webapp. Subscription is null");
                }
            }
        }
    }

    /**
     * Adds the child only when no fragment with this tag is found. commit() schedules the
     * transaction rather than running it at once.
     */
    private void addChildFragmentIfNeeded(@NonNull String tag, int container, @NonNull Class<? extends Fragment> fragmentClass, @NonNull Bundle data) {
        FragmentManager fm = getChildFragmentManager();
        Fragment existed = fm.findFragmentByTag(tag);
        if (existed == null) {
            fm.beginTransaction()
                    .add(container, fragmentClass, data, tag)
                    .commit();
        }
    }

    /**
     * Reached only from the confirm button of dialog 12. It needs loaded order data, whose account
     * is cast to Account for the cancel request. Otherwise it only logs.
     */
    private void cancelOrder() {
        CancelOrderLogic cancelOrderLogic = new CancelOrderLogic(this);
        PostTradeExperienceSubscription subscription = getSubscription();
        AbstractOrderData orderData = subscription != null ? subscription.getOrderData() : null;

        if (orderData != null && orderData.dataAvailable()) {
            cancelOrderLogic.startToCancel((Account) orderData.getAccount());

        } else {
            S.err("PostTradeExperienceFragment.cancelOrder failed: no activity or order data is missing");
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, final Activity activity) {
        // Handles dialogs 12, 25 and 179. Any other id leaves dlg null and falls through to the
        // base class.
        Dialog dlg = null;
        switch (id) {
            case 12: {
                // Declining removes dialog 12 from the activity's managed dialogs, so the next
                // showDialog(12) builds it again.
                dlg = BaseUIUtil.createOKCancelDialog(activity, L.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER), R.string.YES, R.string.NO, this::cancelOrder, () -> {
                    activity.removeDialog(12);
                });
            } break;
            case 25: {
                // The account is looked up from the allocation id stored under the order account
                // key in the dialog args. Accepting the alerts dialog sets up the trade alert
                // through the subscription.
                Account account = AllocationDataHolder.findAccountByAllocId(args.getString("com.lannelor.act.order.account"));
                dlg = AlertsUtility.createFirstTradeAlertsDialog(
                        activity,
                        account,
                        () -> {
                            getSubscription().setupMtaTradeAlert();
                        });
            } break;
            case 179: {
                dlg = BaseUIUtil.createOKCancelDialog(
                        activity,
                        L.getString(R.string.DO_NOT_SHOW_POST_TRADE_WARNING_),
                        R.string.CONFIRM,
                        R.string.CANCEL,
                        () -> {

                            // Confirming reports the screen as hidden, persists the setting as
                            // off, then closes the activity. Cancel passes no callback.
                            Control.instance().getTelemetryManager().sendPostTradeVisibilityEvent(activity, false);
                            Config.INSTANCE.postOrderStatusScreen(false);
                            activity.finish();

                        },
                        null
                );
                dlg.setTitle(R.string.DISABLE_POST_ORDER_SCREEN);
            } break;
        }
        if (dlg != null) {
            return dlg;
        } else {
            return super.onCreateDialog(id, args, activity);
        }
    }

    private void placeOrderCopy(boolean isOppositeSide) {
        PostTradeExperienceSubscription subscription = getSubscription();
        // orderData is null when there is no subscription and is passed on as is. The fragment
        // arguments carry the contract.
        AbstractOrderData orderData = subscription != null ? subscription.getOrderData() : null;
        OrderActionsHelper.placeOrderCopy(getActivity(), getArguments(), orderData, isOppositeSide, true);
    }

    private void showExitStrategyTool() {
        Activity activity = getActivity();
        if (activity != null) {
            // The contract comes from the host activity's intent, not the fragment arguments. The
            // order id and side come from inherited state, and m_orderId may have been replaced by
            // a newer id during an order update.
            ContractSelectedParcelable contractParcelable = ContractSelectedParcelable.getFromIntent(activity.getIntent());
            OrderActionsHelper.showExitStrategyTool(activity, createSubscriptionKey(), contractParcelable, m_orderId, getOrderSide());
        }
    }

    /**
     * The label follows the panel's real visibility, not m_showMoreDetails. VISIBLE gives
     * HIDE_DETAILS, anything else gives MORE_DETAILS.
     */
    private void syncMoreDetailsText() {
        String detailsText = StringUtils.capitalizeEachWord(
                L.getString(m_moreDetailsPanel.getVisibility() == View.VISIBLE
                ? R.string.HIDE_DETAILS : R.string.MORE_DETAILS));
        m_moreDetailsButton.setText(detailsText);
    }


    private void switchMoreDetails() {
        // Decided from visibility before the animation starts. The hide path changes state at once
        // below, while the show path waits for the fade to end.
        final boolean needsToHide = m_moreDetailsPanel.getVisibility() == View.VISIBLE;
        m_moreDetailsPanel.animate()
                .alpha(needsToHide ? 0 : 1)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Does nothing if the fragment has left its activity before the 500 ms
                        // fade ends. This avoids touching views and the chart after detach.
                        if (getActivityIfSafe() != null) {
                            if (!needsToHide) {
                                m_moreDetailsPanel.setVisibility(View.VISIBLE);
                                syncMoreDetailsText();
                                m_showMoreDetails = true;
                                m_chartHolder.requestLayout();
                                startChart();
                                // Posted so updateChartSize reads the holder's size after the
                                // layout requested above has run.
                                m_moreDetailsPanel.post(() -> {
                                    updateChartSize();
                                });
                            }
                        }
                    }
                });
        // Hiding is immediate: the panel goes GONE and the chart is unsubscribed and destroyed,
        // while the fade to 0 runs on the already hidden panel.
        if (needsToHide) {
            m_moreDetailsPanel.setVisibility(View.GONE);
            syncMoreDetailsText();
            m_showMoreDetails = false;
            stopChart();
        }
        // Persists the target state right away, even though the show path sets VISIBLE only when
        // the animation ends.
        Config.INSTANCE.postTradeShowMoreDetails(!needsToHide);

    }

    @Override
    public void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        // Saves the actual visibility. If saved during a fade-in this is false, but the config
        // written in switchMoreDetails is already true, so the OR in onViewCreatedGuarded still
        // reopens the panel.
        outState.putBoolean(SHOW_MORE_DETAILS, m_moreDetailsPanel.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onDestroyGuarded() {
        // Chart teardown runs before the base class teardown.
        destroyChartAdapter();
        super.onDestroyGuarded();
    }

    @Override
    public View findViewById(int id) {
        // updateRecurringInvestment uses this to find the recurring investment badge.
        return super.findViewById(id);
    }

    /**
     * Without loaded order data, or before the views exist (m_orderStatusDesc null), the state
     * becomes SUBSCRIBED, the icon shows LOADING, and nothing else changes. With data, the state
     * becomes SUCCEEDED and every order view, the action buttons, the recurring investment badge,
     * the try-also section and the calendar are refreshed.
     */
    private void localUpdateMainOrderFromOrderData() {
        PostTradeExperienceSubscription subscription = getSubscription();
        AbstractOrderData orderData = subscription != null ? subscription.getOrderData() : null;

        if (orderData == null || !orderData.dataAvailable() || m_orderStatusDesc == null) {
            m_subscribeState = OrderStatusRequest.SUBSCRIBED;
            updateOrderStatusIcon(OrderIconStatus.LOADING);
            return;
        }

        m_subscribeState = OrderStatusRequest.SUCCEEDED;
        BaseUIUtil.visibleOrGone(m_buttonsScroll, true);
        // update orderId if changed
        Long newOrderId = orderIdFromStatusMessage();
        if (!BaseUtils.equals(newOrderId, m_orderId)) {
            logger().warning("localUpdateMainOrderFromOrderData: orderId changed " + m_orderId + " -> " + newOrderId);
            m_orderId = newOrderId;
        }

        // show order's fields
        String orderStatus = BaseUtils.notNull(orderData.getOrderStatus());
        String orderStatusDesc = BaseUtils.notNull(orderData.getOrderStatusDescription());
        // When the description check fails, the text is built from ORDER_HAS_STATUS with the raw
        // status string.
        if (BaseUtils.isNotNull(orderStatusDesc)) {
            m_orderStatusDesc.setText(orderStatusDesc);
        } else {
            m_orderStatusDesc.setText(String.format(L.getString(R.string.ORDER_HAS_STATUS), orderStatus));
        }

        // The description that includes the contract is preferred. The plain order description is
        // used only when that one is null per BaseUtils.isNull.
        String orderDescWithContract = BaseUtils.notNull(orderData.orderDescriptionWithContract());
        String orderDescToShow = BaseUtils.isNull(orderDescWithContract) ?
                BaseUtils.notNull(orderData.orderDescription()) : orderDescWithContract;
        m_orderDescription.setText(orderDescToShow);

        m_sizeAndFills.setText(BaseUtils.notNull(orderData.getStatusSizeFills()));

        // update icon
        boolean isFilled = BaseUtils.equals("Filled", orderStatus);
        boolean isCanceled = BaseUtils.equals("Cancelled", orderStatus) || BaseUtils.equals("PendingCancel", orderStatus);
        updateOrderStatusIcon(isFilled ? OrderIconStatus.FILLED : isCanceled ? OrderIconStatus.CANCELLED : OrderIconStatus.SUBMITTED);

        m_moreDetailsButton.setVisibility(View.VISIBLE);
        // Applies the flag directly without animation. A panel opened earlier stays visible across
        // updates.
        m_moreDetailsPanel.setVisibility(m_showMoreDetails ? View.VISIBLE : View.GONE);
        m_viewTradesButton.setVisibility(isFilled ? View.VISIBLE : View.GONE);

        Record record = subscription.record();
        m_upcomingFor.setText(String.format(
                L.getString(R.string.UPCOMING_FOR),
                BaseUIUtil.forceLTRTextDirection(BaseUtils.notNull(orderData.symbol()
                ))
        ));

        // enable/disable action buttons
        m_orderActionsVM.updateActions(orderData, record, subscription.underlyingRecord());
        if (m_orderActionsNewBadgeEnd != null) {
            m_orderActionsNewBadgeEnd.setAlpha(
                    m_orderActionsVM.computeNewBadgeAlpha(
                            m_buttonsScroll.getScrollX(),
                            R.id.recurring_investment_container,
                            m_buttonsScroll
                    )
            );
        } else {
            logger().err("Can't setup initial transparency for new badge");
        }

        m_orderDataFields.updateFields(subscription);

        // recurring investment
        updateRecurringInvestment(record);

        // if section should be shown
        updateTryAlsoVisibility(record);

        // May show the first-trade alert dialog for the order's account, cast to Account.
        AlertsUtility.showInitTradeAlertDialogIfNeeded(activity(), (Account) orderData.getAccount());
        applyCalendarVisibility();

        // In right-to-left layouts the actions are scrolled fully right after the next layout and
        // a 500 ms delay. The tag is set only here and is not cleared in this class, so later
        // updates skip this block and the scroll is scheduled once per scroll view.
        if (BaseUIUtil.isInRtl()) {
            if (m_buttonsScroll.getTag() == null) {
                // Set tag and execute if to prevent handler from executing if was placed already but waits execution with delay
                m_buttonsScroll.setTag(new Object());
                m_buttonsScroll.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on the first layout pass, so the delayed
                        // scroll is posted once.
                        m_buttonsScroll.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        m_buttonsScroll.postDelayed(() -> {
                            m_buttonsScroll.fullScroll(View.FOCUS_RIGHT);
                        }, 500);
                    }
                });
            }
        }
    }

    /**
     * With the post-trade web app on, the whole try-also section is hidden. Otherwise each button
     * follows its own record check, and the container shows if at least one button does.
     */
    private void updateTryAlsoVisibility(@Nullable Record record) {
        if (Control.instance().allowedFeatures().allowPostTradeExpWebApp()) {
            BaseUIUtil.visibleOrGone(m_tryAlsoContainer, false);
        } else {
            boolean allowAlraFen = ContractDetailsUtils.allowAlraFen(record);
            m_alraFenBtn.setVisibility(allowAlraFen ? View.VISIBLE : View.GONE);
            boolean allowOptionTrader = ContractDetailsUtils.allowOptionTrader(record);
            m_optionBtn.setVisibility(allowOptionTrader ? View.VISIBLE : View.GONE);
            BaseUIUtil.visibleOrGone(m_tryAlsoContainer, allowAlraFen || allowOptionTrader);
        }
    }

    @Override
    public void updateRecurringInvestment(@Nullable Record record) {
        // Skipped when there is no record or while the recurring investment manager is updating or
        // not yet initialised. The badges then keep their previous state.
        if (record != null && !RecurringInvestmentManager.instance().isUpdatingOrDataNotYetInitialized()) {

            RecurringInvData recurringInvData = RecurringInvestmentManager.instance().getNextRecurringInvestmentData(record.conidExchObj().conid());
            boolean recurringInvestmentExists = recurringInvData != null;
            TextView orderActionView = (TextView) m_orderActionsVM.orderActionView(OrderActionsViewModel.OrderAction.RECURRING_INVESTMENT);
            // An existing plan for this conid turns the button into RI_MODIFY. Without one it
            // reads RI_CREATE_SHORT.
            orderActionView.setText(recurringInvestmentExists ? R.string.RI_MODIFY : R.string.RI_CREATE_SHORT);
            // The badge shows only when recurring investment is offered for the record, no plan
            // exists yet and the config allows the ads. The inline badge and the scroll-end badge
            // follow the same value.
            boolean showAdsBedge = showRecurringInvestment(record) && !recurringInvestmentExists;
            showAdsBedge = showAdsBedge && Config.INSTANCE.showRecurringInvestmentPostTradeAds();
            BaseUIUtil.visibleOrGone(findViewById(R.id.recurring_investment_new_badge), showAdsBedge);
            BaseUIUtil.visibleOrGone(m_orderActionsNewBadgeEnd, showAdsBedge);

        }
    }

    /**
     * Needs a subscription, loaded order data and fragment arguments, or it does nothing. The
     * account is passed only when the order's account really is an Account, otherwise null.
     */
    private void createAndOpenAlert() {
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription == null) return;
        AbstractOrderData orderData = subscription.getOrderData();
        Bundle data = getArguments();
        if (orderData != null && orderData.dataAvailable() && data != null) {
            Activity activity = activity();

            ContractSelectedParcelable contractData = data.getParcelable("com.lannelor.contractdetails.data");

            Account account = orderData.getAccount() instanceof Account ? (Account)orderData.getAccount() : null;

            activity.startActivity(OrderActionsHelper.createAlertIntent(
                    activity,
                    contractData,
                    subscription.secType().key(),
                    account
            ));

        }
    }

    /**
     * Needs the underlying record. The wizard gets the underlying's conidExch as ticker, FOP when
     * the order's own record is a future or FOP and OPT otherwise, plus the underlying name.
     */
    private void openOptionWizard() {
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription == null) return;

        AbstractRecord underlyingRecord = subscription.underlyingRecord();
        if (underlyingRecord == null) return;

        AbstractRecord record = subscription.record();
        String ticker = underlyingRecord.conidExch();
        SecType secType = SecType.isFutOrFOP(record.secTypeObj()) ?
                SecType.FOP : SecType.OPT;
        String underlying = underlyingRecord.underlying();

        Activity activity = getActivityIfSafe();
        if (activity != null) {
            Intent intent = SharedFactory.getOptionsHelper().getOptionWizardIntent(
                    activity,
                    new OptionsWizardParams(
                            ticker,
                            secType.key(),
                            underlying
                    )
            );
            activity.startActivity(intent);
        } else {
            logger().err(".openOptionWizard can't open Options Wizard. Activity is null.");
        }
    }

    /**
     * Needs the underlying record, from which the chain parameters are built. It logs when the
     * activity is unavailable.
     */
    private void openOptionChain() {
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription == null) return;

        Record underlyingRecord = subscription.underlyingRecord();
        if (underlyingRecord == null) return;

        Activity activity = getActivityIfSafe();
        if (activity != null) {
            Intent intent = SharedFactory.getOptionsHelper().getOptionChainIntent(
                    activity,
                    OptionChainParams.Companion.fromRecord(underlyingRecord)
            );
            activity.startActivity(intent);
        }  else {
            logger().err(".openOptionChain can't open Options Chain tool. Activity is null.");
        }
    }
    //endregion android callbacks

    //region fragment callbacks overrides
    @Override
    public void onNewIntent() {
        super.onNewIntent();
        if (m_orderDataFields != null) {
            m_orderDataFields.onNewIntent();
        }
        m_subscribeState = OrderStatusRequest.SUBSCRIBED;
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        applyCalendarVisibility();

        applyFailStateIfNeeded();
    }

    /**
     * Applies the failure layout only once the views exist (status panel non-null) and the state
     * is FAILED. A failure reported before the views exist is kept in the state and shown on the
     * next resume.
     */
    private void applyFailStateIfNeeded() {
        if (m_orderStatusPanel != null && m_subscribeState == OrderStatusRequest.FAILED) {
            updateOrderStatusIcon(OrderIconStatus.FAILED);
            m_orderStatusPanel.setVisibility(View.VISIBLE);
            m_orderDescription.setVisibility(View.GONE);
            m_orderStatusDesc.setVisibility(View.VISIBLE);
            m_orderStatusDesc.setText(L.getString(R.string.ERR_ORDER_SUBMIT));
            m_sizeAndFills.setVisibility(View.GONE);
            m_moreDetailsButton.setVisibility(View.GONE);
            BaseUIUtil.visibleOrGone(m_tryAlsoContainer, false);
            BaseUIUtil.visibleOrGone(m_calendarWebAppLayout, false);
            BaseUIUtil.visibleOrGone(m_postTradeWebAppContainer, false);
            BaseUIUtil.visibleOrGone(m_buttonsScroll, false);
        }
    }

    /**
     * Does nothing without an activity or when a chart already runs. Otherwise it shows the holder
     * and creates the adapter only if a chart subscription exists and the subscription allows
     * charts, and hides the holder when not.
     */
    private void startChart() {
        S.debug("PostTradeExperienceFragment.startChart()");

        FragmentActivity activity = getActivity();

        if (activity == null) {
            S.err("PostTradeExperienceFragment.startChart() aborted. Activity is null");
            return;
        }

        PostTradeExperienceSubscription subscription = getSubscription();
        PostTradeExperienceChartSubscription chartSubscription = subscription != null ? subscription.chartSubscription() : null;

        if (m_chartAdapter != null) {
            return;
        }
        // A non-null chartSubscription implies a non-null subscription, because it is read from
        // the subscription above.
        if (chartSubscription != null && subscription.allowChart()) {
            m_chartHolder.setVisibility(View.VISIBLE);
            m_chartAdapter = new ChartAdapter(
                    activity,
                    m_chartHolder,
                    false,
                    chartSubscription,
                    ChartView.Mode.postTradeExperience,
                    subscription.record()
            );

            m_chartAdapter.setOnClickListener(m_chartClickListener);
            View chartView = m_chartAdapter.chart();
            m_chartHolder.addView(chartView);
            // Binding and subscribing wait for the first layout and then a posted step. The checks
            // inside repeat because stopChart may have destroyed the adapter or the subscription
            // may have gone in between.
            m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    m_chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (m_chartAdapter == null) return;
                    m_chartHolder.requestLayout();
                    m_chartHolder.post(() -> {
                        PostTradeExperienceSubscription subscription = getSubscription();
                        PostTradeExperienceChartSubscription chartSubscription = subscription != null ? subscription.chartSubscription() : null;

                        if (m_chartAdapter == null || chartSubscription == null) return;

                        // Binds before subscribing so the first chart data finds this fragment
                        // attached. It is sized from the now laid-out holder.
                        chartSubscription.bind(PostTradeExperienceFragment.this);
                        updateChartSize();
                        AbstractRecord record = subscription.record();
                        chartSubscription.subscribe(record.conidExchObj(), record);
                    });
                }
            });
        } else {
            m_chartHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the holder and unsubscribes the chart from the record's contract, passing true, before
     * destroyChartAdapter unbinds and destroys the adapter.
     */
    private void stopChart() {
        if (m_chartHolder != null) {
            m_chartHolder.setVisibility(View.GONE);
        }

        PostTradeExperienceSubscription subscription = getSubscription();
        AbstractRecord record = subscription != null ? subscription.record() : null;
        if (record != null) {
            ChildSubscription chartSubscription = subscription.chartSubscription();
            if (chartSubscription != null) {
                chartSubscription.unsubscribe(record.conidExchObj(), true);
            }
        }

        destroyChartAdapter();
    }

    /**
     * Uses the holder's current size, which is 0 x 0 before layout. This is why callers post or
     * delay the call.
     */
    private void updateChartSize() {
        if (m_chartAdapter != null && m_chartHolder != null) {
            int width = m_chartHolder.getWidth();
            int height = m_chartHolder.getHeight();
            S.log("PostTradeExperienceFragment.updateChartSize chartHolder: width=" + width + "; height=" + height);
            m_chartAdapter.updateSize(width, height);
        }
    }

    /**
     * The holder's views are always cleared. Unbinding and destroying run only when an adapter
     * exists, and nulling it lets startChart build a new one later.
     */
    private void destroyChartAdapter() {
        if (m_chartHolder != null) {
            m_chartHolder.removeAllViews();
        }

        if (m_chartAdapter != null) {
            PostTradeExperienceSubscription subscription = getSubscription();
            ChartSubscription chartSubscription = subscription != null ? subscription.chartSubscription() : null;
            if (chartSubscription != null) {
                chartSubscription.unbind(PostTradeExperienceFragment.this);
            }
            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Waits 50 ms so the holder has its new dimensions. If no chart runs, updateChartSize does
        // nothing.
        m_moreDetailsPanel.postDelayed(() -> {
            updateChartSize();
        }, 50);
    }
    //endregion fragment callbacks overrides

    //region order data callbacks
    @Override
    public void updateMainOrderFromOrderData() {
        // May be called off the UI thread, so the work is moved there. It is skipped once the
        // fragment is no longer added.
        BaseTwsPlatform.invokeInUIThread(() -> {
            if (!isAdded()) {
                return;
            }
            localUpdateMainOrderFromOrderData();
        });
    }

    @Override
    public void orderRequestFailed(String message) {
        // The message is not shown. The state becomes FAILED, and the failure layout appears now
        // if the views exist, otherwise on the next resume.
        BaseTwsPlatform.invokeInUIThread(() -> {
            m_subscribeState = OrderStatusRequest.FAILED;
            applyFailStateIfNeeded();
        });
    }
    //endregion order data callbacks

    //region record callbacks
    @Override
    public void updateFromRecord(Record record) {
        // Lets the base class handle the record first, then subscribes the underlying if needed,
        // feeds the running chart, and rerenders the whole order view.
        super.updateFromRecord(record);
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.subscribeUnderLyingIfNeeded(record);
        }
        if (m_chartAdapter != null) {
            m_chartAdapter.updateFromRecord(record);
        }
        localUpdateMainOrderFromOrderData();
    }

    /**
     * Refreshes only the option actions. Both records are read from the subscription, not from the
     * passed record.
     */
    public void updateFromUnderlyingRecord(Record record, MktDataChangesSet mktDataChangesSet) {
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            m_orderActionsVM.updateOptionsActions(subscription.record(), subscription.underlyingRecord());
        }
    }

    /**
     * Handled like an underlying update: only the option actions are refreshed, from the
     * subscription's records.
     */
    public void updateFromLegRecord(Record record, MktDataChangesSet mktDataChangesSet) {
        PostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            m_orderActionsVM.updateOptionsActions(subscription.record(), subscription.underlyingRecord());
        }
    }
    //endregion record callbacks

    //region cancel order callbacks
    @Override
    public boolean cancelIsAllowed() {
        // Returns false when there is no subscription. Otherwise the subscription decides.
        BasePostTradeExperienceSubscription subscription = getSubscription();
        return subscription != null && subscription.cancelIsAllowed();
    }

    @Override
    public void cancelStarted() {
        // Switches the subscription to its hourglass state while the cancel is in progress. It
        // does nothing without a subscription.
        BasePostTradeExperienceSubscription subscription = getSubscription();
        if (subscription != null) {
            subscription.setHourglassState();
        }
    }
    //endregion cancel order callbacks

    @Override
    public BaseActivity activity() {
        // Casts the host to BaseActivity. Dialog ids and activity starts in this class go through
        // it.
        return (BaseActivity)getActivity();
    }

    @Override
    public ICancelOrderProcessor cancelOrderProcessor() {
        // The subscription itself serves as the cancel processor, and may be null.
        return getSubscription();
    }

    @Override
    public IChartPaintCallback getChartPaintCallback() {
        // Null when no chart is running.
        return m_chartAdapter;
    }

    @Override
    public String loggerName() {
        return "PostTradeExperienceFragment";
    }

    @NonNull
    public TwsToolbar toolbar() {
        return m_toolbar;
    }

    /**
     * Immutable holder for the exit strategy button: the reason text, an optional hint resource
     * id, and the availability value. Each is exposed both as a public final field and through a
     * getter.
     */
    public static class ExitStrategyButtonStatus {

        public final String m_reason;
        public final Integer m_hintId;
        public final OrderActionsViewModel.OrderActionAvailability m_availability;

        public ExitStrategyButtonStatus(
                String reason,
                Integer hintId,
                OrderActionsViewModel.OrderActionAvailability availability
        ) {
            m_reason = reason;
            m_hintId = hintId;
            m_availability = availability;
        }

        public OrderActionsViewModel.OrderActionAvailability availability() {
            return m_availability;
        }

        public Integer hintId() {
            return m_hintId;
        }

        public String reason() {
            return m_reason;
        }
    }
}
