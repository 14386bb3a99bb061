/*
 * Trade launchpad fragment contract: gives the counters callback at bind time, refreshes recurring
 * investment data on request, and receives record updates.
 */
package com.lannelor.activity.portfolio;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.md.IRecordListenable;

public interface IBaseTradeLaunchpadFragment extends IBaseFragment, IRecordListenable {
    BaseTradeLaunchpadSubscription.ICounterCallback getCounterCallback();
    void updateRecurringInvestmentData();
}
