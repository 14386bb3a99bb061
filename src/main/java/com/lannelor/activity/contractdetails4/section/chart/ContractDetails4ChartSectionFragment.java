/*
 * Hosts an interactive price chart inside contract details. It builds a ChartAdapter into a holder
 * view and sizes it from the surrounding screen layout. Tapping the chart opens it full screen,
 * and dragging order lines leads to order editing. The chart subscription comes from the section
 * subscription; the chart state is saved into that subscription's shared bundle on pause and
 * restored on resume, after which the fragment subscribes to chart data. The size is recomputed
 * after the first layout, on resume, when the larger-charts setting changes and after a snapshot
 * bitmap is painted. The adapter is set to null when the fragment is destroyed or when the record
 * restricts the chart, which is why every use checks for null.
 */
package com.lannelor.activity.contractdetails4.section.chart;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import chart.TimeSeriesKey;

import com.lannelor.activity.contractdetails.ContractDetailsData;
import com.lannelor.activity.contractdetails.IContractDetails;
import com.lannelor.activity.contractdetails4.ContractDetails4BaseFragment;
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic;
import com.lannelor.chart.FullScreenChartActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.ActivityStateMask;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.orders.BaseOrderEditFragment;
import com.lannelor.shared.chart.ChartAdapter;
import com.lannelor.shared.chart.ChartPaintData;
import com.lannelor.shared.chart.ChartSettingsDialog;
import com.lannelor.shared.chart.ChartTraderHelper;
import com.lannelor.shared.chart.ChartTraderLine;
import com.lannelor.shared.chart.ChartTraderModel;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.chart.IChartPaintCallback;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;

import control.MktDataChangesSet;
import control.Record;
import control.Side;

import orders.OrderDataRecord;

import org.json.JSONException;

public class ContractDetails4ChartSectionFragment
        extends ContractDetails4BaseFragment<ContractDetails4ChartSectionSubscription> implements ChartSubscription.IChartFragment, IContractDetails {

    /**
     * Null before the view is created and after onDestroyGuarded, or after a record restricted the
     * chart.
     */
    private ChartAdapter m_chartAdapter;
    private ViewGroup m_chartHolder;
    /**
     * Kept only while shown, so onConfigurationChanged can realign it; the dismiss listener clears
     * it.
     */
    private ChartSettingsDialog m_chartSettingsDialog;

    private ChartSubscription getChartSubscription() {
        // The section subscription is created on first use, so this can be called from
        // onCreateViewGuarded before any other setup.
        return getOrCreateSubscription().chartSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.contract_details_4_chart_section, container, false);
        m_chartHolder = view.findViewById(R.id.chart_holder);

        FragmentActivity activity = getActivity();
        if (activity == null) {
            // The adapter needs a FragmentActivity, so a detached fragment fails here instead of
            // building a chart without one.
            throw new IllegalStateException("Can't init chart. Activity is null");
        }

        m_chartAdapter = new ChartAdapter(activity, m_chartHolder, false, getChartSubscription(), ChartView.Mode.contractDetails4, fragmentLogic().cdData().record()) {
            @Override
            public void onLargerChartsUpdated() {
                // A change to the larger-charts setting alters the height rule in updateChartSize,
                // so the chart is resized.
                updateChartSizeIfLive();
            }
            @Override
            public void onChartLineReleased(final ChartTraderLine line, final MotionEvent event) {
                final ChartView chartInstance = chartView();
                // Hands the released line to ChartTraderHelper. The callback routes the resulting
                // order edit back to this fragment and ignores the side argument.
                ChartTraderHelper.onChartLineSelected(new ChartTraderHelper.ILineSelectHelper() {
                    @Override
                    public Context context() {
                        return ContractDetails4ChartSectionFragment.this.getContext();
                    }

                    @Override
                    public void openOrderEditActivity(Double lineOrderPrice, OrderDataRecord mainParentOrder, Long exitLineOrderId, Side sd) {
                        ContractDetails4ChartSectionFragment.this.openOrderEditActivity(lineOrderPrice, mainParentOrder, exitLineOrderId);
                    }
                }, line, event, chartInstance);
            }

            @Override
            public void onBitmapReady(TimeSeriesKey key, ChartPaintData paintData) {
                super.onBitmapReady(key, paintData);
                // After a snapshot bitmap is painted, the resize is posted so it runs after the
                // current layout and drawing pass.
                if (paintData.isChartSnapshot()) {
                    m_chartHolder.post(ContractDetails4ChartSectionFragment.this::updateChartSizeIfLive);
                }
            }
        };

        View chartInstance = m_chartAdapter.chart();
        // add the chart
        m_chartHolder.addView(chartInstance);

        // A tap on the chart opens the full-screen chart instead of acting inside the section.
        m_chartAdapter.setOnClickListener(clickedView -> {
            showFullScreenChart();
        });

        return view;
    }

    @Override
    public ContractDetails4ChartSectionSubscription createSubscriptionImpl(BaseSubscription.SubscriptionKey key, ContractDetails4SectionFragLogic fragLogic, ContractDetailsData cdData, Object... data) {
        return new ContractDetails4ChartSectionSubscription(key, fragLogic, fragLogic.getSectionDescriptor(), cdData);
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // to make sure we update the chart size after the view is created
        m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed on its first call, so this resize runs once per view
                // creation.
                m_chartHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The adapter may already be gone, for example after a restricted record.
                if (m_chartAdapter == null) {
                    return;
                }
                m_chartHolder.requestLayout();

                // The resize is delayed by 1000 ms, after requestLayout, so the surrounding views
                // have their final measured heights when updateChartSize reads them.
                m_chartHolder.postDelayed(ContractDetails4ChartSectionFragment.this::updateChartSizeIfLive, 1000); // delay the chart size change
            }
        });
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        ChartSubscription subscription = getChartSubscription();
        if (subscription != null) {
            if (m_chartAdapter != null) {

                ChartTraderModel tradingModel = subscription.chartTraderModel();
                // Resets the changed order lines and turns off the side-agnostic line before the
                // saved state is restored into the adapter.
                tradingModel.resetChangedOrderLines();
                tradingModel.setShowSideAgnosticLine(false);

                Bundle sharedBundle = subscription.sharedBundle();
                m_chartAdapter.restoreState(sharedBundle);
                m_chartAdapter.setupTvAdsIfNeeded(true);
            }
            // Subscribing and resizing are posted so that they run after the views created in this
            // pass are attached and laid out.
            m_chartHolder.post(() -> { // delay after views creation
                subscription.subscribeToChart();
                updateChartSizeIfLive();
            });
        }
    }

    private void updateChartSizeIfLive() {
        // The resize goes ahead only while the fragment is resumed, added, not destroyed and
        // attached to an activity; otherwise it is logged and skipped. This covers delayed posts
        // that fire after the user has left.
        if (isResumed() && isAdded() && !isDestroyed() && getActivity() != null) {
            updateChartSize();
        } else {
            logger().warning(".updateChartSizeIfLive skipped: isResumed=" + isResumed() + "; isAdded="
                    + isAdded() + "; isDestroyed=" + isDestroyed() + "; activity=" + getActivity());
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args,  Activity hosting) {
        // Dialog id 40 is the chart settings dialog, which can only be built while an adapter
        // exists. Other ids go to the base class.
        if (id == 40 && m_chartAdapter != null) {
            boolean dark = TwsThemeUtils.isDarkTheme(hosting);

            ChartSettingsDialog dialog = new ChartSettingsDialog(
                    hosting, m_chartAdapter, fragmentLogic().cdData().record(), getSubscription(), dark);

            // forget the dialog once it is dismissed
            dialog.setOnDismissListener((d) -> {
                m_chartSettingsDialog = null;
                // Removing the dialog makes the next request for id 40 build a fresh one through
                // onCreateDialog instead of reusing this instance.
                hosting.removeDialog(40);
            });

            m_chartSettingsDialog = dialog;
            return dialog;
        }
        return super.onCreateDialog(id, args, hosting);
    }

    @Override
    public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
        // A reused settings dialog refreshes its selection before being shown; the return value
        // true marks id 40 as handled here.
        if (id == 40) {
            if (dialog instanceof ChartSettingsDialog) {
                ((ChartSettingsDialog) dialog).updateSelection();
            }
            return true;
        }
        return super.onPrepareDialog(id, dialog, args);
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        if (m_chartAdapter != null) {
            // Saves the chart state into the subscription's shared bundle, which onResumeGuarded
            // reads back.
            Bundle sharedBundle = getChartSubscription().sharedBundle();
            m_chartAdapter.saveState(sharedBundle);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // re-calculate the location of the settings dialog if needed
        if (m_chartSettingsDialog != null) {
            m_chartSettingsDialog.alignDialog();
        }
    }

    /**
     * Height starts equal to the width and stays that way if the coordinator, app bar,
     * bottom-sheet header, price panel or market-data holder cannot be found. Otherwise the
     * available height is the coordinator height, minus the app bar without its visible
     * market-data part, minus the bottom-sheet header. For example, a coordinator of 2000, an app
     * bar of 600, visible market data of 200 and a header of 150 give 2000 - 400 - 150 = 1450.
     */
    private void updateChartSize() {
        if (m_chartAdapter == null) {
            return;
        }
        int width = m_chartHolder.getWidth();
        logger().debug(".updateChartSize width=" + width);
        int height = width; // 1:1 aspect ratio

        View coordinatorLayout = BaseUIUtil.findDeepView(m_chartHolder, R.id.coordinator);

        if (coordinatorLayout != null) {

            int coordinatorHeight = coordinatorLayout.getMeasuredHeight();

            View appBarLayout = coordinatorLayout.findViewById(R.id.appBarLayout);
            if (appBarLayout != null) {
                int appBarMeasuredHeight = appBarLayout.getMeasuredHeight();
                int appBarHeight = appBarLayout.getHeight();

                View bottomSheetHeaderContainer = coordinatorLayout.findViewById(R.id.bottom_sheet_header_container);
                if (bottomSheetHeaderContainer != null) {

                    int bottomSheetHeaderContainerHeight = bottomSheetHeaderContainer.getMeasuredHeight();

                    View pricePanelLayout = coordinatorLayout.findViewById(R.id.pricePanel);
                    if (pricePanelLayout != null) {
                        int pricePanelHeight = pricePanelLayout.getMeasuredHeight();

                        View stockMarketDataHolder = pricePanelLayout.findViewById(R.id.mkt_data_holder);

                        if (stockMarketDataHolder != null) {

                            // Hidden market data takes no space, so none of the app bar's height
                            // is given back for it.
                            int mktDataHolderHeight = stockMarketDataHolder.getVisibility() == View.VISIBLE ?
                                    stockMarketDataHolder.getMeasuredHeight() : 0;

                            height = coordinatorHeight
                                    - (appBarMeasuredHeight - mktDataHolderHeight)
                                    - bottomSheetHeaderContainerHeight;

                            logger().debug(".updateChartSize "
                                    + " availableHeight=" + height + " : coordinatorHeight=" + coordinatorHeight + " - (appBarMeasuredHeight=" + appBarMeasuredHeight + " - " +
                                                "mktDataHolderHeight=" + mktDataHolderHeight + ") - " +
                                                "bottomSheetHeaderContainerHeight=" + bottomSheetHeaderContainerHeight + "; "
                                                + " appBarHeight=" + appBarHeight + "; pricePanelHeight=" + pricePanelHeight);

                            // With a width of 1080 the minimum is 270. A height of 1450 stays 1450
                            // with larger charts and is halved to 725 without them. A height of
                            // 200 is below the minimum, so it becomes 540 (width/2) with larger
                            // charts or 270 (width/4) without them.
                            boolean largerCharts = Config.INSTANCE.largerCharts();
                            int minChartHeight = width / 4;

                            if (height < minChartHeight) {
                                int divisor = largerCharts ? 2 : 4;
                                height = width / divisor;
                                logger().debug(".updateChartSize "
                                        + "  small availableHeight: largerCharts=" + largerCharts + "; use 1/|" + divisor + " of width: " + height);
                            } else {
                                if (!largerCharts) {
                                    height /= 2;
                                }
                                logger().debug(".updateChartSize "
                                        + "  largerCharts=" + largerCharts + " -> height=" + height);
                            }
                        }
                    }
                }
            }
        }
        // pricePanelHeight and appBarHeight are only logged; the size passed here depends on the
        // width, the coordinator, the app-bar and header heights, and the setting.
        m_chartAdapter.updateSize(width, height);
    }

    @Override
    public void onDestroyGuarded() {
        if (m_chartAdapter != null) {
            // The state mask is read before the adapter is destroyed. True is passed to
            // setTvChartBannerShownIfNeeded only when the mask says no instance state is being
            // saved.
            ActivityStateMask states = states();
            m_chartAdapter.destroy();
            if (!states.saveInstanceState()) {
                ChartAdapter.setTvChartBannerShownIfNeeded(true);
            }
            m_chartAdapter = null;
        }
    }

    @Override
    public void updateFromRecordUi(Record m_record, MktDataChangesSet changes) {
        // Works on a local copy of the field. restrictChart is a Boolean that may be null, and
        // only an explicit true counts.
        final ChartAdapter chartAdapter = m_chartAdapter;
        if (chartAdapter != null) {
            Boolean restrictChart = m_record.restrictChart();
            if (restrictChart != null && restrictChart) {
                logger().warning("got delayed restrictChart flag - hiding chart");
                // Once destroyed for a restriction, the adapter is not recreated in this view, so
                // later record updates skip the chart entirely.
                m_chartAdapter.destroy();
                m_chartAdapter = null;
            }
        }

        if (m_chartAdapter != null) {
            m_chartAdapter.updateFromRecord(m_record);
        }
    }

    private void showFullScreenChart() {
        ActivityStateMask states = states();
        logger().debug(".showFullScreenChart showFullScreenChart() states: " + states);
        // Opening the full-screen chart is refused while the fragment is paused. False is passed
        // to the banner flag first, but only if an adapter exists.
        if (!states.paused()) {
            if (m_chartAdapter != null) {
                ChartAdapter.setTvChartBannerShownIfNeeded(false);
            }
            try {
                // A NameNotFoundException from building the intent is logged and the tap does
                // nothing.
                startActivity(FullScreenChartActivity.createIntent(getActivity(), false, this, fragmentLogic().cdData()));
            } catch (PackageManager.NameNotFoundException e) {
                logger().err(".showFullScreenChart error: " + e, e);
            }
        } else {
            logger().warning(".showFullScreenChart: ContractDetails4ChartSectionFragment is paused");
        }
    }

    @Override
    public void childNavigation(boolean start) {
    }

    /**
     * Used by the line-release callback. The exit line order id is only logged, and the price and
     * parent order are passed on in swapped argument order.
     */
    private void openOrderEditActivity(Double lineOrderPrice, OrderDataRecord mainParentOrder, Long exitLineOrderId) {
        if (ChartTraderModel.extraLogs()) {
            logger().debug(".openOrderEditActivity: lineOrderId=" + exitLineOrderId
                    + "; price=" + lineOrderPrice);
        }
        openOrderEditActivity(mainParentOrder, lineOrderPrice);
    }

    /**
     * Opens order editing in read-write mode for the given order with the dragged price. The
     * request is dropped with a warning when the fragment has no context.
     */
    public void openOrderEditActivity(OrderDataRecord orderDataRecord, Double updatedLineOrderPrice) {
        Context context = getContext();
        if (context != null) {
            final Intent rwIntent = BaseOrderEditFragment.getStartIntent(
                    context, orderDataRecord, Boolean.TRUE, updatedLineOrderPrice);
            roRwSwitchLogic().startActivityRwMode(rwIntent);
        } else {
            logger().warning("openOrderEditActivity ignored - null context");
        }
    }

    @Override
    public IChartPaintCallback getChartPaintCallback() {
        // The adapter itself is the paint callback, so this returns null once the adapter has been
        // destroyed or removed for a restricted record.
        return m_chartAdapter;
    }

    @Override
    public String loggerName() {
        return "ContractDetails4ChartSectionFragment";
    }
}
