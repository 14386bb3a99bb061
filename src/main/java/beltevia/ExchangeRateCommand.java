/*
 * Tracks one outstanding exchange-rate request, keyed in the data manager by the requested pair's
 * symbol. It works the same way as the currency-increment command: ok or fail sets
 * m_responseReceived while holding its lock, hands the command to the manager for notification,
 * and then clears the listeners. In processResponse the manager also stores the rate for the
 * requested pair and, when the rate is non-null, the reciprocal for the other pair.
 */
package beltevia;

import command.BaseOkFailCommand;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

public class ExchangeRateCommand extends BaseOkFailCommand {
    public AvailableCurrencyPair m_requestedPair;
    /**
     * May be null when only one direction of the pair is requested.
     */
    public AvailableCurrencyPair m_requestedOtherPair;
    public Double m_exchangeRate;

    public final AtomicBoolean m_responseReceived = new AtomicBoolean(false);
    public final List<ExchangeRatesDataManager.ExchangeRateCallback> m_listeners = new CopyOnWriteArrayList<>();
    public ExchangeRatesDataManager m_dataManager;

    public ExchangeRateCommand(ExchangeRatesDataManager dataManager,
                        AvailableCurrencyPair requestedPair,
                        AvailableCurrencyPair requestedOtherPair) {
        this.m_dataManager = dataManager;
        m_requestedPair = requestedPair;
        m_requestedOtherPair = requestedOtherPair;
    }

    /**
     * Reciprocal of the received rate: for example, 1.25 gives 0.8. The manager calls this only
     * when a rate was received and is non-null.
     */
    public Double otherExchangeRate() {
        return 1.0 / m_exchangeRate;
    }

    @Override public void ok(MessageProxy m) {
        // A reply for a pair whose command is gone, for example after cleanUp(), is ignored
        // without notifying anyone.
        if (!m_dataManager.isCommandActive(m_requestedPair.symbol())) {
            S.warning("Ignoring Exchange Rates message as the command has been removed from AvailableCurrenciesDataManager.");
            return;
        }
        // Null until a reply has been read here.
        m_exchangeRate = FixTags.EXCHANGE_RATE.fromStream(m.idMap());
        synchronized (m_responseReceived) {
            m_responseReceived.set(true);
        }

        m_dataManager.processResponse(this);
        m_listeners.clear();
    }

    @Override public void fail(String reason) {
        synchronized (m_responseReceived) {
            m_responseReceived.set(true);
        }
        m_dataManager.processError(this, reason);
        m_listeners.clear();
    }

    public void addListener(ExchangeRatesDataManager.ExchangeRateCallback callback) {
        this.m_listeners.add(callback);
    }

    public Double exchangeRate() {
        return m_exchangeRate;
    }

    public List<ExchangeRatesDataManager.ExchangeRateCallback> listeners() {
        return m_listeners;
    }

    public AvailableCurrencyPair requestedOtherPair() {
        return m_requestedOtherPair;
    }

    public AvailableCurrencyPair requestedPair() {
        return m_requestedPair;
    }

    public AtomicBoolean responseReceived() {
        return m_responseReceived;
    }
}
