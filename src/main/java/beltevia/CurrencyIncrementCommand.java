/*
 * Tracks one outstanding currency-increment request and its waiting callbacks. Its reply arrives
 * in ok or fail, which set m_responseReceived while holding that object's lock and then hand the
 * command to the data manager, which notifies the listeners and drops the command from its map.
 * The data manager takes the same lock to check the flag and add a listener. So a callback is
 * either registered before the flag is set and notified through the listener list, or served
 * directly by the caller.
 */
package beltevia;

import command.BaseOkFailCommand;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.MessageProxy;
import messages.tags.FixTags;

import utils.S;

public class CurrencyIncrementCommand extends BaseOkFailCommand {
    public String m_currency;
    /**
     * Stays null until ok reads it from the reply.
     */
    public Integer m_increment;

    public final AtomicBoolean m_responseReceived = new AtomicBoolean(false);
    public final List<CurrencyIncrementDataManager.CurrencyIncrementCallback> m_listeners = new CopyOnWriteArrayList<>();
    public CurrencyIncrementDataManager m_dataManager;

    public CurrencyIncrementCommand(CurrencyIncrementDataManager currencyIncrementDataManager,
                             String currency) {
        this.m_dataManager = currencyIncrementDataManager;
        m_currency = currency;
    }

    /**
     * If the manager no longer holds this currency, for example after cleanUp(), the reply is
     * dropped. The flag then stays false and no listener is told.
     */
    @Override public void ok(MessageProxy m) {
        if (!m_dataManager.isCommandActive(m_currency)) {
            S.warning("Ignoring CurrencyIncrement message as the command has been removed from CurrencyIncrementDataManager.");
            return;
        }
        m_increment = FixTags.SIZE_INCREMENT.fromStream(m.idMap());
        synchronized (m_responseReceived) {
            m_responseReceived.set(true);
        }

        m_dataManager.processResponse(this);
        // Cleared after notification so a callback registered here runs at most once.
        m_listeners.clear();
    }

    /**
     * Unlike ok, there is no active-command check, so listeners are told of the failure even after
     * cleanUp().
     */
    @Override public void fail(String reason) {
        synchronized (m_responseReceived) {
            m_responseReceived.set(true);
        }
        m_dataManager.processError(this, reason);
        m_listeners.clear();
    }

    public void addListener(CurrencyIncrementDataManager.CurrencyIncrementCallback callback) {
        this.m_listeners.add(callback);
    }

    public String currency() {
        return m_currency;
    }

    public Integer increment() {
        return m_increment;
    }

    public List<CurrencyIncrementDataManager.CurrencyIncrementCallback> listeners() {
        return m_listeners;
    }

    public AtomicBoolean responseReceived() {
        return m_responseReceived;
    }
}
