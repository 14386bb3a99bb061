/*
 * Locks or unlocks one debit card through the IBKey debitCardLockOrUnlock call and reports the
 * outcome through an ICallback. On success it builds a result from the requested PRN and lock
 * flag, stores it with setResult, notifies the listener and then asks the callback to report to
 * the server with the PIN. On failure it stores an error result and notifies the listener without
 * reporting.
 */
package com.lannelor.ibkey.model.debitcard;

import AlvoVik.BasicBinaryCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.connection.util.BaseLog;
import com.ib.factory.EncryptedStringParam;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.utils.NamedRunnable;

import utils.NamedLogger;

public class DisableEnableCardAction extends IbKeyBaseTransactionModel.BaseIbKeyAction {
    public interface ICallback extends IbKeyBaseTransactionModel.IReportToServerOnSuccessCallback {
        void notifyResult();
        void setResult(DisableEnableCardResult res);
        String getLogPrefix();
    }

    public final boolean m_disable;
    public final String m_prn;
    /**
     * The PIN is held in an EncryptedStringParam and read back with get() each time it is passed
     * on.
     */
    public final EncryptedStringParam m_pin = new EncryptedStringParam();
    public final ICallback m_callback;
    public final NamedLogger LOG;

    public DisableEnableCardAction(final IBKey key, final String prn, final String pin, final boolean disable,
                                   final ICallback callback) {
        super("DisableEnableCardAction", key);
        m_disable = disable;
        m_prn = prn;
        m_pin.set(pin);
        m_callback = callback;
        // The logger prefix comes from the callback, so callback must not be null here.
        LOG = new NamedLogger(callback.getLogPrefix() + " IBK:");
    }

    @Override
    public NamedRunnable notifyTask() {
        // Wraps the callback's notifyResult in a named task for the base action.
        return new NamedRunnable("DisableEnableCardAction notify") {
            @Override
            public void run() {
                m_callback.notifyResult();
            }
        };
    }

    @Override
    public void run(final IBKey key) {
        key.debitCardLockOrUnlock(BaseLog.extLogEnabled(), m_pin.get(), m_prn, m_disable,
                new BasicBinaryCallback() {
            @Override
            public void success(boolean result) {
                // The boolean result is only logged; the stored result records the PRN and lock
                // state that were requested.
                LOG.log("***debitCardLockOrUnlock() success; result=" + result);
                finishWithResult(new DisableEnableCardResult(m_prn, m_disable));
                m_callback.reportToServer(m_pin.get());
            }

            @Override
            public void fail(KeyCallbackError error) {
                LOG.err("***debitCardLockOrUnlock.fail(); error=" + error.getCode() + ":" + error.getDescription());
                finishWithResult(new DisableEnableCardResult(error));
            }

            // The result is stored before notifyListener, so whatever runs on notification can
            // already read it.
            public final void finishWithResult(DisableEnableCardResult result) {
                m_callback.setResult(result);
                //noinspection resource
                notifyListener();
            }
        });
    }

    public static class DisableEnableCardResult extends IbKeyBaseTransactionModel.ActionResult {
        public final String m_prn;
        public final boolean m_disabled;

        public DisableEnableCardResult(final String prn, final boolean disabled) {
            super();
            m_prn = prn;
            m_disabled = disabled;
        }

        /**
         * In the error form, m_prn is null and m_disabled is false, and the key error is kept by
         * the base result.
         */
        public DisableEnableCardResult(final KeyCallbackError keyError) {
            super(keyError);
            m_prn = null;
            m_disabled = false;
        }

        public boolean getDisabled() {
            return m_disabled;
        }
    }

}
