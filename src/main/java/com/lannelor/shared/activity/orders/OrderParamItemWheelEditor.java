/*
 * Drives an order-entry parameter row that can be edited through an inline text field, an optional
 * drop-down button and optional plus/minus steppers, and that can switch to a read-only label. The
 * constructor finds these views in the parent container. The holder built by
 * createOrderParamUiHolder supplies a WheelEditorControl whose WheelEditorController calls back
 * into this item for steps, committed text, focus moves and invalid styling. Values come in
 * through applyValue, which stores the value, fires the change callback only when the value
 * differs and rewrites the editor text. Subclasses supply parsing, stepping and the drop-down
 * dialog, and a pair of runnables pulses the drop-down button while it is highlighted.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.EnhancedEditText;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import java.lang.reflect.Field;
import java.util.List;

import orders.OrderPresets;
import orders.OrderRulesResponse;

/**
 * Order parameter item which appears as an editable control. These types of 
 * parameters can be entered either by:
 *   1.) Typing into the EditText for more granular value manipulation
 *   2.) Using the drop down to select from a set of values
 *   
 * These types of parameters can also be optionally be configured to show
 * so-called up/down spinner controls.
 *
 */
public abstract class OrderParamItemWheelEditor<T> extends AOrderParamItem<T, T> {
    /**
     * Offsets of 20 on each side, negative for left/top and positive for right/bottom, returned by
     * WheelEditorController.buttonExtendRect(); one mutable Rect is shared by every instance, so
     * callers must not change it.
     */
    public static final Rect BTN_EXTEND_RECT = new Rect(-20, -20, 20, 20);
    
    public final View m_dropDownButton;
    public final EditText m_inlineTextEditor;
    public final View m_minusButton;
    public final View m_plusButton;
    public final OrderEntryDataHolder m_dataHolder;
    public IInputMethodListener m_EventListener;
    public ColorStateList m_defaultRipple;
    /**
     * Field initializers run after super(...) returns, so this reads the inline control the holder
     * already built during the base constructor; the constructor body calls into it without a null
     * check.
     */
    public WheelEditorControl m_inlineWheelControl = (WheelEditorControl) uiHolder().inlineControl();

    public OrderParamItemWheelEditor(OrderEntryDataHolder dataHolder, Activity ctx, List<?> data, View parent,
            int idx, int rowLabelId, int dropDownId, int inlineEditorId, int minusControlId, int plusControlId,
            OrderChangeCallback orderChangeCallback) {
        // The base constructor builds the UI holder from these parameters; idx becomes the editor
        // view id and rowLabelId the value label id.
        super(new OrderParamUiResParams().activity(ctx).data(data).container(parent).editorId(idx).
                labelId(rowLabelId).callback(orderChangeCallback));
        m_dataHolder = dataHolder;
        // An id for which BaseUtils.isNull is true leaves the matching view null; the inline
        // editor id must resolve to a view, because the styling just below dereferences it.
        m_dropDownButton = BaseUtils.isNull(dropDownId) ? null : parent.findViewById(dropDownId);
        m_inlineTextEditor = BaseUtils.isNull(inlineEditorId) ? null : (EditText)parent.findViewById(inlineEditorId);
        m_minusButton = BaseUtils.isNull(minusControlId) ? null : parent.findViewById(minusControlId);
        m_plusButton = BaseUtils.isNull(plusControlId) ? null : parent.findViewById(plusControlId);
        
        // Aligns the EditText to the start edge and removes its default background and padding, so
        // it draws as plain text inside the row.
        m_inlineTextEditor.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        m_inlineTextEditor.setBackgroundDrawable(null);
        m_inlineTextEditor.setPadding(0, 0, 0, 0);
        
        m_inlineWheelControl.startListenDropdownClick();
        
        // When a drop-down button exists, the plain editor view is hidden, leaving the inline
        // field and buttons as the visible controls.
        if (m_dropDownButton != null) {
            hideEditor();
        }
        
        m_inlineWheelControl.initWheel();

        // On back press, the wheel control is told to keep the keyboard through the coming focus
        // loss, and focus then moves to the hidden requester view, which takes it off the text
        // field.
        if (m_inlineTextEditor instanceof EnhancedEditText) {
            ((EnhancedEditText)m_inlineTextEditor).onBackPressedCallback(new Runnable() {
                @Override
                public void run() {
                    m_inlineWheelControl.doNotHideKeyboardOnNextFocusLoss();
                    hiddenFocusRequester().requestFocus();
                }
            });
        }
    }

    /**
     * Casts the holder's editor view to Button, which throws ClassCastException if it is another
     * view type; a null editor returns null.
     */
    public Button getEditor() {
        return (Button)editor();
    }
    
    @Override
    public OrderRulesResponse orderRules() {
        return m_dataHolder.provider().orderRules();
    }
    
    @Override
    public String unsupportedPresetMessage() {
        OrderRulesResponse r = orderRules();
        OrderPresets presets = r != null ? r.orderPresets() : null;
        if (presets != null) {
            String message = presets.errorMessage();
            if (BaseUtils.isNotNull(message)) {
                return message;
            }
        }
        return super.unsupportedPresetMessage();
    }

    /**
     * Use for displaying values on inline control
     */
    public String getDisplayString(T value) {
        return getString(value);
    }
    
    @Override
    public OrderParamUiHolder createOrderParamUiHolder(OrderParamUiResParams params) {
        return new WheelOrderParamUiHolder(this, params);
    }
    
    public boolean isMidPriceWidgetAllowedToDisplay() {
        return false;
    }
    
    @Override
    public T getValue() {
        // While the user is typing, the text in the editor may be newer than the stored value. The
        // parsed text is returned here in place of currentValue().
        if (inlineTextEditor().hasFocus()) {
            // getInnerValue reads the label text in label mode, else the inline field text, else
            // the editor button text, and getObject parses that string.
            return getObject(getInnerValue());
        }
        return currentValue();
    }
    
    public String getInnerValue() {
        return isLabel() ? label().getText().toString() : (inlineTextEditor() != null ? inlineTextEditor().getText().toString() : 
                (getEditor() != null ? getEditor().getText().toString() : null));

    }
    @Override
    public void setEditorValue(T value) {
        boolean validVal = isValidValue(value);
        // An invalid value is shown as a single space rather than empty text; the same string is
        // written to the editor button and to the inline field.
        String stringValue = validVal ? getDisplayString(value) : " ";
        
        TextView tv = getEditor();
        if (tv != null) {
            tv.setText(stringValue);
        }
        
        // setValueInEditor writes the inline field and then calls applyInvalidDecoration, which
        // rewrites that field from getValue() and restyles the row label.
        setValueInEditor(stringValue);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        
        // Style editor changed value
        TextView textEditor = m_inlineTextEditor != null ? m_inlineTextEditor : getEditor();
        // The font changes according to the changed() state of this item.
        BaseUIUtil.applyFontIfChanged(textEditor, changed());
    }
    
    public boolean isValidValueToShowInLabel(T value) {
        return value != null;
    }
    
    public void setEventListener(IInputMethodListener item) {
        m_EventListener = item;
    }
    
    @Override
    public void setEnabled(boolean enable) {
        super.setEnabled(enable);
        // Visibility is recomputed after the base call because isEditable depends on isEnabled, so
        // a disabled item is shown as a label.
        applyEditorAndLabelVisibility(!isEditable());
    }
    
    @Override
    public void setLabelValue(T value) {
        // Display text is trimmed for the label; a value rejected by isValidValueToShowInLabel
        // (null by default) clears the label.
        label().setText(isValidValueToShowInLabel(value) ? getDisplayString(value).trim() : "");
    }
    
    @Override
    public void processLabel() {
        super.processLabel();
        applyEditorAndLabelVisibility(!isEditable());
    }
    
    /**
     * With isLabel true the inline field, steppers, drop-down and inline wheel are hidden and the
     * label shown; false reverses this. The plain editor view is hidden in both cases when a
     * drop-down button exists.
     */
    public void applyEditorAndLabelVisibility(boolean isLabel) {
        if (m_inlineTextEditor != null) {
            m_inlineTextEditor.setVisibility(isLabel ? View.GONE : View.VISIBLE);
        }
        hidePlusMinusControls(isLabel);
        if (m_dropDownButton != null) {
            hideEditor();
            hideDropDown(isLabel);
            if (m_inlineWheelControl != null) {
                m_inlineWheelControl.applyVisibility(isLabel);
            }
        }
        
        View label = label();
        if (label != null) {
            label.setVisibility(isLabel ? View.VISIBLE : View.GONE);
        }
    }

    public boolean isEditable() {
        return !isLabel() && isEnabled();
    }
    
    public void hidePlusMinusControls(boolean hide) {
        if (m_minusButton != null) {
            m_minusButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
        if (m_plusButton != null) {
            m_plusButton.setVisibility(hide ? View.GONE : View.VISIBLE);
        }
    }
 
    public void hideDropDown(boolean hide) {
        BaseUIUtil.visibleOrGone(m_dropDownButton, !hide);
    }
    
    public boolean displayMarketOrderTypeItem() {
        return false;
    }
    
    public void hideEditor() {
        View editor = this.editor();
        if (editor != null) {
            editor.setVisibility(View.GONE);
        }
    }
    
    public EditText inlineTextEditor() {
        return m_inlineTextEditor;
    }
    
    public OrderEntryDataHolder dataHolder() {
        return m_dataHolder;
    }
    
    public void applyValue(T value) {
        // The previous value is captured before setValue so the change test and the callback can
        // compare it with the new one.
        T prevValue = currentValue();
        setValue(value);
        // An equal value, for example 5 applied over 5, skips changedByUser, invalidate and the
        // callback, but the editor text is still rewritten below.
        if (!BaseUtils.equals(value, prevValue)) {
            changedByUser(true);
            invalidate();
            OrderChangeCallback callback = callback();
            // Callbacks of the prev-value type receive both old and new values; any other callback
            // gets the two-argument form and must be non-null whenever the value changes.
            if (callback instanceof AOrderParamItem.OrderChangeWithPrevValueCallback) {
                ((AOrderParamItem.OrderChangeWithPrevValueCallback)callback).onValueChanged(this, value, prevValue);
            } else { 
                callback.onValueChanged(this, value);
            }
        }
        // The editor text is refreshed even when the value did not change, so typed text that
        // parsed to the same value is normalized to its display string.
        setValueInEditor(isValidValue(value) ? getDisplayString(value) : " ");
    }
    
    public void setValueInEditor(String str) {
        if (m_inlineTextEditor != null) {
            m_inlineTextEditor.setText(str);
        }
        applyInvalidDecoration();
    }
    
    public void showUpDownButtons(boolean show) {
        BaseUIUtil.visibleOrGone(m_plusButton, show);
        BaseUIUtil.visibleOrGone(m_minusButton, show);
    }
    
    public void applyInvalidDecoration() {
        // While the field has focus, getValue() parses the field's own text, so this round-trips
        // typed text through getObject and getDisplayString.
        applyInvalidDecoration(isValidValue(getValue()));
    }
    
    /**
     * The no-arg overload passes isValidValue(getValue()): true writes the current display string
     * into the inline field, false writes a single space; the row label styling follows.
     */
    public void applyInvalidDecoration(boolean invalid) {
        if (inlineTextEditor() != null) {
            inlineTextEditor().setText(invalid ? getDisplayString(getValue()) : " ");
        }
        applyRowLabelInvalidDecoration();
    }

    /**
     * Steps the value up when up is true, down otherwise; reached from the wheel control's
     * onUpDown through WheelEditorController.
     */
    public abstract void applyIncrement(boolean up);
    
    /**
     * Parses and applies text typed into the inline field; WheelEditorController.commitText and
     * applyValue(String) both land here.
     */
    public abstract void applyValue(String val);

    public abstract void showDropDownDialog(Activity ctx, View container);

    /**
     * Clears the value to null and returns true so onUpDown goes on to apply the step; an override
     * that returns false makes the step be skipped for an invalid value.
     */
    public boolean applyDefault() {
        setValue(null);
        return true;
    }

    public void onDialogDismissed() {
        // ignored by default
    }
    
    public void openedDropdown() {
        // Clearing the highlight stops the press/unpress pulse after its current step and restores
        // the default ripple colour.
        highlightDropdown(false);
    }
    
    /**
     * Notified by the inline control: onChangedByDropdown after the drop-down dialog is shown,
     * onChangedByKeyboard after committed text, onChangedByStepper after an up/down step.
     */
    public interface IInputMethodListener {
        void onChangedByDropdown();
        void onChangedByKeyboard();
        void onChangedByStepper();
    }
    
    /**
     * Implements {@link WheelEditorControl.IInlineWheelController} by delegating to the
     * controller methods in {@link OrderParamItemWheelEditor}.
     *
     */
    public class WheelEditorController extends OrderParamUiHolder.InlineControlController
            implements WheelEditorControl.IInlineWheelController {
        public WheelEditorController(OrderParamUiHolder holder) {
            super(holder);
        }

        @Override
        public View dropDownButton() {
            return m_dropDownButton;
        }

        @Override
        public View minusButton() {
            return m_minusButton;
        }

        @Override
        public View plusButton() {
            return m_plusButton;
        }

        @Override
        public EditText inlineTextEditor() {
            return m_inlineTextEditor;
        }

        @Override
        public void applyIncrement(boolean increment) {
            OrderParamItemWheelEditor.this.applyIncrement(increment);
        }

        @Override
        public void applyValue(String value) {
            OrderParamItemWheelEditor.this.applyValue(value);
        }

        @Override
        public View hiddenFocusRequester() {
            return OrderParamItemWheelEditor.this.hiddenFocusRequester();
        }

        @Override
        public Rect buttonExtendRect() {
            return BTN_EXTEND_RECT;
        }

        @Override
        public void applyInvalidDecorationIfNeeded() {
            OrderParamItemWheelEditor.this.applyInvalidDecoration();
        }

        @Override
        public void setValueInEditor(String value) {
            OrderParamItemWheelEditor.this.setValueInEditor(value);
        }

        @Override
        public String currentValue() {
            // Reports the stored value as a string through getString, not the text currently typed
            // in the field.
            return getString(OrderParamItemWheelEditor.this.currentValue());
        }

        @Override
        public void commitText(String text) {
            // Resolves to this controller's applyValue(String), which forwards to the item's
            // abstract parser; the keyboard listener is notified only after the value is applied.
            applyValue(text);
            
            if (m_EventListener != null) {
                m_EventListener.onChangedByKeyboard();
            }
        }

        @Override
        public void openedDropdown() {
            OrderParamItemWheelEditor.this.openedDropdown();
        }

        
    }
    
    /**
     * Implementation of OrderParamUiHolder which uses an inline wheel editor
     * control.
     *
     */
    public class WheelOrderParamUiHolder extends OrderParamUiHolder {
        public WheelOrderParamUiHolder(OrderParamItemWheelEditor editor, OrderParamUiResParams uiResParams) {
            super(editor, uiResParams);
        }

        @Override
        public InlineControl createInlineControl() {
            // The holder calls this to build its inline control; the anonymous subclass adds focus
            // handling and listener notifications around the wheel control's drop-down and stepper
            // actions.
            WheelEditorControl.IInlineWheelController wheelEditorControllerController = new WheelEditorController(this);
            return new WheelEditorControl(wheelEditorControllerController) {
                @Override
                public void showWheelDropDownDialog(Activity ctx, View container) {
                    // Focus moves to the hidden view first, so the inline field loses focus and
                    // getValue() reads the stored value instead of partly typed text.
                    requestFocusToHiddenView();
                    OrderParamItemWheelEditor.this.showDropDownDialog(ctx, container);
                    if (m_EventListener != null) {
                        // Fires as soon as the dialog has been asked to show, before the user
                        // picks anything.
                        m_EventListener.onChangedByDropdown();
                    }
                }
                
                @Override
                public void onUpDown(boolean up) {
                    requestFocusToHiddenView();
                    // If the current value is invalid, for example null, applyDefault resets it
                    // first and the step runs only if it returns true; a valid value steps
                    // directly.
                    if (!isValidValue(getValue())) {
                        if (applyDefault()) {
                            super.onUpDown(up);
                        }
                    } else {
                        super.onUpDown(up);
                    }
                    
                    if (m_EventListener != null) {
                        m_EventListener.onChangedByStepper();
                    }
                }
            };
        }

        @Override
        public void handleDialogDismiss() {
            OrderParamItemWheelEditor.this.onDialogDismissed();
        }
    }
    
    /**
     * While true, the two runnables below alternate: pressed for 1000 ms, released for 500 ms, a
     * 1.5 s cycle.
     */
    public boolean m_highLightDropdown = false;
    public Runnable m_pressRunnable = new Runnable() {
        @Override
        public void run() {
            m_dropDownButton.setPressed(true);
            m_dropDownButton.postOnAnimationDelayed(m_unpressRunnable, 1000);
        }
    };
    
    public Runnable m_unpressRunnable = new Runnable() {
        @Override
        public void run() {
            m_dropDownButton.setPressed(false);
            // Only the release step checks the flag, so once highlighting is cleared the button
            // ends released and the cycle stops.
            if (m_highLightDropdown) {
                m_dropDownButton.postOnAnimationDelayed(m_pressRunnable, 500);
            }
        }
    };
    
    public void highlightDropdown(boolean highlight) {
        // Repeated calls with the same state return early, so the pulse is not restarted and the
        // ripple is not recoloured twice.
        if (m_highLightDropdown == highlight) {
            return;
        }

        m_highLightDropdown = highlight;

        Drawable buttonBg = m_dropDownButton.getBackground();

        // recolor the ripple layer of the layered button background
        if ((buttonBg instanceof LayerDrawable)) {
            LayerDrawable layerDrawable = (LayerDrawable)buttonBg;
            for (int i = 0; i < layerDrawable.getNumberOfLayers(); ++i) {
                Drawable drawable = layerDrawable.getDrawable(i);
                if (drawable instanceof RippleDrawable) {
                    // The default ripple colour is read once by reflection from the private mColor
                    // field of the drawable's ConstantState and cached; if that fails the cache
                    // stays null and no recolouring happens.
                    if (m_defaultRipple == null) {
                        try {
                            Drawable.ConstantState state = drawable.getConstantState();
                            Field mColor = state.getClass().getDeclaredField("mColor");

                            mColor.setAccessible(true);
                            m_defaultRipple = (android.content.res.ColorStateList) mColor.get(state);
                        } catch (NoSuchFieldException | IllegalAccessException e) {}
                    }

                    if (m_defaultRipple != null) {
                        RippleDrawable myRipple = (RippleDrawable)drawable;
                        myRipple.setColor(m_highLightDropdown ? 
                                new android.content.res.ColorStateList(new int[][]{ new int[0] }, new int[]{ L.getColor(R.color.viz_orange_100) }) :
                                    m_defaultRipple);
                    }

                    // Only the first RippleDrawable layer is recoloured.
                    break;
                }
            }
        }
        
        if (m_highLightDropdown) {
            // Pending press/release runnables are removed before a fresh press is posted, so
            // turning highlighting on never leaves two pulse chains running at once.
            m_dropDownButton.clearAnimation();
            m_dropDownButton.removeCallbacks(m_pressRunnable);
            m_dropDownButton.removeCallbacks(m_unpressRunnable);
            m_dropDownButton.postOnAnimation(m_pressRunnable);
        }
    }
}
