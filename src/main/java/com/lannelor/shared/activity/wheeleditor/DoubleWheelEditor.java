/*
 * Edits a decimal order parameter through plus/minus stepping, an inline text field and a wheel
 * drop-down dialog. Text and Double convert through one DecimalFormat that rounds down, prints at
 * least "0.00" and uses no grouping. One WheelAdapterLogicHolder is shared, and createInitValues
 * reconfigures it on every use, both for stepping and to seed the dialog through an Intent extra.
 * Subclasses tune the results by overriding allowZeroValue, allowNegativeValue, fractionalQty,
 * requiredMultiple and allowValueLessThanStep.
 */
package com.lannelor.shared.activity.wheeleditor;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.OrderEntryDataHolder;
import com.lannelor.shared.activity.orders.OrderParamItemWheelEditor;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.ui.component.DoubleWheelControllerForDropDown;
import com.lannelor.shared.ui.component.WheelAdapterLogicHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

import orders.OrderRulesResponse;

import utils.NumberUtils;

public abstract class DoubleWheelEditor extends OrderParamItemWheelEditor<Double> {

    public void setInputType(EditText inlineTextEditor) {
        // Brings up a numeric keyboard that accepts a decimal point and a sign.
        int type = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED;
        inlineTextEditor.setInputType(type);
    }

    public static final Double DEFAULT_VALUE = 0D;

    /**
     * This is the fixed step for plus/minus and the wheel's step and minimum, and
     * increment(Double) replaces it. The holder below keeps its construction-time copy until
     * createInitValues runs.
     */
    public Double m_increment = 0.01D;

    public final WheelAdapterLogicHolder m_wheelLogicHolder;

    public DecimalFormat m_format;

    public final ViewGroup m_contentView;
    public OrderRulesResponse m_rules;

    public DoubleWheelEditor(ViewGroup resourceContainer, OrderEntryDataHolder holder, Activity context,
            ArrayList values,
            View editorContainer, int titleResId,
            int keyboardHeightResId,
            int headerResId, int exampleResId, int layoutResId, int selectorResId,
            AOrderParamItem.OrderChangeCallback callback) {
        super(holder, context, values, editorContainer, titleResId, keyboardHeightResId, headerResId, exampleResId, layoutResId,
                selectorResId, callback);
        m_contentView = resourceContainer;
        m_format = NumberUtils.getDefaultDecimalFormat();
        // FLOOR rounding with a two-digit minimum gives 1.239 → "1.23", 5 → "5.00" and -1.231 →
        // "-1.24".
        m_format.setRoundingMode(RoundingMode.FLOOR);
        m_format.setMinimumIntegerDigits(1);
        m_format.setMinimumFractionDigits(2);
        m_format.setGroupingUsed(false);
        EditText ediText = inlineTextEditor();
        if (ediText != null) {
            setInputType(ediText);
        }
        m_wheelLogicHolder = new WheelAdapterLogicHolder(DEFAULT_VALUE, m_increment.doubleValue());
    }

    @Override
    public boolean isValidValue(Double number) {
        return OrderUtils.isValidDouble(number);
    }

    @Override
    public void applyValue(String value) {
        Double number = currentValue();
        applyValue(DoubleWheelControllerForDropDown.parseToDouble(value, number == null ? m_increment : number, null));
    }

    @Override
    public void applyIncrement(boolean increment) {
        Double oldValue = currentValue();
        // A missing value steps from 0.
        oldValue = (oldValue == null) ? DEFAULT_VALUE : oldValue;
        Double step = m_increment;
        WheelAdapterLogicHolder initValue = createInitValues(oldValue);
        // When the holder reports a finer step, the step comes from getStep for the current value
        // and direction instead of the fixed m_increment.
        if (initValue.isSmallerStepPossible()) {
            m_wheelLogicHolder.value(oldValue).step(step.doubleValue());
            m_wheelLogicHolder.initSteps();
            step = m_wheelLogicHolder.getStep(oldValue.doubleValue(), increment);
        }
        // The value is first aligned to the chosen step by OrderUtils.roundIfNeeded, using the
        // stepping direction, before plus or minus applies.
        oldValue = OrderUtils.roundIfNeeded(oldValue.doubleValue(), step.doubleValue(), increment);
        boolean allowNegativeValue = allowNegativeValue();
        boolean allowZeroValue = allowZeroValue();
        Double value = increment ? DoubleWheelControllerForDropDown.onPlus(oldValue.doubleValue(), step.doubleValue(), allowNegativeValue, allowZeroValue) :
                DoubleWheelControllerForDropDown.onMinus(oldValue.doubleValue(), step.doubleValue(), allowNegativeValue, allowZeroValue);

        applyValue(value);
    }

    @Override
    public String getString(Double object) {
        // The direction marks added here are stripped again by getObject, so formatted text parses
        // back.
        return object == null ? "" : BaseUIUtil.forceLTRTextDirection(m_format.format(object)).toString();
    }

    @Override
    public Double getObject(String string) {
        try {
            // DecimalFormat.parse reads only a leading number, so "1.5abc" gives 1.5. Text with no
            // leading number returns DEFAULT_VALUE (0.0) instead of null, so it cannot be told
            // apart from a real zero.
            return m_format.parse(BaseUIUtil.removeUnicodeFormattingCharacters(BaseUtils.notNull(string).trim())).doubleValue();
        } catch (NumberFormatException e) {
        } catch (ParseException e) {
        }
        return DEFAULT_VALUE;
    }


    @Override
    public void update(Object value) {
    }

    public boolean allowZeroValue() {
        return true;
    }

    public boolean allowNegativeValue() {
        return true;
    }


    @Override
    public void showDropDownDialog(final Activity activity, View notifyWheelChangesLayout) {
        // Only one dialog at a time; later calls return while one is registered.
        if (displayingDialog() != null) {
            return;
        }
        final DoubleWheelEditorDialogForDropDown.DoubleOnClickListener clickListener = new DoubleWheelEditorDialogForDropDown.DoubleOnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, Double value) {
                dialog.dismiss();
                applyValue(value);
            }
        };

        Double value = getValue();

        Intent intent = new Intent();
        intent.putExtra("com.lannelor.activity.wheeleditor.init_info", createInitValues(value));

        final IntegerWheelEditorDialog.OnClickListener dialogClickListener = new IntegerWheelEditorDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, Double value) {
                dialog.dismiss();
                clickListener.onClick(dialog, value);
            }
        };
        // The dialog is registered at once but shown 110 ms later from the decor view. A second
        // call inside that gap therefore already returns early.
        final Dialog doubleDialog = createDoubleDropDownDialog(activity, intent, dialogClickListener, m_contentView, notifyWheelChangesLayout);
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                doubleDialog.show();
            }
        };
        activity.getWindow().getDecorView().postDelayed(runnable, 110);
        displayingDialog(doubleDialog);
    }

    @Override
    public int hiddenFocusRequesterId() {
        return R.id.hidden_focus_requester;
    }

    public WheelAdapterLogicHolder createInitValues(Double initValue) {
        // Value, step and minimum are rewritten on each call because the holder is shared. For
        // example, m_increment 0.05 and value 1.3 give step 0.05 and minimum 0.05.
        m_wheelLogicHolder.value(initValue).step(m_increment.doubleValue()).min(m_increment.doubleValue());
        m_wheelLogicHolder.allowValueLessThanStep(allowValueLessThanStep());
        m_wheelLogicHolder.fractionalQty(fractionalQty());
        m_wheelLogicHolder.multiplier(requiredMultiple());
        return m_wheelLogicHolder;
    }

    public DoubleWheelEditorDialogForDropDown createDoubleDropDownDialog(Activity context, Intent intent, IntegerWheelEditorDialog.OnClickListener dialogClickListener, ViewGroup contentView,
            View notifyWheelChangesLayout) {
        return new DoubleWheelEditorDialogForDropDown(context, intent, dialogClickListener, m_contentView, notifyWheelChangesLayout) {
            @Override
            public void createController(ViewGroup rootView) {
                DoubleWheelControllerForDropDown wheelController = new DoubleWheelControllerForDropDown(
                        rootView, DoubleWheelEditor.this.m_increment.doubleValue());
                wheelController.format(DoubleWheelEditor.this.m_format);
                // The wheel's range is 0 to Double.MAX_VALUE, and it displays values with this
                // editor's m_format.
                wheelController.min(0.0);
                wheelController.max(Double.MAX_VALUE);
                controller(wheelController);
            }

        };
    }

    public DecimalFormat formatter() {
        return m_format;
    }

    public Double increment() {
        return m_increment;
    }

    public void increment(Double increment) {
        m_increment = increment;
    }

    /**
     * Default hook values fed into the holder by createInitValues are no fractional quantity, no
     * required multiple and no value below one step.
     */
    public int fractionalQty() {
        return 0;
    }

    public Integer requiredMultiple() {
        return null;
    }

    public boolean allowValueLessThanStep() {
        return false;
    }

    public WheelAdapterLogicHolder wheelLogicHolder() {
        return m_wheelLogicHolder;
    }

    @Override
    public OrderRulesResponse orderRules() {
        return m_rules;
    }

    @Override
    public void orderRules(OrderRulesResponse rules) {
        m_rules = rules;
    }
}
