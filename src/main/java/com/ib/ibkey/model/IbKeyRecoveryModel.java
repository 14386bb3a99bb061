/*
 * Shared recovery flow for enable-user models: loginUser runs a StartRecoveryAction and activate
 * runs a FinishRecoveryAction, each calling IB Key with credentials held in EncryptedStringParam
 * fields. Each action's callback stores its ActionResult in an AtomicReference and calls
 * notifyListener. The action's notify task then forwards that result to the registered listener. A
 * listener registered later still receives a stored result, and getAndSet clears it once
 * delivered. Subclasses choose the start call and supply the finish action.
 */
package com.ib.ibkey.model;

import AlvoVik.BasicBinaryCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import com.ib.factory.EncryptedStringParam;
import com.ib.ibkey.model.enableuser.IIbKeyBaseEnableUserCallback;
import com.ib.utils.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

public abstract class IbKeyRecoveryModel extends IbKeyBaseEnableUserModel {
    /**
     * Assigned only while the model is not deactivated; each notify method reads it once into a
     * local.
     */
    public IIbKeyBaseEnableUserCallback m_enableUserListener;
    /**
     * Holds a start result until a listener takes it; null means nothing pending or already
     * delivered.
     */
    public final AtomicReference m_startRecoveryResult = new AtomicReference();
    public final AtomicReference m_finishRecoveryResult = new AtomicReference();

    public abstract StartRecoveryAction createStartRecoveryAction(String userName, String password);
    public abstract FinishRecoveryAction createFinishRecoveryAction(IBKey ibKey, String activationCode, String pin);

    public IbKeyRecoveryModel(IbKeyMainModel mainModel, String transactionId) {
        super(mainModel, transactionId);
    }

    @Override public void loginUser(String userName, String password) {
        // Marks the model started before the start action is launched.
        start(); //to mark started
        createStartRecoveryAction(userName, password).start();
    }

    @Override public void setEnableUserListener(IIbKeyBaseEnableUserCallback listener) {
        if (deactivated()) {
            LOG.err("Attempt to register to deactivated model!" + transactionId());
        } else {
            m_enableUserListener = listener;
            // A new listener at once gets any stored results; registering null only clears the
            // field and leaves stored results in place.
            if (listener != null) {
                //invoke callbacks immediately
                notifyStartRecoveryResult();
                notifyFinishRecoveryResult();
            }
        }
    }

    @Override public void activate(String activationCode, String pin) {
        createFinishRecoveryAction(ibKey(), activationCode, pin).start();
    }

    public final void notifyStartRecoveryResult() {
        final IIbKeyBaseEnableUserCallback listener = m_enableUserListener;
        if (listener != null) {
            // getAndSet hands the result over once; with nothing pending the listener receives
            // null.
            listener.onLogin((ActionResult) m_startRecoveryResult.getAndSet(null));
        } else if (m_startRecoveryResult.get() != null) {
            LOG.log("StartRecovery result notification skipped due to missing listener." + transactionId(), true);
        }
    }

    public final void notifyFinishRecoveryResult() {
        final IIbKeyBaseEnableUserCallback listener = m_enableUserListener;
        if (listener != null) {
            listener.onActivateResult((ActionResult) m_finishRecoveryResult.getAndSet(null));
        } else if (m_finishRecoveryResult.get() != null) {
            LOG.log("FinishRecovery result notification skipped due to missing listener." + transactionId(), true);
        }
    }

    /**
     * Lets subclasses choose which IB Key start call runs while the action, logging and result
     * handling stay shared.
     */
    public interface StartRecoveryWorker {
        void startRecovery(IBKey ibKey, String userName, String password, BasicBinaryCallback callback);
    }

    public class StartRecoveryAction extends BaseIbKeyAction {
        /**
         * Credentials stay wrapped in these params until run reads them.
         */
        public final EncryptedStringParam m_userName = new EncryptedStringParam();
        public final EncryptedStringParam m_password = new EncryptedStringParam();
        public final StartRecoveryWorker m_worker;

        public StartRecoveryAction(IBKey ibKey, StartRecoveryWorker worker, String userName, String password) {
            super("StartRecoveryAction", ibKey);
            m_worker = worker;
            m_userName.set(userName);
            m_password.set(password);
        }

        /**
         * Final, so every start action notifies through notifyStartRecoveryResult.
         */
        @Override public final NamedRunnable notifyTask() {
            return new NamedRunnable("StartRecoveryAction notify") {
                @Override public void run() {
                    notifyStartRecoveryResult();
                }
            };
        }

        @Override public void run(IBKey ibKey) {
            LOG.log("StartRecoveryAction started", true);
            final String userName = m_userName.get();
            final String password = m_password.get();

            m_worker.startRecovery(ibKey, userName, password, new BasicBinaryCallback() {
                @Override public void success(boolean result) {
                    LOG.log("startRecovery.success() result=" + result, true);
                    // Success stores an empty ActionResult whatever the boolean result is; failure
                    // stores a LoginUserActionResult wrapping the error.
                    m_startRecoveryResult.set(new ActionResult());
                    notifyListener();
                }

                @Override public void fail(KeyCallbackError error) {
                    LOG.err("startRecovery fail: " + error);
                    m_startRecoveryResult.set(new IbKeyEnableUserModel.LoginUserActionResult(error));
                    notifyListener();
                }
            });
        }
    }

    public abstract class FinishRecoveryAction extends BaseIbKeyAction {
        public final EncryptedStringParam m_activationCode = new EncryptedStringParam();
        public final EncryptedStringParam m_pin = new EncryptedStringParam();

        public FinishRecoveryAction(IBKey ibKey, String activationCode, String pin) {
            super("FinishRecoveryAction", ibKey);
            m_activationCode.set(activationCode);
            m_pin.set(pin);
        }

        @Override public final NamedRunnable notifyTask() {
            return new NamedRunnable("FinishRecoveryAction notify") {
                @Override public void run() {
                    notifyFinishRecoveryResult();
                }
            };
        }

        @Override public void run(IBKey ibKey) {
            LOG.log("FinishRecoveryAction started", true);
            final String activationCode = m_activationCode.get();
            final String pin = m_pin.get();

            ibKey.finishRecovery(moreLogs(), activationCode, pin, new BasicBinaryCallback() {
                @Override public void success(boolean result) {
                    LOG.log("finishRecovery.success() result=" + result, true);
                    // onSuccess runs before the result is stored and the listener notified; the
                    // PIN is reported to the server only after that.
                    onSuccess();
                    finishWithResult(new ActionResult());

                    // Re-reads the PIN from its param rather than using the local pin.
                    reportToServerImmediately(m_pin.get(), LOG);
                }

                @Override public void fail(KeyCallbackError error) {
                    LOG.err("finishRecovery fail: " + error);
                    finishWithResult(new IbKeyEnableUserModel.LoginUserActionResult(error));
                }

                private void finishWithResult(ActionResult result) {
                    m_finishRecoveryResult.set(result);
                    notifyListener();
                }
            });
        }
    }
}
