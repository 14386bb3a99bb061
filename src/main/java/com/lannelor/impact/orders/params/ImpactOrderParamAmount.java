/*
 * Crypto cash-amount variant of the quantity row. It reports no fractional size, with
 * fractionalQty of 0, and has its own UI holder, control type and focus requester. It is always
 * labelled Amount and formats values as crypto quantities in AMOUNT mode with the trading
 * currency. It is shown and enabled only for crypto security types whose display rule does not
 * hide the amount.
 */
package com.lannelor.impact.orders.params;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.orders.BaseOrderEntryDataHolder;
import com.lannelor.shared.activity.orders.CryptoDisplayRule;
import com.lannelor.shared.activity.orders.OrderParamUiHolder;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.oe2.IOe2OrderEditActionProvider;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType;
import com.lannelor.shared.i18n.L;

import contract.SecType;

import java.util.UnknownFormatConversionException;

import orders.OrderRulesResponse;

public class ImpactOrderParamAmount extends ImpactOrderParamQty {

    public ImpactOrderParamAmount(IOe2OrderEditActionProvider oeProvider, OrderParamUiResParams resParams) {
        super(oeProvider, resParams);
    }

    @Override
    public boolean supportsFractionalSize() {
        return false;
    }

    @Override
    public OrderParamUiHolder createOrderParamUiHolder(OrderParamUiResParams resParams) {
        return new ImpactAmountUiHolder(Oe2EditorType.AMOUNT, this, resParams);
    }

    @Override
    public BaseOrderEntryDataHolder.ControlType getControlType() {
        return BaseOrderEntryDataHolder.ControlType.AMOUNT;
    }

    public CryptoDisplayRule.ControlState getCryptoControlState() {
        CryptoDisplayRule cryptoDisplayRule = oeProvider().getCryptoDisplayRule();
        if (cryptoDisplayRule != null) {
            return cryptoDisplayRule.getAmountState();
        }
        // Null when the provider has no crypto display rule; checkVisibility passes that null on
        // to CryptoDisplayRule.isHidden.
        return null;
    }

    @Override
    public void setLabelText(boolean readOnly) {
        // The readOnly flag is ignored; the label is always the localized Amount text.
        uiHolder().rowLabel().setText(L.getString(R.string.AMOUNT));
    }

    @Override
    public int fractionalQty() {
        return 0;
    }

    @Override
    public int hiddenFocusRequesterId() {
        return R.id.hidden_focus_requester_amount;
    }

    @Override
    public String getDisplayString(Double qty, boolean readOnly) {
        try {
            if (qty == null) {
                // A null quantity shows as an empty field.
                return "";
            } else {
                IOe2OrderEditActionProvider actionsProvider = oeProvider();
                return OrderRulesResponse.getFormattedCryptoQuantityDisplayString(qty, readOnly, actionsProvider.secType(),
                        actionsProvider.side(), OrderRulesResponse.QuantityDisplayMode.AMOUNT, "", orderRules().tradingCurrency());
            }
        } catch (UnknownFormatConversionException ex) {
            // If formatting throws, the raw Double text is used instead, for example 12.5 becomes
            // "12.5".
            return qty.toString();
        }
    }

    @Override
    public void checkVisibility() {
        boolean enable = SecType.isCrypto(oeProvider().secType()) && !CryptoDisplayRule.isHidden(getCryptoControlState());
        // Editor enabling and row visibility follow the same flag, so a hidden amount row is also
        // disabled.
        oeProvider().enableEditor(enable, uiHolder().editorType());
        uiHolder().setContainerVisible(enable);
    }
}
