/*
 * Builds an on/off switch row for overnight trading. The constructor passes the focus and switch
 * ids to the parent, sets the row label, and shows an info icon that opens the overnight-trading
 * FAQ.
 */
package com.lannelor.shared.activity.orders;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.FAQUtils;

public abstract class OvernightTradingSwitch extends OrderParameterSwitch
{
    public OvernightTradingSwitch(IBaseEditProvider activity, View container, AOrderParamItem.OrderChangeCallback orderChangeCallback)
    {
        super(activity, container, R.id.hidden_focus_requester, R.id.boolean_switch, 0, orderChangeCallback);
        ((TextView)container.findViewById(R.id.RowLabel)).setText(R.string.OVERNIGHT_TRADING);

        View infoIcon = container.findViewById(R.id.info_icon);
        // The info icon must exist in the container, because it is used without a null check.
        infoIcon.setVisibility(View.VISIBLE);
        infoIcon.setOnClickListener((view) -> FAQUtils.openFaq("overnight_trading", L.getString(R.string.OVERNIGHT_TRADING), true));
    }

    @Override
    public boolean changedByUser()
    {
        // Always answers false, whatever the user did with the switch.
        return false;
    }
}
