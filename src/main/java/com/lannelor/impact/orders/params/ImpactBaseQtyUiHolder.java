/*
 * Base UI holder for quantity-style editors. It hides the stepper controls when the provider's
 * order rules call for it, moves to the next editor when Enter is released in the text field, and
 * sends forwarded focus straight to that field.
 */
package com.lannelor.impact.orders.params;

import android.view.KeyEvent;
import android.widget.EditText;

import com.lannelor.shared.activity.orders.OrderParamItemQty;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType;

public abstract class ImpactBaseQtyUiHolder extends ImpactOrderParamUiHolder {
    public ImpactBaseQtyUiHolder(Oe2EditorType editorType, ImpactBaseOrderParamItem item, OrderParamUiResParams resParams) {
        super(editorType, item, resParams);
    }

    @Override
    public boolean forceHideStepperControls() {
        return OrderParamItemQty.hideStepperControls(orderActionProvider().orderRules());
    }

    @Override
    public void init() {
        super.init();
        final EditText qty = (EditText) editor();
        // Acting only on ACTION_UP means one Enter press advances once. Returning true consumes
        // the event so the field does not also handle it.
        qty.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) {
                orderActionProvider().requestNextEditor();
                return true;
            }
            return false;
        });
    }

    @Override
    public void forwardFocus() {
        editor().requestFocus();
    }
}
