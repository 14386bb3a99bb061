/*
 * UI holder for a price field that, when focus is forwarded to it, moves focus straight to its own
 * editor view.
 */
package com.lannelor.impact.orders.params;

import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType;

public class ImpactPriceUiHolder extends ImpactOrderParamUiHolder
{

    public ImpactPriceUiHolder(Oe2EditorType editorType, ImpactBaseOrderParamItem orderParamItem, OrderParamUiResParams uiParams)
    {
        super(editorType, orderParamItem, uiParams);
    }

    @Override
    public void forwardFocus()
    {
        editor().requestFocus();
    }
}
