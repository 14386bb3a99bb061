/*
 * Waits until both global models and groups/profiles data have arrived through
 * AllocationDataRequestManager, then calls notifyAllAllocationsReceived. subscribe resets two
 * flags, starts a one-second fallback timer and sends the requests. Each reply listener sets its
 * own flag and runs the shared check, which stops the timer and notifies once both flags are set.
 * If no reply comes in time, the timer sets both flags itself on the UI thread, so the subclass is
 * notified anyway. unSubscribe stops the timer and detaches both listeners.
 */
package account;

import com.lannelor.shared.app.BaseTwsPlatform;

import control.Control;

import utils.S;
import utils.Timer;

public abstract class AllocationDataGlobalModelsProfileListener {
    public static Control control() {
        return Control.instance();
    }

    public final String m_logPrefix;

    public AllocationDataGlobalModelsProfileListener(final String logPrefix) {
        m_logPrefix = logPrefix;
    }

    /**
     * The same Runnable instances are passed to request and later to unSubscribe, so the manager
     * can find them again when removing them.
     */
    public final Runnable m_globalModelListener = new Runnable() {
        public void run() {
            m_globalModelsReceived = true;
            checkResponseStateAndStopTimerIfNeeded();
        }

        public String toString() {
            return "AllocationDataGlobalModelsProfileListener.globalModelListener:" + m_logPrefix;
        }
    };
    public final Runnable m_groupsAndProfilesListener = new Runnable() {
        public void run() {
            m_groupsAndProfilesReceived = true;
            checkResponseStateAndStopTimerIfNeeded();
        }

        public String toString() {
            return "AllocationDataGlobalModelsProfileListener.groupsAndProfilesListener:" + m_logPrefix;
        }
    };
    public boolean m_globalModelsReceived;
    public boolean m_groupsAndProfilesReceived;
    public Timer m_allocResponseSnoozer;

    public abstract void notifyAllAllocationsReceived();

    public void subscribe() {
        // The previous subscription's timer is stopped first, so that only one fallback can fire.
        if (m_allocResponseSnoozer != null) {
            m_allocResponseSnoozer.stopTimer();
        }
        m_globalModelsReceived = false;
        m_groupsAndProfilesReceived = false;
        // The timer is created before any request is sent, so a reply that arrives at once finds
        // it and stops it.
        m_allocResponseSnoozer = Timer.runLater("AllocationDataGlobalModelsProfileListener-" + m_logPrefix + "-Alloc-Snoozer", 1000, new Runnable() {
            public void run() {
                S.err("AllocationDataGlobalModelsProfileListener.subscribe-" + m_logPrefix + " stopped Allocation listening since no response back too long notifying");
                BaseTwsPlatform.invokeInUIThread(new Runnable() {
                    public void run() {
                        m_globalModelsReceived = true;
                        m_groupsAndProfilesReceived = true;
                        checkResponseStateAndStopTimerIfNeeded();
                    }
                });
            }
        });
        final AllocationDataRequestManager dataManager = control().allocatDataHolder().allocDataReqManager();
        if (control().userAccountTypes().isModelsEnabled()) {
            dataManager.request(AllocationDataRequestManager.RequestType.GLOBAL_MODELS, m_globalModelListener);
        } else {
            // With models disabled no global-models request is sent, so that half counts as done.
            m_globalModelsReceived = true;
        }
        dataManager.request(AllocationDataRequestManager.RequestType.GROUPS_PROFILES, m_groupsAndProfilesListener);
    }

    /**
     * Runs after every reply and after the timeout, and does nothing until both flags are true.
     */
    public final void checkResponseStateAndStopTimerIfNeeded() {
        if (m_globalModelsReceived && m_groupsAndProfilesReceived) {
            if (m_allocResponseSnoozer != null) {
                m_allocResponseSnoozer.stopTimer();
            }
            notifyAllAllocationsReceived();
        }
    }

    public void unSubscribe() {
        if (m_allocResponseSnoozer != null) {
            m_allocResponseSnoozer.stopTimer();
        }

        final AllocationDataRequestManager dataManager = control().allocatDataHolder().allocDataReqManager();

        dataManager.unSubscribe(m_globalModelListener);
        dataManager.unSubscribe(m_groupsAndProfilesListener);
    }

    public boolean globalModelsReceived() {
        return m_globalModelsReceived;
    }

    public boolean groupsAndProfilesReceived() {
        return m_groupsAndProfilesReceived;
    }
}
