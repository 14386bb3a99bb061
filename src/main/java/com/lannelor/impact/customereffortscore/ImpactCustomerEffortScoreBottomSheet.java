/*
 * Supplies the header layout for the shared customer effort score bottom sheet and leaves all
 * other behavior to the base class.
 */
package com.lannelor.impact.customereffortscore;

import com.lannelor.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet;
import com.lannelor.handydsa.R;

public final class ImpactCustomerEffortScoreBottomSheet extends BaseCustomerEffortScoreBottomSheet {
    @Override
    public int headerLayoutResource() {
        return R.layout.impact_ces_configuration_bottom_sheet_header;
    }
}
