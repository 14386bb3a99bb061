/*
 * Drop-down row controller built on SimpleController; its visibility override only delegates to
 * the superclass.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.view.View;

public class IBotRowController extends SimpleController
{
    public IBotRowController(View container, Activity activity, AOrderParamItem.OrderChangeCallback orderChangeCallback) {
        super(container, activity, orderChangeCallback);
    }
    
    @Override
    public void setContainerVisible(final boolean visible)
    {
        super.setContainerVisible(visible);
    }
}
