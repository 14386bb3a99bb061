/*
 * Runs a debit-card pre-authorization for one card PRN and payment, using the given PIN, through
 * the key's preAuthorizeDebitCardTransaction. Success or failure becomes a PreAuthorizeResult,
 * stored on the callback before the listener is notified. The notify task then calls the
 * callback's notifyResult. After a success the PIN is also passed to reportToServer.
 */
package com.lannelor.ibkey.model.debitcard;

import AlvoVik.DebitCardAuthCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;
import AlvoVik.PaymentType;

import com.connection.util.BaseLog;
import com.ib.factory.EncryptedStringParam;
import com.ib.factory.NamedLogger;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.utils.NamedRunnable;

public class PreauthorizeAction extends IbKeyBaseTransactionModel.BaseIbKeyAction {

    //=========== public class PreAuthorizeResult ============//
    public static class PreAuthorizeResult extends IbKeyBaseTransactionModel.ActionResult {
        /**
         * Expiration parsed from the success callback; -1 marks an error result.
         */
        public final long m_expiration;

        public PreAuthorizeResult(long expiration) {
            m_expiration = expiration;
        }

        public PreAuthorizeResult(KeyCallbackError error) {
            super(error);
            m_expiration = -1L;
        }

        public long getExpiration() {
            return m_expiration;
        }
    }

    //=========== public class ICallback ============//
    public interface ICallback extends IbKeyBaseTransactionModel.IReportToServerOnSuccessCallback {
        void notifyResult();

        void setResult(PreAuthorizeResult result);

        String getLogPrefix();
    }

    //=========== data members ============//
    public final EncryptedStringParam m_pin = new EncryptedStringParam();;
    public final String m_prn;
    public final Payment m_payment;
    public final ICallback m_callback;
    public final NamedLogger LOG;


    //=========== constructor ============//
    public PreauthorizeAction(IBKey ibKey, String prn, Payment payment, String pin, ICallback callback){
        super("PreauthorizeAction", ibKey);
        m_prn = prn;
        m_payment = payment;
        m_pin.set(pin);
        m_callback = callback;
        // Log lines are tagged with the owning model's prefix so they can be matched to its
        // transaction.
        LOG = new NamedLogger(callback.getLogPrefix() + " IBK:");
    }

    //=========== override ============//
    @Override
    public final NamedRunnable notifyTask() {
        return new NamedRunnable("PreauthorizeAction notify") {
            @Override
            public void run() {
                m_callback.notifyResult();
            }
        };
    }

    @Override
    public void run(IBKey ibKey) {
        LOG.log("PreauthorizeAction started", true);
        PaymentType type = m_payment.type();
        String currency = m_payment.currency();
        String amount = m_payment.amountOrRange();
        String merchant = m_payment.merchant();
        // All payment fields are read here, when the action runs, so changes made to the Payment
        // before that are included.
        String pin = m_pin.get();

        ibKey.preAuthorizeDebitCardTransaction(BaseLog.extLogEnabled(), currency, amount, m_prn, type, merchant, pin, new DebitCardAuthCallback() {

            @Override
            public void fail(KeyCallbackError error) {
                LOG.err("***preauthorizeDebitCard() fail; error=" + error.getCode() + ":" + error.getDescription());
                finishWithResult(new PreAuthorizeResult(error));
            }

            @Override
            public void success(boolean result, String expiration) {
                LOG.log("***preauthorizeDebitCard() success; result=" + result + "; expiration=" + expiration);
                finishWithResult(new PreAuthorizeResult(Long.parseLong(expiration)));
                // Reporting happens only on success, after the listener was notified.
                m_callback.reportToServer(m_pin.get());
            }

            // The result is stored before notifyListener, so the notify task's notifyResult sees
            // it.
            private void finishWithResult(PreAuthorizeResult result) {
                m_callback.setResult(result);
                notifyListener();
            }
        });
    }
}
