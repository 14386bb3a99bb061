/*
 * Drives a password retrieval in three steps against the IBKey library and reports each outcome to
 * one IIbKeyNewPasswordListener. requestChallenge sends a session id through initDataRead and
 * yields a RequestChallengeResult; generate runs a GeneratePasscodeAction with a pin and challenge
 * and routes its result to notifyChallengeResult; requestPassword sends the passcode through
 * completeDataRead and yields a RequestPasswordResult holding the new password. Each result is
 * parked until a listener is present and then delivered once. Delivering a successful password
 * starts a five-minute PasswordCountDownTimer whose expiry tells the listener to clear the
 * password.
 */
package com.ib.ibkey.model;

import AlvoVik.DataDeliveryCompleteCallback;
import AlvoVik.DataDeliveryCompleteResponse;
import AlvoVik.DataDeliveryInitCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;

import android.os.CountDownTimer;

import com.ib.factory.EncryptedStringParam;
import com.ib.factory.IbKeyModuleBridge;
import com.ib.factory.ParcelableEncryptedString;
import com.ib.ibkey.model.challenge.GeneratePasscodeAction;
import com.ib.utils.NamedRunnable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class IbKeyNewPasswordModel extends IbKeyBaseTransactionModel {

    public static String TYPE = registerType("NPWD");
    /**
     * Five minutes, 300000 ms, counted from when a successful password is handed to a listener,
     * not from when it arrived.
     */
    public final static long PASSWORD_VISIBILITY_TIME = TimeUnit.MINUTES.toMillis(5);

    public final AtomicReference m_requestChallengeResult = new AtomicReference();
    public final AtomicReference m_requestPasswordResult = new AtomicReference();
    /**
     * At most one timer exists: startTimer and destroy both cancel the current one first.
     */
    public CountDownTimer m_timer;
    public IIbKeyNewPasswordListener m_listener;
    /**
     * Set once the visibility timer expires; stays true until a new timer starts, so every later
     * listener registration is told to clear the password.
     */
    public boolean m_clearPassword;
    /**
     * Pending passcode result kept in a plain field; set on every notifyChallengeResult call and
     * cleared only after delivery.
     */
    public GeneratePasscodeAction.GeneratePasscodeActionResult m_challengeResult;

    public IbKeyNewPasswordModel(IbKeyMainModel mainModel, String transactionId) {
        super(mainModel, transactionId);
    }

    public interface IIbKeyNewPasswordListener {
        void onRequestChallengeResult(RequestChallengeResult result);

        void onGeneratePasscodeResult(GeneratePasscodeAction.GeneratePasscodeActionResult result);

        void onRequestPasswordResult(RequestPasswordResult result);

        void clearPassword();
    }

    @Override
    public void destroy() {
        // Cancelling before super.destroy stops a pending onFinish from notifying the listener
        // after the model is destroyed.
        cancelTimer();
        super.destroy();
    }

    public final void cancelTimer() {
        if (m_timer != null) {
            m_timer.cancel();
            m_timer = null;
        }
    }

    /**
     * Resetting m_clearPassword to false keeps an earlier expiry from clearing a fresh password;
     * the interval equals the total, so the timer acts as a single delay.
     */
    public final void startTimer(long millisInFuture) {
        cancelTimer();
        m_clearPassword = false;
        m_timer = new PasswordCountDownTimer(millisInFuture, millisInFuture);
        m_timer.start();
    }

    /**
     * Register listener for generating passcode result notification.
     */
    public void setNewPasswordListener(IIbKeyNewPasswordListener listener) {
        // A deactivated model refuses registration and keeps its previous listener.
        if (deactivated()) {
            LOG.err("Attempt to register to deactivated model!" + transactionId());
            return;
        }

        m_listener = listener;

        if (m_listener != null) {
            // Order matters: notifyRequestPasswordResult runs before notifyClearPassword, so when
            // a pending password is delivered, startTimer resets m_clearPassword first and the new
            // password is not cleared at once. Each call may hand the listener null when nothing
            // is pending.
            notifyChallengeResult(m_challengeResult);
            notifyRequestChallengeResult();
            notifyRequestPasswordResult();
            notifyClearPassword();
        }
    }

    /**
     * Send request to get challenge for the given session.
     */
    public void requestChallenge(String sessionId) {
        // Only requestChallenge calls start(); generate and requestPassword launch their actions
        // directly.
        start();

        new RequestChallengeAction(ibKey(), sessionId).start();
    }

    public void generate(String pin, String challenge) {
        // The callback supplies this model's log prefix, reports the pin through
        // reportToServerOnModelDestroy, and forwards passcode results to the outer
        // notifyChallengeResult.
        new GeneratePasscodeAction(ibKey(), pin, challenge, false, new GeneratePasscodeAction.IGeneratePasscodeActionCallback() {

            @Override
            public String getLogPrefix() {
                return logPrefix();
            }

            @Override
            public void reportToServer(String pin) {
                reportToServerOnModelDestroy(pin, false);
            }

            @Override
            public void notifyChallengeResult(final GeneratePasscodeAction.GeneratePasscodeActionResult result) {
                // The qualified call is needed: an unqualified notifyChallengeResult here would
                // call this callback method itself and recurse.
                IbKeyNewPasswordModel.this.notifyChallengeResult(result);
            }
        }).start();
    }

    public void requestPassword(EncryptedStringParam passcode) {
        new RequestPasswordAction(ibKey(), passcode).start();
    }

    public class RequestChallengeResult extends ActionResult {

        public final EncryptedStringParam m_challenge;
        public final String m_msgType;

        public RequestChallengeResult(KeyCallbackError error) {
            super(error);
            m_challenge = null;
            m_msgType = null;
        }

        public RequestChallengeResult(String challenge, String msgType) {
            m_challenge = new EncryptedStringParam(challenge);
            m_msgType = msgType;
        }

        /**
         * Valid only on a success result; the error constructor leaves m_challenge null.
         */
        public String getChallenge() {
            return m_challenge.get();
        }
    }

    public class RequestPasswordResult extends ActionResult {

        public final ParcelableEncryptedString m_password;

        public RequestPasswordResult(KeyCallbackError error) {
            super(error);
            m_password = null;
        }

        public RequestPasswordResult(String password) {
            // The password from the library is wrapped in a ParcelableEncryptedString when the
            // result is built.
            m_password = new ParcelableEncryptedString(password);
        }

        public ParcelableEncryptedString getPassword() {
            return m_password;
        }
    }

    /**
     * Action which sends the passcode and gets the password as a result.
     */
    public class RequestPasswordAction extends BaseIbKeyAction {

        public final EncryptedStringParam m_passcode;

        public RequestPasswordAction(final IBKey IBKey, EncryptedStringParam passcode) {
            super("RequestPasswordAction", IBKey);
            this.m_passcode = passcode;
        }

        @Override
        public final NamedRunnable notifyTask() {
            return new NamedRunnable("RequestPasswordAction notify") {
                @Override
                public void run() {
                    notifyRequestPasswordResult();
                }
            };
        }

        @Override
        public void run(IBKey ibKey) {
            LOG.log("RequestPasswordAction started", true);

            DataDeliveryCompleteCallback callback = new DataDeliveryCompleteCallback() {
                @Override
                public void fail(KeyCallbackError keyCallbackError) {
                    LOG.err("***RequestPasswordAction fail*** error: " + keyCallbackError);
                    m_requestPasswordResult.set(new RequestPasswordResult(keyCallbackError));
                    notifyListener();
                }

                @Override
                public void success(DataDeliveryCompleteResponse dataDeliveryCompleteResponse) {
                    LOG.log("***RequestPasswordAction success", true);
                    // The result is stored before notifyListener so notifyRequestPasswordResult,
                    // reached through the notify task, can take it.
                    m_requestPasswordResult.set(new RequestPasswordResult(dataDeliveryCompleteResponse.newPassword));
                    notifyListener();
                }
            };

            ibKey.completeDataRead(IbKeyModuleBridge.factoryImpl().extLogEnabled(), m_passcode.get(), callback);
        }
    }

    /**
     * Action which sends the session id and gets the challenge as a result.
     */
    public class RequestChallengeAction extends BaseIbKeyAction {

        public final String m_sessionId;

        public RequestChallengeAction(IBKey ibKey, String sessionId) {
            super("RequestChallengeAction", ibKey);
            this.m_sessionId = sessionId;
        }

        @Override
        public final NamedRunnable notifyTask() {
            return new NamedRunnable("RequestChallengeAction notify") {
                @Override
                public void run() {
                    notifyRequestChallengeResult();
                }
            };
        }

        @Override
        public void run(IBKey ibKey) {
            LOG.log("RequestChallengeAction started; sessionId = " + m_sessionId, true);

            DataDeliveryInitCallback callback = new DataDeliveryInitCallback() {
                @Override
                public void fail(KeyCallbackError keyCallbackError) {
                    LOG.err("***RequestChallengeAction fail*** error: " + keyCallbackError);
                    m_requestChallengeResult.set(new RequestChallengeResult(keyCallbackError));
                    notifyListener();
                }

                @Override
                public void success(String challenge, String msgType) {
                    LOG.log("***RequestChallengeAction success", true);
                    // msgType is kept as a plain String, while the challenge goes into an
                    // EncryptedStringParam.
                    m_requestChallengeResult.set(new RequestChallengeResult(challenge, msgType));
                    notifyListener();
                }
            };

            ibKey.initDataRead(IbKeyModuleBridge.factoryImpl().extLogEnabled(), m_sessionId, callback);
        }
    }

    public final void notifyChallengeResult(GeneratePasscodeAction.GeneratePasscodeActionResult result) {
        // Stored first, so with no listener it waits for setNewPasswordListener; a later call
        // while still unregistered overwrites it, even with null.
        m_challengeResult = result;
        IIbKeyNewPasswordListener listener = m_listener;
        if (listener != null) {
            listener.onGeneratePasscodeResult(result);
            // Cleared only after the listener returns, so a listener that throws leaves the result
            // pending.
            m_challengeResult = null;
        } else if (result != null) {
            LOG.log("notifyChallengeResult notification skipped due to missing listener." + transactionId(), true);
        }
    }

    public final void notifyRequestChallengeResult() {
        IIbKeyNewPasswordListener listener = m_listener;
        if (listener != null) {
            listener.onRequestChallengeResult((RequestChallengeResult) m_requestChallengeResult.getAndSet(null));
        } else if (m_requestChallengeResult.get() != null) {
            LOG.log("notifyRequestChallengeResult notification skipped due to missing listener." + transactionId(), true);
        }
    }

    public final void notifyRequestPasswordResult() {
        IIbKeyNewPasswordListener listener = m_listener;
        if (listener != null) {
            RequestPasswordResult result = (RequestPasswordResult) m_requestPasswordResult.getAndSet(null);
            // The timer starts only when a non-error password is delivered. Example: a password
            // arrives with no listener and a listener registers ten minutes later; it gets five
            // minutes from registration, so clearPassword fires fifteen minutes after arrival.
            if (result != null && !result.isError()) {
                startTimer(PASSWORD_VISIBILITY_TIME);
            }
            listener.onRequestPasswordResult(result);
        } else if (m_requestPasswordResult.get() != null) {
            LOG.log("notifyRequestPasswordResult notification skipped due to missing listener." + transactionId(), true);
        }
    }

    /**
     * Runs from onFinish on expiry and on every registration; it sends nothing until the timer has
     * expired.
     */
    public final void notifyClearPassword() {
        IIbKeyNewPasswordListener listener = m_listener;
        if (listener != null) {
            if (m_clearPassword) {
                listener.clearPassword();
            }
        } else if (m_clearPassword) {
            LOG.log("notifyClearPassword notification skipped due to missing listener." + transactionId(), true);
        }
    }

    @Override
    public String logPrefix() {
        return TYPE;
    }

    public class PasswordCountDownTimer extends CountDownTimer {

        public PasswordCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Empty: only expiry has an effect.
         */
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // The flag is set before notifying so that, if no listener is registered, the next
            // setNewPasswordListener still delivers clearPassword.
            m_clearPassword = true;
            notifyClearPassword();
        }
    }
}
