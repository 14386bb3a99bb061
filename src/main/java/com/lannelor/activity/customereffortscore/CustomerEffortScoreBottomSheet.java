/*
 * Supplies only the header layout for the customer effort score bottom sheet; all other behaviour
 * comes from the base class.
 */
package com.lannelor.activity.customereffortscore;

import com.lannelor.handydsa.R;

public final class CustomerEffortScoreBottomSheet extends BaseCustomerEffortScoreBottomSheet
{
    @Override
    public int headerLayoutResource()
    {
        return R.layout.ces_configuration_bottom_sheet_header;
    }
}
