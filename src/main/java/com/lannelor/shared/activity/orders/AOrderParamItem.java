/*
 * Base for one order-entry parameter row that holds a typed current and default value T and builds
 * its editor from items of type D. All view work goes through an OrderParamUiHolder. The params
 * constructor creates that holder and runs init. The other constructor leaves m_uiHolder null, so
 * the view-delegating methods need init first. setValue stores a value and syncs label and editor
 * through the abstract getString and setEditorValue. The rest tracks validity, highlighting
 * against the order presets' invalid fields, user changes in edit mode, and the change-callback
 * types.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import control.Record;

import java.util.List;
import java.util.Set;

import orders.OrderParamItemDescription;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;

@SuppressWarnings("unchecked")
public abstract class AOrderParamItem<T, D> {

    public final Activity m_ctx;
    /**
     * Comes from the provider when it is an IOrderEditProvider, otherwise Record.NULL, so it is
     * never null.
     */
    public final Record m_record;

    /**
     * Set through setContainerVisible and read by verifyOnTransmit, so a hidden row is not checked
     * on transmit by default.
     */
    public boolean m_isVisible;
    public boolean m_enabled = true;
    public T m_currentValue;
    public T m_defaultValue;
    public OrderChangeCallback m_callback;
    public String m_persistentStorageKey;
    public boolean m_changedByUser;
    public OrderRulesResponse m_orderRules;
    public boolean m_isLabel;
    public boolean m_simplifiedMode;
    public boolean m_extraVerticalGapIfSimplified;
    public boolean m_notUpdatable;
    public boolean m_inEditMode;

    public IActivityAndContentViewProvider m_acvProvider;
    public OrderParamUiHolder m_uiHolder;

    /**
     * Order matters: the holder is stored before anything delegates to it, then the holder is set
     * up, then the subclass hook init runs, then the editor is built. The method is final, so
     * subclasses customise through init and initEditor.
     */
    public final void init(OrderParamUiHolder uiHolder, List<D> strs) {
        m_uiHolder = uiHolder;
        uiHolder.init();
        uiHolder.updatePaddingIfNeeded();
        init();
        initEditor(m_ctx, strs);
    }

    public OrderParamUiHolder createOrderParamUiHolder(OrderParamUiResParams params) {
        return new OrderParamUiHolder(this, params);
    }

    public void init() {}

    public void initEditor(Activity ctx, List<D> strs) {
        m_uiHolder.initEditor(ctx, strs);
    }

    public AOrderParamItem(Activity ctx, OrderChangeCallback callback, IActivityAndContentViewProvider acvProvider) {
        m_ctx = ctx;
        m_acvProvider = acvProvider;
        m_record = m_acvProvider instanceof IOrderEditProvider ? ((IOrderEditProvider)acvProvider).getRecord() : Record.NULL;
        m_callback = callback;
    }

    public AOrderParamItem(OrderParamUiResParams params) {
        this(params.activity(), params.callback(), params.provider());
        // Runs during construction, so a subclass override executes before the subclass's own
        // field initialisers. A null holder skips init and leaves m_uiHolder null.
        OrderParamUiHolder uiHolder = createOrderParamUiHolder(params);
        if (uiHolder != null)
            init(uiHolder, params.data());
    }

    public View editor() {
        return m_uiHolder.editor();
    }

    public TextView label() {
        return m_uiHolder.label();
    }

    public boolean useOePadding() {
        return true;
    }

    public OrderParamUiHolder.RowLabelWrapper rowLabel() {
        return m_uiHolder.rowLabel();
    }

    public View container() {
        return m_uiHolder.container();
    }

    public InlineControl inlineControl() {
        return m_uiHolder.inlineControl();
    }

    public Dialog displayingDialog() {
        return inlineControl().displayingDialog();
    }

    public void displayingDialog(Dialog displayingDialog) {
        inlineControl().setDisplayingDialog(displayingDialog);
    }

    /**
     * True only when the user changed the value and the row is in edit mode.
     */
    public boolean changed() {
        return changedByUser() && inEditMode();
    }

    public OrderParamUiHolder uiHolder() {
        return m_uiHolder;
    }

    public View hiddenFocusRequester() {
        return m_uiHolder.hiddenFocusRequester();
    }

    public int containerGap() {
        return L.getDimensionPixels(R.dimen.order_entry_row_side_gap);
    }
    public OrderParamItemDescription getFieldDescription() {
        return BaseOrderEntryDataHolder.FIELD_UNKNOWN;
    }

    public void setLabelValue(T value) {
        // A null value shows an empty label instead of calling getString.
        setLabelValueStr(value != null ? getString(value) : "");
    }

    public void setLabelValueStr(final String value) {
        m_uiHolder.setLabelValueStr(value);
    }

    public void setLabel(boolean isLabel) {
        m_isLabel = isLabel;
        processLabel();
    }

    public void processLabel() {
        m_uiHolder.processLabel(m_isLabel, m_extraVerticalGapIfSimplified);
    }

    public boolean verifyOnTransmit() {
        return isVisible();
    }

    public int simplifiedViewVerticalGap() {
        return L.getDimensionPixels(R.dimen.order_entry_row_extra_gap_simplified_view);
    }

    public boolean hasValidValue() {
        return isValidValue(getValue());
    }

    public int fixId() { return Integer.MAX_VALUE; }

    public void setContainerVisible(boolean visible) {
        m_isVisible = visible;
        m_uiHolder.setContainerVisible(visible);
    }

    public void checkVisibility() {}

    public void setEnabled(boolean isEnabled) {
        m_enabled = isEnabled;
        m_uiHolder.setEnabled(isEnabled);
    }

    /**
     * Unlike currentValue(T), this also refreshes the label and editor.
     */
    public void setValue(T newValue) {
        m_currentValue = newValue;
        syncLabelAndEditor(newValue);
    }

    public boolean isValidValue(T value) {
        return true;
    }

    /**
     * A single space is returned unchanged, other values are trimmed (e.g. "  a " gives "a"), and
     * a value that isNotNull rejects gives "".
     */
    public static String safeNotNullTrim(String str) {
        return BaseUtils.isNotNull(str) ? (!BaseUtils.equals(" ", str) ? str.trim() : str) : "";
    }

    public String getStringValue() {
        T objTmpDefVal = getValue();
        // Null when getValue is null, so getString never receives null here.
        return objTmpDefVal != null ? getString(objTmpDefVal) : null;
    }

    public IActivityAndContentViewProvider acvProvider() {
        return m_acvProvider;
    }

    public OrderChangeCallback callback() {
        return m_callback;
    }

    public void notUpdatable(boolean notUpdatable) {
        m_notUpdatable = notUpdatable;
    }

    public boolean notUpdatable() {
        return m_notUpdatable;
    }

    public void extraVerticalGapIfSimplified(boolean value) {
        m_extraVerticalGapIfSimplified = value;
    }

    public T currentValue() {
        return m_currentValue;
    }

    public T defaultValue() {
        return m_defaultValue;
    }

    public void defaultValue(T defaultValue) {
        m_defaultValue = defaultValue;
    }

    public void changedByUser(boolean changeByUser) {
        m_changedByUser = changeByUser;
    }

    public boolean changedByUser() {
        return m_changedByUser;
    }

    /**
     * Ignores the rules type and returns the same flag as changedByUser().
     */
    public boolean changedByUser(OrderRulesType orderRulesType) {
        return m_changedByUser;
    }

    public OrderRulesResponse orderRules() {
        return m_orderRules;
    }

    public boolean simplifiedMode() {
        return m_simplifiedMode;
    }

    public Record record() {
        return m_record;
    }

    public void currentValue(T newValue) {
        m_currentValue = newValue;
    }

    public void setCallback(OrderChangeCallback callback) {
        m_callback = callback;
    }

    public void persistentStorageKey(String persistentStorageKey) {
        m_persistentStorageKey = persistentStorageKey;
    }

    public String persistentStorageKey() {
        return m_persistentStorageKey;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public abstract T getValue();

    public void invalidate() {}

    public void orderRules(OrderRulesResponse orderRules) {
        m_orderRules = orderRules;
    }

    public void simplifiedMode(boolean simplifiedMode) {
        m_simplifiedMode = simplifiedMode;
    }

    public void inEditMode(boolean inEditMode) {
        m_inEditMode = inEditMode;
    }

    public boolean inEditMode() {
        return m_inEditMode;
    }

    public int hiddenFocusRequesterId() {
        return Integer.MAX_VALUE;
    }

    public boolean isVisible() {
        return m_isVisible;
    }

    public boolean isLabel() {
        return m_isLabel;
    }

    public abstract T getObject(String str);
    public abstract String getString(T value);
    public abstract void setEditorValue(T o);
    public abstract void update(Object object);
    /**
     * The label is updated before the editor.
     */
    public void syncLabelAndEditor(T value) {
        setLabelValue(value);
        setEditorValue(value);
    }

    public void requestFocusToHiddenView() {
        m_uiHolder.requestFocusToHiddenView();
    }

    public void dismissDialog() {
        m_uiHolder.dismissDialog();
    }

    public String unsupportedPresetMessage() {
        return null;
    }

    public boolean forceUpdate(OrderRulesType orderRulesType) {
        return false;
    }

    public String errorIfInvalid() {
        return null;
    }

    public boolean shouldHighlightLabel() {
        return shouldHighlightLabel(isValidValue(getValue()));
    }

    /**
     * A valid value is never highlighted. An invalid one is highlighted only when its field id is
     * in the presets' invalid-field set; missing rules, presets or set all give false.
     */
    public boolean shouldHighlightLabel(final boolean isValid) {
        if (isValid) return false;
        OrderPresets orderPresets = orderRules() != null ? orderRules().orderPresets() : null;
        Set invalidFields = orderPresets != null ? orderPresets.invalidFields() : null;
        return invalidFields != null && invalidFields.contains(getFieldDescription().fieldId());
    }

    public void applyRowLabelInvalidDecoration() {
        applyRowLabelInvalidDecoration(isValidValue(getValue()));
    }

    public void applyRowLabelInvalidDecoration(boolean isValid) {
        m_uiHolder.applyRowLabelInvalidDecoration(isValid);
    }

    public interface OrderChangeCallback {
        /**
         * No-op callback for rows that need a non-null callback but do not react to changes.
         */
        OrderChangeCallback DUMMY_CALLBACK = new OrderChangeCallback() {
            @Override
            public void onValueChanged(Object newData, Object oldData) {}
        };

        void onValueChanged(Object newData, Object oldData);
    }

    /**
     * Adds an overload that also receives the value before oldData.
     */
    public interface OrderChangeWithPrevValueCallback extends OrderChangeCallback {
        void onValueChanged(Object newData, Object oldData, Object prevData);
    }

    /**
     * Listening starts on, and the flag is only stored here; implementations must check
     * isListening themselves to ignore changes.
     */
    public static abstract class ManagedOrderChangeCallback implements OrderChangeCallback {
        public boolean m_listening;

        public ManagedOrderChangeCallback() {
            m_listening = true;
        }

        public boolean isListening() {
            return m_listening;
        }

        public void startListen() {
            m_listening = true;
        }

        public void stopListen() {
            m_listening = false;
        }
    }
}
