/*
 * Runnable that asks the allocation data request manager for the global models and then for the
 * groups and profiles, passing null as the second argument to each request.
 */
package control;

import account.AllocationDataRequestManager;

public class AllocationDataRequestRunnable implements Runnable {
    private final ControlLoginProcessor outer;

    public AllocationDataRequestRunnable(ControlLoginProcessor cl) {
        outer = cl;
    }

    @Override
    public void run() {
        AllocationDataRequestManager reqManager = outer.control.allocatDataHolder().allocDataReqManager();
        reqManager.request(AllocationDataRequestManager.RequestType.GLOBAL_MODELS, null);
        reqManager.request(AllocationDataRequestManager.RequestType.GROUPS_PROFILES, null);
    }
}
