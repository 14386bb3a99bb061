/*
 * Edits a whole-number order parameter through plus/minus stepping with IntegerWheelController,
 * text rendered with forced left-to-right direction, and a drop-down wheel dialog. Subclasses
 * supply the step, the upper bound and the dialog's initial wheel values. Integer.MAX_VALUE is the
 * one value isValidInteger rejects.
 */
package com.lannelor.shared.activity.wheeleditor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.OrderEntryDataHolder;
import com.lannelor.shared.activity.orders.OrderParamItemWheelEditor;
import com.lannelor.shared.ui.component.IntegerWheelController;
import com.lannelor.shared.ui.component.WheelAdapterLogicHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.util.List;

import utils.StringUtils;

public abstract class IntegerWheelEditor extends OrderParamItemWheelEditor<Integer> {
    public Integer m_increment = 100;
    public Integer m_max = Integer.MAX_VALUE;
    public final ViewGroup m_contentView;

    public IntegerWheelEditor(ViewGroup resourceContainer, OrderEntryDataHolder holder, Activity context, List values,
            View editorContainer, int titleResId,
            int keyboardHeightResId,
            int headerResId, int exampleResId, int layoutResId,
            int selectorResId,
            AOrderParamItem.OrderChangeCallback callback) {
        super(holder, context, values, editorContainer, titleResId, keyboardHeightResId, headerResId, exampleResId, layoutResId,
                selectorResId,
                callback);
        m_contentView = resourceContainer;
    }

    @Override
    public void applyIncrement(boolean increment) {
        Integer oldValue = currentValue();
        // A missing value steps from 0.
        oldValue = (oldValue == null) ? Integer.valueOf(0) : oldValue;

        int increment2 = increment();
        int max = max();
        double value = increment ? IntegerWheelController.onPlus(oldValue.intValue(), increment2, increment2) :
                IntegerWheelController.onMinus(oldValue.intValue(), increment2, increment2, allowZeroValue());
        // Results at or above max are clamped and lower results are rounded. With max 500, 600.0
        // gives 500 and 250.4 gives 250.
        int i = (int) (value < max ? Math.round(value) : max);
        applyValue(Integer.valueOf(i));
    }

    @Override
    public boolean isValidValue(Integer object) {
        return isValidInteger(object);
    }

    @Override
    public String getString(Integer object) {
        return object == null ? "" : BaseUIUtil.forceLTRTextDirection(object.toString()).toString();
    }

    public boolean allowZeroValue() {
        return false;
    }

    @Override
    public void checkVisibility() {
        super.checkVisibility();
    }

    @Override
    public void showDropDownDialog(Activity context, View notifyWheelChangesLayout) {
        // Only one dialog at a time; a registered dialog blocks further opens.
        if (displayingDialog() != null) {
            return;
        }
        final IntegerWheelEditorDialog.OnClickListener dialogListener = new IntegerWheelEditorDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, Double value) {
                dialog.dismiss();
                // The dialog reports a Double, and intValue drops its fraction, so 12.9 becomes
                // 12.
                applyValue(Integer.valueOf(value.intValue()));
            }
        };
        Intent intent = new Intent();
        intent.putExtra("com.lannelor.activity.wheeleditor.init_info", createInitValues());
        final IntegerWheelEditorDialog dialog = createIntegerDropDownDialog(context, intent, dialogListener, m_contentView,
                notifyWheelChangesLayout);
        displayingDialog(dialog);
        dialog.show();
    }

    public IntegerWheelEditorDialog createIntegerDropDownDialog(Activity context, Intent intent, IntegerWheelEditorDialog.OnClickListener dialogListener,
            ViewGroup contentView, View notifyWheelChangesLayout) {
        return new IntegerWheelEditorDialogForDropDown(context, intent, dialogListener, contentView, notifyWheelChangesLayout);
    }

    public abstract WheelAdapterLogicHolder createInitValues();

    public abstract Integer increment();

    public abstract Integer max();

    public static boolean isValidInteger(Integer value) {
        // Rejects only a value equal to Integer.MAX_VALUE.
        return !BaseUtils.equals(Integer.valueOf(Integer.MAX_VALUE), value);
    }

    public static Integer getPureInteger(String quantity) {
        try {
            quantity = StringUtils.removeNonNumericFormatting(BaseUtils.notNull(quantity));
            // Integer.parseInt throws for text outside the int range as well as for non-numeric
            // text, and both cases return 0.
            return Integer.parseInt(quantity);
        } catch (NumberFormatException e) {
        }
        return Integer.valueOf(0);
    }
}
