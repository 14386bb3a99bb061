/*
 * Feeds the expanded row of a quotes table with market data and a small chart for one contract
 * key. doSubscribe looks up the Record, creates or reuses a CtExpanderDataProvider, subscribes a
 * RecordListener (and, for combos, a LegRecordListener) and queues a time series request on the
 * AWorker thread. Record changes, chart bitmaps, progress text and chart errors all write into
 * that one shared provider, and each push hands the bound receiver a fresh copy of it. bind
 * attaches the receiver and unbind clears it, while the subscriptions stay active. Every callback
 * first checks that the provider, the current key and the update's key still match, so results for
 * an old key are dropped.
 */
package com.lannelor.shared.activity.base;

import amc.persistent.QuotePersistentItem;
import amc.table.BaseTableRow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.MotionEvent;

import chart.CapabilityRecords;
import chart.TimeSeriesKey;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.quotes.QuotesTableRow;
import com.lannelor.shared.app.AWorker;
import com.lannelor.shared.chart.ChartAdapter;
import com.lannelor.shared.chart.ChartBitmapThread;
import com.lannelor.shared.chart.ChartLookAndFeel;
import com.lannelor.shared.chart.ChartPaintData;
import com.lannelor.shared.chart.ChartPainter;
import com.lannelor.shared.chart.ChartTraderLine;
import com.lannelor.shared.chart.ChartUtils;
import com.lannelor.shared.chart.ChartView;
import com.lannelor.shared.chart.IChartPaintCallback;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.BaseLayoutManager;
import com.lannelor.shared.ui.table.CtExpanderDataProvider;
import com.lannelor.shared.ui.table.ExpandContDetViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.ConidEx;
import contract.SecType;

import control.Control;
import control.ILegRecordListener;
import control.IRecordListenerPartition;
import control.MktDataAvailability;
import control.Record;

import history.ITimeSeriesDataProcessor;
import history.SourceWidget;
import history.TimeSeriesData;
import history.TimeSeriesManager;

import java.util.List;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import portfolio.PartitionAllocationFlagsHolder;

import scanner.CodeText;

import ui.table.CtExpanderChartParams;

import utils.ArString;
import utils.S;

/**
 * Subscription creates data provider for quotes table row's expander,
 * registers receiver to get updates from {@link Control}.
 *
 */
// todo: if fragment is paused and another expander will be expanded
// and new chart data is arrived, the new data will be dropped
public class ExpandedRowSubscription<C extends ExpandedRowSubscription.IExpandedRowDataReceiver & IBaseFragment>
        extends ChildSubscription
        implements IExpandedRowSubscription
{
    /**
     * Shorthand for the Control singleton that every subscribe, request and feature check goes
     * through.
     */
    private static Control control() {
        return Control.instance();
    }

    /**
     * Chooses which of two profit flags partitionFlags adds, depending on whether the client
     * allows contract PnL.
     */
    public static String pnlFlag() {
        return SharedFactory.getClient().allowContractPnl() ? "dpl" : "fupl";
    }

    // todo: 1 move to style resources
    public static final ChartLookAndFeel LOOK_AND_FEEL = ChartLookAndFeel.DEFAULT;

    /**
     * Base market-data fields for every expanded row. mktDataFlags copies this set before adding
     * to it, so the static holder itself is not changed there.
     */
    public static final FlagsHolder MKT_FLAGS = new FlagsHolder(
            MktDataField.SYMBOL,
            MktDataField.AVAILABLE_CHART_PERIODS,
            MktDataField.RESTRICT_CHART,
            MktDataField.CONTRACT_DESCRIPTION_1,
            MktDataField.CONTRACT_DESCRIPTION_2,
            MktDataField.SEC_TYPE,
            MktDataField.MARKET_DATA_AVAILABILITY,
            MktDataField.LISTING_EXCHANGE,
            MktDataField.HIGH, MktDataField.LOW,
            MktDataField.ASK_PRICE, MktDataField.ASK_SIZE,
            MktDataField.BID_PRICE, MktDataField.BID_SIZE,
            MktDataField.PRICE_RENDIRING_HINT,
            MktDataField.CONTRACT_RESEARCH_CAPABILITY,
            MktDataField.IS_EVENT_TRADING
    );

    /**
     * The base set plus the option exercise zigzag field. It is used only when option exercise is
     * an allowed feature.
     */
    public static final FlagsHolder MKT_FLAGS_AND_ZIG_ZAG = new FlagsHolder(MKT_FLAGS).add(MktDataField.OPTION_EXERCISE_ZIGZAG);

    /**
     * Seed flags for m_partitionFlags, which the record listener returns when partition portfolios
     * are allowed.
     */
    public static final String[] PARTITION_FLAGS = new String[]{"cl", "fp", "mv", "t"};

    /**
     * Global switch read by processHistoryData. With false the chart is painted inline on the
     * calling thread; with true each paint starts a ChartBitmapThread.
     */
    public static boolean s_useChartBitmapThread = false;

    /**
     * Extra receiver duties: it says whether it wants delayed-data availability prompts, and it
     * shows such a prompt for a symbol and an exchange/secType code.
     */
    public interface IExpandedRowDataReceiver extends IExpandedRowBaseDataReceiver {
        boolean needMarketDataAvailabilityUpdates();
        void showDataAvailabilityDialog(String symbolString, CodeText exchangeAndSecTypeCode);
    }

    /**
     * The parent subscription. Its activity supplies the screen width used for chart sizing.
     */
    public final BaseSubscription m_parent;
    public final RecordListener m_recordListener = new RecordListener();
    /**
     * Built through the overridable createLegRecordListener, so a subclass can supply its own leg
     * listener.
     */
    public final LegRecordListener m_legRecordListener;
    /**
     * One processor reused for every chart request. Its m_conidEx marks which key the pending
     * chart belongs to.
     */
    public final TimeSeriesProcessor m_tsProcessor;

    /**
     * The last paint thread started. processHistoryData uses it to skip duplicate work or to stop
     * a thread painting another key.
     */
    public ChartBitmapThread m_bitmapThread;
    public C m_receiver;
    /**
     * Shared, mutable state written by record and chart callbacks. Receivers are always given
     * copies, never this instance.
     */
    public CtExpanderDataProvider m_expanderDataProvider;
    /**
     * Set by doSubscribe. The unsubscribe, logging and chart paths dereference it, so they rely on
     * doSubscribe having run for the key.
     */
    public Record m_record;
    /**
     * Reused on every query. partitionFlags adds the pnl flag to it each time it is asked.
     */
    public final PartitionAllocationFlagsHolder m_partitionFlags = new PartitionAllocationFlagsHolder(PARTITION_FLAGS);
    /**
     * Set by onColumnLayoutChanged and consumed at the next combo unsubscribe, which then resets
     * the leg listener's cached flags.
     */
    public boolean m_clearStoredFlags;

    /**
     * The conidEx of the outside parent row.
     */
    public String m_parentConidEx;

    public ExpandedRowSubscription(final BaseSubscription parent) {
        m_parent = parent;
        m_tsProcessor = new TimeSeriesProcessor();
        m_legRecordListener = createLegRecordListener();
    }

    public LegRecordListener createLegRecordListener() {
        return new LegRecordListener();
    }

    /**
     * Builds a new holder on each call. Example: an OPT record with option exercise allowed gets
     * MKT_FLAGS, the zigzag field, delta and gamma. Before any record is known, only the base set
     * is returned, plus base currency conversion when that feature is allowed. Sec types not
     * listed get 52-week high and low.
     */
    public FlagsHolder mktDataFlags() {
        FlagsHolder flags;
        if (control().allowedFeatures().allowOptionExercise()) {
            flags = new FlagsHolder(MKT_FLAGS_AND_ZIG_ZAG);
        } else {
            flags = new FlagsHolder(MKT_FLAGS);
        }

        // Without a record there is no sec type, so the type-specific fields are skipped.
        if (m_record != null) {
            SecType secType = SecType.get(m_record.secType());

            if (secType == SecType.FUT) {
                flags.add(MktDataField.FUT_OPEN_INTEREST);
            } else if (secType == SecType.OPT || secType == SecType.FOP) {
                flags.add(MktDataField.DELTA_GREEK);
                flags.add(MktDataField.GAMMA_GREEK);
            } else if (secType == SecType.WAR || secType == SecType.IOPT) {
                flags.add(MktDataField.MARK_PRICE);
            } else if (secType == SecType.CMDTY || secType == SecType.CASH) {
                flags.add(MktDataField.CLOSE);
            } else if (secType == SecType.BOND || secType == SecType.BILL) {
                flags.add(MktDataField.LAST_YIELD);
            } else {
                flags.add(MktDataField.HIGH_52_WEEK);
                flags.add(MktDataField.LOW_52_WEEK);
            }
        }
        // Added regardless of sec type, and only when showing position values in base currency is
        // allowed.
        if (Control.instance().allowedFeatures().allowShowPositionValuesInBaseCurrency() ) {
            flags.add(MktDataField.BASE_VALUE_CONVERSION);
        }

        return flags;
    }

    @Override
    public void bind(final Activity activity) {
        // Both bind overloads and both unbind overloads delegate to doBind/doUnbind, which accept
        // any object.
        doBind(activity);
    }

    @Override
    public void unbind(final Activity activity) {
        doUnbind(activity);
    }

    @Override
    public void bind(final IBaseFragment fragment) {
        doBind(fragment);
    }

    @Override
    public void unbind(final IBaseFragment fragment) {
        doUnbind(fragment);
    }

    @SuppressWarnings("unchecked")
    public final void doBind(final Object activity) {
        // TODO: Change type
        if (!(activity instanceof IExpandedRowDataReceiver)) {
            S.err("Unable to bind to non " + IExpandedRowDataReceiver.class.getSimpleName()
                    + " object: " + activity);
            return;
        }

        final IExpandedRowDataReceiver receiver = (IExpandedRowDataReceiver) activity;
        m_recordListener.receiver(receiver);
        m_legRecordListener.receiver(receiver);
        // Unchecked cast to C. The instanceof test above covers only the receiver interface.
        m_receiver = (C) receiver;
        if (subscribed()) {
            forceUpdate(key());
        }
    }

    @SuppressWarnings("unchecked")
    public final void doUnbind(final Object activity) {
        // TODO: Change type
        if (!(activity instanceof IExpandedRowDataReceiver)) {
            S.err("Unable to unbind from non " + IExpandedRowDataReceiver.class.getSimpleName()
                    + " activity: " + activity);
            return;
        }

        m_receiver = null;
        m_recordListener.receiver(null);
        m_legRecordListener.receiver(null);
    }

    /**
     * Used for a leg row. A non-empty parentConidEx makes market-data requests go through
     * requestAdditiveMktDataForLeg instead of requestAdditiveMktData.
     */
    public ExpandedRowSubscription(BaseSubscription parent, String parentConidEx) {
        this(parent);
        m_parentConidEx = parentConidEx;
    }

    @Override
    public void doSubscribe() {
        ConidEx key = key();
        if (key == null || !key.isValid()) return;
        final CtExpanderChartParams params = params();
        m_record = control().getRecord(key);
        if (m_expanderDataProvider == null ||
                !BaseUtils.equals(m_expanderDataProvider.conidEx(), key)) {
            m_expanderDataProvider = new CtExpanderDataProvider(m_record, key);
        }

        if (params != null && BaseUtils.isNotNull(params.secType())) {
            CapabilityRecords capabilityRecords = params.chartCapabilities();
            if (capabilityRecords != null) {
                // Marking the chart key before the request stops the record listener from
                // requesting the same chart a second time.
                m_recordListener.chartKey(key);
                subscribeToChart(key, capabilityRecords, params.secType());
            }
        }

        subscribeForMktData(key);

        if (Control.logAll()) {
            S.log("Expander subscribed conid " + m_record.conidExch(), true);
        }

        QuotesTableRow.logMobileplat_2207("Expand subscr " + m_record.conidExch());
    }

    // todo: to listen events in background tread. this record-state is generating events like in quotes table.
    // todo: for this unsubscribe from chart is also needed
    public final void subscribeForMktData(final ConidEx key) {
        final Control control = control();
        final boolean subscribed = m_record.subscribe(m_recordListener, true);
        if (subscribed) {
            if (BaseUtils.isNotNull(m_parentConidEx)) {
                control.requestAdditiveMktDataForLeg(m_record, m_parentConidEx);
            } else {
                control.requestAdditiveMktData(m_record);
            }
        }

        if (key.isCombo()) {
            boolean subscribedLegs = m_record.subscribeLegs(m_legRecordListener, true);
            if (subscribedLegs) {
                control.requestAdditiveComboMktData(m_record);
            }
        }
    }

    /**
     * Clears the chart key so the next subscribe or record change requests the chart again. The
     * time series unsubscription runs as an AWorker task, queued after any request task added
     * earlier by subscribeToChart. Clearing the processor key makes late chart callbacks fail
     * their key comparison.
     */
    public void doUnSubscribe(final Object keyObject) {
        final ConidEx key = (ConidEx) keyObject;
        if (key == null || !key.isValid()) return;
        m_recordListener.chartKey(null);
        unsubscribeFromMktData(key);

        if (Control.logAll()) {
            S.log("Expander Unsubscribed conid" + m_record.conidExch(), true);
        }
        
        QuotesTableRow.logMobileplat_2207("Expand Unsubscr" + m_record.conidExch());

        AWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                control().timeSeriesManager().unsubscribeTimeSeries(m_tsProcessor);
                m_tsProcessor.conidEx(null);
            }
        });
    }

    /**
     * Mirrors subscribeForMktData: after a successful unsubscribe it sends the same additive
     * request to Control, and for combos it does the same for the legs.
     */
    public final void unsubscribeFromMktData(final ConidEx key) {
        final Control control = control();
        boolean unsubscribed = m_record.unsubscribe(m_recordListener, true);
        if (unsubscribed) {
            if (BaseUtils.isNotNull(m_parentConidEx)) {
                control.requestAdditiveMktDataForLeg(m_record, m_parentConidEx);
            } else {
                control.requestAdditiveMktData(m_record);
            }
        }

        if (key.isCombo()) {
            boolean unsubscribedLegs = m_record.unsubscribeLegs(m_legRecordListener, true);
            if (unsubscribedLegs) {
                control.requestAdditiveComboMktData(m_record);
            }
            // column layout has changed, so the leg flags are rebuilt on next request
            if(m_clearStoredFlags){
                m_clearStoredFlags = false;
                m_legRecordListener.clearStoredFlags();
            }
        }
    }

    /**
     * Convenience overload that takes the key, capabilities and sec type from the record itself.
     */
    public final void subscribeToChart(final Record record) {
        subscribeToChart(record.conidExchObj(), record.getChartCapabilities(), record.secType());
    }

    /**
     * Chooses a period, shows a loading message, then queues the request. scanFullPeriods is used
     * when every period is available for this sec type and scanPartialPeriods otherwise. An empty
     * result falls back to the configured chart period.
     */
    public final void subscribeToChart(final ConidEx conidEx, final CapabilityRecords capabilityRecords,
            final String secType)
    {
        final ArString availablePeriods = capabilityRecords.getChartPeriods(secType);

        final String period;
        // Example: if the capabilities know five periods in all and this sec type allows all five,
        // the full scan is used. If it allows three of the five, the partial scan is used.
        if (availablePeriods.size() == capabilityRecords.allTimePeriodsSize()) {
            period = ChartUtils.scanFullPeriods(availablePeriods);
        } else {
            period = ChartUtils.scanPartialPeriods(availablePeriods);
        }

        final String requestPeriod;

        if (BaseUtils.isNull(period)) {
            requestPeriod = Config.INSTANCE.chartPeriod();
        } else {
            requestPeriod = period;
        }

        // Fields are read once into locals, so each null check and the call after it see the same
        // objects.
        final CtExpanderDataProvider expanderDataProvider = m_expanderDataProvider;
        final C expandedRowDataReceiver = m_receiver;
        // set temporary chart message that we are going to load it
        if (expanderDataProvider != null) {
            final ChartPaintData chartPaintData =
                    new ChartPaintData(L.getString(R.string.PLEASE_WAIT_WHILE_LOADING_CHART));
            expanderDataProvider.chartPaintData(chartPaintData);
            if (expandedRowDataReceiver != null) {
                //push data to UI with plz wait message
                CtExpanderDataProvider expandedRowDataProvider = new CtExpanderDataProvider(expanderDataProvider);
                expandedRowDataReceiver.onExpandedRowDataUpdate(expandedRowDataProvider);
            }
        }

        if (Control.logAll()) {
            S.log("Expander requesting chart "+ conidEx+" "+requestPeriod, true);
        }

        AWorker.instance().addTask(new Runnable() {
            @Override
            public void run() {
                // The processor key is set before the request is sent, so callbacks for this
                // request pass the m_conidEx check.
                m_tsProcessor.conidEx(conidEx);
                control().timeSeriesManager()
                        .requestTimeSeries(conidEx, requestPeriod, ChartUtils.fxPrecision(secType),
                                SourceWidget.EXPANDED_ROW, m_tsProcessor);
            }
        });
    }

    /**
     * Pushes a copy of the provider only when isValidUpdate accepts the given key. doBind calls
     * this on re-attach.
     */
    public void forceUpdate(Object conidEx) {
        C receiver = m_receiver;
        CtExpanderDataProvider provider = m_expanderDataProvider;

        if (isValidUpdate((ConidEx) conidEx, receiver, provider)) {
            receiver.onExpandedRowDataUpdate(new CtExpanderDataProvider(provider));
            if (Control.logAll()) {
                S.log("Row force update called :" + conidEx, true);
            }
        }
    }

    /**
     * All four must hold: a receiver and a provider exist, the provider was built for the current
     * key, and the update's key equals the current key.
     */
    public final boolean isValidUpdate(ConidEx conidEx, IExpandedRowDataReceiver receiver, CtExpanderDataProvider provider) {
        return receiver != null
                && provider != null
                && BaseUtils.equals(provider.conidEx(), key())
                && BaseUtils.equals(key(), conidEx);
    }

    @Override
    public ConidEx strToKey(String str) {
        return new ConidEx(str);
    }

    @Override
    public ConidEx key() {
        return (ConidEx) super.key();
    }

    @Override
    public CtExpanderChartParams params() {
        return (CtExpanderChartParams) super.params();
    }

    @Override
    public void subscribe(final Object key, final Object params) {
        // Logs the key, then delegates the subscription bookkeeping to the parent class.
        QuotesTableRow.logMobileplat_2207(String.format("ExpandedRSubscr.subscr key=%s", key));
        super.subscribe(key, params);
    }

    @Override
    public void onParentSubscribe() {
        QuotesTableRow.logMobileplat_2207("ExpandedRSubscr.parentSubsc:" + key());
        super.onParentSubscribe();
    }

    @Override
    public CtExpanderChartParams rowToParam(BaseTableRow row) {
        return (CtExpanderChartParams)row.chartParams();
    }

    /**
     * Re-registers market data for the same key so that newly computed flags() take effect. It
     * does nothing when not subscribed. For a combo, the unsubscribe step also applies a pending
     * column-layout reset.
     */
    public void resubscribeMktDataIfNeeded() {
        if (subscribed()) {
            ConidEx key = key();
            unsubscribeFromMktData(key);
            subscribeForMktData(key);
        }
    }

    @Override
    public String loggerName() {
        return "ExpandedRowSubscription";
    }

    /**
     * Listens to the expanded row's own record. flags() calls mktDataFlags on every query, so the
     * current record's sec type decides the fields.
     */
    public class RecordListener implements IRecordListenerPartition {
        public IExpandedRowDataReceiver m_receiver;
        public ConidEx m_chartSubscriptionKey;
        public ConidEx m_availabilityKeyCheckDone; // for which subscription we checked the availability

        @Override
        public FlagsHolder flags() {
            return mktDataFlags();
        }

        @Override
        public void onRecordChanged(final Record record) {
            final IExpandedRowDataReceiver receiver = m_receiver;
            final CtExpanderDataProvider expanderDataProvider = m_expanderDataProvider;
            final ConidEx chartSubscriptionKey = m_chartSubscriptionKey;

            if (Control.logAll()) {
                S.log("Expander rec update " + record.conidExch(), true);
            }

            if (validUpdate(record, receiver, expanderDataProvider)) {
                receiver.onExpandedRowDataUpdate(new CtExpanderDataProvider(expanderDataProvider));

                final CtExpanderChartParams params = params();
                final String exchange = record.getExchangeOrListingExchange();
                final String secType = record.secType();

                String availability = record.mktDataAvailability();

                // An empty availability on the record falls back to the value carried in the
                // params.
                if (BaseUtils.isNull(availability) && params != null) {
                    availability = params.mktDataAvailability();
                }

                boolean hasExchangeAndSecType = BaseUtils.isNotNull(exchange) && BaseUtils.isNotNull(secType);

                if (receiver.needMarketDataAvailabilityUpdates()
                        && !BaseUtils.equals(m_availabilityKeyCheckDone, key())
                        && MktDataAvailability.isDelayed(availability)
                        && SharedFactory.getClient().isPaidUser()
                        && hasExchangeAndSecType)
                {
                    // A dialog is shown only for secType/exchange pairs that have nothing stored
                    // in persistent storage. The params' listening exchange gets the same check.
                    if (SharedFactory.getPersistentStorage().findDataAvailability(secType, exchange) == null) {
                        receiver.showDataAvailabilityDialog(
                                QuotePersistentItem.getSymbolString(record), new CodeText(exchange, secType));
                    }

                    String listeningExchange = params != null ? params.listeningExchange() : null;
                    if (BaseUtils.isNotNull(listeningExchange)
                            && SharedFactory.getPersistentStorage().findDataAvailability(secType, listeningExchange) == null)
                    {
                        receiver.showDataAvailabilityDialog(
                                QuotePersistentItem.getSymbolString(record),
                                new CodeText(listeningExchange, secType));
                    }
                }

                // Marks the key as checked whenever exchange and secType are known, even if no
                // dialog was due, so later changes for this key skip the check.
                if (hasExchangeAndSecType) {
                    m_availabilityKeyCheckDone = key();
                }

                subscribeRowToChart(record, chartSubscriptionKey);
            }
        }

        /**
         * Requests the chart only when the record's key differs from the last charted key, then
         * records it, so repeated record changes do not request it again.
         */
        public void subscribeRowToChart(Record record, ConidEx chartSubscriptionKey) {
            if (!BaseUtils.equals(chartSubscriptionKey, record.conidExchObj())) {
                subscribeToChart(record);
                m_chartSubscriptionKey = record.conidExchObj();
            }
        }

        public boolean validUpdate(Record record, IExpandedRowDataReceiver receiver, CtExpanderDataProvider provider) {
            return isValidUpdate(record.conidExchObj(), receiver, provider);
        }

        @Override
        public PartitionAllocationFlagsHolder partitionFlags() {
            if (control().allowedFeatures().allowPartitionPortfolio()) {
                final PartitionAllocationFlagsHolder flags = m_partitionFlags;
                flags.addFlag(pnlFlag());
                return flags;
            }
            return PartitionAllocationFlagsHolder.EMPTY_HOLDER;
        }

        public void chartKey(ConidEx key) {
            m_chartSubscriptionKey = key;
        }

        public void receiver(IExpandedRowDataReceiver receiver) {
            m_receiver = receiver;
        }
    }

    /**
     * Listens to the legs of an expanded combo. Its flags come from the portfolio column layout
     * and are cached until clearStoredFlags runs. It never requests a chart.
     */
    public class LegRecordListener extends RecordListener implements ILegRecordListener {

        public FlagsHolder m_flags = new FlagsHolder();

        @Override
        public FlagsHolder flags() {
            // The cache is filled lazily while the holder is empty. After clearStoredFlags swaps
            // in a new holder, the next call rebuilds it from the current layout: partitioned or
            // plain, depending on the feature.
            if (S.isNull(m_flags.flags())){
                List<MktDataField> tabelFlags = control().allowedFeatures().allowPartitionPortfolio() ?
                        BaseLayoutManager.getPartitionedPortfolioLayout().getColumnsMktDataField() :
                        BaseLayoutManager.getPortfolioLayout().getColumnsMktDataField();
                m_flags.addAll(tabelFlags);
                m_flags.add(MktDataField.LEG_DETAILS);
                m_flags.add(MktDataField.SYMBOL);
                if (control().allowedFeatures().allowShowPositionValuesInBaseCurrency()) {
                    m_flags.add(MktDataField.BASE_VALUE_CONVERSION);
                }
            }
            return m_flags;
        }

        // update is valid when the record is one of the legs of the expanded combo
        @Override
        public boolean validUpdate(Record leg, IExpandedRowDataReceiver receiver, CtExpanderDataProvider provider) {
            if(receiver != null && provider != null) {
                ConidEx rowConid = provider.conidEx();
                ConidEx expandedRowConid = key();
                if (BaseUtils.equals(rowConid, expandedRowConid)) {
                    ConidEx legConidEx = leg.conidExchObj();
                    // Matching compares only conid() values. Example: a combo with legs of conid
                    // 10 and 20 accepts a record whose conid is 20, whatever the rest of its
                    // ConidEx holds.
                    for (ConidEx.ComboLeg comboLeg : expandedRowConid.legs()) {
                        if (comboLeg.legConidEx().conid() == legConidEx.conid()) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }

        @Override
        public void clearStoredFlags(){
            m_flags = new FlagsHolder();
        }

        @Override
        public void subscribeRowToChart(Record record, ConidEx chartSubscriptionKey) {
            // legs are not subscribed to the chart
        }
    }

    /**
     * Handles the time series and paint callbacks for the expander chart. m_conidEx is volatile
     * because it is written by AWorker tasks and read by the callbacks. Equality and the hash
     * follow m_conidEx.
     */
    public class TimeSeriesProcessor implements ITimeSeriesDataProcessor, IChartPaintCallback {
        public volatile ConidEx m_conidEx;
        /**
         * Chart height and width percentage are read from resources once, when the processor is
         * constructed.
         */
        public final int m_chartHeight = L.getDimensionPixels(R.dimen.embedded_chart_height_new);
        public final int m_chartWidthPerc = L.getInteger(R.integer.embedded_chart_width_weight);

        public TimeSeriesProcessor() {
        }

        @Override
        public ChartLookAndFeel lookAndFeel() {
            return LOOK_AND_FEEL;
        }

        @Override
        public int chartBitmapWidthPx() {
            // Screen width times the weight, divided by 100 with integer truncation. Example: 1080
            // px at weight 90 gives 972 px.
            return BaseUIUtil.getScreenWidth(m_parent.activity()) * m_chartWidthPerc / 100;
        }

        @Override
        public int chartBitmapHeightPx() {
            return m_chartHeight;
        }

        @Override
        public boolean isCallbackDestroyed(final ConidEx key) {
            // Reports the callback as stale once the subscription ends or the given key is no
            // longer the current one.
            return !subscribed() || !BaseUtils.equals(key, key());
        }

        @Override
        public void fail(final TimeSeriesKey key,
                         final TimeSeriesKey sessionKey,
                         final String errorMessage)
        {
            if (Control.logAll()) {
                S.log("Expander chart fail " + errorMessage, true);
            }

            final C receiver = m_receiver;
            final CtExpanderDataProvider expanderDataProvider = m_expanderDataProvider;

            if (expanderDataProvider == null) return;

            // todo: check recycle, receiver, subscribed and refreshChart is OK
            if (BaseUtils.equals(m_conidEx, expanderDataProvider.conidEx()) && subscribed()) {
                expanderDataProvider.chartPaintData(new ChartPaintData(errorMessage));

                if (receiver != null) {
                    //push data to UI with error message
                    CtExpanderDataProvider expandedRowDataProvider = new CtExpanderDataProvider(expanderDataProvider);
                    receiver.onExpandedRowDataUpdate(expandedRowDataProvider);
                } else if (Control.logAll()) {
                    S.warning("Chart fail ignored due to null receiver!");
                }
            } else {
                S.err("Chart failure ignored not subscribed or wrong conid");
            }
        }

        @Override
        public void showProgress(String message, TimeSeriesKey sessionKey) {
            fail(sessionKey, null, message);
        }

        @Override
        public void onTimeSeriesDataReceived(final TimeSeriesKey instanceId,
                                             final TimeSeriesData data)
        {
			//TODO #chart we have to separate two models of requesting the data - with painting and with other operation
            CtExpanderDataProvider expanderDataProvider = m_expanderDataProvider;

            if (expanderDataProvider == null) return;

            // todo: what to do here? full nopaint request might be lost and nothing will be displayed
            if (BaseUtils.equals(m_conidEx, expanderDataProvider.conidEx()) && subscribed()) {
                processHistoryData(data);
            } else {
                S.err("Chart data ignored not subscribed or wrong conid");
            }
        }

        @Override
        public void onChartLineReleased(ChartTraderLine line, MotionEvent event) {
        }

        /**
         * Paints the received series either on a separate {@link ChartBitmapThread}
         * or directly here, and pushes the result to the receiver.
         */
        public final void processHistoryData(final TimeSeriesData data){
            final ChartBitmapThread btr = m_bitmapThread;

            // If a live thread is already painting this key, the new data is dropped rather than
            // queued.
            if (btr != null && btr.isAlive() && BaseUtils.equals(btr.conidEx(), m_conidEx)){
                // to avoid excessive queueing of paint-tasks if data is continuously coming
                if (Control.logAll()) {
                    S.log("Expander ignoring series data thread is busy with same bitmap:"+m_conidEx, true);
                }
                return;
            }

            // A live thread painting another key is stopped before painting this one.
            if (btr != null && btr.isAlive() && !BaseUtils.equals(btr.conidEx(), m_conidEx)) {
                stopBitmapThread(btr);
            }

            // An empty series shows CHART_EMPTY_MESSAGE through showProgress and the fail path.
            if (data.size() > 0) {
                final TimeSeriesKey key = data.key();
                ChartPainter painter = new ChartPainter(data, false, key.chartType(), true, null, null);
                painter.setOverlayToolbar(true);
                final ChartPaintData paintData =
                        new ChartPaintData.Full(painter, false, false, false, ChartView.Mode.readonly);

                if (s_useChartBitmapThread) {
                    final ChartBitmapThread bitmapThread = new ChartBitmapThread(this,
                            data, key(), paintData, ExpandContDetViewHolder.getExpanderChartFont());

                    bitmapThread.start();
                    // Stored so the next data arrival can detect that a thread is busy with this
                    // key.
                    m_bitmapThread = bitmapThread;
                    if (Control.logAll()) {
                        S.log("Bitmap thread started:"+m_conidEx+" "+data.timePeriod(), true);
                    }
                } else { // paint in the calling thread
                    // On the inline path the snapshot flag comes from the request status, and
                    // onBitmapReady is called directly on this thread.
                    final TimeSeriesManager.RequestStatus status = data.requestStatus();
                    paintData.isChartSnapshot(status == TimeSeriesManager.RequestStatus.SNAPSHOT);
                    onBitmapReady(key, paintData);
                }
            } else {
                showProgress(ChartAdapter.CHART_EMPTY_MESSAGE, data.key());
            }
        }

        /**
         * Asks the thread to stop painting, then interrupts it. Any exception from interrupt is
         * logged and not propagated.
         */
        public final void stopBitmapThread(final ChartBitmapThread bitmapThread) {
            bitmapThread.stopPaint();
            try {
                bitmapThread.interrupt(); // do not throw exceptions but to be sure and avoid any possible locks
            } catch (Exception anyException) {
                S.err(anyException);
            }
        }

        @Override
        public void onBitmapReady(final TimeSeriesKey key, final ChartPaintData data)
        {
            final Bitmap bitmap = data.getBitmap();
            final C receiver = m_receiver;
            final CtExpanderDataProvider expanderDataProvider = m_expanderDataProvider;

            if (expanderDataProvider == null) return;

            // todo: check recycle, receiver, subscribed and refreshChart is OK
            if (BaseUtils.equals(m_conidEx, expanderDataProvider.conidEx()) && subscribed()) {
                if (Control.logAll()) {
                    S.log("Expander Bitmap ready " + m_conidEx + " "+key.timePeriod() +" "+ bitmap, true);
                }

                expanderDataProvider.chartPaintData(data);

                if (receiver != null) {
                    if (Control.logAll()) {
                        S.log("Expander Bitmap pushed to receiver " + m_conidEx + " " + key.timePeriod() + " " + bitmap, true);
                    }

                    //push data to UI with bitmap image
                    final CtExpanderDataProvider expandedRowDataProvider = new CtExpanderDataProvider(expanderDataProvider);
                    receiver.onExpandedRowDataUpdate(expandedRowDataProvider);
                }
            } else {
                S.warning("Chart paint result ignored!");
            }
        }

        @Override
        public boolean equals(Object o) {
            // Two processors are equal when their keys are equal, including when both keys are
            // null; hashCode returns 0 for a null key.
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TimeSeriesProcessor that = (TimeSeriesProcessor) o;

            return BaseUtils.equals(m_conidEx, that.m_conidEx);
        }

        @Override
        public int hashCode() {
            return m_conidEx != null ? m_conidEx.hashCode() : 0;
        }

        @Override
        public String toString() {
            return "ExpandedRowSubscription.TimeSeriesProcessor" +
                    "[conidEx=" + m_conidEx +
                    "]";
        }

        /**
         * Written by the AWorker tasks: set before each request and cleared on unsubscribe.
         */
        public void conidEx(ConidEx conidEx) {
            m_conidEx = conidEx;
        }
    }

    /**
     * Only sets the flag. The leg flags are rebuilt after the next combo unsubscribe, for example
     * through resubscribeMktDataIfNeeded.
     */
    public void onColumnLayoutChanged() {
        m_clearStoredFlags = true;
    }

}
