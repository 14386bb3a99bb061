/*
 * Decides whether IB Key recovery can be offered while IB Key is not activated.
 * checkRecoveryIfNeeded starts a RecoveryCheckThread that calls IBKey.checkRecoveryEligibility.
 * That thread's callback writes the shared volatile flags s_recoveryChecked and s_recoveryPossible
 * and notifies a monitor the caller briefly waits on; isRecoveryPossible reads those flags later.
 * Separately, checkUuidChanged records a detected UUID change in the key config, which
 * isUuidRecoveryPossible reports. reset and simulateRecoveryPossible overwrite the eligibility
 * flags directly.
 */
package com.ib.ibkey.model;

import AlvoVik.IBKey;
import AlvoVik.IPlatformAccessor;
import AlvoVik.KeyCallbackError;
import AlvoVik.RecoveryEligibilityCallback;

import com.ib.factory.IKeyConfig;
import com.ib.factory.IbKeyModuleBridge;
import com.ib.factory.NamedLogger;

import java.util.concurrent.TimeUnit;

public abstract class IbKeyRecoveryMigrateManager {
    public static final NamedLogger LOG = new NamedLogger("KeyRMM");

    /**
     * Becomes true once the eligibility callback answers, on success or fail; until then
     * isRecoveryPossible returns false whatever s_recoveryPossible holds.
     */
    public static volatile boolean s_recoveryChecked = false;
    /**
     * Eligibility from the last successful check; the fail callback forces it to false.
     */
    public static volatile boolean s_recoveryPossible = false;
    public static boolean s_canOfferRecovery = true;

    /**
     * Starts the recovery eligibility check when IB Key is not activated and no check was done yet,
     * waiting up to 3 seconds for its result.
     * @return true if a check was started by this call.
     */
    public static boolean checkRecoveryIfNeeded() {
        if (toLog()) {
            LOG.debug("checkRecoveryIfNeeded()");
        }

        final String reason;
        final boolean result;
        // A check runs only when IB Key is not activated and no earlier check has completed;
        // otherwise the method returns false and logs the reason.
        if (!IbKeyBaseTransactionModel.isIbKeyActivated()) {
            if (!s_recoveryChecked) {
                // A fresh monitor for each call, shared only with this call's thread, whose
                // callback notifies it when an answer arrives.
                final Object sync = new Object();
                new RecoveryCheckThread(sync).start();
                synchronized (sync) {
                    try {
                        // The wait is bounded, so after 3000 ms the caller goes on while the
                        // thread keeps running and may set the flags later. For example, with the
                        // simulated 10 s slow check the logged reason is "takes too much time".
                        sync.wait(3000);
                    } catch (InterruptedException ex) {
                        //ignore
                    }

                    if (s_recoveryChecked) {
                        reason = "checkRecoveryEligibility done quickly";
                    } else {
                        reason = "checkRecoveryEligibility takes too much time - ignoring results for now";
                    }
                    // Returns true whenever a check was started, whether or not its answer arrived
                    // within the wait.
                    result = true;
                }
            } else {
                reason = "recoveryChecked";
                result = false;
            }
        } else {
            reason = "ibKeyActivated";
            result = false;
        }

        LOG.log("checkRecoveryIfNeeded - " + reason, true);
        return result;
    }

    public static boolean isRecoveryPossible(boolean isIbKeyActivated) {
        // All three must hold: not activated, a check completed, and that check found eligibility.
        return !isIbKeyActivated && s_recoveryChecked && s_recoveryPossible;
    }

    public static boolean isRecoveryPossible() {
        return isRecoveryPossible(IbKeyBaseTransactionModel.isIbKeyActivated());
    }

    public static IKeyConfig keyConfig() {
        return IbKeyModuleBridge.keyConfigImpl();
    }

    /**
     * Reflects only the config flag set by checkUuidChanged, not the eligibility check.
     */
    public static boolean isUuidRecoveryPossible() {
        return keyConfig().isUuidChanged();
    }

    public static void checkUuidChanged() {
        // Once a change is recorded the probe is skipped; this method only ever sets the flag,
        // never clears it.
        if (!keyConfig().isUuidChanged()) {
            final IPlatformAccessor accessor = IbKeyModuleBridge.factoryImpl().createPlatformAccessor();
            final boolean moreLogs = IbKeyBaseTransactionModel.moreLogs();
            // Only an already activated app is probed for a UUID change; on a change, the declined
            // flag is cleared together with setting the changed flag.
            if (IBKey.isAppActivatedLite(moreLogs, accessor)) {
                if (IbKeyBaseTransactionModel.createIBKeyInstance(accessor).isUuidChanged(moreLogs)) {
                    IbKeyModuleBridge.factoryImpl().log("detected UUID change", true);
                    keyConfig().isUuidChanged(true);
                    keyConfig().ibKeyUuidRecoveryDeclined(false);
                }
            }
        }
    }

    /**
     * Debug output is gated on daily/dev builds or the extended-log config flag.
     */
    public static boolean toLog() {
        return IbKeyModuleBridge.factoryImpl().isDailyOrDev() || keyConfig().extendedLog();
    }

    public static class RecoveryCheckThread extends Thread {
        public final Object m_sync;

        public RecoveryCheckThread(Object sync) {
            super("recovery check");
            m_sync = sync;
        }

        @Override public void run() {
            // Config hook that delays the check by 10 s, longer than the caller's 3 s wait, so the
            // timeout path is taken.
            if (IbKeyModuleBridge.keyConfigImpl().isIbKeySimulateSlowRecoveryCheck()) {
                try {
                    LOG.debug("simulating SlowRecoveryCheck");
                    TimeUnit.SECONDS.sleep(10);
                } catch (InterruptedException e) {
                    //ignore
                }
            }
            final IBKey ibKey = IbKeyBaseTransactionModel.createIBKeyInstance();

            if (toLog()) {
                LOG.debug("checkRecoveryIfNeeded - checkRecoveryEligibility ...");
            }
            ibKey.checkRecoveryEligibility(IbKeyBaseTransactionModel.moreLogs(), new RecoveryEligibilityCallback() {
                @Override public void success(boolean isEligible, boolean isFromStandalone) {
                    LOG.log("***checkRecoveryEligibility.success() eligibility=" + isEligible +
                            ", from Standalone=" + isFromStandalone, true);
                    // Both flags are written and the waiter notified under the caller's monitor,
                    // so a woken caller sees them set together.
                    synchronized (m_sync) {
                        s_recoveryPossible = isEligible;
                        s_recoveryChecked = true;
                        m_sync.notify();
                    }
                }

                @Override public void fail(KeyCallbackError e) {
                    LOG.log("***checkRecoveryEligibility.fail. (" + e.getCode() + ") " + e.getDescription(), true);
                    synchronized (m_sync) {
                        s_recoveryChecked = true;
                        s_recoveryPossible = false;
                        m_sync.notify();
                    }
                }
            });

            // Reads s_recoveryPossible at this moment; the value reflects the answer only if the
            // callback has already run.
            LOG.log("checkRecoveryIfNeeded - DONE; s_recoveryPossible=" + s_recoveryPossible, true);
        }
    }

    /**
     * Forgets any earlier check so the next checkRecoveryIfNeeded call starts a new one while IB
     * Key is not activated.
     */
    public static void reset() {
        s_recoveryChecked = false;
        s_recoveryPossible = false;
    }

    /**
     * Marks a completed, eligible check without calling IB Key, so isRecoveryPossible returns true
     * while not activated.
     */
    public static void simulateRecoveryPossible() {
        s_recoveryChecked = true;
        s_recoveryPossible = true;
    }
}
