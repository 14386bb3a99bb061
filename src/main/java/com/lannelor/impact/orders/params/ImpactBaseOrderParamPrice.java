/*
 * Abstract price row whose values are OrderParamValueHolder objects wrapping a Price, formatted
 * with the current rules' price rule and trading currency. Setting rules also decides whether the
 * numeric editor accepts a minus sign. Setting a value refreshes the editor text, and the currency
 * prefix appears only while the editor lacks focus. Stepper presses go through increaseValue: it
 * seeds an empty price with an initial value from the provider's record and side, applies the
 * increment, and then announces the new value for accessibility. Subclasses decide whether a price
 * is supported, which drives visibility and editor enabling, and whether it is required, which
 * affects validity.
 */
package com.lannelor.impact.orders.params;

import android.text.InputType;
import android.widget.EditText;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.OrderParamUiHolder;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.OrderParamValueHolder;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.activity.orders.oe2.IOe2OrderEditActionProvider;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.PriceWheelEditorController;

import control.Price;
import control.PriceRule;
import control.Record;

import orders.OrderRulesResponse;

import utils.S;

public abstract class ImpactBaseOrderParamPrice extends ImpactBaseOrderParamItem {

    public ImpactBaseOrderParamPrice(IOe2OrderEditActionProvider oeProvider, OrderParamUiResParams resParams) {
        super(oeProvider, resParams);
    }

    public abstract boolean isPriceRequired();

    public abstract boolean isPriceSupported();

    @Override
    public void orderRules(OrderRulesResponse orderRules) {
        // The superclass stores the rules first, so later orderRules() calls see the new ones.
        super.orderRules(orderRules);
        // The signed flag follows the current rule: added when negative prices are allowed,
        // cleared otherwise.
        PriceRule priceRule = orderRules.getPriceRule();
        OrderParamUiHolder holder = uiHolder();
        if (holder != null) {
            // The cast assumes the price editor is an EditText.
            EditText price = (EditText) holder.editor();
            if (priceRule.allowNegativePrice()) {
                price.setInputType(price.getInputType() | InputType.TYPE_NUMBER_FLAG_SIGNED);
            } else {
                price.setInputType(price.getInputType() & ~InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
        }
    }

    @Override
    public void setEditorValue(Object value) {
        // The Object overload funnels into the typed one, so every value set refreshes the editor
        // text.
        setEditorValue((OrderParamValueHolder) value);
    }

    @Override
    public void applyIncrement(boolean isPlus) {
        final Price value = increaseValue((OrderParamValueHolder) getValue(), oeProvider(), orderRules(), isPlus);
        // The new holder goes through setEditorValue, so the editor text is updated before the
        // announcement reads getValue.
        setEditorValue(new OrderParamValueHolder(value));
        uiHolder()
                .editor()
                .announceForAccessibility(
                        L.getString(
                                R.string.ACCESSIBILITY_VALUE_UPDATED,
                                uiHolder().rowLabel().getText(),
                                getValue()
                        )
                );
    }

    public void setEditorValue(OrderParamValueHolder value) {
        super.setEditorValue(value);
        ImpactOrderParamUiHolder view = uiHolder();
        if (view != null) {
            // Focus state chooses the format: while editing, the user sees the bare number.
            view.updateEditor(getDisplayString(value, view.editor().hasFocus()));
        }
    }

    public final String getDisplayString(OrderParamValueHolder value, boolean hasFocus) {
        // The holder must be non-null; a null Price inside it yields an empty string.
        final Price price = (Price) value.paramValue();
        final Double priceValue = price != null ? price.valueDouble() : null;

        final String tradingCurrency = orderRules().tradingCurrency();
        // Example: with focus the prefix is null, so only the number is formatted; without focus
        // any prefix OrderUtils supplies for the trading currency is prepended.
        final String prefix = !hasFocus ? OrderUtils.getCurrencyPrefixIfNeeded(tradingCurrency) : null;
        if (OrderUtils.isValidDouble(priceValue)) {
            return OrderUtils.getPriceString(priceValue, orderRules().getPriceRule(), prefix);
        } else
            return "";
    }

    @Override
    public String getString(Object entry) {
        return getString((OrderParamValueHolder) entry);
    }

    /**
     * Same formatting as getDisplayString, but never with a currency prefix, whatever the focus
     * state.
     */
    public String getString(OrderParamValueHolder value) {
        final Price price = (Price) value.paramValue();
        final Double priceValue = price != null ? price.valueDouble() : null;
        if (OrderUtils.isValidDouble(priceValue)) {
            return OrderUtils.getPriceString(priceValue, orderRules().getPriceRule());
        } else {
            return "";
        }
    }

    @Override
    public boolean isValidValue(Object entry) {
        return isValidValue((OrderParamValueHolder) entry);
    }

    @Override
    public void checkVisibility() {
        boolean isPriceSupported = isPriceSupported();
        // Editor enabling and row visibility both follow isPriceSupported.
        oeProvider().enableEditor(isPriceSupported, uiHolder().editorType());
        uiHolder().setContainerVisible(isPriceSupported);
    }

    public boolean isValidValue(OrderParamValueHolder value) {
        Price price = value != null ? (Price) value.paramValue() : null;
        // A missing holder or Price becomes Double.MAX_VALUE, so an absent price is judged by how
        // the checks below treat that value, not as null.
        Double doubleValue = price != null ? price.valueDouble().doubleValue() : Double.MAX_VALUE;
        // && binds tighter than ||: the value is valid when S.isNull accepts it and a price is
        // optional, or when OrderUtils.isValidDouble accepts it.
        return S.isNull(doubleValue) && !isPriceRequired() || OrderUtils.isValidDouble(doubleValue);
    }

    public static Price increaseValue(OrderParamValueHolder value, IOe2OrderEditActionProvider provider, OrderRulesResponse orderRules, boolean forPlus) {
        Price current = value != null ? (Price) value.paramValue() : null;
        // A missing price becomes 0.0 before the sentinel checks.
        Double price = current != null ? current.value() : 0D;
        if (PriceRule.isEmptyValue(price) || PriceRule.isNoneValue(price)) {
            // An empty or none sentinel is replaced by OrderUtils' initial price for the
            // provider's record or snapshot and side, so the first step starts from that price
            // rather than from the sentinel.
            price = OrderUtils.getPriceInitValue(provider.getRecordOrSnapshot(), provider.side(), orderRules);
        }

        // The increment is computed for the current price level, so it can differ between price
        // ranges.
        double priceIncrement = OrderUtils.getPriceIncrement(price, orderRules);
        return forPlus ?
                PriceWheelEditorController.onPlus(price.doubleValue(), orderRules.getPriceRule(), priceIncrement) :
                PriceWheelEditorController.onMinus(price.doubleValue(), orderRules.getPriceRule(), priceIncrement);
    }

    public static Double getPriceValueForKeyBoard(OrderParamValueHolder value, Record record, char priceSideIndicator, OrderRulesResponse orderRules) {
        Price current = value != null ? (Price) value.paramValue() : null;
        Double price = current != null ? current.valueDouble() : null;

        // Unlike increaseValue, zero also triggers the initial value here; a null price unboxes to
        // 0.0 through safeUnbox, so it is replaced too.
        if (S.safeUnbox(price, 0D) == 0D ||
                PriceRule.isNoneValue(price) || PriceRule.isEmptyValue(price)) {
            price = OrderUtils.getPriceInitValue(record, priceSideIndicator, orderRules);
        }

        return price;
    }
}
