/*
 * Runnable that first applies an account-list message to the allocation data holder and then
 * notifies account-list listeners, so listeners read the updated data.
 */
package control;

import messages.MessageProxy;

public class AccountListUpdateRunnable implements Runnable {
    private final ControlLoginProcessor outer;
    private final MessageProxy message;

    public AccountListUpdateRunnable(ControlLoginProcessor cl, MessageProxy wrapper) {
        outer = cl;
        message = wrapper;
    }

    @Override
    public void run() {
        outer.control.m_allocatDataHolder.updateAllocationProperties(message);
        outer.control.notifyAccountListUpdateListeners();
    }
}
