/*
 * Two-way contract between order editors and their host. Editors report user actions through the
 * on methods: editor switch, cash or share quantity mode, done, preview, and a new time in force,
 * order type or market hours. They also pull from the host the current values, the choices enabled
 * for each wheel, the input views to bind and texts such as the estimate, market value and
 * position.
 */
package com.lannelor.shared.activity.orders.oe2;

import android.widget.EditText;

import com.lannelor.shared.ui.component.WheelAdapterLogicHolder;

import contract.SecType;

import control.Record;
import control.Side;

import java.util.List;

import orders.OrderRulesResponse;
import orders.OrderType;
import orders.TimeInForce;

public interface OnEditorModifiedListener {

    void onEditorTypeChanged(Oe2EditorType type);

    void onQuantityModeChanged(boolean isCashMode);

    void onDonePressed();

    void onPreviewPressed();

    void onTifModified(TimeInForce newTif);

    void onOrderTypeModified(OrderType newOrderType);

    void onMarketHoursModified(MarketHours marketHours);


    boolean isCashQuantityMode();

    /**
     * Quantity and prices come back as primitive doubles, so no null is possible here.
     */
    double provideCurrentQuantity();
    double provideCurrentStopPrice();
    double provideCurrentLimitPrice();
    OrderType provideCurrentOrderType();
    TimeInForce provideCurrentTifType();
    MarketHours provideCurrentMarketHours();
    List<Oe2EditorType> initialAvailableEditors();
    List<OrderType> enabledOrderTypes();
    List<TimeInForce> enabledTifTypes();
    List<MarketHours> enabledMarketHours();
    OrderRulesResponse provideOrderRule();
    boolean displayCashSharesSwitch();
    EditText provideQuantityInput();
    EditText provideStopPriceInput();
    WheelAdapterLogicHolder provideWheelAdapterLogicHolder();
    EditText provideLimitPriceInput();

    EditText provideAmountInput();
    String provideEstimate();
    Side orderSide();
    boolean isEditMode();

    Record record();

    SecType secType();

    String marketValue();

    boolean isFractionalSizeSupported();

    String contractDescription();

    String position();

}
