package beltevia;

import control.Control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import utils.ICallback;
import utils.S;

/**
 * Class that handles all Currency Increment message requests and responses.
 *
 * Each requested currency is added to the Commands map. Its entry is removed when we receive a reply or an error,
 * and the map is cleared on cleanUp().
 *
 * When a currency is requested using requestCurrencyIncrement() and no request is pending, we send a request,
 * add it to the commands, and register the callback with it.
 * The done() or fail() callbacks are called when the FIX message returns the increment, or an error, respectively.
 */
public class CurrencyIncrementDataManager {
    public static final CurrencyIncrementDataManager INSTANCE = new CurrencyIncrementDataManager();
    public Map<String, CurrencyIncrementCommand> m_commands = new ConcurrentHashMap<>();  // One per requested currency



    /**
     * A pending command for the currency is reused, so several callers share one outgoing request.
     */
    public synchronized void requestCurrencyIncrement(String currency,
                                  CurrencyIncrementCallback callback) {
        CurrencyIncrementCommand m_command = m_commands.get(currency);

        if (m_command == null) {
            m_command = sendCurrencyIncrementMessage(currency);
        }

        // The lock on the flag makes sure a callback is either added before the response is
        // marked, or answered straight away below, and never lost between the two.
        synchronized (m_command.responseReceived()) {
            if (!m_command.responseReceived().get()) {
                if (callback != null) m_command.addListener(callback);
                return;
            }
        }

        // Reached only when the command already has its reply; callback gets the stored increment,
        // which may be null on a failed request.
        if (callback != null) callback.done(m_command.increment());
    }


    public final CurrencyIncrementCommand sendCurrencyIncrementMessage(String requestedCurrency) {
        CurrencyIncrementCommand command = new CurrencyIncrementCommand(this, requestedCurrency);

        // Registered before sending so that isCommandActive() holds when the reply comes back.
        m_commands.put(requestedCurrency, command);

        Control.instance().sendMessage(CurrencyIncrementMessage.createMessage(requestedCurrency), command);

        return command;
    }

    public boolean isCommandActive(String symbol) {
        return m_commands.containsKey(symbol);
    }

    /**
     * Listeners are told first, then the entry is removed so the next request sends a fresh
     * message.
     */
    public void processResponse(CurrencyIncrementCommand command) {
        for (CurrencyIncrementCallback listener : command.listeners()) {
            listener.done(command.increment());
        }

        m_commands.remove(command.currency());
    }

    public void processError(CurrencyIncrementCommand command, String reason) {
        for (CurrencyIncrementCallback listener : command.listeners()) {
            listener.fail(reason);
        }

        m_commands.remove(command.currency(), command);

        S.err("Currency Increment error response received, error: " + reason);
    }

    /**
     * Pending commands that answer after this call are ignored by their ok() check.
     */
    public void cleanUp() {
        m_commands.clear();
    }



    public abstract static class CurrencyIncrementCallback implements ICallback {}
}
