/*
 * Asks the IBKey checkDCBalance call for the spendable balance of one debit card and hands a
 * display-ready result back through an ICallback. Like the other card actions, it stores the
 * result first and then notifies the listener. Two static flags can override the outcome: one
 * turns a success into an error and the other turns a failure into a fixed success. The server
 * report with the PIN is sent only on a success that is not overridden.
 */
package com.lannelor.ibkey.model.debitcard;

import AlvoVik.DebitCardBalanceCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.connection.util.BaseLog;
import com.ib.factory.EncryptedStringParam;
import com.ib.factory.NamedLogger;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.utils.NamedRunnable;

import utils.SimulationValueHolder;

public class HowMuchCanISpendAction extends IbKeyBaseTransactionModel.BaseIbKeyAction {
    public static final SimulationValueHolder s_hmcisSupport =
            new SimulationValueHolder("Allow HowMuchCanISpend", Boolean.TRUE);

    /**
     * When true, every success is replaced by a KeyCallbackError.ERROR result and no server report
     * is sent.
     */
    public static boolean s_simulateErrorResponse = false;

    /**
     * When true, every failure is replaced by a success of 99999 in "USD" stamped with the current
     * time.
     */
    public static boolean s_simulateOkResponse = false;

    public interface ICallback extends IbKeyBaseTransactionModel.IReportToServerOnSuccessCallback {
        void notifyResult();
        void setResult(HowMuchCanISpendResult res);
        String getLogPrefix();
    }

    public final String m_prn;
    public final EncryptedStringParam m_pin;
    public final ICallback m_callback;
    public final NamedLogger LOG;

    public HowMuchCanISpendAction(final IBKey key, final String prn, final String pin,
                                  final ICallback callback) {
        super("HowMuchCanISpendAction", key);
        m_prn = prn;
        m_pin = new EncryptedStringParam(pin);
        m_callback = callback;
        LOG = new NamedLogger(callback.getLogPrefix() + " IBK:");
    }

    @Override
    public NamedRunnable notifyTask() {
        return new NamedRunnable("HowMuchCanISpendAction notify") {
            @Override
            public void run() {
                m_callback.notifyResult();
            }
        };
    }

    @Override
    public void run(final IBKey key) {
        DebitCardBalanceCallback callback = new DebitCardBalanceCallback() {
            @Override
            public void success(int amount, String currency, long timestamp) {
                LOG.log("***checkDCBalance() success");

                // This flag is checked before the real amount is used, so a simulated error
                // replaces even valid balance data.
                if (s_simulateErrorResponse) {
                    LOG.err("simulating error Response");
                    finishWithResult(new HowMuchCanISpendResult(KeyCallbackError.ERROR));
                } else {
                    finishWithResult(new HowMuchCanISpendResult(amount, currency, timestamp));
                    m_callback.reportToServer(m_pin.get());
                }
            }

            @Override
            public void fail(KeyCallbackError error) {
                LOG.err("***checkDCBalance.fail(); error=" + error.getCode() + ":" + error.getDescription());

                if (s_simulateOkResponse) {
                    LOG.err("simulating Ok Response");
                    finishWithResult(new HowMuchCanISpendResult(99999, "USD", System.currentTimeMillis()));
                } else {
                    finishWithResult(new HowMuchCanISpendResult(error));
                }
            }

            // setResult runs before notifyListener so the value is already in the caller's slot
            // when notification happens.
            public final void finishWithResult(HowMuchCanISpendResult result) {
                m_callback.setResult(result);
                //noinspection resource
                notifyListener();
            }
        };

        key.checkDCBalance(BaseLog.extLogEnabled(), m_pin.get(), m_prn, null, callback);
    }

    public static class HowMuchCanISpendResult extends IbKeyBaseTransactionModel.ActionResult {
        public final String m_displayAmount;
        public final long m_timestamp;

        /**
         * The display amount is the currency, a space and the integer amount, so 250 with "USD"
         * gives "USD 250". No decimal scaling or formatting is applied.
         */
        public HowMuchCanISpendResult(int amount, String currency, long timestamp) {
            super();
            m_timestamp = timestamp;
            m_displayAmount = currency + " " + amount;
        }

        /**
         * In the error form, the display amount is null and the timestamp is -1.
         */
        public HowMuchCanISpendResult(final KeyCallbackError keyError) {
            super(keyError);
            m_displayAmount = null;
            m_timestamp = -1;
        }

        public String getDisplayAmount() {
            return m_displayAmount;
        }

        public long timestamp() {
            return m_timestamp;
        }

        @Override
        public String toString() {
            return "HowMuchCanISpendResult";
        }
    }
}
