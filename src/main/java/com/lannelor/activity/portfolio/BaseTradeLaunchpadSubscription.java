/*
 * Keeps a list of recently visited market-data records and the latest counter values for a trade
 * launchpad fragment. On subscribe and on each bind, checkRecords rebuilds the recent list on the
 * UI thread and replaces the held records only when the list changed. It then subscribes each
 * record to one shared listener and sends a single additive market-data request for those whose
 * subscribe call returned true. Record changes go to the bound fragment, and expired records are
 * unsubscribed, dropped and the adapter refreshed. Counter values are cached and pushed to a
 * callback that exists only between preBind and postUnbind.
 */
package com.lannelor.activity.portfolio;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.TwsApp;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.StatefullSubscription;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.db.recentvisited.RecentVisitedHelper;
import com.lannelor.shared.md.IRecordListenable;
import com.lannelor.shared.recurringinvestment.IRecurringInvestmentListener;
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager;
import com.connection.util.BaseUtils;

import control.Control;
import control.IRecordListener;
import control.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import mktdata.FlagsHolder;
import mktdata.MktDataField;

import portfolio.IRecentQuoteCountersProcessor;
import portfolio.RecentQuoteCountersCommand.CounterValuesHolder;
import portfolio.TradeLaunchpadDataManager;

public abstract class BaseTradeLaunchpadSubscription extends StatefullSubscription {
    /**
     * Receives counter values; the holder is null after a failed counter request, or when a bind
     * replays before any values arrived.
     */
    public interface ICounterCallback {
        void updateCounters(final CounterValuesHolder holder);
    }

    /**
     * Raw list holding Record objects; it is changed only inside tryToRunInUI runs, and recentList
     * hands out this same instance.
     */
    private final List m_records = new ArrayList();   // of Record

    private final RecentVisitedHelper m_recentHelper;
    private ICounterCallback m_counterCallback;
    /**
     * Latest counters, replayed by notifyUi() when a fragment binds; cleared on unsubscribe, so a
     * later bind sends null until new values come.
     */
    private CounterValuesHolder m_counterValueHolder;

    /**
     * The same listener instance is passed to every subscribe and unsubscribe call, so each
     * unsubscribe matches the earlier subscribe.
     */
    protected final IRecordListener m_recordListener = new IRecordListener() {
        @Override
        public FlagsHolder flags() {
            return createFlags();
        }

        @Override
        public void onRecordChanged(final Record record) {
            IRecordListener.super.onRecordChanged(record);
            tryToRunInUI(() -> {
                // An expired record is unsubscribed, and when that call returns true it is sent in
                // the same additive request that subscribeRecords uses; then it leaves the list
                // and the adapter is refreshed.
                if (record.expired()) {
                    if (record.unsubscribe(m_recordListener, true)) requestMktData(Collections.singletonList(record));
                    m_records.remove(record);
                    updateAdapter();
                } else {
                    final IBaseFragment fragment = fragment();
                    // Only fragments implementing IRecordListenable get live record updates; a
                    // null fragment fails the instanceof test and is skipped.
                    if (fragment instanceof IRecordListenable) ((IRecordListenable) fragment).updateFromRecord(record);
                }
            });
        }
    };

    private final IRecentQuoteCountersProcessor m_listener = new IRecentQuoteCountersProcessor() {
        @Override
        public void onCounterValues(final CounterValuesHolder holder) {
            // The callback gets the new holder first, then it is cached for replay on the next
            // bind.
            BaseTwsPlatform.invokeInUIThread(() -> {
                notifyUi(holder);
                m_counterValueHolder = holder;
            });
        }

        @Override
        public void fail(String s) {
            // A failure sends null to the callback but keeps the cached holder, so the next bind
            // replays the older values.
            BaseTwsPlatform.invokeInUIThread(() -> notifyUi(null));
        }
    };

    private final IRecurringInvestmentListener m_recIvListener = () -> BaseTwsPlatform.invokeInUIThread(() -> {
        // The fragment is null when none is bound, and then the refresh is skipped.
        IBaseTradeLaunchpadFragment fragment = (IBaseTradeLaunchpadFragment)fragment();
        if (fragment != null)
            fragment.updateRecurringInvestmentData();
    });

    protected BaseTradeLaunchpadSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        // The helper is built once with the application context; getRecentsList closes it after
        // every read.
        m_recentHelper = new RecentVisitedHelper(TwsApp.instance().getApplicationContext());
    }

    /**
     * Fields requested for each recent record; subclasses may override this to request others.
     */
    protected FlagsHolder createFlags() {
        return new FlagsHolder(MktDataField.SYMBOL, MktDataField.LISTING_EXCHANGE, MktDataField.CHANGE_PERCENT, MktDataField.SEC_TYPE,
                MktDataField.PRICE_RENDIRING_HINT, MktDataField.WIDE_PRICE_ATTRIBUTES, MktDataField.EXTERNAL_POSITION_HOLDER, MktDataField.CURRENCY, MktDataField.DIRECTED_EXCHANGE);
    }

    @Override
    public void onSubscribe() {
        // The records are loaded before the two listeners are registered.
        checkRecords();
        TradeLaunchpadDataManager.instance().addListener(m_listener);
        RecurringInvestmentManager.instance().addRecurringInvestmentsDataListener(m_recIvListener);
    }

    @Override
    public void onUnsubscribe() {
        // Record unsubscription is queued for the UI thread, while listener removal and clearing
        // the cached counters happen at once.
        tryToRunInUI(this::unsubscribeRecords);
        TradeLaunchpadDataManager.instance().removeListener(m_listener);
        RecurringInvestmentManager.instance().removeRecurringInvestmentsDataListener(m_recIvListener);
        m_counterValueHolder = null;
    }

    @Override
    public void preBind(IBaseFragment fragment) {
        super.preBind(fragment);
        checkRecords();
        // The bound fragment must implement IBaseTradeLaunchpadFragment; its callback then
        // receives the cached counters immediately.
        m_counterCallback = ((IBaseTradeLaunchpadFragment)fragment).getCounterCallback();
        notifyUi();
    }

    private void checkRecords() {
        tryToRunInUI(() -> {
            final List newRecords = getRecentsList();
            // When the lists are equal the existing records are kept, but subscribeRecords and
            // updateAdapter still run either way, so records unsubscribed earlier are subscribed
            // again.
            if (!BaseUtils.equals(m_records, newRecords)) {
                unsubscribeRecords();
                m_records.clear();
                m_records.addAll(newRecords);
            }
            subscribeRecords();
            updateAdapter();
        });
    }

    private void notifyUi() {
        notifyUi(m_counterValueHolder);
    }

    private void notifyUi(CounterValuesHolder holder) {
        if (m_counterCallback != null)
            m_counterCallback.updateCounters(holder);
    }

    protected abstract void updateAdapter();

    @Override
    public void postUnbind(IBaseFragment fragment) {
        super.postUnbind(fragment);
        m_counterCallback = null;
    }

    private void subscribeRecords() {
        // An empty list sends no request at all.
        if (m_records.isEmpty()) return;

        final List toUpdate = new ArrayList();
        // Walks from the last record to the first, collects those whose subscribe call returned
        // true, and sends them in one batch.
        for (int i = m_records.size() - 1; i >= 0; i--) {
            final Record r = (Record)m_records.get(i);
            if (r.subscribe(m_recordListener, true)) toUpdate.add(r);
        }

        requestMktData(toUpdate);
    }

    private void unsubscribeRecords() {
        // The filter calls unsubscribe on every record and keeps those that returned true for one
        // batch request; m_records itself is not cleared here.
        final List toUpdate = (List)((List<Record>) m_records).stream().filter(r -> r.unsubscribe(m_recordListener, true)).collect(Collectors.toList());
        requestMktData(toUpdate);
    }

    protected final void requestMktData(final List list) {
        // An empty list is never sent, so callers need not check for one.
        if (!list.isEmpty())
            Control.instance().requestAdditiveMktData(list);
    }

    protected List getRecentsList() {
        // Each recent entry's conidex is looked up through Control and expired records are
        // dropped; with three recents and one expired, two records come back. The database is then
        // maintained and the helper closed.
        final List result = (List)m_recentHelper.recentRecords().stream().map(r -> Control.instance().getRecord(r.conidex())).filter(r -> !r.expired()).collect(Collectors.toList());
        m_recentHelper.maintainDb();
        m_recentHelper.close();
        return result;
    }

    public List<Record> recentList() {
        // Returns the live list, not a copy, so callers see later changes.
        return m_records;
    }
}
