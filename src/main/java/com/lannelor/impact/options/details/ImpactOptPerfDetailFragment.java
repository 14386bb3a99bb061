/*
 * Shows performance details for an option or combo record at a given size: a performance chart
 * with its descriptions, probability of profit, max loss, break-even and max return. The record,
 * found by its conidExch string, and the size come from arguments, saved state or setData. Both
 * values feed the subscription key and IntSubscription. IntSubscription owns the data. On
 * subscribe, it listens to the record for the currency field and issues two option chain requests,
 * one for basic details and one for the chart, and caches replies with their timestamps. Stored
 * results and errors are pushed to the bound fragment on the UI thread through notifyFragment,
 * which calls setChartData and updatePerformanceDetailsBasicData.
 */
package com.lannelor.impact.options.details;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import chain.IOptionChainPerformanceDetailsBasicProcessor;
import chain.IPerformanceChartProcessor;
import chain.OptionChainDataRequest;
import chain.OptionChainPerformanceDetailsBasicDataModel;
import chain.PerformanceChartPoint;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.chart.profit.PerformanceChartData;
import com.lannelor.shared.chart.profit.PerformanceChartView;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.FAQUtils;
import com.lannelor.shared.util.ImpactUtils;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AbstractRecord;
import control.Control;
import control.IRecordListener;
import control.Record;

import java.util.List;
import java.util.concurrent.TimeUnit;

import messages.tags.FixTags;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import utils.S;

/**
 * Shows various performance details for the combination.
 *
 */
public class ImpactOptPerfDetailFragment extends BaseFragment<ImpactOptPerfDetailFragment.IntSubscription> {

    private static final String BREAK_EVEN_SEPARATOR = ", ";
    private Record m_record;
    /**
     * The size is boxed so that null means "not yet read"; getSize fills it on first use.
     */
    private Integer m_size;
    private PerformanceChartView m_performanceDetailsChart;
    private TextView m_profitProbabilityDescriptionTV;
    private TextView m_profitProbabilityDescriptionTV2;
    private TextView m_profitProbabilityDescriptionTV3;

    private TextView m_profitProbabilityTitleTV;
    private ImageView m_performanceInfoIcon;
    private TextView m_maxLossValueTV;
    private TextView m_breakEvenValueTV;
    private TextView m_maxReturnValueTV;

    /**
     * Looks the record up once from the conidExchange argument and caches it. requireArguments
     * throws if the fragment has no arguments. Callers such as createSubscriptionKeyImpl still
     * allow for a null result.
     */
    private Record getRecord() {
        if (m_record == null) {
            String conidExch = requireArguments().getString("com.lannelor.activity.conidExchange");
            m_record = Control.instance().getRecord(conidExch);
        }
        return m_record;
    }

    /**
     * Bundle.getInt returns 0 when the size argument is absent, so a missing argument becomes size
     * 0.
     */
    private int getSize() {
        if (m_size == null) {
            m_size = requireArguments().getInt("impact.option.chain.perf.details.size");
        }

        return S.safeUnbox(m_size, 0);
    }

    /**
     * If a subscription is bound with a different size, it is updated and resubscribed.
     * onSubscribe then sees the size differ from both last requests and fetches again. For
     * example, changing the size from 1 to 2 refetches, while setting 2 a second time does
     * nothing.
     */
    public void onSizeChanged(int newSize) {
        m_size = newSize;
        final IntSubscription s = getSubscription();
        if ((s != null) && (s.m_size != newSize)) {
            s.m_size = newSize;
            s.resubscribe();
        }
    }

    @Override
    public void onCreateGuarded(@Nullable Bundle savedInstanceState) {
        // On restore, the saved bundle overrides anything given through setData. Otherwise the
        // record and size are loaded before the subscription is created, because the key and
        // IntSubscription both need them.
        if (savedInstanceState != null) {
            String conidExch = savedInstanceState.getString("com.lannelor.activity.conidExchange");
            m_record = Control.instance().getRecord(conidExch);
            m_size = savedInstanceState.getInt("impact.option.chain.perf.details.size");
        } else {
            getRecord();
            getSize();
        }

        getOrCreateSubscription();
    }

    @Override
    public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.impact_option_perf_details_fragment, container, false);
    }

    @Override
    public void onViewCreatedGuarded(@NonNull View view, @Nullable Bundle savedInstanceState) {

        m_performanceDetailsChart = view.findViewById(R.id.performance_chart);
        m_profitProbabilityDescriptionTV = view.findViewById(R.id.profit_prob_description);
        m_profitProbabilityDescriptionTV2 = view.findViewById(R.id.profit_prob_description2);
        m_profitProbabilityDescriptionTV3 = view.findViewById(R.id.profit_prob_description3);
        m_profitProbabilityTitleTV = view.findViewById(R.id.profit_prob_title);
        m_performanceInfoIcon = view.findViewById(R.id.performance_chart_info_sign);
        m_maxLossValueTV = view.findViewById(R.id.max_loss_value);
        m_breakEvenValueTV = view.findViewById(R.id.break_even_value);
        m_maxReturnValueTV = view.findViewById(R.id.max_return_value);

        FAQUtils.setupViewForFAQ_WL(m_performanceInfoIcon, "options_profit_probability");
    }

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKeyImpl(String prefix, BaseSubscription.SubscriptionKey subscriptionKey, int tabId) {
        AbstractRecord r = getRecord();

        // Record and size go into the key so that each record/size pair gets its own subscription.
        // For example, prefix "p", conidExch "c" and size 2 give "p_c_2"; without a record the
        // result is "p__2".
        prefix = prefix + "_" + ((r == null) ? "" : r.conidExch()) + "_" + getSize();

        return super.createSubscriptionKeyImpl(prefix, subscriptionKey, tabId);
    }

    @Override
    public IntSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... initParams) {
        return new IntSubscription(subscriptionKey, getRecord(), getSize());
    }

    /**
     * An error takes priority, and the Loading text counts as one while the chart request is
     * pending. It is shown as the chart label, and the descriptions are left unchanged. With a
     * series, an empty list shows No data; otherwise the points are charted. Description 2 is then
     * shown, and description 3 only for combos that have a target expiration.
     */
    private void setChartData(String error, List<PerformanceChartPoint> series, String targetExpiration) {
        if (BaseUtils.isNotNull(error)) {
            m_performanceDetailsChart.setLabel(error);
        }
        else if (series != null) {
            if (series.isEmpty()) {
                m_performanceDetailsChart.setLabel(L.getString(R.string.NO_DATA));
            }
            else {
                m_performanceDetailsChart.setChartData(new PerformanceChartData(series));
            }

            m_profitProbabilityDescriptionTV2.setText(L.getString(R.string.PROFIT_PROBABILITY_DESCRIPTION1, m_record.contractDescription1()));
            m_profitProbabilityDescriptionTV2.setVisibility(View.VISIBLE);

            if (m_record.conidExchObj().isCombo() && BaseUtils.isNotNull(targetExpiration)) {
                m_profitProbabilityDescriptionTV3.setText(L.getString(R.string.PROFIT_PROBABILITY_DESCRIPTION2));
                m_profitProbabilityDescriptionTV3.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each field is shown or hidden depending on whether the model supplies it. The currency is
     * read from the record on every call, so the currency listener can refresh amounts just by
     * calling this again.
     */
    private void updatePerformanceDetailsBasicData(OptionChainPerformanceDetailsBasicDataModel performanceDetailsBasicDataModel) {
        String profitProbabilityExplanation = performanceDetailsBasicDataModel.profitProbabilityExplanation();
        boolean profitProbabilityExplanationIsNotNull = BaseUtils.isNotNull(profitProbabilityExplanation);
        BaseUIUtil.visibleOrGone(m_profitProbabilityDescriptionTV, profitProbabilityExplanationIsNotNull);

        if (profitProbabilityExplanationIsNotNull) {
            m_profitProbabilityDescriptionTV.setText(profitProbabilityExplanation);
        }

        String profitProbability = performanceDetailsBasicDataModel.profitProbability();
        boolean profitProbabilityIsNotNull = BaseUtils.isNotNull(profitProbability);
        BaseUIUtil.visibleOrGone(profitProbabilityIsNotNull, m_profitProbabilityTitleTV, m_performanceInfoIcon);

        if (profitProbabilityIsNotNull) {
            m_profitProbabilityTitleTV.setText(L.getString(R.string.PROBABILITY_OF_PROFIT_WITH_VALUE, profitProbability));
        }

        String currency = getRecord().currency();
        String maxLoss = performanceDetailsBasicDataModel.maxLoss();
        if (BaseUtils.isNotNull(maxLoss)) {
            try {
                // only numeric values get the currency appended
                Double.parseDouble(maxLoss);
                maxLoss = ImpactUtils.combineValueAndCurrency(maxLoss, currency);
            } catch (NumberFormatException e) {
                // not a number, shown as is
            }
        }
        // A null maxLoss reaches setText unchanged and leaves the view empty.
        m_maxLossValueTV.setText(maxLoss);

        m_breakEvenValueTV.setText(formattedBreakEvenValue(performanceDetailsBasicDataModel.breakEven(), currency));

        String maxReturn = performanceDetailsBasicDataModel.maxReturn();
        if (BaseUtils.isNotNull(maxReturn)) {
            try {
                // only numeric values get the currency appended
                Double.parseDouble(maxReturn);
                maxReturn = ImpactUtils.combineValueAndCurrency(maxReturn, currency);
            } catch (NumberFormatException e) {
                // not a number, shown as is
            }
        }
        m_maxReturnValueTV.setText(maxReturn);
    }

    /**
     * Splits the value on ", ", combines each piece with the currency and joins the pieces back
     * with the same separator. For example, "95, 105" becomes two combined values separated by ",
     * ". Unlike max loss and max return, the pieces are not checked for being numeric.
     */
    private String formattedBreakEvenValue(String breakEven, String currency) {
        if (BaseUtils.isNull(breakEven)) {
            return null;
        }

        String[] individualValues = breakEven.split(BREAK_EVEN_SEPARATOR);
        StringBuilder res = new StringBuilder();
        for(int i = 0; i < individualValues.length; i++) {
            String anIndividualValue = individualValues[i];

            if (res.length() != 0) {
                res.append(BREAK_EVEN_SEPARATOR);
            }

            anIndividualValue = ImpactUtils.combineValueAndCurrency(anIndividualValue, currency);
            res.append(anIndividualValue);
        }

        return res.toString();
    }

    /**
     * The lazy getters only read arguments while these fields are null, so values set here win
     * over arguments. A later onCreateGuarded with saved state still replaces them.
     */
    public void setData(Record record, int size) {
        this.m_record = record;
        this.m_size = size;
    }

    @Override
    public void onSaveInstanceGuarded(@NonNull Bundle outState) {
        super.onSaveInstanceGuarded(outState);

        // m_size is unboxed here. It has a value by this point because onCreateGuarded either read
        // it or called getSize.
        if (getRecord() != null) {
            outState.putString("com.lannelor.activity.conidExchange", getRecord().conidExch());
            outState.putInt("impact.option.chain.perf.details.size", m_size);
        }
    }

    public static boolean allowForSecType(SecType secType) {
        // Performance details apply only to options and combos (BAG).
        return (secType == SecType.OPT) || (secType == SecType.BAG);
    }

    //region IntSubscription

    public static class IntSubscription extends StatefullSubscription {

        public final Record m_record;
        public int m_size;

        /**
         * The ids allow an earlier request to be removed; the request objects keep the size they
         * were sent with for later comparison.
         */
        public String m_lastRequestId;
        public OptionChainDataRequest m_lastRequest;
        public String m_lastPrefRequestId;
        public OptionChainDataRequest m_lastPerformanceChartRequest;

        /**
         * Reply times stay 0 until the first success, so the first subscribe always sends both
         * requests.
         */
        public long m_seriesTimestamp;
        public long m_performanceDetailsBasicTimestamp;
        public List m_series;
        public String m_targetExpiration;
        public OptionChainPerformanceDetailsBasicDataModel m_performanceDetailsBasicDataModel;
        public String m_error;

        public IntSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Record record, int size) {
            super(subscriptionKey);

            m_record = record;
            m_size = size;
        }

        @Override
        public void preBind(IBaseFragment f) {
            super.preBind(f);

            // Replays the cached data as soon as a fragment binds, without waiting for a new
            // reply.
            notifyFragment(f);
        }

        /**
         * Asks the record for the currency field and re-renders the basic data when the record
         * changes, so amounts show the current currency.
         */
        public final IRecordListener m_recordListener = new IRecordListener() {
            @Override
            public FlagsHolder flags() {
                return new FlagsHolder(MktDataField.CURRENCY);
            }

            @Override
            public void onRecordChanged(Record record) {
                BaseTwsPlatform.invokeInUIThread(() -> {
                    // The fragment is looked up when the task runs on the UI thread and may be
                    // null by then.
                    ImpactOptPerfDetailFragment f = (ImpactOptPerfDetailFragment) fragment();

                    if ((f != null) && (m_performanceDetailsBasicDataModel != null)) {
                        f.updatePerformanceDetailsBasicData(m_performanceDetailsBasicDataModel);
                    }
                });
            }
        };

        /**
         * Does nothing when no fragment is bound; preBind later delivers the cached state.
         */
        public final void notifyFragmentIfNeeded() {
            IBaseFragment f = fragment();
            if (f != null) {
                notifyFragment(f);
            }
        }

        private void notifyFragment(IBaseFragment f) {
            ImpactOptPerfDetailFragment f2 = (ImpactOptPerfDetailFragment) f;
            // Rendering runs on the UI thread with the fragment captured at call time.
            BaseTwsPlatform.invokeInUIThread(() -> {
                f2.setChartData(m_error, m_series, m_targetExpiration);

                if (m_performanceDetailsBasicDataModel != null) {
                    f2.updatePerformanceDetailsBasicData(m_performanceDetailsBasicDataModel);
                }
            });
        }

        @Override
        public void onSubscribe() {
            // Without a record nothing is requested and onUnsubscribe has nothing to release.
            if (m_record == null) {
                S.err("ImpactOptPerfDetailFragment: no record to subscribe");
                return;
            }

            // Additive market data is requested only when subscribe returns true.
            if (m_record.subscribe(m_recordListener, true)) {
                Control.instance().requestAdditiveMktData(m_record);
            }

            String conidExch = m_record.conidExch();

            final long nowTs = System.currentTimeMillis();
            // Basic data is refetched when the last reply is more than five minutes old or the
            // last request used another size. A reply 3 minutes old at the same size skips the
            // request, while a size change refetches at once.
            if ((nowTs - m_performanceDetailsBasicTimestamp > TimeUnit.MINUTES.toMillis(5)) || !BaseUtils.equals(Integer.valueOf(m_size), FixTags.SIZE.get(m_lastRequest))) {
                if (BaseUtils.isNotNull(m_lastRequestId)) {
                    // Removes the previous command before a replacement is sent.
                    Control.instance().removeCommand(m_lastRequestId);
                }

                m_lastRequest = OptionChainDataRequest.createPerformanceDetailsBasicRequest(conidExch, m_size);
                m_lastRequestId = Control.instance().requestOptionChainPerformanceDetailsBasicData(m_lastRequest, new IOptionChainPerformanceDetailsBasicProcessor() {
                    @Override
                    public void fail(String error) {
                        // A failure is only logged; earlier basic data stays cached and displayed.
                        S.err("Option chain performance details basic data request failed, reason=" + error);
                    }

                    @Override
                    public void onPerformanceDetailsBasicData(OptionChainPerformanceDetailsBasicDataModel data) {
                        // This is the time the five-minute check compares against.
                        m_performanceDetailsBasicTimestamp = System.currentTimeMillis();

                        m_performanceDetailsBasicDataModel = data;

                        notifyFragmentIfNeeded();
                    }
                });
            }

            // The chart follows the same five-minute and size rule as the basic data.
            if ((nowTs - m_seriesTimestamp > TimeUnit.MINUTES.toMillis(5)) || !BaseUtils.equals(Integer.valueOf(m_size), FixTags.SIZE.get(m_lastPerformanceChartRequest))) {
                if (BaseUtils.isNotNull(m_lastPrefRequestId)) {
                    Control.instance().removeCommand(m_lastPrefRequestId);
                }

                m_lastPerformanceChartRequest = OptionChainDataRequest.createPerformanceChartRequest(conidExch, m_size);
                m_lastPrefRequestId = Control.instance().requestPerformanceChart(m_lastPerformanceChartRequest, new IPerformanceChartProcessor() {
                    @Override
                    public void fail(String error) {
                        S.err("performanceChartRequest error: " + error);
                        // The error is shown as the chart label. The reply time is not updated, so
                        // the next subscribe retries.
                        m_error = error;
                        notifyFragmentIfNeeded();
                    }

                    @Override
                    public void onPerformanceChart(List series, String targetExpiration) {
                        m_seriesTimestamp = System.currentTimeMillis();
                        // Clears any earlier error, including the Loading text, so setChartData
                        // draws the series.
                        m_error = null;
                        m_series = series;
                        m_targetExpiration = targetExpiration;
                        notifyFragmentIfNeeded();
                    }
                });

                // The Loading label shows while the chart request is outstanding, because
                // setChartData gives the error priority over the series.
                m_series = null;
                m_error = L.getString(R.string.LOADING);
            }

            // Pushes the current state, which is just the cached data when no request was needed.
            notifyFragmentIfNeeded();
        }

        @Override
        public void onUnsubscribe() {
            if (m_record != null) {
                // Only the record listener is released here.
                m_record.unsubscribe(m_recordListener, true);
            }
        }

    }
    //endregion
}
