/*
 * Abstract base for one editable order-entry parameter row. It holds the current value, the list
 * of choices and the latest order rules, and it shows or hides the row view it was given. Values
 * arrive in three ways: from order data through update, from code through setEditorValue, or from
 * the user through applyUserInput and applyUserInputValueOnly. The user paths also mark the change
 * as user-made and notify the registered callback. Each write to the value here re-runs the
 * invalid-label decoration, which depends on the provider's status mode and on isValidValue.
 */
package com.lannelor.impact.orders.params;

import android.view.View;

import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.OrderParamUiHolder;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.activity.orders.oe2.IOe2OrderEditActionProvider;
import com.lannelor.shared.util.IDestroyable;
import com.connection.util.BaseUtils;

import java.util.Collections;
import java.util.List;

import orders.AbstractOrderData;
import orders.OrderPresets;
import orders.OrderRulesResponse;

import utils.S;

public abstract class ImpactBaseOrderParamItem<T> extends AOrderParamItem<T, T> implements IDestroyable {
    public final IOe2OrderEditActionProvider m_oeProvider;
    public final View m_row;
    /**
     * Selectable entries for list-style rows, replaced wholesale through setData. It stays null
     * until a subclass sets it.
     */
    public List m_data;
    public OrderRulesResponse m_orderRules;

    /**
     * Stored untyped and cast to T only in getValue, so a value of the wrong type fails at the
     * reader, not here.
     */
    public Object m_value;

    public ImpactBaseOrderParamItem(IOe2OrderEditActionProvider oeProvider, OrderParamUiResParams resParams) {
        super(resParams);
        m_oeProvider = oeProvider;
        m_row = resParams.container();
        // The instanceof test also skips a null holder, which the casting uiHolder override passes
        // through unchanged.
        final OrderParamUiHolder uiHolder = uiHolder();
        if (uiHolder instanceof ImpactOrderParamUiHolder) {
            ((ImpactOrderParamUiHolder) uiHolder).orderActionProvider(oeProvider);
        }
    }

    /**
     * The Object overload below casts to AbstractOrderData and delegates here, so passing any
     * other type throws ClassCastException.
     */
    public abstract void update(AbstractOrderData orderData);

    @Override
    public boolean isVisible() {
        // Only VISIBLE counts, so a row set to INVISIBLE by other code reports as hidden.
        return m_row.getVisibility() == View.VISIBLE;
    }

    @Override
    public void setContainerVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden row takes no layout space.
        m_row.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void setEditorValue(T value) {
        m_value = value;
        applyRowLabelInvalidDecoration();
    }

    public IOe2OrderEditActionProvider oeProvider() {
        return m_oeProvider;
    }

    @Override
    public OrderRulesResponse orderRules() {
        OrderRulesResponse response = m_orderRules;
        // Falls back to a fresh template when no rules have been set yet, so callers such as
        // unsupportedPresetMessage always get a rules object.
        return response != null ? response : OrderRulesResponse.createTemplate();
    }

    @Override
    public void orderRules(OrderRulesResponse orderRules) {
        m_orderRules = orderRules;
    }

    @Override
    public ImpactOrderParamUiHolder uiHolder() {
        return (ImpactOrderParamUiHolder) super.uiHolder();
    }

    @Override
    public void update(Object obj) {
        this.update((AbstractOrderData) obj);
    }

    public List getData() {
        return m_data;
    }

    public void setData(List data) {
        m_data = data;
    }

    @Override
    public T getValue() {
        return (T) m_value;
    }

    public List allowedValues() {
        return Collections.emptyList();
    }

    /**
     * Only the UI holder's editor changes; m_value, the user-changed flag and the callback are
     * left untouched.
     */
    public void setValueSilently(Object obj) {
        uiHolder().setEditorValueSilently(obj);
    }

    /**
     * Unlike applyUserInput, this writes even when the value is unchanged and bypasses
     * setEditorValue, so subclass overrides of setEditorValue, such as editor text refreshes, do
     * not run.
     */
    public final void applyUserInputValueOnly(Object obj) {
        m_value = obj;
        changedByUser(true);
        executeCallBack(obj);
        applyRowLabelInvalidDecoration();
    }

    public void applyUserInput(Object obj) {
        // An equal value is a no-op: no flag and no callback. setEditorValue runs before the
        // callback, so the callback already sees the new value through getValue.
        if (!BaseUtils.equals(obj, getValue())) {
            setEditorValue((T) obj);
            changedByUser(true);
            executeCallBack(obj);
        }
    }

    public final void executeCallBack(Object obj) {
        OrderChangeCallback callback = callback();
        if (callback != null) {
            callback.onValueChanged(this, obj);
        }
    }

    @Override
    public String unsupportedPresetMessage() {
        OrderPresets presets = orderRules().orderPresets();
        String message = presets != null ? presets.errorMessage() : null;
        // A non-null preset error message from the rules wins; otherwise the superclass default
        // message is used.
        return BaseUtils.isNotNull(message) ? message : super.unsupportedPresetMessage();
    }

    public void applyIncrement(boolean isPlus) {
        // The default only logs a warning; price rows override this to step the value.
        S.warning(this.getClass().getName() + " doesn't support applyIncrement");
    }

    @Override
    public T getObject(String value) {
        return null;
    }

    @Override
    public String getString(T value) {
        return null;
    }

    /**
     * Text that is empty after trimming yields 0.0 without parsing; otherwise the untrimmed text
     * goes to OrderUtils.parsePriceValue with the given rules.
     */
    public Double parseStringPrice(String value, OrderRulesResponse orderRules) {
        if (BaseUtils.isNull(BaseUtils.notNull(value).trim())) {
            return 0D;
        } else {
            return OrderUtils.parsePriceValue(BaseUtils.notNull(value), orderRules);
        }
    }

    @Override
    public OrderParamUiHolder createOrderParamUiHolder(OrderParamUiResParams resParams) {
        // No editor type here; subclasses that need one create their own holder.
        return new ImpactOrderParamUiHolder(null, this, resParams);
    }

    @Override
    public void applyRowLabelInvalidDecoration() {
        // In order-status mode the row is always decorated as valid, whatever its value.
        applyRowLabelInvalidDecoration(m_oeProvider.isOrderStatusMode() || isValidValue(getValue()));
    }

    @Override
    public void setLabel(boolean invalidValue) {
        // The label is also treated as invalid when exactly one allowed value exists and the value
        // is valid. The base allowedValues is always empty, so that case arises only in subclasses
        // that override it.
        super.setLabel(invalidValue || allowedValues().size() == 1 && hasValidValue());
    }

    @Override
    public void destroy() {
        final OrderParamUiHolder holder = uiHolder();
        if (holder != null) {
            holder.destroy();
        }
    }
}
