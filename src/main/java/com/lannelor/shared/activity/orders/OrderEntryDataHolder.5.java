package com.lannelor.shared.activity.orders;

import account.Account;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import control.AllowedFeatures;
import control.PriceRule;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import messages.InvalidDataException;

import orders.AbstractOrderData;
import orders.ArOrderType;
import orders.AttachStopType;
import orders.CreateOrderRequest;
import orders.OrderPreset;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForce;
import utils.S;

public class OrderEntryDataHolder extends BaseOrderEntryDataHolder implements IOrderEntryHolder,
        IManualOrderTimeAvailabilityProvider {
    public final IOrderEditProvider m_provider;
    public final ArrayList<AOrderParamItem> m_mainRows;

    // row objects that used in the code
    public final OrderParamItemLabel m_statusBar;
    public final OrderParamItemAccount m_account;
    public final OrderParamItemLabel m_action;
    public final OrderParamDecisionMakers m_decisionMaker;
    public final OrderParamItemQty m_quantity;
    public final OrderParamItemEstimateQty m_estimatedQuantity;
    public final MainOrderTif m_tif;
    public final TifDurationField m_tifDuration;
    public final OvernightTradingSwitch m_overnightTradingSwitch;
    public final TifDropDown m_tifProfitTakerOrder;
    public final TifDropDown m_tifStopLossOrder;

    public final OrderTypeDropDown m_orderType;
    public final SimplifiedOrderType m_simplifiedOrderType;
    public final OrderParamItemLabel m_orderSubtype;
    public final OrderParamItemLimitPrice m_limitPrice;
    public final OrderParamItemPriceCap m_priceCap;
    public final OrderParamItemTrailingAmount m_trailing;
    public final OrderParamItemTrailingAmountUnit m_trailAmountUnit;
    public final OrderParamItemPrice m_stopPrice;
    public final OrderParamItemPrice m_triggerPrice;
    public final OrderParamItemPrice m_relOffset;
    public final OrderParamItemPercent m_relPct;
    public final OrderParamItemDisplaySize m_displaySize;
    public final OrderParamItemDropDown m_optAccount;

    // attach order controls
    public final TextView m_attachOrdersHeader;
    public final AttachOrdersButtonController m_attachOrdersButtonCtrl;
    public final AttachOrderSwitchController m_profitTakerSwitchCtrl;
    public final AttachOrderSwitchController m_stopLossSwitchCtrl;
    public final DescriptionController m_attachOrderDescriptionCtrl;
    public final OrderParamItemPrice m_profitTakerLmtPrice;
    public final OrderParamItemPrice m_stopLossStpPrice;
    public final OrderParamItemDropDown m_stopLossType;
    public final OrderParamItemPrice m_stopLossLmtPrice;

    public final OrderParamItemLmtPriceOffset m_limitPriceOffset;
    public final AllocationMethodsDropDown m_allocationMethods;
    public final OrderParamItemPctChange m_allocationPctChange;
    public final AlgoAttributes m_algoAttributes;
    public final List<AOrderParamItem> m_ibAlgoParams = new ArrayList<>();
    public final OrderParamItemOrderTime m_manualOrderTime;

    public final Map<OrderTypeToken, AOrderParamItem> m_dominantPriceMap = new HashMap<>();

    public final void updateAlgoParamsIfNeeded(List<AOrderParamItem> algoParameters) {
        // The previous algo rows are removed from the holder before the list is cleared, so stale
        // rows never stay visible. A null argument just leaves the algo section empty.
        if (S.isNotNull(m_ibAlgoParams)) {
            removeAll(m_ibAlgoParams);
            m_ibAlgoParams.clear();
        }
        if (S.isNotNull(algoParameters)) {
            m_ibAlgoParams.addAll(algoParameters);
            addAll(m_ibAlgoParams);
        }
        // Runs even when no parameters are given, so the attributes always match the current set
        // of algo rows.
        m_algoAttributes.checkEnabledConditions(); // update algo attributes
    }

    public void restoreOrderTypeDropDownMode(OrderTypeDropDownMode mode) {
        // Listening is suspended so that restoring a saved mode does not fire change events; the
        // false argument also leaves the user-changed flag on the order type untouched.
        m_callback.stopListen();
        orderTypeDropDownMode(mode, false);
        m_callback.startListen();
    }

    @Override
    public void orderTypeDropDownMode(OrderTypeDropDownMode mode) {
        orderTypeDropDownMode(mode, true);
    }

    /**
     * When c is true and the mode really differs, the order type row is marked as changed by the
     * user. Setting the same mode again, or restoring one, leaves the flag as it was.
     */
    public final void orderTypeDropDownMode(OrderTypeDropDownMode mode, boolean c) {
        OrderTypeDropDownMode oldMode = orderTypeDropDownMode();
        super.orderTypeDropDownMode(mode);
        if (c) {
            if (oldMode != mode)
                m_orderType.changedByUser(true);
        }
        // Refreshed on every mode change, not only basic/algo switches, because the TIF choices
        // depend on the current dropdown mode.
        updateTifControl(provider().orderRules()); // since tif control depends on orderTypeDropDownMode

        // when switching between basic <-> price algo we need to update control that depends on them
        if (oldMode.basic() && mode.ibAlgo() || oldMode.ibAlgo() && mode.basic()) {
            updateOrderTypeControls(true);
        }

        processIbalgoParameters();

        m_orderType.syncBotSection();
        checkAttachOrderHeaderVisibility();
        m_limitPrice.syncLabelAndEditor();
        collapsePreview();
        refreshEstimateAndValidateFracAndCashSetup();
    }

    /**
     * The header is shown only when all three conditions hold: ibAlgo mode, attached orders
     * allowed, and the attach button clicked. Otherwise it is hidden with GONE, which also
     * releases its layout space. The holder may have no header, and then nothing happens.
     */
    public final void checkAttachOrderHeaderVisibility() {
        if (m_attachOrdersHeader == null)
            return;
        if (orderTypeDropDownMode().ibAlgo() && isAttachedOrderAllowed() && m_attachOrdersButtonCtrl.isClicked())
            m_attachOrdersHeader.setVisibility(View.VISIBLE);
        else
            m_attachOrdersHeader.setVisibility(View.GONE);
    }

    /**
     * Only a user pick in either order type control forces the change, and only in basic mode;
     * changes coming from algo modes are not forced.
     */
    public final boolean forceOrderTypeChange(OrderRulesType type, AOrderParamItem sender) {
        return OrderRulesType.ORDER_TYPE_CHANGE == type
            && (sender == m_orderType || sender == m_simplifiedOrderType)
            && orderTypeDropDownMode().basic();
    }

    /**
     * True only for a SIDE_CHANGE from the quantity row that was started by the take-leftovers
     * button.
     */
    public final boolean forceQuantityChange(OrderRulesType type, AOrderParamItem sender, boolean changeViaTakeLeftoversButton) {
        return (changeViaTakeLeftoversButton && OrderRulesType.SIDE_CHANGE == type && sender == m_quantity);
    }

    public final boolean forcePriceCapChange(OrderRulesType type, AOrderParamItem sender) {
        return OrderRulesType.priceCapChange(type) && sender == m_priceCap;
    }

    /**
     * Prefills the attached profit taker or stop loss from the default preset of the last order
     * rules, not from the rules passed in; only their type is read. Nothing is set when there is
     * no preset.
     */
    public void addAttachedOrderFromSecondaryRules(OrderRulesResponse rules) {
        OrderRulesType type = rules.type();
        OrderRulesResponse m_lastOrderRulesResponse = m_provider.orderRules();
        OrderPreset preset = m_lastOrderRulesResponse != null && m_lastOrderRulesResponse.orderPresets() != null
            ? m_lastOrderRulesResponse.orderPresets().defaultOrderPreset() : null;

        if (preset != null) {
            if (OrderRulesType.ATTACH_PROFIT_TAKER == type) {
                final OrderPreset profitTaker = preset.profitTaker();
                if (profitTaker != null)
                    m_profitTakerLmtPrice.setValue(profitTaker.limitPrice());
            } else if (OrderRulesType.ATTACH_STOP_LOSS == type) {
                final OrderPreset stopLoss = preset.stopLoss();
                if (stopLoss != null) {
                    OrderType orderType = stopLoss.orderType();
                    // The stop loss preset is expected to carry an order type; only the limit and
                    // stop prices are checked for null.
                    m_stopLossType.setValue(AttachStopType.get(orderType.key()));

                    Double limitPrice = stopLoss.limitPrice();
                    if (limitPrice != null)
                        m_stopLossLmtPrice.setValue(limitPrice);

                    Double stopPrice = stopLoss.stopPrice();
                    if (stopPrice != null)
                        m_stopLossStpPrice.setValue(stopPrice);
                }
            }
        }
    }

    /**
     * The manual order time is made read-only first, and the quantity tracking is reset before the
     * data is applied, so the update below does not count as a user change to quantity.
     */
    public void resetUI(AbstractOrderData data) {
        m_manualOrderTime.setReadOnlyMode();

        setLastModifiedQuantityControl(ControlType.NOT_MODIFIED);
        updateFromAbstractData(data);

        for (AOrderParamItem item : this) {
            if (item instanceof OrderParamItemDropDown)
                ((OrderParamItemDropDown) item).resetSpinnerEditor();

            // A null previous value makes every row look freshly changed, so the rules that depend
            // on each value are run again after the reset.
            orderChangeWithPrevValue(item, item.currentValue(), null);
        }
    }

    public void resetNotUpdatable() {
        for (AOrderParamItem item : this)
            item.notUpdatable(false);
    }

    @Override
    public boolean isChangedByUser(boolean skipTypeRelatedPairs, boolean skipQuantity, boolean ignoreChangeFlag) {
        boolean hasUserSettings = false;
        for (AOrderParamItem item : this) {
            if (item.changedByUser()) {
                if ((skipTypeRelatedPairs && (item == m_orderType || item == m_simplifiedOrderType))
                        || (skipQuantity && item == m_quantity)) {
                    //skip this param
                } else {
                    hasUserSettings = true;
                    break;
                }
            }
        }
        return hasUserSettings;
    }

    public void onResume() {
        checkLabels();
        if (null != m_account)
            m_account.onResume();
        checkAttachOrdContainerVisibility();
    }

    @Override
    public void checkLabels() {
        boolean labelMode = isLabelMode();
        if (null != m_account)
            m_account.globalLabelMode(labelMode);
        //in edit mode we don't allow switch Allocation Method to label mode/edit mode -> force to always edit mode
        m_allocationMethods.setLabel(labelMode || m_allocationMethods.inEditMode());
        //in edit mode we don't allow switch Allocation or Allocation Pct Change to label mode/edit mode -> force to always edit mode
        m_allocationPctChange.setLabel(labelMode || m_allocationPctChange.inEditMode());

        m_quantity.setLabel(labelMode);
        if (null != m_estimatedQuantity)
            m_estimatedQuantity.setLabel(labelMode);
        m_tif.setLabel(labelMode);
        m_tifProfitTakerOrder.setLabel(labelMode);
        m_tifStopLossOrder.setLabel(labelMode);

        m_orderType.setLabel(labelMode);
        m_simplifiedOrderType.setLabel(labelMode);
        // The limit price stays a label for an ibAlgo market working order, even outside label
        // mode.
        m_limitPrice.setLabel(labelMode || ibAlgoMarketWorkingOrder());
        m_priceCap.setLabel(labelMode);
        m_trailing.setLabel(labelMode);
        m_trailAmountUnit.setLabel(labelMode);

        m_stopPrice.setLabel(labelMode);
        m_triggerPrice.setLabel(labelMode);
        m_relOffset.setLabel(labelMode);
        m_relPct.setLabel(labelMode);
        m_displaySize.setLabel(labelMode);

        //in edit mode we don't allow switch Opt Account to label mode/edit mode -> force to always edit mode
        m_optAccount.setLabel(labelMode || m_optAccount.inEditMode());

        m_limitPriceOffset.setLabel(labelMode);

        // Must run after all the setLabel calls above; otherwise they would switch the forced
        // fields back into label mode.
        if (labelMode) {
            enableForcedEditableFields();
        }
    }

    /**
     * False when there is no last data, its data is not available, or it has no forced list.
     * Otherwise true when the limit price id is in that list.
     */
    public boolean limitPriceForceEditable() {
        boolean forced = false;
        AbstractOrderData last_data = lastData();

        if (last_data != null && last_data.dataAvailable()) {
            List<String> forcedEditableFields = last_data.getForcedEditableFields();
            if (!S.isNull(forcedEditableFields)) {
                forced = forcedEditableFields.contains(m_limitPrice.fixId());
            }
        }

        return forced;
    }

    public final void enableForcedEditableFields() {
        // force to enabled editing for fields defined in forcedEditableFields
        AbstractOrderData last_data = lastData();
        List<String> forcedEditableFields = null;

        if (last_data != null && last_data.dataAvailable()) {
            forcedEditableFields = last_data.getForcedEditableFields();
        }

        if (forcedEditableFields != null) {
            for (AOrderParamItem item : this) {
                if (forcedEditableFields.contains(item.fixId())) {
                    item.setLabel(false);
                }
            }
        }
    }

    /**
     * The clamp is posted to the scroll view's handler so it runs after every control has been
     * created. Without a handler it runs at once. For example, a display size of 500 with a
     * quantity of 200 becomes 200, while 150 stays 150.
     */
    public void adjustDisplaySize() {
        // delay to the place after all controls are created
        Handler handler = scroll().getHandler();
        Runnable task = () -> {
            Double displaySize = m_displaySize.getValue();
            Double quantity = getOrderSizeInShares();

            // when displaySize > quantity then set displaySize = quantity, otherwise - leave unchanged
            if (displaySize != null && OrderUtils.isValidDouble(displaySize)
                && displaySize > quantity) {
                m_displaySize.setValue(quantity);
            }
        };

        if (handler != null) {
            handler.post(task); // execute delayed task on UI thread
        } else {
            task.run(); // execute immediately
        }
    }

    /**
     * The order rows are added here matters: main rows are added to the holder before the hidden
     * attach-order rows, so rows that are hidden always come after the visible ones.
     */
    private void postInit() {
        if (null != m_account)
            m_account.postInit();
        //set rule for relative order part, which uses % as input
        m_relPct.rule(PriceRule.createDefault());
        // The relative percent row steps by 0.01, so each step changes it by one hundredth of a
        // percent unit.
        m_relPct.increment(0.01);

        m_mainRows.add(m_statusBar);
        if (null != m_account)
            m_mainRows.add(m_account);
        m_mainRows.add(m_action);
        m_mainRows.add(m_decisionMaker);
        m_mainRows.add(m_quantity);
        m_mainRows.add(m_tif);
        m_mainRows.add(m_tifDuration);
        m_mainRows.add(m_overnightTradingSwitch);
        m_mainRows.add(m_orderType);
        m_mainRows.add(m_simplifiedOrderType);
        m_mainRows.add(m_orderSubtype);
        m_mainRows.add(m_limitPrice);
        m_mainRows.add(m_limitPriceOffset);
        m_mainRows.add(m_priceCap);
        m_mainRows.add(m_trailing);
        m_mainRows.add(m_trailAmountUnit);
        m_mainRows.add(m_stopPrice);
        m_mainRows.add(m_triggerPrice);
        m_mainRows.add(m_relOffset);
        m_mainRows.add(m_relPct);
        m_mainRows.add(m_displaySize);
        m_mainRows.add(m_manualOrderTime);
        m_mainRows.add(m_optAccount);
        m_mainRows.add(m_allocationMethods);
        m_mainRows.add(m_allocationPctChange);

        // add attach orders controls
        m_mainRows.add(m_attachOrdersButtonCtrl);
        m_mainRows.add(m_profitTakerSwitchCtrl);
        m_mainRows.add(m_stopLossSwitchCtrl);
        m_mainRows.add(m_attachOrderDescriptionCtrl);

        OrderConditionsController orderConditionsController = orderConditionsController(); // add conditions controller
        if (orderConditionsController != null)
            m_mainRows.add(orderConditionsController);

        OneCancelsAnotherController oneCancelsAnotherController = oneCancelsAnotherController(); // add one cancels another controller
        if (oneCancelsAnotherController != null)
            m_mainRows.add(oneCancelsAnotherController);

        //add main rows first
        this.addAll(m_mainRows);

        // add hidden rows
        add(m_tifProfitTakerOrder);
        add(m_profitTakerLmtPrice);

        add(m_stopLossStpPrice);
        add(m_stopLossType);
        add(m_stopLossLmtPrice);
        add(m_tifStopLossOrder);
        if (null != m_estimatedQuantity)
            add(m_estimatedQuantity);

        // set visible: false to Status, Action and Order Subtype
        m_statusBar.setContainerVisible(false);
        m_action.setContainerVisible(false);
        m_orderSubtype.setContainerVisible(false);

        // fill m_dominantPriceMap table
        m_dominantPriceMap.put(OrderTypeToken.LIMIT, m_limitPrice);
        m_dominantPriceMap.put(OrderTypeToken.MIDPRICE, m_priceCap);
        m_dominantPriceMap.put(OrderTypeToken.STOP, m_stopPrice);
        m_dominantPriceMap.put(OrderTypeToken.STOP_LIMIT, m_stopPrice);
        m_dominantPriceMap.put(OrderTypeToken.MIT, m_triggerPrice);
        m_dominantPriceMap.put(OrderTypeToken.LIT, m_triggerPrice);
        m_dominantPriceMap.put(OrderTypeToken.TRAILING_STOP, m_stopPrice);
        m_dominantPriceMap.put(OrderTypeToken.RELATIVE, m_stopPrice);
        m_dominantPriceMap.put(OrderTypeToken.LIMITONCLOSE, m_limitPrice);
        m_dominantPriceMap.put(OrderTypeToken.TRAILING_STOP_LIMIT, m_stopPrice);

        m_attachOrderDescriptionCtrl.setSimplifiedView(isSimplifiedOrderEntryView());
    }

    public static List<OrderType> convertOrderTypes(ArOrderType ordersList) {
        List<OrderType> sources = new ArrayList<>();
        for (OrderType o : ordersList) {
            sources.add(o);
        }
        return sources;
    }

    // it is possible not to support any order type.
    @Override
    public boolean orderTypeIsSupported() {
        return orderTypeToken().supported();
    }

    @Override
    public OrderTypeToken orderTypeToken() {
        OrderType orderType = getOrderType();
        return orderType != null ? orderType.token() : OrderTypeToken.NULL;
    }

    /**
     * In algo-market mode the manual type can report no limit support, so the limit price is shown
     * anyway.
     */
    public boolean isLimitSupported() {
        //when algo mode switches all params has been pre-checked i.e. manual order type unsupported any lmt price
        //so, cannot retrieve ORDER TYPE token and need to force display Lmt Price
        return orderTypeToken().supportsLimitPrice() || orderTypeDropDownMode().isAlgoMarket();
    }

    @Override
    public boolean isManualOrderTimeSupported() {
        return Account.isManualOrderTimeRequired(account());
    }

    public boolean isMidPrice() {
        return orderTypeToken() == OrderTypeToken.MIDPRICE;
    }

    public boolean isLimit() {
        return orderTypeToken() == OrderTypeToken.LIMIT;
    }

    @Override
    public OrderType orderType() {
        return getOrderType();
    }

    public boolean isStopPriceSupported() {
        return orderTypeToken().supportsStopPrice();
    }

    public final boolean supportsIfTouchedPrice() {
        OrderTypeToken type = orderTypeToken();
        return type == OrderTypeToken.LIT || type == OrderTypeToken.MIT || type == OrderTypeToken.TRAILING_LIT || type == OrderTypeToken.TRAILING_MIT;
    }

    public boolean isTrailing() {
        OrderTypeToken type = orderTypeToken();
        return type == OrderTypeToken.TRAILING_STOP || type == OrderTypeToken.TRAILING_STOP_LIMIT
                || type == OrderTypeToken.TRAILING_LIT || type == OrderTypeToken.TRAILING_MIT;
    }

    public boolean isMitOrLit() {
        return isMitOrLit(orderTypeToken());
    }

    public static boolean isMitOrLit(OrderTypeToken token) {
        return token == OrderTypeToken.MIT || token == OrderTypeToken.LIT;
    }

    public boolean isRelative() {
        return orderTypeToken() == OrderTypeToken.RELATIVE;
    }

    public boolean isTrailingStop() {
        return orderTypeToken() == OrderTypeToken.TRAILING_STOP;
    }

    public boolean isTrailingStopLimit() {
        return orderTypeToken() == OrderTypeToken.TRAILING_STOP_LIMIT;
    }

    public boolean isTrailingStopLmtTriggered() {
        return isTrailingStopLimit() && !isInactive() && isTriggered();
    }

    public final boolean isShowORTHProfitTaker(final OrderType orderType, final TimeInForce tif) {
        return isShowORTH(orderType, tif);
    }

    public final boolean isShowORTHStopLoss(final AttachStopType stopLossType, final TimeInForce tif) {
        // A null stop type hides the ORTH option. A stop type that is not in the order type list
        // also hides it, because the lookup returns null.
        return stopLossType != null && isShowORTH(getOrderTypeByToken(stopLossType.orderTypeToken()), tif);
    }

    public boolean isShowORTH(final OrderType orderType, final TimeInForce tif) {
        return orderTypeDropDownMode().basic() && orderType != null && orderType.allowsOutsideRTH() && tif != null && tif.isRthSupported();
    }

    public boolean isShowUseAlgo(final OrderType orderType, final TimeInForce tif) {
        return AllowedFeatures.s_enablePriceAlgoAttribute.get() && orderType != null && orderType.allowsUseAlgo() && tif != null && tif.isUseAlgoSupported();
    }

    /**
     * Linear search through the dropdown's order types. Returns the first match, or null when the
     * token is null or not found.
     */
    public OrderType getOrderTypeByToken(final OrderTypeToken orderTypeToken) {
        if (orderTypeToken != null) {
            for (OrderType orderType : m_orderType.data()) {
                if (orderTypeToken.equals(orderType.token())) {
                    return orderType;
                }
            }
        }
        return null;
    }

    /**
     * Any failure while building the request is swallowed, and null is returned.
     */
    private CreateOrderRequest createOrderRequestForAmount(String amount) {
        CreateOrderRequest request = null;

        try {
            request = createOrderRequest(amount, null, null, null,
                    false, null, false, false, false);
        } catch (Exception e) {
            /* NOP */
        }

        return request;
    }

    public final OrderDataParcelable createDataForIbot() throws InvalidDataException {
        OrderDataParcelable orderDataParcelable = OrderDataParcelable.createFromOrderRequest(this.createOrderRequest(null, null, null, null,
            false, null, false, true, false));
        String accountId = orderDataParcelable.getAccount();
        // The placeholder SELECT account is dropped so the result carries no account instead of
        // it.
        if (accountId != null && S.equalsIgnoreCase(accountId.toString(), Account.SELECT.accountOrAllocId()))
            orderDataParcelable = orderDataParcelable.account(null);
        return orderDataParcelable;
    }

    public CreateOrderRequest createOrderRequest(String groupId, Long allocationProfileId, String accText, Boolean sendCancelExistingOrder,
        boolean digitalsRequest, final String cqgToken, boolean outsideRth) throws InvalidDataException {

        // Both fixed flags are passed as true between cqgToken and outsideRth.
        return createOrderRequest(groupId, allocationProfileId, accText, sendCancelExistingOrder, digitalsRequest, cqgToken, true,
            true, outsideRth);
    }

}
