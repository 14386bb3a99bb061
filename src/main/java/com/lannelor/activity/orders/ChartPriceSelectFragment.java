/*
 * Chart panel of an order-entry screen that lets the user set order prices by dragging lines on a
 * chart. It builds a ChartAdapter inside the holder view and subscribes to chart data only after
 * the first layout pass, once the holder has real dimensions. Order-entry changes arrive through
 * onOeChange, which decides whether chart trading applies and forwards the order to the
 * ChartTraderModel. Line edits come back through the model listener registered while resumed and
 * are written to the IPriceSelectProvider, which must be set through priceSelectProvider. The
 * m_inOeChange flag keeps model updates caused by onOeChange from being echoed back into order
 * entry as price edits.
 */
package com.lannelor.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ChartSubscription;
import com.lannelor.shared.activity.base.ParentSubscription;
import com.lannelor.shared.activity.contractdetails.SnapshotDialog;
import com.lannelor.shared.activity.orders.OrderEntryDataHolder;
import com.lannelor.shared.activity.orders.PriceSelectHeaderAdapter;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.chart.ChartAdapter;
import com.lannelor.shared.chart.ChartSettingsDialog;
import com.lannelor.shared.chart.ChartTraderLine;
import com.lannelor.shared.chart.ChartTraderLinePriceType;
import com.lannelor.shared.chart.ChartTraderLineType;
import com.lannelor.shared.chart.ChartTraderModel;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.chart.IChartPaintCallback;
import com.lannelor.shared.chart.IPriceSelectProvider;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.AdjustableTextView;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.TwsThemeUtils;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.Control;
import control.MktDataAvailability;
import control.Record;

import java.util.List;

import orders.OrderRulesResponse;
import orders.OrderTypeToken;

import org.json.JSONException;

import utils.S;

public class ChartPriceSelectFragment<PA extends BaseActivity>
        extends BaseFragment<ChartPriceSelectSubscription> implements ChartSubscription.IChartFragment {

    private ChartAdapter m_chartAdapter;
    /**
     * Holds the result of the last support check made in onOeChange; onChartTraderChange ignores
     * line changes while this is false.
     */
    private boolean m_isChartTraderSupported;
    private PriceSelectHeaderAdapter m_headerAdapter;
    private ViewGroup m_chartHolder;
    private ChartPriceSelectFragment<PA>.PriceTypeSelectorHolder m_priceTypeSelectorHolder;
    private ChartSettingsDialog m_chartSettingsDialog;
    private Handler m_handler;
    /**
     * True only while getChartTraderModel().onOeChange runs, so any listener callback that reaches
     * onChartTraderChange during that call is dropped.
     */
    private boolean m_inOeChange;
    private Record m_record;
    /**
     * Stays null until priceSelectProvider is called; while it is null, onOeChange returns early
     * and onChartTraderChange pushes no prices.
     */
    private IPriceSelectProvider m_priceSelectProvider;
    /**
     * True only when applyAlpha last computed an inverse of exactly 1; line prices reach order
     * entry only in that state.
     */
    private boolean m_isSlidePanelPriceSelectorVisible;

    private ChartSubscription getChartSubscription() {
        return getOrCreateSubscription().chartSubscription();
    }

    private ChartTraderModel getChartTraderModel() {
        return getChartSubscription().chartTraderModel();
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
        // 40 is the chart settings dialog id
        if (id == 40 && m_chartAdapter != null) {
            boolean isDarkTheme = TwsThemeUtils.isDarkTheme(getContext());
            m_chartSettingsDialog = new ChartSettingsDialog(activity, m_chartAdapter, m_record, (ParentSubscription) getSubscription(), isDarkTheme);
            m_chartSettingsDialog.setOwnerActivity(activity);
            return m_chartSettingsDialog;
        }
        return super.onCreateDialog(id, args, activity);
    }

    public void hideChartSettingsDialog() {
        if (m_chartSettingsDialog != null && m_chartSettingsDialog.isShowing()) {
            m_chartSettingsDialog.dismiss();
        }
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        if (ChartTraderModel.extraLogs()) {
            S.debug("ChartPriceSelectFragment.onCreateGuarded()");
        }
        ContractSelectedParcelable cs = ContractSelectedParcelable.getFromIntent(getActivity().getIntent());
        // The record is resolved from the contract in the hosting activity's intent, and view
        // creation and createSubscription both read it, so this step must run first.
        m_record = Control.instance().getRecord(cs);
        // The Handler is bound to the looper of the thread running onCreate, which is the main
        // thread for fragment lifecycle calls.
        m_handler = new Handler();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (ChartTraderModel.extraLogs()) {
            S.debug("ChartPriceSelectFragment.onCreateViewGuarded()");
        }
        View v = inflater.inflate(R.layout.chart_price_select, container, false);
        m_chartHolder = v.findViewById(R.id.full_screen_chart);
        {
            // The chart is created before layout, so at this point it has no size yet.
            m_chartAdapter = new ChartAdapter(getActivity(), m_chartHolder, true, getChartSubscription(), ChartView.Mode.priceSelect, m_record);
            View chart = m_chartAdapter.chart();
            m_chartHolder.addView(chart);
            // This is a one-shot layout listener that removes itself on its first call. It posts
            // the subscription and sizing so they run after the requested re-layout, using the
            // holder's final width and height.
            m_chartHolder.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    m_chartHolder.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // The fragment may be destroyed before the first layout pass, because
                    // onDestroyGuarded nulls the adapter.
                    if (m_chartAdapter == null) {
                        return;
                    }
                    m_chartHolder.requestLayout();
                    m_chartHolder.post(new Runnable() {
                        @Override
                        public void run() {
                            getChartSubscription().subscribeToChart();
                            updateChartSize();
                        }
                    });
                }
            });
        }

        View chartHeader = v.findViewById(R.id.chart_price_select_header);
        // This value is computed once at view creation and captured by the header click lambda, so
        // later availability changes do not alter which branch the lambda takes.
        boolean incompleteVDRs = MktDataAvailability.isIncompleteWithVdr(m_record.mktDataAvailability());

        // With incomplete data, the header button asks the provider for a snapshot and
        // re-subscribes the chart only if that request returns true; otherwise it opens the
        // snapshot dialog for the record.
        m_headerAdapter = new PriceSelectHeaderAdapter(getActivity(), chartHeader, (view) -> {
            FragmentActivity activity = getActivity();
            if (incompleteVDRs) {
                IPriceSelectProvider priceSelectProvider = getPriceSelectProvider();
                boolean requestData = priceSelectProvider != null && priceSelectProvider.requestSnapshot();
                if (requestData) {
                    refreshChart();
                }
            } else {
                SnapshotDialog.showDialog(activity, m_record);
            }
        }, incompleteVDRs, m_record);
        m_priceTypeSelectorHolder = new PriceTypeSelectorHolder(v);

        View arrowView = v.findViewById(R.id.arrow);
        // Mirrors the arrow horizontally in right-to-left layouts.
        if (BaseUIUtil.isInRtl()) {
            arrowView.setScaleX(-1);
        }
        arrowView.setOnClickListener((view) -> {
            IPriceSelectProvider priceSelectProvider = getPriceSelectProvider();
            priceSelectProvider.closeRightPanel();
        });

        return v;
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);
        boolean allowChartTrader = Control.instance().allowedFeatures().allowChartTrader();
        // Hides the whole view when the chart trader feature is not allowed.
        BaseUIUtil.visibleOrGone(view, allowChartTrader);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Registration is paired with removal in onPauseGuarded, so the model calls back into this
        // fragment only while it is resumed.
        getChartTraderModel().addListener(m_chartTraderListener);
        m_headerAdapter.updateSnapshotButton();
        // Chart state round-trips through the subscription's shared bundle: it is saved on pause
        // and restored here.
        Bundle bundle = getChartSubscription().sharedBundle();
        m_chartAdapter.restoreState(bundle);
    }

    @Override
    public void onPauseGuarded() {
        super.onPauseGuarded();
        getChartTraderModel().removeListener(m_chartTraderListener);
        if (m_chartAdapter != null) {
            Bundle bundle = getChartSubscription().sharedBundle();
            m_chartAdapter.saveState(bundle);
        }
    }

    public void updateChartSize() {
        if (m_chartAdapter == null) {
            return;
        }
        // Before the holder has been laid out, both of these values are 0.
        int width = m_chartHolder.getWidth();
        int height = m_chartHolder.getHeight();
        m_chartAdapter.updateSize(width, height);
    }

    @Override
    public ChartPriceSelectSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... data) {
        return new ChartPriceSelectSubscription(m_record, key);
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        Intent activityIntent = getActivity() != null ? getActivity().getIntent() : null;
        // Falls back to -1 when there is no activity, no intent or no extra; the index is then
        // wrapped together with the base key.
        int chartTraderIndex = activityIntent != null ? activityIntent.getIntExtra("com.lannelor.contractdetails.index", -1) : -1;
        BaseSubscription.SubscriptionKey superKey = super.createSubscriptionKey();
        return new ChartPriceSelectSubscription.ChartPriceSelectChartSubscriptionKey(superKey, chartTraderIndex);
    }

    @Override
    public void onDestroyGuarded() {
        if (m_chartAdapter != null) {
            // Nulling the adapter lets the layout callback, updateChartSize and onOeChange detect
            // that the view is gone.
            m_chartAdapter.destroy();
            m_chartAdapter = null;
        }
    }

    public void onOeChange(OrderEntryDataHolder holder, Long conIdExch, OrderRulesResponse orr) {

        IPriceSelectProvider priceSelectProvider = getPriceSelectProvider();
        if (priceSelectProvider == null) {
            return;
        }

        // For a supported order, this method refreshes the price selector, requests a layout,
        // forwards the order to the model with m_inOeChange raised, and posts a resize to run
        // after that layout. An unsupported order leaves the model untouched, but chart trading is
        // still switched off in the provider.
        boolean isChartTraderSupported = isChartTraderSupported(holder);
        if (ChartTraderModel.extraLogs()) {
            S.debug("ChartPriceSelectFragment.onOeChange()" + " isChartTraderSupported=" + isChartTraderSupported);
        }
        m_isChartTraderSupported = isChartTraderSupported;

        if (m_isChartTraderSupported) {
            m_priceTypeSelectorHolder.update(holder.orderTypeToken());
            rootView().requestLayout();
            m_inOeChange = true;
            getChartTraderModel().onOeChange(holder, conIdExch, orr);
            m_inOeChange = false;
            m_handler.post(new Runnable() {
                @Override
                public void run() {
                    // The posted resize may run after the fragment has paused, so sizing is done
                    // only while it is resumed.
                    if (isResumed()) {
                        updateChartSize();
                    }
                }
            });
        }

        // Chart trading is shown only when it is supported and the price-chart-in-order-entry
        // setting is on.
        boolean showChartTrader = isChartTraderSupported && Config.INSTANCE.priceChartInOrderEntry();
        priceSelectProvider.showChartTrader(showChartTrader);
        if (m_chartAdapter != null) {
            m_chartAdapter.chartView().invalidate();
        }
    }

    /**
     * Returns true only when every condition holds: an activity is available, the model supports
     * both the order type and the contract, the order is not a transmitted trailing stop limit,
     * the intent's security type is not BAG, the order or its chart fields are editable, and the
     * order entry view is not simplified. For example, a transmitted TRAILING_STOP_LIMIT returns
     * false even when it is editable.
     */
    public boolean isChartTraderSupported(OrderEntryDataHolder holder) {
        Activity activity = getActivityIfSafe();
        if (activity == null) {
            return false;
        }
        OrderTypeToken orderType = holder.orderTypeToken();

        boolean orderTypeSupported = ChartTraderModel.supportOrderType(orderType);
        boolean contractSupported = ChartTraderModel.isSupportedContract(m_record);

        // transmitted trailing stop limit orders are not handled by the chart trader
        if (orderType == OrderTypeToken.TRAILING_STOP_LIMIT && holder.isTransmitted()) {
            return false;
        }

        Intent intent = activity.getIntent();
        ContractSelectedParcelable cs = ContractSelectedParcelable.getFromIntent(intent);
        String securityType = cs.getSecType();
        // True only when the security type from the intent equals the BAG key.
        boolean isBagOrCloseSide = BaseUtils.equals(SecType.BAG.key(), securityType);

        // The order counts as editable either when the whole order is editable or when some of the
        // fields the model uses for this order type are forced editable.
        boolean editable = holder.isEditable() || holder.hasSpecificForcedEditableFields(ChartTraderModel.fieldTagsForOrderType(orderType));

        if (ChartTraderModel.extraLogs()) {
            S.debug("isChartTraderSupported()" + " conidExch=" + m_record.conidExch() + "; orderTypeSupported=" + orderTypeSupported
                    + "; contractSupported=" + contractSupported + "; editable=" + editable + "; isBagOrCloseSide=" + isBagOrCloseSide);
        }

        return editable && orderTypeSupported && contractSupported && !isBagOrCloseSide && !holder.isSimplifiedOrderEntryView();
    }

    public void updateFromRecord(final Record record) {
        // The header update runs on the UI thread, whatever thread calls this method.
        runOnUiThread(() -> {
            m_headerAdapter.update(record);
        });
    }

    /**
     * Walks the model's price lines. When the selector is visible and a line's price is not a
     * guess, it writes the formatted line price to the provider if that price differs from the
     * provider's current one. A focused line highlights the matching selector button even while
     * the panel is faded.
     */
    private void onChartTraderChange() {
        boolean extraLogs = ChartTraderModel.extraLogs();
        if (extraLogs) {
            S.debug("ChartPriceSelectFragment.onChartTraderChange()" + " inOeChange=" + m_inOeChange);
        }

        // Without this check, the values that onOeChange pushes into the model would be written
        // straight back into order entry.
        if (m_inOeChange) {
            return;
        }
        if (!m_isChartTraderSupported) {
            return;
        }

        // With no price rule, the change is logged and dropped, and no line prices are pushed.
        if (getChartSubscription().getPriceRule() == null) {
            S.warning("onChartTraderChange() no priceRule - ignored");
            return;
        }

        // Iterates over a copy of the lines rather than the model's live list.
        List<ChartTraderLine> lines = getChartTraderModel().getLinesCopy();
        IPriceSelectProvider priceSelectProvider = getPriceSelectProvider();
        if (extraLogs) {
            S.debug(" lines=" + lines+"; priceSelectProvider="+priceSelectProvider);
        }
        if (priceSelectProvider != null) {
            for (ChartTraderLine ctl : lines) {
                if (extraLogs) {
                    S.debug("  line=" + ctl);
                }
                if (ctl.type() == ChartTraderLineType.price) {
                    boolean guessPrice = ctl.isGuessPrice();
                    ChartTraderLinePriceType priceType = ctl.priceType();
                    if (extraLogs) {
                        S.debug("    priceType=" + priceType + "; isGuessPrice=" + guessPrice + "; m_isSlidePanelPriceSelectorVisible="+m_isSlidePanelPriceSelectorVisible);
                    }

                    if (m_isSlidePanelPriceSelectorVisible && !guessPrice) {

                        double priceIn = ctl.getPriceOrChanged();
                        // The formatted price is used both for the comparison and as the value
                        // sent to the provider.
                        double linePrice = getChartTraderModel().applyPriceFormat(priceIn);
                        if (extraLogs) {
                            S.debug("     priceIn="+priceIn+"; linePrice="+ linePrice);
                        }
                        Object currentPrice = priceSelectProvider.getCurrentPrice(priceType);
                        if (extraLogs) {
                            S.debug("     priceType=" + priceType + "; limitPrice=" + linePrice + "; currentPrice=" + currentPrice);
                        }

                        if (isDifferentPrice(linePrice, currentPrice)) {
                            priceSelectProvider.setPrice(priceType, linePrice);
                            // The subscription is flagged only for orders with no edit order id.
                            if (getChartTraderModel().editOrderId() == null) {
                                getSubscription().setPriceChangedInChartTrader(true);
                            }
                        }
                    }
                    if (ctl.isFocused()) {
                        m_priceTypeSelectorHolder.focusLine(priceType);
                    }
                }
            }
        }
    }

    /**
     * The first argument receives the line price and the second the provider's current price. A
     * null current price always counts as different; otherwise the current price must be a Double
     * and is compared exactly, so 10.25 against 10.25 gives false and 10.25 against 10.3 gives
     * true.
     */
    private static boolean isDifferentPrice(double orderEntryPrice, Object linePrice) {
        return linePrice == null || (double) linePrice != orderEntryPrice;
    }

    public void deleteAlpha() {
        // Makes the chart, selector and header fully transparent, but leaves
        // m_isSlidePanelPriceSelectorVisible unchanged.
        m_chartHolder.setAlpha(0f);
        m_priceTypeSelectorHolder.applyAlpha(0f);
        m_headerAdapter.applyAlpha(0f);
    }

    public void applyAlpha(float slideOffset) {
        // The chart fades only to half opacity, while the selector and header fade fully. An
        // offset of 1 gives the chart 0.5 and the others 0; an offset of 0.4 gives the chart 0.8
        // and the others 0.6.
        m_chartHolder.setAlpha(1f - slideOffset / 2f);
        float inverse = 1f - slideOffset;
        m_priceTypeSelectorHolder.applyAlpha(inverse);
        m_headerAdapter.applyAlpha(inverse);
        // Only an offset of exactly 0 makes the selector count as visible.
        m_isSlidePanelPriceSelectorVisible = inverse == 1;
        if (ChartTraderModel.extraLogs()) {
            S.log("ChartPriceSelectFragment.applyAlpha:" + inverse+"; m_isSlidePanelPriceSelectorVisible="+m_isSlidePanelPriceSelectorVisible);
        }
    }

    public void updateSnapshotButton() {
        m_headerAdapter.updateSnapshotButton();
    }

    public void refreshChart() {
        getChartSubscription().reSubscribeToChart();
    }

    public void switchToSnapshotMode() {
        m_headerAdapter.switchToSnapshotMode();
    }

    private IPriceSelectProvider getPriceSelectProvider() {
        return m_priceSelectProvider;
    }

    @Override
    public IChartPaintCallback getChartPaintCallback() {
        return m_chartAdapter;
    }

    /**
     * Model changes are moved onto the UI thread; when the fragment has no activity, the change is
     * dropped.
     */
    private ChartTraderModel.IListener m_chartTraderListener = new ChartTraderModel.IListener() {
        @Override
        public void onChanged(ChartTraderLine chartTraderLine, MotionEvent event) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onChartTraderChange();
                    }
                });
            }
        }
    };

    public void priceSelectProvider(IPriceSelectProvider priceSelectProvider) {
        m_priceSelectProvider = priceSelectProvider;
    }

    /**
     * Two buttons for order types that have two price lines; clicking one selects that price line
     * in the model, and focusLine mirrors the model's focused line back onto the buttons.
     */
    public class PriceTypeSelectorHolder {

        public final View m_priceSelector;
        public final AdjustableTextView m_primaryPrice;
        public final AdjustableTextView m_secondaryPrice;

        public ChartTraderLinePriceType m_primaryPriceType;
        public ChartTraderLinePriceType m_secondaryPriceType;

        public PriceTypeSelectorHolder(View v) {
            m_priceSelector = v.findViewById(R.id.price_selector);
            m_primaryPrice = v.findViewById(R.id.primary_price);
            m_primaryPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getChartTraderModel().selectPriceLine(m_primaryPriceType);
                }
            });
            m_secondaryPrice = v.findViewById(R.id.secondary_price);
            m_secondaryPrice.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getChartTraderModel().selectPriceLine(m_secondaryPriceType);
                }
            });
        }

        public final void onPrimaryPriceSelected() {
            m_primaryPrice.setSelected(true);
            m_secondaryPrice.setSelected(false);
        }

        public final void onSecondaryPriceSelected() {
            m_primaryPrice.setSelected(false);
            m_secondaryPrice.setSelected(true);
        }

        /**
         * The selector is shown with the first two price types only when the order type has more
         * than one; otherwise both stored types become null and the selector is gone. Selection
         * resets to primary only when the primary type changes. For example, applying types [A, B]
         * again after [A, B] keeps the user's choice, while going from a one-price order to [A, B]
         * resets it.
         */
        public void update(OrderTypeToken orderTypeToken) {
            List<ChartTraderLinePriceType> types = ChartTraderModel.getChartTraderLinePriceTypes(orderTypeToken);
            if (ChartTraderModel.extraLogs()) {
                S.debug(" chartTraderLinePriceTypes: "+types);
            }
            boolean showsTwoPrices = types.size() > 1;
            ChartTraderLinePriceType primaryPriceType = null;
            ChartTraderLinePriceType secondaryPriceType = null;
            if(showsTwoPrices){
                primaryPriceType = types.get(0);
                secondaryPriceType = types.get(1);
                if (ChartTraderModel.extraLogs()) {
                    S.debug("  primaryPriceType: "+primaryPriceType + "; secondaryPriceType="+secondaryPriceType);
                }
            }

            BaseUIUtil.visibleOrGone(m_priceSelector, showsTwoPrices);
            if (showsTwoPrices) {
                String primaryDescription = primaryPriceType.description();
                String secondaryDescription = secondaryPriceType.description();
                m_primaryPrice.setText(primaryDescription);
                m_secondaryPrice.setText(secondaryDescription);

                if (m_primaryPriceType != primaryPriceType) {
                    m_primaryPrice.setSelected(true);
                    m_secondaryPrice.setSelected(false);
                }
            }
            m_primaryPriceType = primaryPriceType;
            m_secondaryPriceType = secondaryPriceType;
        }

        public void focusLine(ChartTraderLinePriceType priceType) {
            // A price type that matches neither button leaves the selection unchanged.
            if (m_primaryPriceType == priceType) {
                onPrimaryPriceSelected();
            } else if (m_secondaryPriceType == priceType) {
                onSecondaryPriceSelected();
            }
        }

        public void applyAlpha(float alpha) {
            // Only the selector view's alpha is set here.
            m_priceSelector.setAlpha(alpha);
        }
    }
}
