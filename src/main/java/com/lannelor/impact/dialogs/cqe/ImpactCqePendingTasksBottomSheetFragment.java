/*
 * Gives the shared pending-tasks bottom sheet an Impact-specific layout; the constructor and
 * onDestroyView only delegate to the base class.
 */
package com.lannelor.impact.dialogs.cqe;

import com.lannelor.handydsa.R;
import com.lannelor.shared.cqe.BaseCqePendingTasksBottomSheetFragment;

public final class ImpactCqePendingTasksBottomSheetFragment extends BaseCqePendingTasksBottomSheetFragment
{

    public ImpactCqePendingTasksBottomSheetFragment()
    {
        super();
    }

    @Override public int layoutId()
    {
        return R.layout.impact_pending_tasks_bottom_sheet;
    }

    @Override public void onDestroyView()
    {
        super.onDestroyView();
    }
}
