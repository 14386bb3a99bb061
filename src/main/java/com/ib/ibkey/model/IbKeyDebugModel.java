/*
 * Provides two debug operations: resetIbKey, which delegates to IbKeyMainModel.resetIbKey, and
 * requestPush, which calls start() and runs a RequestPushAction asking the IBKey library for a
 * test push with the given pin. The push outcome is stored in m_requestPushResult and delivered to
 * the single IIbKeyDebugListener through notifyRequestPushResult, or kept until a listener
 * registers.
 */
package com.ib.ibkey.model;

import AlvoVik.BasicBinaryCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.ib.factory.EncryptedStringParam;
import com.ib.utils.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Debug model: push notification test and IBKey reset.
 */
public class IbKeyDebugModel extends IbKeyBaseTransactionModel {

    public static String TYPE = registerType("DBG");

    public interface IIbKeyDebugListener {
        void onRequestPushResult(ActionResult result);
    }

    public IIbKeyDebugListener m_listener;
    /**
     * Pending push result; taken with getAndSet(null) when handed to a listener, so it is
     * delivered once.
     */
    public AtomicReference m_requestPushResult = new AtomicReference();

    public IbKeyDebugModel(IbKeyMainModel mainModel, String transactionId) {
        super(mainModel, transactionId);
    }

    /**
     * Reset IBKey activation data.
     */
    public void resetIbKey() {
        IbKeyMainModel.resetIbKey();
    }

    /**
     * Register listener for RequestPush result notification.
     */
    public void setIIbKeyDebugListener(IIbKeyDebugListener listener) {
        // Registration on a deactivated model is rejected and the previous listener stays in
        // place.
        if (deactivated()) {
            LOG.err("Attempt to register to deactivated model!" + transactionId());
            return;
        }

        m_listener = listener;

        if (m_listener != null) {
            // Flushes a pending result on registration; with nothing pending the listener is
            // called with null.
            m_listener.onRequestPushResult((ActionResult) m_requestPushResult.getAndSet(null));
        }
    }

    /**
     * Initiate request push notification.
     */
    public void requestPush(String pin) {
        start();
        new RequestPushAction(ibKey(), pin).start();
    }

    public final void notifyRequestPushResult() {
        IIbKeyDebugListener listener = m_listener;
        if (listener != null) {
            listener.onRequestPushResult((ActionResult) m_requestPushResult.getAndSet(null));
        } else if (m_requestPushResult.get() != null) {
            LOG.log("notifyRequestPushResult skipped due to missing listener" + transactionId());
        }
    }

    @Override
    public String logPrefix() {
        return TYPE;
    }

    /**
     * Action which requests a test push notification.
     */
    public class RequestPushAction extends BaseIbKeyAction {

        public final EncryptedStringParam m_pin = new EncryptedStringParam();

        public RequestPushAction(IBKey ibKey, String pin) {
            super("RequestPushAction", ibKey);
            this.m_pin.set(pin);
        }

        @Override
        public NamedRunnable notifyTask() {
            return new NamedRunnable("RequestPushAction notify") {
                @Override
                public void run() {
                    notifyRequestPushResult();
                }
            };
        }

        @Override
        public void run(IBKey ibKey) {
            ibKey.pushNotificationTest(moreLogs(), m_pin.get(), new BasicBinaryCallback() {
                @Override
                public void success(boolean b) {
                    // The boolean from the library is ignored; any success yields a no-error
                    // ActionResult.
                    finishWithResult(new ActionResult());
                }

                @Override
                public void fail(KeyCallbackError keyCallbackError) {
                    finishWithResult(new ActionResult(keyCallbackError));
                }

                // Setting the reference before notifyListener lets the notify task, which calls
                // notifyRequestPushResult, read it.
                private void finishWithResult(ActionResult result) {
                    m_requestPushResult.set(result);
                    notifyListener();
                }
            });
        }
    }

}
