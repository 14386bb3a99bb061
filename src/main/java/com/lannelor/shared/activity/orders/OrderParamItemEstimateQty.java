/*
 * Turns the quantity control into a display of an estimated quantity derived from other order
 * fields. update loads the order's quantity, and refreshEstimate recomputes it with
 * OrderUtils.calculateCryptoQuantityEstimate from the order rules, the price and the cash mode.
 * setDisplayName titles the row AMOUNT for limit orders and QUANTITY otherwise. The plus/minus
 * buttons and the drop-down are always hidden, and the row is shown only for the 'B' side or a
 * limit order type.
 */
package com.lannelor.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import control.Side;

import java.util.ArrayList;

import orders.AbstractOrderData;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;

import utils.S;

public class OrderParamItemEstimateQty extends OrderParamItemQty
{
    public OrderParamItemEstimateQty(OrderEntryDataHolder dataHolder, Activity activity, final ArrayList data,
                                     final View containerView, int editorResId, final int labelResId,
                                     int spinnerLabelResId, int plusResId, int minusResId,
                                     int dropDownButtonResId,
                                     OrderChangeCallback callback)
    {
        super(dataHolder, activity, data, containerView, editorResId, labelResId, spinnerLabelResId, plusResId, minusResId,
                dropDownButtonResId, callback);
    }

    @Override
    public void setDisplayName(OrderRulesResponse orderRules)
    {
        OrderEntryDataHolder data = dataHolder();
        // Without a data holder the row label is left unchanged.
        if(data == null)
        {
            return;
        }
        final OrderTypeToken token = data.orderTypeToken();
        String str = token == OrderTypeToken.LIMIT ? L.getString(R.string.AMOUNT) : L.getString(R.string.QUANTITY);
        rowLabel().setText(str);
        setExtraLabel();
    }

    @Override
    public void update(Object order)
    {
        final AbstractOrderData lgOrder = (AbstractOrderData) order;
        final Object quantity = lgOrder.getQuantity();
        // A Double is used as it is; anything else is parsed from its string form, and a null
        // quantity is parsed from an empty string.
        final Double amount = quantity instanceof Double ? (Double)quantity : getObject(quantity != null ? quantity.toString() : "");
        setValue(amount);
        setDisplayName(orderRules());
    }

    @Override
    public void applyEditorAndLabelVisibility(boolean isLabel)
    {
        super.applyEditorAndLabelVisibility(isLabel);
        // Whatever the parent decides, the stepper buttons and the drop-down stay hidden.
        hidePlusMinusControls(true);
        hideDropDown(true);
    }

    @Override
    public boolean modelHasCashQuantityMode()
    {
        // Inverts the parent's answer.
        return !super.modelHasCashQuantityMode();
    }

    @Override
    public void checkVisibility()
    {
        final OrderEntryDataHolder data = dataHolder();
        final OrderTypeToken orderTypeToken = data != null ? data.orderTypeToken() : null;
        final char side = data != null ? data.side() : Side.NO_SIDE.code();
        // Shown for the 'B' side code or a LIMIT token; a missing holder gives a null token, which
        // never matches LIMIT.
        setContainerVisible((side == 'B' || orderTypeToken == OrderTypeToken.LIMIT));
    }

    @Override
    public void applyInvalidDecoration(boolean invalid)
    {
        // The argument is ignored, so the invalid decoration is always applied.
        super.applyInvalidDecoration(true);
    }

    public void refreshEstimate(Double qty, boolean setChangedByUser)
    {
        OrderEntryDataHolder data = dataHolder();
        if(data == null || !isValidValue(qty)){
            return;
        }

        // Skips the refresh while a quantity field is being edited, so the estimate does not
        // overwrite input in progress.
        if(data.qtyFieldsInEditing())
        {
            S.log("OrderParamItemEstimateQty.refreshEstimate: editor has focus, don't refresh estimate");
            return;
        }

        final double q = OrderUtils.calculateCryptoQuantityEstimate(orderRules(), data.calculatePriceForAmount(), data.isCashQuantityMode(), qty);
        // Sets the value only when it is valid and different; for example, an estimate of 2.5 with
        // 2.5 already shown changes nothing. With setChangedByUser, the row is also marked as
        // changed by the user and redrawn.
        if(isValidValue(q) && !BaseUtils.equals(q, getValue()))
        {
            setValue(q);
            if(setChangedByUser)
            {
                changedByUser(true);
                invalidate();
            }
        }
    }

    /**
     * Cash-mode switches are ignored for this row.
     */
    @Override
    public void changeCashQuantityMode(boolean newMode, Double adjustPrice)
    {

    }

    @Override
    public boolean isCashQuantityModeAllowed()
    {
        return true;
    }

    @Override
    public boolean noCashOrCashSupportedByOrderType(OrderType orderType)
    {
        return true;
    }

    @Override public BaseOrderEntryDataHolder.ControlType getControlType()
    {
        return BaseOrderEntryDataHolder.ControlType.ESTIMATED;
    }

    @Override
    public void onEstimateQuantityChanged(Double newQuantity)
    {
    }

    @Override
    public boolean supportsFractionalSizeIgnoreCurrentMode()
    {
        return true;
    }
}
