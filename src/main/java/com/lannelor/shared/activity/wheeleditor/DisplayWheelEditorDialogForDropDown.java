/*
 * A drop-down wheel dialog for the display-size order parameter. It shows one numeric wheel plus
 * two fixed entries, hidden and show-all. The wheel steps by the parameter's increment, shows two
 * fewer items than its parent, and starts at one step. Tapping either fixed entry parses its text
 * through the parameter and passes the resulting double, or null, to the click listener. The entry
 * that matches the current value gets the selection background.
 */
package com.lannelor.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.OrderParamItemDisplaySize;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.BaseWheelEditorController;
import com.lannelor.shared.ui.component.DoubleWheelControllerForDropDown;
import com.lannelor.shared.ui.component.IntegerWheelAdapter;
import com.lannelor.shared.ui.component.WheelAdapterLogicHolder;
import com.lannelor.shared.ui.component.WheelView;
import com.lannelor.shared.ui.component.WheelViewForDropDown;
import com.connection.util.BaseUtils;

public class DisplayWheelEditorDialogForDropDown extends DoubleWheelEditorDialogForDropDown {

    public final OrderParamItemDisplaySize m_displayParam;
    public WheelViewForDropDown m_wheelView;

    public DisplayWheelEditorDialogForDropDown(Activity activity, Intent intent, IntegerWheelEditorDialog.OnClickListener clickListener,
            ViewGroup contentView, OrderParamItemDisplaySize displayParam, View notifyWheelChangesLayout) {
        super(activity, intent, clickListener, contentView, notifyWheelChangesLayout);
        ((DoubleWheelControllerForDropDown) controller()).multiplier(displayParam.increment());

        final String initValue = BaseUtils.notNull(displayParam.getStringValue()).trim();
        // m_wheelView has no initializer, so the value set by createWheelView during the super
        // constructor survives. It stays null if that hook never ran.
        if (m_wheelView != null) {
            m_wheelView.selectedItem(initValue);
        }
        // This is assigned only after the super constructor returns. The controller's parseValue
        // and the click listener read it through the outer instance.
        m_displayParam = displayParam;
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String value = ((TextView) view).getText().toString();
                Double d = m_displayParam.getObject(value);
                // Text that getObject cannot turn into a number reaches the listener as null
                // rather than as a default.
                clickListener.onClick(DisplayWheelEditorDialogForDropDown.this, (d == null) ? null : d.doubleValue());
            }//onClick
        };
        final BaseWheelEditorController controller = controller();
        final View hidden = controller.findViewById(R.id.hidden);
        hidden.setOnClickListener(onClickListener);
        final View showAll = controller.findViewById(R.id.show_all);
        showAll.setOnClickListener(onClickListener);
        // Only an exact match after trimming highlights an entry; any numeric value leaves both
        // entries plain.
        if (BaseUtils.equals(initValue, OrderParamItemDisplaySize.HIDDEN)) {
            hidden.setBackgroundDrawable(L.getDrawable(R.drawable.oe_drop_down_popup_selection_bg));
        } else if (BaseUtils.equals(initValue, OrderParamItemDisplaySize.SHOW_ALL)) {
            showAll.setBackgroundDrawable(L.getDrawable(R.drawable.oe_drop_down_popup_selection_bg));
        }
    }

    @Override
    public int wheelHeight(Intent intent) {
        // Removes two item heights, matching the two visible items that init takes away for the
        // fixed entries.
        return super.wheelHeight(intent) - itemHeight() * 2;
    }


    @Override
    public ViewGroup createContent(Context context) {
        int wheelResId = R.layout.wheel_for_display_drop_down_new;
        return (ViewGroup) LayoutInflater.from(context).inflate(wheelResId, null);
    }

    @Override
    public void createController(ViewGroup wheel) {
        controller(new DoubleWheelControllerForDropDown(wheel, 1) {
            @Override
            public IntegerWheelAdapter[] createAdapters(WheelAdapterLogicHolder initValues) {
                IntegerWheelAdapter[] adapters = new IntegerWheelAdapter[] {
                        new IntegerWheelAdapter(initValues) {
                            @Override
                            public int getMaximumLength() {
                                // The column is sized for the longest of the numeric items and the
                                // trimmed SHOW_ALL and HIDDEN labels, so neither label is clipped.
                                return Math.max(Math.max(super.getMaximumLength(),
                                        OrderParamItemDisplaySize.SHOW_ALL.trim().length()),
                                        OrderParamItemDisplaySize.HIDDEN.trim().length());
                            }
                        }};
                applyCurrentItem(initValues.visibleItems(), adapters);
                return adapters;
            }

            @Override
            public double parseValue(CharSequence currentValue, double step) {
                String s = currentValue.toString();
                // Empty text falls back to the step; for example, "" with step 100 gives 100. Text
                // the parameter cannot parse yields Double.MAX_VALUE, and parsed text keeps only
                // its integer part, so 12.7 gives 12.0.
                Double d = BaseUtils.isNotNull(s) ? m_displayParam.getObject(s) : Double.valueOf(step);
                return (d != null) ? d.intValue() : Double.MAX_VALUE;
            }//parseValue

            @Override
            public WheelView createWheelView() {
                WheelView wheelView = super.createWheelView();
                m_wheelView = (WheelViewForDropDown) wheelView;
                return wheelView;
            }

            @Override
            public void init(WheelAdapterLogicHolder initValues) {
                // With visibleItems 7 and step 100, the wheel shows 5 items and its minimum
                // becomes 100, so zero is never offered.
                initValues.visibleItems(initValues.visibleItems() - 2);
                initValues.min(initValues.step());
                super.init(initValues);
            }

        });
    }
}
