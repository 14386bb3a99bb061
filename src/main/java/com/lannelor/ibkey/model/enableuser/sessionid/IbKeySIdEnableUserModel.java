/*
 * Activates a key for a user from a session ID and an encrypted PIN, and hands the outcome to a
 * single listener. activate() starts the transaction and queues an ActivationAction. Its run()
 * chooses first-user activation or additional-user enrollment, and the key callback stores an
 * ActionResult in m_activationResult and notifies. The action's notify task then calls
 * notifyActivationCallback, which passes the result to m_callback and clears it. If no callback is
 * set yet, the result waits until setActivationCallback delivers it.
 */
package com.lannelor.ibkey.model.enableuser.sessionid;

import AlvoVik.BasicCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.ib.factory.EncryptedStringParam;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyMainModel;
import com.ib.utils.NamedRunnable;

import control.Control;

import java.util.concurrent.atomic.AtomicReference;

public class IbKeySIdEnableUserModel extends IbKeyBaseTransactionModel {

    /**
     * Registered type key, also returned as the log prefix.
     */
    public static final String TYPE = registerType("SID");

    /**
     * Holds at most one undelivered result: the key callback sets it and getAndSet consumes it, so
     * a given result reaches the callback at most once.
     */
    public final AtomicReference<ActionResult> m_activationResult = new AtomicReference<ActionResult>();

    public IbKeySIdEnableUserModelCallback m_callback;

    public IbKeySIdEnableUserModel(IbKeyMainModel mainModel, String transactionId) {
        super(mainModel, transactionId);
    }


    public interface IbKeySIdEnableUserModelCallback {
        void onActivationResult(ActionResult actionResult);
    }

    public final void notifyActivationCallback() {
        if (m_callback != null) {
            // getAndSet empties the slot, so a later call hands null to the callback unless a new
            // result has arrived in the meantime; callbacks must accept null.
            m_callback.onActivationResult(m_activationResult.getAndSet(null));
        } else if (m_activationResult.get() != null) {
            // The result is kept rather than dropped, so a callback registered later still
            // receives it.
            LOG.log("notifyActivationCallback() with non null result is skipped due to missing listener" + transactionId());
        }
    }

    public void setActivationCallback(IbKeySIdEnableUserModelCallback activationCallback) {
        m_callback = activationCallback;
        // Delivers any result that finished before this listener was attached.
        notifyActivationCallback();
    }

    public boolean activate(final EncryptedStringParam pin, final String sessionId) {
        start();
        return startAction(new ActivationAction(ibKey(), pin, sessionId));
    }

    @Override
    public String logPrefix() {
        return TYPE;
    }

    public class ActivationAction extends BaseIbKeyAction2 {

        public final EncryptedStringParam m_pin;
        public final String m_sessionId;

        public ActivationAction(IBKey ibKey,
                                EncryptedStringParam pin,
                                String sessionId) {
            super("sessionId.ActivationAction", ibKey, IbKeySIdEnableUserModel.this);
            m_pin = pin;
            m_sessionId = sessionId;
        }

        @Override
        public NamedRunnable notifyTask() {
            return new NamedRunnable("sessionId.ActivationAction notify") {
                @Override
                public void run() {
                    notifyActivationCallback();
                }
            };
        }

        @Override
        public void run(IBKey ibKey) {
            // Read once, so the log line and the branch below agree.
            final boolean firstUser = firstUser();
            LOG.log("sessionId.ActivationAction started; firstUser=" + firstUser, true);
            BasicCallback basicCallback = new BasicCallback() {
                @Override
                public void success() {
                    LOG.log("sessionId.ActivationAction is finished with success", true);
                    // The result is stored and the listener notified before the features refresh
                    // and the PIN report to the server.
                    finishWithResult(new ActionResult());
                    Control.instance().allowedFeatures().notifyUpdate();
                    reportToServerImmediately(m_pin.get(), LOG);
                }

                @Override
                public void fail(KeyCallbackError keyCallbackError) {
                    LOG.log("sessionId.ActivationAction is finished with failure", true);
                    finishWithResult(new ActionResult(keyCallbackError));
                }

                private void finishWithResult(ActionResult actionResult) {
                    m_activationResult.set(actionResult);
                    notifyListener();
                }
            };

            // A first user activates the key with the session ID; otherwise the user is added as
            // an additional user. Both paths report through the same callback.
            if (firstUser) {
                ibKey.activateWithQRCode(moreLogs(), m_sessionId, m_pin.get(), basicCallback);
            } else {
                ibKey.additionalUserWithQRCode(moreLogs(), m_sessionId, m_pin.get(), basicCallback);
            }
        }
    }
}
