/*
 * Shows a quantity wheel drop-down built on the double wheel dialog, with an optional unit
 * selector on its controller. The constructor stores the unit settings and configures the
 * selector. When the selector is allowed, it also calls unitSelectionToggled with the cash and
 * new-mode flags. reInit swaps in a new controller on the content's wheel view and reinitializes
 * it for a changed position or selector setting. The wheel loses one item row of height, and a
 * second when the intent asks for the switch row.
 */
package com.lannelor.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.shared.R;
import com.lannelor.shared.ui.component.IntegerWheelControllerForDropDown;
import com.lannelor.shared.ui.component.QuantityWheelControllerForDropdown;

public class QuantityWheelEditorDialogForDropdown
        extends DoubleWheelEditorDialogForDropDown {
    public final QuantityWheelControllerForDropdown.IUnitSelectorListener m_listener;

    public final String m_currency;
    public final boolean m_cashMode;
    public final boolean m_isNewMode;
    /**
     * Not final because reInit replaces it before the selector is reconfigured.
     */
    public boolean m_unitSelectorAllowed;

    public QuantityWheelEditorDialogForDropdown(Activity owner, Intent args,
                                                OnClickListener listener, ViewGroup rootView, View anchorView,
                                                QuantityWheelControllerForDropdown.IUnitSelectorListener unitSelectorListener,
                                                String currency, boolean unitSelectorAllowed, boolean cashMode, boolean isNewMode) {
        super(owner, args, listener, rootView, anchorView);

        m_listener = unitSelectorListener;
        m_currency = currency;
        m_isNewMode = isNewMode;
        m_cashMode = cashMode;
        m_unitSelectorAllowed = unitSelectorAllowed;

        initUnitSelectorIfNeeded();

        QuantityWheelControllerForDropdown c = (QuantityWheelControllerForDropdown) controller();

        if (unitSelectorAllowed) {
            c.unitSelectionToggled(cashMode, isNewMode);
        }
    }

    @Override
    public ViewGroup createContent(Context context) {
        return (ViewGroup) LayoutInflater.from(context).inflate(R.layout.wheel_for_quantity_drop_down_new, null);
    }


    @Override
    public int wheelHeight(Intent args) {
        int h = super.wheelHeight(args);

        int itemHeight = itemHeight();

        // With a 1920 px display and 66 px items this leaves 1854 px, or 1788 px with the switch
        // flag, which initController turns into 1788 / 66 - 1 = 26 visible items.
        h -= itemHeight;
        if (args != null && args.getBooleanExtra("com.lannelor.activity.wheeleditor.qty.cash.shares.switch", false)) {
            h -= itemHeight;
        }

        return h;
    }

    @Override
    public void createController(ViewGroup rootView) {
        controller(new QuantityWheelControllerForDropdown(rootView));
    }

    public final void initUnitSelectorIfNeeded() {
        QuantityWheelControllerForDropdown qtyController = (QuantityWheelControllerForDropdown) controller();

        qtyController.unitSelectorEnabled(m_listener, m_currency, m_isNewMode, m_unitSelectorAllowed);
    }

    public void updatePosition(String lotMode, boolean toggled) {
        QuantityWheelControllerForDropdown qtyController = (QuantityWheelControllerForDropdown)controller();
        qtyController.updatePosition(lotMode, toggled);
    }


    public void setWheelContainerVisibility(boolean visible) {
        controller().setWheelContainerVisibility(visible);
    }

    public void reInit(Intent args, String position, boolean unitSelectorAllowed, boolean toggled) {
        // Set first so initUnitSelectorIfNeeded at the end uses the new value; the controller is
        // created before updatePosition and initController so both act on the new one, and the
        // callback is attached to it afterwards.
        m_unitSelectorAllowed = unitSelectorAllowed;
        createController((ViewGroup) contentView().findViewById(R.id.wheel_editor));
        updatePosition(position, toggled);
        initController(args);
        ((IntegerWheelControllerForDropDown) controller()).onClickCallback(m_onClickCallback);
        initUnitSelectorIfNeeded();
    }
}
