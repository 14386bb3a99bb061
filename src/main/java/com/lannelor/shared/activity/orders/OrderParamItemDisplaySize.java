/*
 * Edits an order's display size through a numeric wheel, an inline text field and plus/minus
 * buttons. Three special values map to labels: null is SHOW_ALL, 0.0 is HIDDEN and
 * Double.MAX_VALUE is a blank. getString and getObject convert between these labels and numbers.
 * The labels sit in the text field's hint, so reading the empty field back yields them again.
 * Fractional values are cut to a multiple of the size increment from the order rules, applyValue
 * refuses a size above the order's share count, and the buttons step from SHOW_ALL to HIDDEN to
 * numbers and back.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.wheeleditor.DisplayWheelEditorDialogForDropDown;
import com.lannelor.shared.activity.wheeleditor.DoubleWheelEditor;
import com.lannelor.shared.activity.wheeleditor.DoubleWheelEditorDialogForDropDown;
import com.lannelor.shared.activity.wheeleditor.IntegerWheelEditorDialog;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.WheelAdapterLogicHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.util.ArrayList;

import messages.tags.FixTags;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;
import orders.OrderRulesResponse;
import orders.OrderType;

public class OrderParamItemDisplaySize extends DoubleWheelEditor {

    /**
     * These labels double as parse keys: getObject compares trimmed input against them, so the
     * localized text round-trips to null and 0.0.
     */
    public static final String SHOW_ALL = L.getString(R.string.SHOW_ALL);
    public static final String HIDDEN = L.getString(R.string.HIDDEN);

    public OrderParamItemDisplaySize(OrderEntryDataHolder dataHolder, Activity activity, ArrayList itemResourceStringArray, View containerView, int labelText, AOrderParamItem.OrderChangeCallback callback) {
        // The content view comes from the data holder's provider, or is null when the holder has
        // none.
        super(dataHolder.provider() != null ? dataHolder.provider().contentView() : null, dataHolder, activity, itemResourceStringArray, containerView, Integer.MAX_VALUE, labelText, R.id.DisplayDropDown, R.id.DisplayEditor, R.id.DisplayMinus, R.id.DisplayPlus, callback);
        inlineTextEditor().setHintTextColor(BaseUIUtil.getColorFromTheme(activity, R.attr.primary_text));
        // Zero minimum fraction digits lets whole sizes format without a decimal part.
        formatter().setMinimumFractionDigits(0);
    }

    @Override
    public OrderParamItemDescription getFieldDescription() {
        return BaseOrderEntryDataHolder.FIELD_DISPLAY_SIZE;
    }

    @Override
    public Double getObject(String strValue) {
        // The value is only trimmed, e.g. " 300 " becomes "300" before parsing; null input counts
        // as SHOW_ALL.
        String uppercaseStrValue = AOrderParamItem.safeNotNullTrim(strValue);
        if (BaseUtils.isNull(strValue) || BaseUtils.equals(uppercaseStrValue, SHOW_ALL.trim())) {
            return null;
        }
        if (BaseUtils.equals(uppercaseStrValue, HIDDEN.trim())) {
            return 0.0;
        }
        return super.getObject(uppercaseStrValue);
    }

    @Override
    public Double getValue() {
        // Going through the string form sends every special value through getObject's label
        // mapping.
        return getObject(getString(currentValue()));
    }

    @Override
    public void setValue(Double newValue) {
        // Only fractional values are cut down to the step below. For example, with increment 100,
        // 250.5 gives (int)(2.505)=2, so the value becomes 200, while 250.0 is kept as is.
        if (WheelAdapterLogicHolder.hasFractionalPart(newValue)) {
            double step = increment();
            newValue = ((int) (newValue / step)) * step;
        }
        super.setValue(newValue);
    }

    @Override
    public String getString(Double val) {
        String nonNumericString = getNonNumericString(val);
        return nonNumericString == null ? super.getString(val) : nonNumericString;
    }

    @Override
    public String getDisplayString(Double val) {
        String nonNumericString = getNonNumericString(val);
        // Numbers display as their integer part, e.g. 300.0 shows as "300".
        return nonNumericString == null ? (val != null ? String.valueOf(val.intValue()) : null) : nonNumericString;
    }

    @Override
    public boolean isValidValueToShowInLabel(Double value) {
        return value == null || isValidValue(value);
    }

    public static String getNonNumericString(Double val) {
        if (val == null) {
            return SHOW_ALL;
        }
        // Null is checked first, so the unboxing comparisons below cannot throw.
        if (val == 0.0) {
            return HIDDEN;
        }
        if (val == Double.MAX_VALUE) {
            return " ";
        }
        return null;
    }


    @Override
    public void setValueInEditor(String strVal) {
        // Special labels go into the hint with empty text, so the user can type over them while
        // the label stays visible.
        if (BaseUtils.equals(strVal, SHOW_ALL) || BaseUtils.equals(strVal, HIDDEN) || BaseUtils.equals(strVal, " ")) {
            TextView textView = inlineTextEditor();
            textView.setText(null);
            textView.setHint(strVal);
            applyRowLabelInvalidDecoration();
        } else {
            super.setValueInEditor(strVal);
        }
    }

    @Override
    public void applyInvalidDecoration() {
        applyRowLabelInvalidDecoration();
    }

    @Override
    public String getInnerValue() {
        EditText editText = inlineTextEditor();
        String innerValue = editText.getText().toString();
        CharSequence hint = editText.getHint();
        // An empty field with a hint reports the hint, so SHOW_ALL or HIDDEN survives a read-back
        // through getObject.
        if (BaseUtils.isNull(AOrderParamItem.safeNotNullTrim(innerValue)) && hint != null && !BaseUtils.isNull(hint.toString())) {
            return hint.toString();
        }

        return super.getInnerValue();
    }

    @Override
    public void update(Object order) {
        Object displaySize = ((AbstractOrderData) order).getDisplaySize();
        // The order may store the size as a Double or as text; unparseable text falls back to
        // null, i.e. SHOW_ALL.
        if (displaySize instanceof Double) {
            setValue((Double) displaySize);
        } else {
            try {
                String strVal = (String) displaySize;
                Double value = BaseUtils.isNotNull(strVal) ? Double.parseDouble(strVal) : null;
                setValue(value);
            } catch (NumberFormatException ignore) {
                setValue(null);
            }
        }
    }

    @Override
    public void checkVisibility() {
        OrderEntryDataHolder dataHolder = dataHolder();
        OrderType orderType = dataHolder != null ? dataHolder.getOrderType() : null;
        boolean orderTypeApplicable = orderType != null && orderType.allowsDisplaySize();
        // dataHolder is non-null whenever orderTypeApplicable is true, because the order type came
        // from it.
        boolean show = orderTypeApplicable && !dataHolder.isSimplifiedOrderEntryView() && dataHolder.orderTypeDropDownMode().basic();
        setContainerVisible(show);
    }

    @Override
    public void applyValue(String strVal) {
        Double currentValue = currentValue();
        // Empty input falls back to the hint, so clearing the field over a HIDDEN hint keeps
        // HIDDEN instead of parsing nothing.
        if (BaseUtils.isNull(strVal)) {
            CharSequence hint = inlineTextEditor().getHint();
            if (hint != null && !BaseUtils.isNull(hint.toString())) {
                strVal = hint.toString();
            }
        }
        Double newValue = getObject(strVal);

        // Invalid value: keep the current one.
        newValue = isValidValue(newValue) ? newValue : currentValue;
        applyValue(newValue);
    }

    @Override
    public void applyValue(Double val) {
        Double orderSize = dataHolder().getOrderSizeInShares();
        // A size above the order size is refused by reapplying the current value. For example,
        // with 500 shares, 600 is dropped and 400 applied, while null, MAX_VALUE or an unknown
        // order size always pass.
        if (orderSize == null || val == null || val == Double.MAX_VALUE || orderSize >= val) {
            super.applyValue(val);
        } else {
            super.applyValue(currentValue());
        }
    }

    @Override
    public String getStringValue() {
        Double val = getValue();
        // Both null and the MAX_VALUE blank report the SHOW_ALL label.
        if (val == null || val == Double.MAX_VALUE) {
            return getString(null);
        }
        return super.getStringValue();
    }

    @Override
    public DoubleWheelEditorDialogForDropDown createDoubleDropDownDialog(Activity activity, Intent intent, IntegerWheelEditorDialog.OnClickListener listener, ViewGroup containerView, View wheelView) {
        return new DisplayWheelEditorDialogForDropDown(activity, intent, listener, containerView, this, wheelView);
    }

    @Override
    public WheelAdapterLogicHolder createInitValues(Double value) {
        Double quantityIncrement = increment();
        // The step is the increment rounded to whole shares, but at least 1, and min equals it, so
        // the wheel never reaches 0. For example, increment 100 gives step 100 and min 100.
        double step = Math.max(Math.round(quantityIncrement), 1);
        double min = step;
        // The wheel position is the value in shares, like step, min and max, e.g. 300 stays 300.
        double val = value != null && isValidValue(value) ? Math.round(value) : 0;
        // An unknown order size leaves the wheel without an order-size limit.
        Double orderSize = dataHolder().getOrderSizeInShares();
        long max = orderSize != null ? Math.round(orderSize) : Integer.MAX_VALUE;
        return wheelLogicHolder().value(val).step(step).min(min).max(max);
    }

    @Override
    public void applyIncrement(boolean positive) {
        Double currentValue = currentValue();
        // From SHOW_ALL only plus moves, to HIDDEN; from HIDDEN, minus returns to SHOW_ALL; all
        // other cases use the normal numeric step.
        if (currentValue == null) {
            if (positive) {
                applyValue(HIDDEN);
            }
            return;
        }
        if (currentValue == 0.0 && !positive) {
            applyValue(SHOW_ALL);
            return;
        }
        super.applyIncrement(positive);
    }

    @Override
    public boolean applyDefault() {
        // The default is SHOW_ALL, stored as null.
        setValue(null);
        return false;
    }

    @Override
    public boolean allowZeroValue() {
        // Zero encodes HIDDEN, so it has to be accepted.
        return true;
    }

    @Override
    public int fixId() {
        return FixTags.DISPLAY_SIZE.fixId();
    }

    @Override
    public boolean isValidValue(Double value) {
        // Null is SHOW_ALL and always valid; numbers are left to the base check.
        return value == null || super.isValidValue(value);
    }

    @Override
    public void orderRules(final OrderRulesResponse orderRules) {
        super.orderRules(orderRules);
        Integer sizeIncrement = orderRules != null ? orderRules.sizeIncrement() : null;
        // Without rules or a size increment, the step defaults to 100.
        increment(Double.valueOf(sizeIncrement != null ? sizeIncrement : 100.0));
    }

    @Override
    public void setInputType(EditText editText) {
        if (editText != null) {
            // Number-only keyboard; SHOW_ALL and HIDDEN arrive through the hint, not by typing.
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        }
    }

    @Override
    public int hiddenFocusRequesterId() {
        return R.id.hidden_focus_requester_display;
    }
}
