/*
 * Drives an IBKey challenge transaction: generating a passcode for a challenge, and a two-step
 * seamless flow in which startSeamless checks an incoming challenge and finishSeamless submits a
 * passcode. Each operation runs as a background action. Its library callback parks the result in a
 * field of this model and calls notifyListener, and the action's notify task then delivers that
 * result to the IIbKeyChallengeCallback through the notify methods. When no callback is set,
 * results stay in those fields and setChallengeCallback replays them once a listener attaches;
 * each is cleared as it is delivered. A verified seamless challenge is kept in m_seamlessChallenge
 * and read through getSeamlessChallenge.
 */
package com.ib.ibkey.model.challenge;

import AlvoVik.BasicBinaryCallback;
import AlvoVik.IBKey;
import AlvoVik.KeyCallbackError;
import AlvoVik.StartSeamlessCallback;

import android.text.TextUtils;

import com.ib.factory.EncryptedStringParam;
import com.ib.ibkey.model.IbKeyBaseTransactionModel;
import com.ib.ibkey.model.IbKeyMainModel;
import com.ib.ibkey.model.challenge.GeneratePasscodeAction.GeneratePasscodeActionResult;
import com.ib.utils.NamedRunnable;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class IbKeyChallengeModel extends IbKeyBaseTransactionModel {
    /**
     * Registered once when the class loads and returned by logPrefix as this model's log prefix.
     */
    public static final String TYPE = registerType("CH");

    /**
     * Last passcode result waiting for a listener; it is cleared as soon as a listener receives it
     * and otherwise kept for replay in setChallengeCallback.
     */
    public GeneratePasscodeActionResult m_challengeResult;
    public IIbKeyChallengeCallback m_challengeCallback;

    /**
     * Written from the seamless actions' library callbacks and emptied with getAndSet(null) on
     * delivery, so each stored result reaches the listener at most once.
     */
    public AtomicReference<StartSeamlessResult> m_startSeamlessResult = new AtomicReference<>();
    public AtomicReference<ActionResult> m_finishSeamlessResult = new AtomicReference<>();

    public EncryptedStringParam m_seamlessChallenge;   // non null only if verified and startSeamless validated OK.

    public IbKeyChallengeModel(IbKeyMainModel mainModel, String domain) {
        super(mainModel, domain);
    }

    /**
     * Returns null until a seamless start has stored a challenge; nothing in this class clears it,
     * so a later failed start leaves the previous challenge in place.
     */
    public String getSeamlessChallenge() {
        return m_seamlessChallenge != null ? m_seamlessChallenge.get() : null;
    }

    public boolean verifyChallenge( String challengeDigits, String verifier) {
        return ibKey().verifyChallenge( moreLogs(), challengeDigits, verifier);
    }

    public void setChallengeCallback(IIbKeyChallengeCallback p) {
        LOG.debug("setChallengeCallback callback=" + p);
        m_challengeCallback = p;
        if (p != null) {
            // Replays anything that arrived while no listener was set; when nothing is pending,
            // the new listener still gets a call with null from each of the three notify methods.
            notifyChallengeResult( m_challengeResult);
            // so here, if we have 1 or more of these seamless events,
            // we could end up triggering up to 3 different notifications,
            // which more or less means multiple UI refreshes, etc. but not sure this is a huge problem for those possibly relatively rare events...
            notifyStartSeamlessResult();
            notifyFinishSeamlessResult();
        }
    }

    /**
     * Calls start() on the model, then launches a GeneratePasscodeAction whose callback routes the
     * log prefix, server reporting and results back to this model, with true as its fakePasscode
     * flag.
     */
    public void generate( String pin, String challengeDigits) {
        start();
        new GeneratePasscodeAction( ibKey(), pin, challengeDigits,true, new GeneratePasscodeAction.IGeneratePasscodeActionCallback() {

            public String getLogPrefix() {
                return logPrefix();
            }

            public void reportToServer( String username) {
                reportToServerIfNeeded( username, LOG);
            }

            public void notifyChallengeResult(GeneratePasscodeActionResult result) {
                IbKeyChallengeModel.this.notifyChallengeResult(result);
            }
        	
        }).start();
    }

    /**
     * With a listener, the result is delivered and the field reset to null; without one, it stays
     * stored for setChallengeCallback, and only a non-null result is logged as skipped.
     */
    private void notifyChallengeResult(GeneratePasscodeActionResult result) {
        m_challengeResult = result;
        if (m_challengeCallback != null) {
            m_challengeCallback.onChallengeResult( result);
            m_challengeResult = null;
        } else if (result != null) {
            LOG.log("notifyChallengeResult notification skipped due to missing listener." + transactionId(), true);
        }
    }

    public final void notifyStartSeamlessResult() {
        if (m_challengeCallback != null) {
            m_challengeCallback.onStartSeamlessResult(m_startSeamlessResult.getAndSet(null));
        } else if (m_startSeamlessResult.get() != null) {
            LOG.log("notifyStartSeamlessResult notification skipped due to missing listener." + transactionId(), true);
        }
    }

    public final void notifyFinishSeamlessResult() {
        if (m_challengeCallback != null) {
            ActionResult result = m_finishSeamlessResult.getAndSet(null);
            // Only a successful finish records the seamless-passed timestamp, and only when a
            // listener takes the result, so a result stored with no listener records it later on
            // replay.
            if (result != null && !result.isError())
                moduleFactory().setSeamlessPassedTimestamp();
            m_challengeCallback.onFinishSeamlessResult(result);
        } else if (m_finishSeamlessResult.get() != null) {
            LOG.log("notifyFinishSeamlessResult notification skipped due to missing listener." + transactionId(), true);
        }
    }

    /**
     * timeStamp is the arrival time in milliseconds, turned into a Date when the action calls the
     * library.
     */
    public void startSeamless(String authUrl, long timeStamp) {
        new StartSeamlessAction( ibKey(), authUrl, timeStamp).start();
    }

    public void finishSeamless( String pin) {
        new FinishSeamlessAction( ibKey(), pin).start();
    }

    @Override
    public String logPrefix() {
        return TYPE;
    }

    public static class StartSeamlessResult extends ActionResult {
        public final boolean m_ignoreSeamless;

        public StartSeamlessResult() {
            this( false);
        }

        public StartSeamlessResult(boolean ignoreSeamless) {
            m_ignoreSeamless = ignoreSeamless;
        }

        public StartSeamlessResult(KeyCallbackError error) {
            super( error);
            m_ignoreSeamless = false;
        }

        public boolean isIgnoreSeamless() {
            return m_ignoreSeamless;
        }
    }

    /**
     * Static, so it applies to every model: when true, a failed startSeamless is reported as a
     * success and a fixed challenge is stored.
     */
    public static boolean s_simulateSeamlessOk = false;

    // StartSeamlessAction - in bg.
    public class StartSeamlessAction extends IbKeyBaseTransactionModel.BaseIbKeyAction {

        public final EncryptedStringParam m_seamlessAuthUrl;
        public final long m_arrivalTime;

        public StartSeamlessAction( IBKey lib, String seamlessAuthUrl, long arrivalTime) {
            super("StartSeamlessAction", lib);
            m_seamlessAuthUrl = new EncryptedStringParam(seamlessAuthUrl);
            m_arrivalTime = arrivalTime;
        }

        @Override public NamedRunnable notifyTask() {
            return new NamedRunnable("StartSeamlessAction notify") {
                @Override public void run() {
                    notifyStartSeamlessResult();
                }
            };
        }

        @Override public void run( IBKey lib) {
            lib.startSeamless( moduleFactory().extLogEnabled(), m_seamlessAuthUrl.get(), new Date(m_arrivalTime), new StartSeamlessCallback() {

                // In this branch the values are only logged; no result is stored and
                // notifyListener is not called, so the listener gets no start notification from
                // it.
                public void mobileTWS( String challengeDigits, String twsRegistrationCallbackUrl, String verifier, boolean confirmIbKeyChangeEnabled) {
                    LOG.log( "***startSeamless.mobileTWS() challenge=" + challengeDigits + "; twsCallback=" + twsRegistrationCallbackUrl + "; verifier=" + verifier + "; chgDevEnabled=" + confirmIbKeyChangeEnabled, true);
                }

                public void outsideSeamless( String challengeDigits, String verifier) {
                    LOG.log( "***startSeamless.outsideSeamless() challenge=" + challengeDigits + "; verifier=" + verifier, true);

                    // ignore a seamless request that repeats the last SDSA challenge
                    String sdsaChallenge = moduleFactory().lastSdsaChallenge();
                    // A null or empty last SDSA challenge skips the repeat check.
                    if (!TextUtils.isEmpty( sdsaChallenge)) {
                        // Spaces are removed before comparing, so a stored "123 456" matches an
                        // incoming "123456".
                        sdsaChallenge = sdsaChallenge.replace(" ", "");
                        if (TextUtils.equals( challengeDigits, sdsaChallenge)) {
                            LOG.warning(" lastSdsaChallenge=" + sdsaChallenge + "; challenge=" + challengeDigits + "; ignoring seamless attempt");
                            // The ignore flag tells the listener to drop this attempt;
                            // m_seamlessChallenge is not updated in this case.
                            notifyStartSeamlessResult(new StartSeamlessResult(true));
                            return;
                        }
                    }

                    // A challenge that fails verification produces an error result and leaves any
                    // earlier m_seamlessChallenge unchanged.
                    if (!verifyChallenge( challengeDigits, verifier)) {
                        LOG.err("verifyChallenge failed");
                        notifyStartSeamlessResult( new StartSeamlessResult( KeyCallbackError.ERROR));
                        return;
                    }

                    // Set before the listener is notified, so the notify task sees the new challenge.
                    m_seamlessChallenge = new EncryptedStringParam(challengeDigits);

                    // notify
                    notifyStartSeamlessResult( new StartSeamlessResult());
                }

                public void fail( KeyCallbackError error) {
                    LOG.err("***startSeamless.fail(): " + error);
                    if (s_simulateSeamlessOk) {
                        LOG.err("SIMULATING success startSeamless.");
                        m_seamlessChallenge = new EncryptedStringParam("999999");
                        notifyStartSeamlessResult(new StartSeamlessResult());
                    } else {
                        notifyStartSeamlessResult( new StartSeamlessResult( error));
                    }
                }

                // Writes into the model's slot, not the action, so the model's
                // notifyStartSeamlessResult, reached through this action's notify task, can
                // deliver it or keep it for replay.
                public void notifyStartSeamlessResult(StartSeamlessResult result) {
                    IbKeyChallengeModel.this.m_startSeamlessResult.set(result);
                    notifyListener();
                }
            });
        }
    }

    // FinishSeamlessAction - in bg.
    public class FinishSeamlessAction extends IbKeyBaseTransactionModel.BaseIbKeyAction {

        public final EncryptedStringParam m_passcode;

        public FinishSeamlessAction(IBKey lib, String passcode) {
            super("FinishSeamlessAction", lib);
            m_passcode = new EncryptedStringParam(passcode);
        }

        @Override public NamedRunnable notifyTask() {
            return new NamedRunnable("FinishSeamlessAction notify") {
                @Override public void run() {
                    notifyFinishSeamlessResult();
                }
            };
        }

        /**
         * Passes the passcode to the library's outside-source finish; both success and failure end
         * in the model's finish slot.
         */
        @Override public void run(IBKey lib) {
            lib.finishSeamlessOutsideSource( moduleFactory().extLogEnabled(), m_passcode.get(), new BasicBinaryCallback() {

                public void success( boolean weChallengedPasscode) {
                    LOG.log( "***finishSeamlessOutsideSource() success!", true);
                    notifyFinishSeamlessResult( new ActionResult());
                }

                public void fail( KeyCallbackError error) {
                    LOG.err("***finishSeamlessOutsideSource() fail: " + error);
                    notifyFinishSeamlessResult( new ActionResult( error));
                }

                public void notifyFinishSeamlessResult(ActionResult result) {
                    IbKeyChallengeModel.this.m_finishSeamlessResult.set(result);
                    notifyListener();
                }

            });
        }
    }
}
