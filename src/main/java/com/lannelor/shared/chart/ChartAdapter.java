/*
 * Builds and drives one chart widget. The constructor inflates the mode's layout and wraps a
 * ChartView in a NestedHorizontalScrollableHost. It adds that and a ChartStatusView to chart_area,
 * and creates a toolbar view model when the mode supports one. As the IChartPaintCallback, it
 * gives painting code the bitmap size. It takes back ChartPaintData through onBitmapReady and, on
 * the handler's thread, shows the chart or an error in the status view. updateSize works out that
 * bitmap size and subscribes again. destroy marks the adapter destroyed and drops the
 * subscription, so callbacks stop acting. The static members keep the Tv chart banner and tooltip
 * flags in Config, set by a features listener.
 */
package com.lannelor.shared.chart;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import chart.ChartType;
import chart.TimeSeriesKey;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.app.Analytics;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.NestedHorizontalScrollableHost;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.AllowedFeatures;
import control.Control;
import control.IFeaturesListener;
import control.Record;

import java.util.List;

import utils.NamedLogger;

public class ChartAdapter implements IChartPaintCallback {

    public final ChartToolbarViewModel m_toolbarVM;
    public final ChartView m_chartView;

    public final ViewGroup m_contentView;
    public final NamedLogger m_logger;
    public boolean m_destroyed;
    /**
     * The Handler is built without an explicit looper, so it posts to the looper of the thread
     * that constructs the adapter.
     */
    public final Handler m_handler = new Handler();
    public final ChartLookAndFeel m_lookAndFeel;
    public final View m_chartBanner;
    /**
     * Static strings are resolved once, when the class is first loaded.
     */
    public static final String CHART_GENERIC_FAILURE_MESSAGE =
            L.getString(R.string.UNABLE_TO_RETRIEVE_CHART);
    public static final String CHART_EMPTY_MESSAGE =
            L.getString(R.string.NO_CHART_AVAILABLE);

    /**
     * The last accepted total size; updateSize compares against it to skip repeated events.
     */
    public int m_totalWidth;
    public int m_totalHeight;
    public final ChartStatusView m_statusView;
    /**
     * The drawable chart size that painting threads read through chartBitmapWidthPx and
     * chartBitmapHeightPx; it stays 0 until the first accepted updateSize.
     */
    public int m_bitmapWidth;
    public int m_bitmapHeight;
    public ChartSubscription m_chartSubscription;


    public ChartAdapter(
            final Activity context,
            ViewGroup parent,
            boolean large,
            ChartSubscription chartSubscription,
            ChartView.Mode mode,
            Record record){
        m_chartSubscription =  chartSubscription;
        m_contentView = (ViewGroup)LayoutInflater.from(context)
                .inflate(mode.getChartLayout(), parent, false);

        m_lookAndFeel = ChartLookAndFeel.createFromTheme(context);
        NestedHorizontalScrollableHost crt = new NestedHorizontalScrollableHost(context);
        m_chartView = new ChartView(context, large);
        m_chartView.mode(mode);
        m_chartView.setLookAndFeel(m_lookAndFeel);
        crt.addView(m_chartView);
        ViewGroup chartArea = m_contentView.findViewById(R.id.chart_area);
        chartArea.setVisibility(View.VISIBLE);
        chartArea.addView(crt);
        m_statusView = new ChartStatusView(context);
        m_statusView.lookAndFeel(m_lookAndFeel);
        chartArea.addView(m_statusView);

        // The chart view, the status view and the toolbar all share this listener, so a label tap
        // acts the same from any of them.
        IChartPeriodSelectListener listener = new IChartPeriodSelectListener() {
            @Override
            public void selected(String text) {
                // The "GEAR" label opens settings instead of changing the time series key.
                if(text.equals("GEAR")){
                    settingsClicked();
                    return;
                }
                if(m_chartSubscription != null){
                    m_chartSubscription.updateTimeSeriesKey(text);
                }
            }

            @Override
            public void settingsClicked() {
                // Opens the activity's managed dialog with id 40.
                context.showDialog(40);
            }

            @Override
            public void panBack() {
                // Like the toggle below, panning does nothing once destroy has cleared the
                // subscription.
                if(m_chartSubscription != null)
                    m_chartSubscription.panBack();
            }

            @Override
            public ChartType toggleClicked() {
                // Like the other callbacks, this one does nothing once destroy has cleared the
                // subscription.
                ChartSubscription cs = m_chartSubscription;
                return cs != null ? cs.toggleImpactCharType() : null;
            }
        };
        if (mode.supportToolbar()) {
            // The toolbar view model is given the window's decor view as its root, along with the
            // chart content.
            ViewGroup root = (ViewGroup) (context.getWindow().getDecorView());
            m_toolbarVM = new ChartToolbarViewModel(root, m_contentView, listener, mode, this::onChartTraderPressed, record, large);
        } else {
            m_toolbarVM = null;
            // Without toolbar support the field stays null; every later use checks for null, and
            // getToolbarHeight returns 0.
            m_contentView.findViewById(R.id.chart_toolbar).setVisibility(View.GONE);
        }

        m_chartView.labelListener(listener);
        m_statusView.labelListener(listener);

        m_chartBanner = m_contentView.findViewById(R.id.chart_banner);
        m_logger = new NamedLogger("ChartAdapter");
    }

    public void saveState(Bundle bundle) {
        m_chartView.saveState(bundle);
    }

    public void restoreState(Bundle bundle) {
        m_chartView.restoreState(bundle);
    }

    /**
     * m_destroyed makes isCallbackDestroyed return true, so ChartBitmapThread skips painting.
     * Clearing the subscription turns the listener callbacks and updateFromRecord into no-ops.
     */
    public void destroy(){
        m_contentView.setVisibility(View.GONE);
        m_destroyed = true;
        m_chartView.destroy();
        m_chartSubscription = null;

    }
    public void setOnClickListener(View.OnClickListener listener){
        m_statusView.setOnClickListener(listener);
        m_chartView.setOnClickListener(listener);
    }

    /**
     * The bitmap area is the total height minus bottom padding, toolbar and visible banner. For
     * example, 1080x800 with padding 16, toolbar 120 and banner 60 gives a 1080x604 bitmap.
     */
    public void updateSize(int totalWidth, int totalHeight) {
        // An event is dropped only when both sides are 0; a 0 in one side still goes through.
        if (totalWidth == 0 && totalHeight == 0)
            return;
        // Skipping an unchanged size also avoids subscribing again for the same layout.
        if (totalWidth == m_totalWidth && totalHeight == m_totalHeight)
            return;//no change, don't handle this event
        if(isCallbackDestroyed(null))
            return;

        m_totalHeight = totalHeight;
        m_totalWidth = totalWidth;

        ViewGroup.LayoutParams params = m_contentView.getLayoutParams();
        params.height = totalHeight;
        m_contentView.setLayoutParams(params);
        int titleStartHeight = getToolbarHeight();
        // The mismatch is only logged, so the bitmap height may become zero or negative;
        // ChartBitmapThread returns without drawing when a side is not positive.
        if(totalHeight < titleStartHeight)
            logger().err("Chart height is set smaller then its toolbar's height.");

        // chart area is what remains after padding, toolbar and visible banner
        int contentPadding = m_contentView.getPaddingBottom();
        // A banner set to GONE takes no space, but an INVISIBLE one still counts.
        int bannerHeight = m_chartBanner == null || m_chartBanner.getVisibility() == View.GONE ? 0 : m_chartBanner.getHeight();
        m_bitmapWidth = totalWidth;
        m_bitmapHeight = m_totalHeight - contentPadding - titleStartHeight - bannerHeight;

        ViewGroup.LayoutParams params2 = m_chartView.getLayoutParams();
        params2.width = m_bitmapWidth;
        params2.height = m_bitmapHeight;
        m_chartView.setLayoutParams(params2);
        // The subscription is renewed after each real size change.
        if(m_chartSubscription != null)
            m_chartSubscription.subscribeToChart();
    }
    public int getToolbarHeight() {
        return m_toolbarVM != null ? m_toolbarVM.getHeight() : 0;
    }

    /**
     * Empty hooks that subclasses may override; the constructor passes onChartTraderPressed to the
     * toolbar.
     */
    public void onChartTraderPressed(){}

    public void onLargerChartsUpdated(){}

    public void showTooltip(View anchor){}

    //IChartPaintCallback begin

    @Override
    public void showProgress(String statusHolderParam, final TimeSeriesKey key) {
        // Falls back to the generic failure text when BaseUtils.isNotNull rejects the given text.
        final String statusHolder = BaseUtils.isNotNull(statusHolderParam) ? statusHolderParam : CHART_GENERIC_FAILURE_MESSAGE;
        try {
            if (m_bitmapWidth > 0) {
                // Progress and error text go through the same display path as painted charts,
                // wrapped in a text-only paint data.
                onBitmapReady(key, new ChartPaintData(statusHolder));
            }
        } catch (Exception e) {
            logger().err("Failed to show progress!", e);
        }
    }


    /**
     * this method is called after the data is ready
     */
    @Override
    public void onBitmapReady(TimeSeriesKey key, final ChartPaintData chartPaintData) {
        // A null key is logged and the result dropped, because the handling below needs the key's
        // pan, label, bar size and chart type.
        if (key == null) {
            logger().err("onBitmapReady ignored - TimeSeriesKey is null", new Exception("trace"));
            Analytics.logCrashlyticsEvent(Analytics.Event.EXCEPTION, new Exception("trace"), "mp18391: onBitmapReady ignored - TimeSeriesKey is null");
            return;
        }
        // Before the first accepted updateSize nothing is displayed.
        if(m_bitmapWidth == 0) {
            return;
        }
        // ChartBitmapThread calls this from its worker thread, so all view changes are posted to
        // the handler.
        m_handler.post(new Runnable() {
            @Override
            public void run() {
                String errorText = chartPaintData.errorText();
                boolean loading = chartPaintData.isLoading();
                boolean canPaint = chartPaintData.canPaint();
                if(Control.logAll()){
                    logger().log("onBitmapReady().run() errorText=" + errorText + "; canPaint="
                    +canPaint + "; "+ key);
                }
                boolean chartIsVisible = false;
                if (!canPaint) {
                    // When the chart view accepts the error text and the key is a pan, the chart
                    // view stays shown. Otherwise the status view shows the error.
                    if(m_chartView.setErrorMessage(errorText) && key.pan().isPan()){
                        //do NOT set chart info on top of the error view
                        chartIsVisible = true;
                    }else{
                        ChartSubscription cs = m_chartSubscription;
                        // The status view and toolbar are updated only with a live, subscribed
                        // subscription that has params. getTimePeriodOrBarSizeList reads the
                        // subscription field.
                        if(cs == null || !cs.subscribed() || cs.params() == null){
                            logger().err("NO chartSubscription when processing error. " +
                                    "errorText=" + errorText
                        );
                        }else{//can update toolbar
                                List<String> timePeriodOrBarSizeList = getTimePeriodOrBarSizeList(key);
                                String activePeriod = key.getLabel();
                                m_statusView.setMessage(errorText, m_bitmapWidth, m_bitmapHeight,
                                        timePeriodOrBarSizeList, activePeriod);
                                if(m_toolbarVM != null){
                                   m_toolbarVM.setData(errorText, loading, timePeriodOrBarSizeList,
                                           key.barSize() != null, activePeriod,key.chartType());
                                }
                        }
                    }
                } else {
                    ChartSubscription cs = m_chartSubscription;
                    if (cs == null) {
                        logger().err("NO chartSubscription when chart is done (could be painted).");
                    } else {
                        if (cs.params() == null) {
                            logger().err("NO chartSubscription's params when chart is done (could be painted).");
                        } else if(m_toolbarVM != null) {
                            List<String> timePeriodOrBarSizeList = getTimePeriodOrBarSizeList(key);
                            m_toolbarVM.setData(null, loading, timePeriodOrBarSizeList,
                                    key.barSize() != null, key.getLabel(),
                                    key.chartType());
                        }
                    }
                    // Paint data is set even when the subscription is missing; only the toolbar
                    // update depends on it.
                    m_chartView.setChartPaintData(chartPaintData);
                    chartIsVisible = true;
                }
                // Exactly one of the chart view and the status view ends up visible.
                BaseUIUtil.visibleOrGone(m_chartView, chartIsVisible);
                BaseUIUtil.visibleOrGone(m_statusView, !chartIsVisible);

            }
        });

    }

    /**
     * Precondition: m_chartSubscription is not null.
     */
    private List<String> getTimePeriodOrBarSizeList(TimeSeriesKey writtenKey){
        return m_chartSubscription.getTimePeriodOrBarSizeList(writtenKey);
    }

    public void updateFromRecord(Record newPrice) {
        if (m_toolbarVM != null)
            m_toolbarVM.updateToolbar(newPrice);
        if(m_chartSubscription != null)
            m_chartSubscription.updateFromRecord();
    }
    /**
     * When the feature is allowed, the banner flag wins; the tooltip is tried only when the banner
     * flag is off, and the banner is then hidden.
     */
    public void setupTvAdsIfNeeded(boolean onlyText){
        if(AllowedFeatures.tradingViewChartAllowed()){
            if(Config.INSTANCE.showTvChartBanner()){
                showTvChartBanner(onlyText);
            }else{
                m_contentView.findViewById(R.id.chart_banner).setVisibility(View.GONE);
                if(Config.INSTANCE.showTvChartTooltip()){
                    showTvChartTooltip();
                }
            }
        }
    }
    public final void showTvChartTooltip(){
        View anchor = m_contentView.findViewById(R.id.chart_trader);
        // The tooltip is skipped when the layout has no chart_trader view.
        if (anchor != null) {
            showTooltip(anchor);
        }
    }
    public final void showTvChartBanner(boolean onlyText){
        final View banner = m_contentView.findViewById(R.id.chart_banner);
        banner.setVisibility(View.VISIBLE);
        TextView bannerText = m_contentView.findViewById(R.id.chart_banner_text);
        // The text size is a float in pixels, cut to an int so the icon fits the text height.
        int textSize = (int)bannerText.getTextSize();//float
        String msg = L.getString(R.string.CHART_BANNER_TEXT);
        int idx0 = msg.indexOf("{0}");
        // With onlyText the placeholder is removed and one double space collapsed, so "Tap {0} to
        // open" becomes "Tap to open". Otherwise the placeholder is replaced by the trade_chart
        // icon, sized and tinted to match the text.
        if(onlyText){
            msg = msg.replace("{0}", "").replace("  ", " ");
            bannerText.setText(msg);
        }else{
            Drawable icon = AppCompatResources.getDrawable(m_contentView.getContext(), R.drawable.trade_chart);
            icon.setBounds(0, 0, textSize, textSize);
            DrawableCompat.setTint(icon, bannerText.getCurrentTextColor());
            Spannable spanText = new SpannableString(msg);
            spanText.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), idx0, idx0 + "{0}".length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bannerText.setText(spanText);
        }

        // Closing the banner passes true, which turns the banner flag off and the tooltip flag on
        // for the next setup.
        m_contentView.findViewById(R.id.close_btn).setOnClickListener(v -> {
                //---Banner is closed
                banner.setVisibility(View.GONE);

                setTvChartBannerShownIfNeeded(true);
        });

    }
    /**
     * The flags move in stages: if the banner flag is on, it is cleared and the tooltip flag set
     * to the argument. Otherwise an on tooltip flag is cleared. Nothing changes while the feature
     * is not allowed.
     */
    public static void setTvChartBannerShownIfNeeded(boolean tooltip){
        if(AllowedFeatures.tradingViewChartAllowed()){
            if(Config.INSTANCE.showTvChartBanner()){
                Config.INSTANCE.showTvChartBanner(false);
                Config.INSTANCE.showTvChartTooltip(tooltip );
            }else{
                if (Config.INSTANCE.showTvChartTooltip()) {
                    Config.INSTANCE.showTvChartTooltip(false);
                }
            }
        }
    }
    /**
     * Registers the shared static listener; pair each call with finishListenAllowedFeatures.
     */
    public static void startListenAllowedFeatures(){
        Control.instance().allowedFeatures().addListener(s_featuresListener);
    }
    public static void finishListenAllowedFeatures(){
        Control.instance().allowedFeatures().removeListener(s_featuresListener);
    }
    /**
     * On the first features change where the feature is allowed, the banner flag is set from the
     * upgrade state. tvChartAdChecked is then recorded, so later updates never change it again.
     */
    public static final IFeaturesListener s_featuresListener = new IFeaturesListener() {
        @Override
        public void update(AllowedFeatures allowedFeatures, boolean allowedFeaturesChanged) {
            if(allowedFeaturesChanged){
                if(AllowedFeatures.tradingViewChartAllowed()){
                    if(!Config.INSTANCE.tvChartAdChecked()){
                        //---first check: decide whether the banner is shown
                        boolean upgrade = BaseTwsPlatform.upgradeState() == BaseTwsPlatform.UpgradeState.UPGRADE;
                        Config.INSTANCE.showTvChartBanner(upgrade);
                        Config.INSTANCE.tvChartAdChecked(true);
                    }
                }
            }
        }

        @Override
        public boolean invokeInUiThread() {
            return false;
        }

    };

    /**
     * Returns the inflated root, which BaseWithChartActLogic adds to its container.
     */
    public View chart(){
        return m_contentView;
    }


    @Override
    public int chartBitmapHeightPx() {
        return m_bitmapHeight;
    }

    @Override
    public int chartBitmapWidthPx() {
        return m_bitmapWidth;
    }

    public ChartSubscription chartSubscription(){
        return m_chartSubscription;
    }
    public ChartView chartView(){
        return m_chartView;
    }

    /**
     * The conidEx argument is ignored; one flag covers every contract.
     */
    @Override
    public boolean isCallbackDestroyed(ConidEx conidEx){
        return m_destroyed;
    }
    public NamedLogger logger(){
        return m_logger;
    }

    @Override
    public ChartLookAndFeel lookAndFeel(){
        return m_lookAndFeel;
    }

    @Override
    public void onChartLineReleased(ChartTraderLine line, MotionEvent event) {

    }
}
