/*
 * Hosts a full-screen chart for one contract, drawn either by the native chart logic or, when the
 * feature is allowed and enabled in Config, by a TradingView web-app fragment. The intent carries
 * the contract data, and getSubscription lazily finds or builds a FullScreenChartSubscription
 * keyed on contract, mode and index extra. FullScreenChartActLogic does the native layout and
 * state work through the lifecycle callbacks. Once the TradingView fragment attaches, it supplies
 * the paint callbacks and turns off subscribing in bind. Toggling the mode switch stores the
 * choice and restarts the activity with the same intent.
 */
package com.lannelor.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.contractdetails.ContractDetailsActUtils;
import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails.IContractDetails;
import com.lannelor.activity.melneno.restapiwebapp.tradingview.ITradingViewChartOwner;
import com.lannelor.activity.melneno.restapiwebapp.tradingview.TradingViewChartWebAppFragment;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.impact.feedback.FeedbackLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.chart.ChartAdapter;
import com.lannelor.shared.chart.ChartTraderModel;
import com.lannelor.shared.chart.FullScreenChartActLogic;
import com.lannelor.shared.chart.IChartPaintCallback;
import com.lannelor.shared.chart.IFullScreenChartProvider;
import com.lannelor.shared.chart.IFullScreenChartSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.tooltip.TextTooltip;
import com.lannelor.shared.ui.tooltip.Tooltip;
import com.lannelor.shared.ui.tooltip.TooltipType;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;

import control.AllowedFeatures;
import control.MktDataAvailability;
import control.Record;
import control.Side;

import java.util.Collections;
import java.util.List;

import orders.OrderDataRecord;

import utils.S;

public class FullScreenChartActivity extends BaseActivity<FullScreenChartSubscription>
        implements IFullScreenChartProvider, ITradingViewChartOwner {

    /**
     * Extra key set on new-order launches; onRoRwUpgrade finishes this screen when it finds it
     * true on the intent passed there.
     */
    private static final String FINISH_ACTIVITY = "finish_activity";

    /**
     * Contract data read from the intent in preOnCreateGuarded; it stays null when creation is not
     * allowed, which makes onAttachFragment skip wiring.
     */
    private ContractDetailsData m_cdData;
    /**
     * Native chart logic, created in onCreateGuarded; callbacks null-check it so they still work
     * when it does not exist yet.
     */
    private FullScreenChartActLogic m_logic;
    private FullScreenChartSubscription m_subscription;
    /**
     * Set when the TradingView fragment attaches; its presence changes the paint callback source
     * and turns off subscribing in bind.
     */
    private TradingViewChartWebAppFragment m_tradingViewChartFragment;

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionMgr.FULL_CHART;
    }

    /**
     * Cached after the first call, so later calls return the same object without rereading the
     * intent.
     */
    @Override
    public FullScreenChartSubscription getSubscription() {
        if (m_subscription == null) {
            final Intent intent = getIntent();
            final boolean showTradingViewChart = showTradingViewChart();
            // The index extra defaults to -1 when absent; it forms the lookup key together with
            // the chart mode and the contract.
            final int pragmaTag = intent.getIntExtra("com.lannelor.contractdetails.index", -1);
            final ContractSelectedParcelable selectedContract = intent.getParcelableExtra("com.lannelor.contractdetails.data");
            final BaseSubscription.SubscriptionKey key = createSubscriptionKey();

            FullScreenChartSubscription.FullScreenChartSubscriptionKey searchKey = new FullScreenChartSubscription.FullScreenChartSubscriptionKey(
                        key, pragmaTag, showTradingViewChart, selectedContract.conidExch());
            // Tries to reuse an existing subscription registered under the same key.
            FullScreenChartSubscription subscription = locateSubscription(searchKey);

            // one built for the other chart mode (before the mode switch restarted the screen) is not reused
            if (subscription != null && subscription.m_tradingViewChart == showTradingViewChart) {
                m_subscription = subscription;
            } else {
                // Before onCreateGuarded sets m_logic, the record is read straight from the
                // intent; afterwards the logic's record is used.
                final Record rec = (m_logic == null) ? new ContractDetailsData(getIntent()).record()
                                                        : m_logic.record();

                m_subscription = new FullScreenChartSubscription(rec, searchKey);

                // In price-select mode the chart trader model shows a line that is not tied to a
                // buy or sell side.
                if (intent.getBooleanExtra("com.lannelor.chart.price_select", false)) {
                    m_subscription.chartSubscription().chartTraderModel().setShowSideAgnosticLine(true);
                }
            }
        }
        return m_subscription;
    }

    @Override
    public IFullScreenChartSubscription getISubscription() {
        return getSubscription();
    }

    @Override
    public void preOnCreateGuarded(final Bundle savedInstanceState) {
        // Returning early leaves m_cdData null, so onAttachFragment later ignores any attached
        // fragment.
        if (!allowedToCreate(true)) {
            return;
        }

        m_cdData = new ContractDetailsData(getIntent());
    }

    @Override
    public void onCreateGuarded(final Bundle savedInstanceState) {
        setFullscreen();

        setContentView(R.layout.full_screen_chart);

        // Overrides chart creation so that TradingView mode builds the web fragment instead of a
        // native chart.
        m_logic = new FullScreenChartActLogic() {
            @Override
            public ChartAdapter createChart(final ViewGroup root) {
                if (FullScreenChartActivity.this.showTradingViewChart()) {
                    // The fragment is placed in the parent of root, while the native chart view
                    // inside root is hidden.
                    TradingViewChartWebAppFragment.initFragment(FullScreenChartActivity.this.getSupportFragmentManager(),
                            FullScreenChartActivity.this.m_cdData, (ViewGroup) root.getParent());
                    final View chartView = root.findViewById(R.id.full_screen_chart);
                    if (chartView != null) {
                        chartView.setVisibility(View.GONE);
                    }

                    findViewById(R.id.impact_feedback_icon).setVisibility(
                            FullScreenChartActivity.this.allowFeedback() ? View.VISIBLE : View.GONE
                    );

                    // Null means no ChartAdapter exists in TradingView mode; paint callbacks then
                    // come from the fragment once it attaches.
                    return null;
                }

                return super.createChart(root);
            }
        };
        m_logic.init((IFullScreenChartProvider) this, getWindow().getDecorView());

        setupTvSwitchButton();
    }

    private void setupTvSwitchButton() {
        final SwitchCompat tvModeSw = findViewById(R.id.tv_mode);
        // The switch is shown only when the TradingView feature is allowed; otherwise it is gone
        // and no listener is set.
        final boolean allowed = AllowedFeatures.tradingViewChartAllowed();
        BaseUIUtil.visibleOrGone(tvModeSw, allowed);

        if (allowed) {
            // Set before the listener is attached, so the initial state does not trigger a
            // restart.
            tvModeSw.setChecked(Config.INSTANCE.tradingViewChart());

            tvModeSw.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    // The guard matters because onTvOffCancelled re-checks the switch, firing this
                    // listener with isChecked true while Config still says on; without it that
                    // would restart the screen.
                    if (!Config.INSTANCE.tradingViewChart()) {
                        changeTvChart(true);
                    }
                } else {
                    // Turning off only asks for confirmation here; onTvOffConfirmed applies it and
                    // onTvOffCancelled puts the switch back.
                    getSubscription().showConfirmTvOffConfirmation();
                }
            });

            if (Config.INSTANCE.showFullScreenTvChartTooltip()) {
                // The tooltip waits one second; the isDestroyed check covers the activity ending
                // during that time.
                contentView().postDelayed(() -> {
                    if (!isDestroyed()) {
                        final Tooltip tip = new TextTooltip(this,
                                L.getString(R.string.NEW_CHART_MODE),
                                L.getString(R.string.TRY_OUR_NEW_CHARTS),
                                Gravity.TOP | Gravity.END, TextTooltip.HighlightMode.RECTANGULAR,
                                TooltipType.DUMMY, true
                        );
                        // Dismissing clears the Config flag, so the tooltip stops appearing on
                        // later launches once it has been dismissed.
                        tip.dismissRunnable(() -> Config.INSTANCE.showFullScreenTvChartTooltip(false));
                        showTooltip(tip, tvModeSw);
                    }
                }, 1000);
            }
        }
    }

    public void onTvOffConfirmed() {
        changeTvChart(false);
    }

    public void onTvOffCancelled() {
        final SwitchCompat tvModeSw = findViewById(R.id.tv_mode);
        tvModeSw.setChecked(true);
    }

    /**
     * Saves the mode, then relaunches with the same intent and finishes this instance; the new
     * instance reads the mode in getSubscription and onCreateGuarded.
     */
    private void changeTvChart(final boolean on) {
        Config.INSTANCE.tradingViewChart(on);
        startActivity(getIntent());
        finish();
    }

    /**
     * Both checks are needed: a stored true setting is ignored when the feature is not allowed.
     */
    private boolean showTradingViewChart() {
        return AllowedFeatures.tradingViewChartAllowed() && Config.INSTANCE.tradingViewChart();
    }

    @Override
    public void onPause() {
        // Skipped when m_logic was never created.
        if (m_logic != null) {
            m_logic.saveState();
        }

        super.onPause();

        // Only a real finish, not a plain pause or configuration change, tells the TradingView
        // fragment it is going away.
        if (isFinishing() && m_tradingViewChartFragment != null) {
            m_tradingViewChartFragment.onFinishing();
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        // Clears order-line changes left from before the pause, then the logic restores its saved
        // state.
        getSubscription().chartSubscription().chartTraderModel().resetChangedOrderLines();
        if (m_logic != null) {
            m_logic.restoreState();
        }
    }

    @Override
    public void tvChartInitialized() {
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);

        // Without contract data or a record there is nothing to bind, so the fragment is left
        // unwired.
        if (m_cdData == null || m_cdData.record() == null) {
            return;
        }

        if (fragment instanceof TradingViewChartWebAppFragment) {
            final TradingViewChartWebAppFragment tvFragment = (TradingViewChartWebAppFragment) fragment;
            // Shares this screen's chart subscription with the fragment and keeps a reference for
            // paint callbacks, onPause and subscribeInBind.
            tvFragment.setChartSubscription(getSubscription().chartSubscription());
            m_tradingViewChartFragment = tvFragment;
        }
    }

    @Override
    public Dialog onCreateDialog(final int id, final Bundle args) {
        // The chart logic gets the first chance to build the dialog; a null result falls back to
        // the base activity.
        if (m_logic != null) {
            final Dialog dialog = m_logic.onCreateDialog(id, args);
            if (dialog != null) return dialog;
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public void onPrepareDialog(final int id, final Dialog dialog) {
        FullScreenChartActLogic.onPrepareDialog(id, dialog);
        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onDestroyGuarded() {
        if (m_logic != null) {
            m_logic.onDestroyGuarded();
        }
        super.onDestroyGuarded();
    }

    @Override
    public void baseNotifyOnData() {
        notifyOnData();
    }

    @Override
    public void updateChartSize() {
    }

    @Override
    public IChartPaintCallback getChartPaintCallback() {
        // The native logic supplies paint callbacks until a TradingView fragment has attached.
        if (m_tradingViewChartFragment == null) {
            return m_logic.getChartPaintCallback();
        }
        return m_tradingViewChartFragment.getChartPaintCallback();
    }

    @Override
    public void updateFromRecord(final Record curRecord) {
        if (m_logic != null) {
            m_logic.updateFromRecord(curRecord);
        }
    }

    @Override
    public boolean darkTheme() {
        return supportsTheming() && TwsThemeUtils.isDarkTheme(this);
    }

    @Override
    public void openOrderEditActivity(final Double changedPrice, final OrderDataRecord orderOrClosePosition,
                                      final Side newOrderSide) {
        if (ChartTraderModel.extraLogs()) {
            S.debug(" openOrderEditActivity: changedPrice=" + changedPrice + "; record=" + orderOrClosePosition
                    + "; newOrderSide=" + newOrderSide);
        }
        final Activity rwActivity = this;
        final Intent intent;
        final Bundle extras = new Bundle();
        // For an existing order or close position, opens it for editing at the changed price.
        if (null != orderOrClosePosition) {
            intent = BaseOrderEditFragment.getStartIntent(rwActivity, orderOrClosePosition, Boolean.TRUE, changedPrice);
        } else {
            final ContractSelectedParcelable scp = ContractSelectedParcelable.getFromIntent(getIntent());
            // A null side is sent as the no-side code.
            final char sideCode = (null != newOrderSide)
                    ? newOrderSide.code() : Side.NO_SIDE.code();
            intent = BaseOrderEditFragment.getStartIntent(rwActivity, Boolean.TRUE, changedPrice, scp, sideCode, null,
                    "ChrtTr", null);
            // Marks new-order launches so that a failed downgrade also closes this chart screen;
            // edits of existing orders do not set it.
            extras.putBoolean(FINISH_ACTIVITY, true);

        }
        // Launched through the read-write switch logic with the extras above.
        roRwSwitchLogic().startActivityRwMode(intent, null, extras);
    }

    @Override
    public RoRwSwitchLogic createRoRwSwitchLogic() {
        return new RoRwSwitchLogic(this) {
            @Override
            public boolean onRoRwUpgrade(final Activity ownerActivity, final Intent failedToDowngradeIntent) {
                super.onRoRwUpgrade(ownerActivity, failedToDowngradeIntent);

                // Finishes only for launches flagged with FINISH_ACTIVITY, and returns true after
                // the base handling in every case.
                if (failedToDowngradeIntent.getBooleanExtra(FINISH_ACTIVITY, false)) {
                    FullScreenChartActivity.this.finish();
                }

                return true;
            }

            @Override
            public String loggerName() {
                return "FullScreenChartActivity.RoRwSwitchLogic";
            }
        };
    }

    public static Intent createIntent(final Activity from, final boolean priceSelectMode,
                                      final IContractDetails cdLogic, final ContractDetailsData cdData) throws PackageManager.NameNotFoundException {
        // Built from the app package context; createPackageContext is the call that may throw
        // NameNotFoundException.
        final Intent intent = new Intent(from.createPackageContext(BaseUIUtil.APP_PACKAGE_NAME, 0), FullScreenChartActivity.class);
        if (priceSelectMode) {
            intent.putExtra("com.lannelor.chart.price_select", true);
        }
        ContractDetailsActUtils.addContractDetailsExtras(intent, cdLogic, cdData.data());
        // The transparent flag is added unless market data is reported incomplete with VDR.
        if (!MktDataAvailability.isIncompleteWithVdr(cdData.record().mktDataAvailability())) {
            intent.putExtra("com.lannelor.activity.transparent", true);
        }
        return intent;
    }

    @Override
    public boolean showFeedbackButton() {
        return allowFeedback();
    }

    @Override
    public FeedbackLogic createFeedbackLogic() {
        return new FeedbackLogic(this) {

            @Override
            public List<View> feedbackViews() {
                // Returns an empty list when the layout has no feedback icon.
                final View feedbackIcon = FullScreenChartActivity.this.findViewById(R.id.impact_feedback_icon);
                if (feedbackIcon != null) {
                    return Collections.singletonList(feedbackIcon);
                } else {
                    return Collections.emptyList();
                }
            }
        };
    }

    @Override
    public void openOrderEditActivity(final OrderDataRecord orderOrClosePosition) {
        S.debug(" openOrderEditActivity: order=" + orderOrClosePosition);
        // Same launch as the three-argument form for an existing order, but with no changed price
        // and empty extras.
        final Intent intent = BaseOrderEditFragment.getStartIntent(this, orderOrClosePosition, Boolean.TRUE, null);
        roRwSwitchLogic().startActivityRwMode(intent, null, new Bundle());
    }

    @Override
    public String screenNameForFeedback() {
        return "TradingView Chart";
    }

    @Override
    public void startRoRwSwitch() {
        roRwSwitchLogic().startRoRwSwitch(null);
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    /**
     * Subscribes during bind only for the native chart; once the TradingView fragment is attached
     * this returns false.
     */
    @Override
    public boolean subscribeInBind() {
        return m_tradingViewChartFragment == null;
    }
}
