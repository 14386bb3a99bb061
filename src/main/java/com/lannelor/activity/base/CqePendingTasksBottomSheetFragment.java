/*
 * Picks the pending-tasks sheet from the legacy-menu setting: the legacy menu keeps
 * pending_tasks_layout and the base label, otherwise the account-menu layout and the localized
 * REVIEW_TASKS text are used.
 */
package com.lannelor.activity.base;

import com.lannelor.handydsa.R;
import com.lannelor.shared.cqe.BaseCqePendingTasksBottomSheetFragment;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;

public class CqePendingTasksBottomSheetFragment extends BaseCqePendingTasksBottomSheetFragment{
    @Override
    public int layoutId()
    {
        return Config.INSTANCE.showLegacyMenu() ? R.layout.pending_tasks_layout : R.layout.pending_tasks_layout_account_menu;
    }

    @Override
    public String getReviewTasksButtonText()
    {
        return Config.INSTANCE.showLegacyMenu() ? super.getReviewTasksButtonText() : L.getString( R.string.REVIEW_TASKS );
    }

}
