/*
 * Wraps one IBKey passcode generation as a background action. The constructor wraps the PIN and
 * challenge in EncryptedStringParam holders, and run() calls the library's generate(). The library
 * callback stores a GeneratePasscodeActionResult in an atomic slot and calls notifyListener(). The
 * notify task later takes that result out of the slot and hands it to the owner's
 * notifyChallengeResult. On success, the owner is also asked to report to the server, unless the
 * library expects seamless password submission.
 */
package com.ib.ibkey.model.challenge;

import AlvoVik.IBKey;
import AlvoVik.IIBKeyGeneratePasscodeCallback;
import AlvoVik.KeyCallbackError;

import com.ib.factory.EncryptedStringParam;
import com.ib.factory.NamedLogger;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyMainModel;
import com.ib.utils.NamedRunnable;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Generate the passcode for a given challenge.
 */
public class GeneratePasscodeAction extends IbKeyBaseTransactionModel.BaseIbKeyAction {

    public final IGeneratePasscodeActionCallback m_callback;

    public final EncryptedStringParam m_challenge;
    public final EncryptedStringParam m_pin;

    /**
     * Passed straight through as the second argument of IBKey.generate; nothing else in this class
     * reads it.
     */
    public final boolean m_fakePasscode;

    public final NamedLogger LOG;


    ///////////////// results /////////////////////////////

    public AtomicReference<GeneratePasscodeActionResult> m_challengeResult = new AtomicReference<>();   // ref to keep ownership of the result reference



    public interface IGeneratePasscodeActionCallback extends IbKeyBaseTransactionModel.IReportToServerOnSuccessCallback {
        String getLogPrefix();
        void notifyChallengeResult(GeneratePasscodeActionResult result);
    }


    /**
     * The callback must be non-null, because its log prefix is read here; a null challenge is
     * stored as an empty string, while the PIN is wrapped as given.
     */
    public GeneratePasscodeAction(IBKey IBKey, String pin, String challengeDigits, boolean fakePasscode, IGeneratePasscodeActionCallback callback) {
        super("GeneratePasscodeAction", IBKey);
        m_callback = callback;
        m_challenge = new EncryptedStringParam(challengeDigits == null ? "" : challengeDigits);
        m_pin = new EncryptedStringParam(pin);
        m_fakePasscode = fakePasscode;
        LOG = new NamedLogger(callback.getLogPrefix() + " IBK:");
    }

    /**
     * getAndSet(null) hands the stored result to the owner and empties the slot, so a second run
     * of this task delivers null instead of repeating the result.
     */
    @Override public final NamedRunnable notifyTask() {
        return new NamedRunnable("GeneratePasscodeAction notify") {
            @Override public void run() {
                m_callback.notifyChallengeResult(m_challengeResult.getAndSet(null));
            }
        };
    }

    public void run(IBKey lib) {
        lib.generate(IbKeyMainModel.moreLogs(), m_fakePasscode , m_pin.get(), m_challenge.get(), null, new IIBKeyGeneratePasscodeCallback() {
            public void success( String passcode, boolean expectSeamlessPasswordSubmission) {
                LOG.log("***generate() success!", true);
                // The result is stored and the listener signalled before the server report, so
                // reporting only happens once the passcode is already available to the owner.
                notifyChallengeResult(new GeneratePasscodeActionResult(passcode));
                // report to server only when no seamless password submission is expected
                if (!expectSeamlessPasswordSubmission)
                    m_callback.reportToServer(m_pin.get());
            }

            public void fail( KeyCallbackError error) {
                LOG.err("***generate() fail: " + error);
                notifyChallengeResult(new GeneratePasscodeActionResult(error));
            }

            // Shared by success and fail: overwrites the slot with the latest result, then calls
            // the inherited notifyListener.
            public void notifyChallengeResult(GeneratePasscodeActionResult res) {
                m_challengeResult.set(res);
                notifyListener();
            }
        });
    }


    /**
     * Holds either a passcode or an error; the error constructor leaves m_passcode null, so
     * getPasscode must only be called on a result built from a passcode.
     */
    public static class GeneratePasscodeActionResult extends IbKeyBaseTransactionModel.ActionResult {
        public final EncryptedStringParam m_passcode;

        public String getPasscode() {
            return m_passcode.get();
        }

        public GeneratePasscodeActionResult(String passcode) {
            m_passcode = new EncryptedStringParam(passcode);
        }

        public GeneratePasscodeActionResult(KeyCallbackError error) {
            super(error);
            m_passcode = null;
        }

        public EncryptedStringParam getEncryptedPasscode() {
            return m_passcode;
        }

    }

}
