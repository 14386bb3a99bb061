/*
 * Applies an allocation update to the control's allocation holder and ignores updates that carry
 * no allocations. When the previously selected account is found again among the allocations and is
 * allowed, and a pending login task can be cancelled, login completes immediately and the rest is
 * skipped. Otherwise account-list listeners are notified and the holder is logged.
 */
package control;

import account.Account;
import account.AllocationDataHolder;

import utils.S;

public class FaAllocationUpdateRunnable implements Runnable {
    private final ControlLoginProcessor outer;
    private final AllocationDataHolder allocationUpdate;

    public FaAllocationUpdateRunnable(ControlLoginProcessor cl, AllocationDataHolder allocUpd) {
        outer = cl;
        allocationUpdate = allocUpd;
    }

    @Override
    public void run() {
        // Returns before touching the holder, so an empty update leaves the existing allocations
        // in place.
        if(S.isNull(allocationUpdate.allocations())) {
            outer.control.m_logger.err("Control.onFaAllocationUpdate: empty allocation.");
            return;
        }
        outer.control.m_allocatDataHolder.updateAllocations(allocationUpdate);

        final Account prevAcc = outer.control.m_account;
        // Null when no account was selected before or when no allocation carries its id.
        final Account allocToSel = prevAcc == null ? null : AllocationDataHolder.findAccountByAllocId(prevAcc.accountOrAllocId());
        if(allocToSel != null) {
            if(outer.control.m_allocatDataHolder.isAllowedAllocation(allocToSel)) {
                // onLogin runs here only if cancel reports success, and the return then skips the
                // listener notification and the final log.
                if(outer.m_loginTask != null && outer.m_loginTask.cancel()) {
                    // if timer is scheduled for login then we onLogin right now
                    outer.m_loginTask.onLogin();
                    return;
                }
            } else {
                // A disallowed account is only logged; execution still continues to notify
                // listeners.
                outer.control.m_logger.err("Control/onAccountsUpdate(...) - Previously selected account [" + prevAcc + "] arrived, but not allowed to select.");
            }
        }

        outer.control.notifyAccountListUpdateListeners();

        outer.control.m_logger.log("Control.onFaAllocationUpdate:" + outer.control.m_allocatDataHolder, true);
    }
}
