/*
 * Runs a customer verification against the IBKey library and passes the outcome to one UI
 * listener. custVerify calls start() and launches a CustomerVerificationAction, whose run hands
 * the pin, verification code, timestamp and user id to ibKey.custVerify. The library callback
 * stores an ActionResult in m_customerVerificationResult and calls notifyListener, and the
 * action's notify task forwards to notifyCustomerVerificationResultResult. Because the result
 * waits in the atomic reference until a listener takes it, a listener registered after the call
 * has finished still receives it.
 */
package com.ib.ibkey.model;

import AlvoVik.BasicBinaryCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.ib.factory.EncryptedStringParam;
import com.ib.utils.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

public class IbKeyCustomerVerificationModel extends IbKeyBaseTransactionModel {

    public static final String TYPE = registerType("CV");

    /**
     * Holds at most one undelivered ActionResult; getAndSet(null) on delivery means each result
     * reaches a listener only once.
     */
    public AtomicReference m_customerVerificationResult;
    public IIbKeyCustomerVerificationCallback m_callback;

    public IbKeyCustomerVerificationModel(IbKeyMainModel mainModel, String transactionId) {
        super(mainModel, transactionId);
        m_customerVerificationResult = new AtomicReference();
    }

    public interface IIbKeyCustomerVerificationCallback {
        void onCustomerVerification(ActionResult result);
    }

    /**
     * Registering a non-null callback flushes any pending result at once; if nothing is pending
     * the callback receives null, so implementations must accept null.
     */
    public void setCustomerVerificationListener(IIbKeyCustomerVerificationCallback callback) {
        m_callback = callback;
        if (m_callback != null) {
            notifyCustomerVerificationResultResult();
        }
    }

    public final void notifyCustomerVerificationResultResult() {
        // Reading the field into a local once makes the null check and the call use the same
        // reference; with no callback the result stays stored and is only logged.
        IIbKeyCustomerVerificationCallback callback = m_callback;
        if (callback != null) {
            ActionResult result = (ActionResult) m_customerVerificationResult.getAndSet(null);
            callback.onCustomerVerification(result);
        } else if (m_customerVerificationResult.get() != null) {
            LOG.log("notifyCustomerVerificationResultResult skipped due to missing listener" + transactionId());
        }
    }

    public void custVerify(String pin, String custVerifyCode, String timestampForHash, String userId) {
        start();
        new CustomerVerificationAction(ibKey(), pin, custVerifyCode, timestampForHash, userId).start();
    }

    @Override
    public String logPrefix() {
        return TYPE;
    }

    /**
     * Customer verification action.
     */
    public class CustomerVerificationAction extends BaseIbKeyAction {

        /**
         * The four inputs are held in EncryptedStringParam holders from construction until run
         * reads them back.
         */
        public final EncryptedStringParam m_pin = new EncryptedStringParam();
        public final EncryptedStringParam m_custVerifyCode = new EncryptedStringParam();
        public final EncryptedStringParam m_timestampForHash = new EncryptedStringParam();
        public final EncryptedStringParam m_userId = new EncryptedStringParam();

        public CustomerVerificationAction(IBKey ibKey, String pin, String custVerifyCode, String timestampForHash, String userId) {
            super("CustomerVerificationAction", ibKey);
            m_pin.set(pin);
            m_custVerifyCode.set(custVerifyCode);
            m_timestampForHash.set(timestampForHash);
            m_userId.set(userId);
        }

        @Override
        public final NamedRunnable notifyTask() {
            return new NamedRunnable("CustomerVerificationAction notify") {
                @Override
                public void run() {
                    notifyCustomerVerificationResultResult();
                }
            };
        }

        @Override
        public void run(IBKey ibKey) {
            LOG.log("CustomerVerificationAction started", true);
            final String pinParam = m_pin.get();
            final String custVerifyCodeParam = m_custVerifyCode.get();
            final String timestampForHash = m_timestampForHash.get();
            final String userIdParam = m_userId.get();

            ibKey.custVerify(moreLogs(), pinParam, custVerifyCodeParam, timestampForHash,
                    userIdParam, new BasicBinaryCallback() {
                        @Override
                        public void success(boolean result) {
                            LOG.log("***customerVerification() success***  result=" + result, true);
                            // The boolean is only logged: both true and false produce a no-error
                            // ActionResult. Only this success path calls
                            // reportToServerOnModelDestroy with the pin.
                            finishWithResult(new ActionResult());
                            reportToServerOnModelDestroy(pinParam, false);
                        }

                        @Override
                        public void fail(KeyCallbackError error) {
                            LOG.log("***customerVerification fail() error=" + error, true);
                            finishWithResult(new ActionResult(error));
                        }

                        // The result is stored before notifyListener so the notify task finds it
                        // in m_customerVerificationResult.
                        private void finishWithResult(ActionResult result) {
                            m_customerVerificationResult.set(result);
                            notifyListener();
                        }
                    });
        }
    }
}
