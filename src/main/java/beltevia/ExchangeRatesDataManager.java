package beltevia;

import com.connection.util.BaseUtils;

import control.Control;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import utils.ICallback;
import utils.PairData;
import utils.S;

/**
 * Class that handles all Exchange Rate message requests and responses.
 *
 * Each requested pair is added to the Commands map. Its entry is removed when we receive a reply or an error,
 * and the map is cleared on cleanUp().
 *
 * Rates are requested again once EXCHANGE_RATE_REFRESH_TIME has elapsed since they were received.
 *
 * When a pair is requested using requestExchangeRate(), the rate is up to date if the pair requested, and its
 * inverse, are there, and if EXCHANGE_RATE_REFRESH_TIME since they were received has not elapsed.
 * Otherwise we send a request, add it to the commands, and register the callback with it.
 * The done() or fail() callbacks are called when the FIX message returns the rate, or an error, respectively.
 */
public class ExchangeRatesDataManager {
    /**
     * Stored rates older than five minutes are requested again.
     */
    public static final long EXCHANGE_RATE_REFRESH_TIME = TimeUnit.MINUTES.toMillis(5);
    public static final ExchangeRatesDataManager INSTANCE = new ExchangeRatesDataManager();
    public final Map<String, ExchangeRateCommand> m_commands = new ConcurrentHashMap<>();  // One per requested pair symbol
    /**
     * Keyed by conidEx, while pending commands are keyed by pair symbol.
     */
    public final Map<String, ExchangeRateToTimestamp> m_exchangeRates = new ConcurrentHashMap<>();  // One per pair conidEx



    public synchronized void requestExchangeRate(AvailableCurrencyPair requestedPair,
                             AvailableCurrencyPair requestedOtherPair,
                             ExchangeRateCallback callback) {
        // Up to date only when the pair, and its reverse if given, both have fresh rates. This
        // branch calls the callback without a null check.
        if (!needNewExchangeRate(requestedPair.conidEx())
                && (requestedOtherPair == null || !needNewExchangeRate(requestedOtherPair.conidEx()))) {
            callback.rateIsUpToDate();  // Rate is already loaded, and received less than EXCHANGE_RATE_REFRESH_TIME ago
        } else {
            ExchangeRateCommand m_command = m_commands.get(requestedPair.symbol());

            if (m_command == null) {
                m_command = sendExchangeRateMessage(requestedPair, requestedOtherPair);
            }

            // Same lock pattern as the increment manager, so a callback cannot slip in between the
            // response flag being set and the listener list being cleared.
            synchronized (m_command.responseReceived()) {
                if (!m_command.responseReceived().get()) {
                    if (callback != null) m_command.addListener(callback);
                    return;
                }
            }

            if (callback != null) callback.done(m_command.exchangeRate());
        }
    }


    public final ExchangeRateCommand sendExchangeRateMessage(AvailableCurrencyPair pair,
                                                        AvailableCurrencyPair otherPair) {
        ExchangeRateCommand command = new ExchangeRateCommand(this, pair, otherPair);

        m_commands.put(pair.symbol(), command);

        // Requested as first currency against second currency of the pair.
        Control.instance().sendMessage(ExchangeRateMessage.createMessage(pair.firstCurrency(), pair.secondCurrency()), command);

        return command;
    }

    public boolean isCommandActive(String symbol) {
        return m_commands.containsKey(symbol);
    }

    /**
     * The reverse pair's rate is stored as the reciprocal, so one reply refreshes both directions
     * with the same timestamp.
     */
    public void processResponse(ExchangeRateCommand command) {
        Double exchangeRate = command.exchangeRate();
        addExchangeRate(command.requestedPair().conidEx(), exchangeRate);
        if (command.requestedOtherPair() != null && exchangeRate != null) {
            Double otherPairExchangeRate = command.otherExchangeRate();
            addExchangeRate(command.requestedOtherPair().conidEx(), otherPairExchangeRate);
        }

        for (ExchangeRateCallback listener : command.listeners()) {
            listener.done(command.exchangeRate());
        }

        // Removed after notifying; a request arriving in between gets the stored rate through the
        // done() path.
        m_commands.remove(command.requestedPair().symbol());
    }

    public final void addExchangeRate(String requestedPairConidEx, Double exchangeRate) {
        // A null rate, such as a reply without the rate tag, stores nothing and the pair stays
        // stale.
        if (exchangeRate != null) {
            m_exchangeRates.put(
                    requestedPairConidEx,
                    new ExchangeRateToTimestamp(roundToFourDecPoints(exchangeRate), System.currentTimeMillis())
            );
        }
    }

    /**
     * Keeps four decimals, e.g. 1.234567 becomes 1.2346. The reverse rate is rounded separately
     * from the already unrounded reciprocal.
     */
    public final double roundToFourDecPoints(double n) {
        return Math.round(n * 10000.0) / 10000.0;
    }

    public void processError(ExchangeRateCommand command, String reason) {
        for (ExchangeRateCallback listener : command.listeners()) {
            listener.fail(reason);
        }

        m_commands.remove(command.requestedPair().symbol(), command);

        S.err("Exchange Rates error response received, error: " + reason);
    }

    public void cleanUp() {
        m_commands.clear();
    }

    /**
     * True when no rate is stored or the stored one is more than EXCHANGE_RATE_REFRESH_TIME old.
     */
    public final boolean needNewExchangeRate(String currenciesPairName) {
        boolean retval = true;

        ExchangeRateToTimestamp exchangeRateToTimestamp = m_exchangeRates.get(currenciesPairName);

        if (exchangeRateToTimestamp != null) {
            long lastUpdateTimestampMillis = exchangeRateToTimestamp.timestamp();
            retval = (lastUpdateTimestampMillis + EXCHANGE_RATE_REFRESH_TIME < System.currentTimeMillis());
        }

        return retval;
    }

    /**
     * Returns the stored rate for the pair, or its reciprocal when the balance is in the pair's
     * second currency; 0 when the balance or stored rate is missing.
     */
    public double exchangeRate(AvailableCurrencyPair requestedPair, CurrencyBalance balance) {
        ExchangeRateToTimestamp exchangeRateToTimestamp = m_exchangeRates.get(requestedPair.conidEx());

        if (balance == null || exchangeRateToTimestamp == null) return 0;

        Double conversionRate = exchangeRateToTimestamp.exchangeRate();

        boolean balanceIsInSecond = BaseUtils.equals(requestedPair.secondCurrency(), balance.currencyName());

        return balanceIsInSecond ? 1.0 / conversionRate : conversionRate;
    }



    public abstract static class ExchangeRateCallback implements ICallback {
        public abstract void rateIsUpToDate();
    }


    /**
     * Rate paired with the time in milliseconds when it was stored; getters throw if either value
     * is null.
     */
    public static class ExchangeRateToTimestamp extends PairData<Double, Long> {
        public ExchangeRateToTimestamp(Double val1, Long val2) {
            super(val1, val2);
        }

        public Double exchangeRate() {
            return Objects.requireNonNull(m_valOne);
        }

        public Long timestamp() {
            return Objects.requireNonNull(m_valTwo);
        }
    }
}
