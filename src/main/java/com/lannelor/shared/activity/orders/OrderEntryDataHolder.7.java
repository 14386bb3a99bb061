package com.lannelor.shared.activity.orders;
import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import contract.SecType;
import control.Price;
import control.PriceRule;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import messages.InvalidDataException;
import orders.AlgoConfigResponse;
import orders.CreateOrderRequest;
import orders.OrderRulesType;
import orders.OrderStatus;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForce;
import orders.TimeInForceToken;
import utils.ICriteria;
import utils.S;

public class OrderEntryDataHolder extends BaseOrderEntryDataHolder  implements IOrderEntryHolder, IManualOrderTimeAvailabilityProvider {

    public static final OrderTypeToken              PROFIT_TAKER_ORDER_TYPE             = OrderTypeToken.LIMIT;
    public static final String                      TIME_IN_FORCE                       = L.getString( R.string.TIME_IN_FORCE );

    public final IOrderEditProvider m_provider;

    public final OrderParamItemQty m_quantity;
    public final OrderParamItemEstimateQty m_estimatedQuantity;

    public final MainOrderTif m_tif;

    public final TifDropDown m_tifProfitTakerOrder;
    public final TifDropDown m_tifStopLossOrder;
    
    public final OrderTypeDropDown m_orderType;

    public final OrderParamItemLimitPrice m_limitPrice;
    public final OrderParamItemTrailingAmount m_trailing;
    public final OrderParamItemTrailingAmountUnit m_trailAmountUnit;
    public final OrderParamItemPrice m_stopPrice;
    public final OrderParamItemPrice m_triggerPrice;
    public final OrderParamItemPrice m_profitTakerLmtPrice;
    public final OrderParamItemPrice m_stopLossStpPrice;
    public final OrderParamItemPrice m_stopLossLmtPrice;
    public final OrderParamItemLmtPriceOffset m_limitPriceOffset;
    public final AlgoAttributes m_algoAttributes;
    public final OrderParamItemOrderTime m_manualOrderTime;

    public enum SimplifiedModeState {
        INIT_STAGE,
        SWITCH_OUTSIDE,
        SWITCH_INTERNAL,
        UPDATE;

        public boolean isSwitch() {
            return this == SWITCH_OUTSIDE || this == SWITCH_INTERNAL;
        }
    }

    public enum AttachedOrderSectionLoadingMode {
        ON_ATTACHED_ORDER_TYPE_CHANGE,
        ON_PRESET_LOADING
    }

    public final CreateOrderRequest createTargetOrderRequest(CreateOrderRequest request) throws InvalidDataException {
        // Double.MAX_VALUE marks a hidden profit taker price, which is the same marker the other
        // price handlers skip.
        double profitTakerPrice = m_profitTakerLmtPrice.isVisible() ?
                m_profitTakerLmtPrice.getValue().doubleValue() : Double.MAX_VALUE;

        TimeInForce attachOrderTIF = m_tifProfitTakerOrder.isVisible() ? (TimeInForce) m_tifProfitTakerOrder.getValue() : null;
        StringBuilder errMsg = new StringBuilder();
        // All validation errors are collected into one message so the user sees every invalid
        // field at once, joined by commas.
        if (S.isNull(profitTakerPrice)) {
            errMsg.append(INVALID).append(" ").append(L.getString(R.string.PROFIT_TAKER_LIMIT_PRICE));
        }
        if (null == attachOrderTIF) {
            BaseUIUtil.addSeparatorIfNeeded(errMsg, ", ");
            errMsg.append(INVALID).append(" ").append(L.getString(R.string.PROFIT_TAKER)).append(": ").append(TIME_IN_FORCE);
        }
        if (errMsg.length() > 0) {
            throw new InvalidDataException(errMsg.toString());
        }
        // Outside regular trading hours is requested only when the option is both shown and
        // checked.
        boolean profitTraderORTHEnabled = m_tifProfitTakerOrder.getORTHVisibility() && m_tifProfitTakerOrder.getOutsideRTH();
        CreateOrderRequest targetOrderRequest = createBaseAttachedOrderRequest(request, PROFIT_TAKER_ORDER_TYPE,
                getChildSide(request.side()), profitTakerPrice, 0, null,
                m_tifProfitTakerOrder, profitTraderORTHEnabled,
                m_tifProfitTakerOrder.getUsePriceManagementAlgo()
        );
        return targetOrderRequest;
    }

    public final CreateOrderRequest createBaseAttachedOrderRequest( CreateOrderRequest request,
                                                               OrderTypeToken orderType,
                                                               char side,
                                                               double price,
                                                               double altPrice,
                                                               String quantity,
                                                               OrderParamItemDropDown tifControl,
                                                               Boolean outsideRth,
                                                               Boolean usePriceManagementAlgo) {

        final Long orderID = request.orderID();
        // A transmitted order links children by its server order ID; before that, the local ID is
        // used.
        final String localOrderID = orderID == null ? request.localOrderId() : orderID.toString();
        // A hidden TIF control falls back to the parent request's TIF so the child never ends up
        // without one.
        final String tif = tifControl.isVisible() ? getTifCode(tifControl) : request.tif();

        CreateOrderRequest r = CreateOrderRequest.createBasicOrderRequest(request.account(), request.conidex(),
                                                                          request.size(), request.allocationMethod(), request.allocationPctChange(), null,
                                                                          orderType, side, price, altPrice, quantity, localOrderID, tif, Boolean.FALSE, outsideRth, getDecisionMakerCode(),
                                                                          usePriceManagementAlgo, isCashQuantityMode());
        r.hasUiManualTime( m_manualOrderTime.isVisible() );
        r.manualOrderTime( getAttachedOrderManualTime() );
        return r;
    }
    
    public final void attachOCAGroup( CreateOrderRequest ocad ) {
        OneCancelsAnotherController oca = oneCancelsAnotherController();
        if ( oca != null ) {
            ocad.ocaChildOrders( oca.getOCAChildOrders() );
        }
    }

    public final Long getAttachedOrderManualTime() {
        if ( !m_manualOrderTime.isVisible() ) {
            return null;
        }
        // For an existing order whose manual time the user left alone, the current time is sent
        // instead of the stale stored value.
        if ( !isNewOrder() && !m_manualOrderTime.changedByUser() ) {
            return System.currentTimeMillis();
        }
        return m_manualOrderTime.getValuesInMilliSeconds();
    }

    @Override
    public TimeInForceToken getTifCode() {
        TimeInForce supportedTIF = (TimeInForce) m_tif.getValue();
        return supportedTIF != null ? supportedTIF.token() : null;
    }

    public static String getTifCode(OrderParamItemDropDown tif) {
        TimeInForce supportedTIF = (TimeInForce) tif.getValue();
        TimeInForceToken token = supportedTIF != null ? supportedTIF.token() : null;
        return token != null ? token.key() : null;
    }

    // Attached orders go in the opposite direction of the parent order
    public static char getChildSide(Character parentOrderSide) {
        // Any side other than 'B', including 'S', yields a buy child. A null side throws on
        // unboxing.
        return 'B' == parentOrderSide ? 'S' : 'B';
    }

    public void initAttachedOrdersRowsFromPresets(com.lannelor.shared.activity.orders.AttachOrderType attachedOrderType,
                                                  AttachedOrderSectionLoadingMode attachedOrderPresetLoadingMode) {
        updateAttachedPricesFromPresets(attachedOrderType, attachedOrderPresetLoadingMode);
        updateAttachedTIFsOutsideRTHsFromPresets(attachedOrderType, attachedOrderPresetLoadingMode);
    }

    public final void updateAttachedPricesFromPresets(com.lannelor.shared.activity.orders.AttachOrderType attachedOrderType,
                                                 AttachedOrderSectionLoadingMode attachedOrderLoadingMode) {
        // Preset prices are applied only to new orders when the attached order type changes;
        // modifying an existing order or loading a preset leaves the attached prices untouched.
        if (isNewOrder() && AttachedOrderSectionLoadingMode.ON_ATTACHED_ORDER_TYPE_CHANGE.equals(attachedOrderLoadingMode)) {
            OrderTypeToken token = getOrderType() == null || attachedOrderType == com.lannelor.shared.activity.orders.AttachOrderType.NONE ? null : orderTypeToken();
            Double basePrice = null;
            if (token != null) {
                if (token == OrderTypeToken.STOP || token == OrderTypeToken.STOP_LIMIT) {
                    basePrice = m_stopPrice.getValue();
                } else if (token == OrderTypeToken.LIMIT || token == OrderTypeToken.LIMITONCLOSE
                           || token == OrderTypeToken.LIT || token == OrderTypeToken.RELATIVE) {
                    basePrice = m_limitPrice.getValue();
                }
            }
            PriceRule priceRule = m_limitPrice.priceRule();
            if (basePrice != null && priceRule != null) {
                boolean isBuy = m_provider.side() == 'B';
                double offsetFactor = 1.0;
                // The offset is one price unit before rounding; for a buy at 50 the profit taker
                // gets 51 and both stop loss prices 49, and the opposite for a sell.
                double targetPrice = basePrice + (isBuy ? offsetFactor :  -offsetFactor);
                m_profitTakerLmtPrice.setValue(priceRule.getPrice(targetPrice).valueDouble());
                Double stopLossStopPrice = priceRule.getPrice(basePrice + (isBuy ? -offsetFactor :  offsetFactor)).valueDouble();
                Double stopLossLimitPrice = priceRule.getPrice(basePrice + (isBuy ? -offsetFactor :  offsetFactor)).valueDouble();
                m_stopLossStpPrice.setValue(stopLossStopPrice);
                m_stopLossLmtPrice.setValue(stopLossLimitPrice);
            } else {
                // Without a usable base price or price rule the attached prices are cleared rather
                // than left from an earlier order type.
                m_profitTakerLmtPrice.setValue(null);
                m_stopLossStpPrice.setValue(null);
                m_stopLossLmtPrice.setValue(null);
            }
        }
    }
    public final void updateAttachedTIFsOutsideRTHsFromPresets(com.lannelor.shared.activity.orders.AttachOrderType attachedOrderType,
                                                          AttachedOrderSectionLoadingMode attachedOrderLoadingMode) {
        if (attachedOrderType != com.lannelor.shared.activity.orders.AttachOrderType.NONE) {
            if (attachedOrderType == com.lannelor.shared.activity.orders.AttachOrderType.BRACKET) {
                setAttachedOrderDefaultValues(m_tifProfitTakerOrder, attachedOrderLoadingMode);
                setAttachedOrderDefaultValues(m_tifStopLossOrder, attachedOrderLoadingMode);
            } else if (attachedOrderType == com.lannelor.shared.activity.orders.AttachOrderType.PROFIT_TAKER) {
                setAttachedOrderDefaultValues(m_tifProfitTakerOrder, attachedOrderLoadingMode);
            } else if (attachedOrderType == com.lannelor.shared.activity.orders.AttachOrderType.STOP_LOSS) {
                setAttachedOrderDefaultValues(m_tifStopLossOrder, attachedOrderLoadingMode);
            }
        }
    }
    /**
     * Defaults are copied from the main TIF only on attached type change, so values from a loaded
     * preset are not overwritten.
     */
    public final void setAttachedOrderDefaultValues(TifDropDown attachedTIF, AttachedOrderSectionLoadingMode attachedOrderLoadingMode) {
        if (AttachedOrderSectionLoadingMode.ON_ATTACHED_ORDER_TYPE_CHANGE.equals(attachedOrderLoadingMode)) {
            attachedTIF.setValue((TimeInForce) m_tif.getValue());
            attachedTIF.setOutsideRTH(m_tif.getOutsideRTH());
            attachedTIF.setUsePriceManagementAlgo(m_tif.getUsePriceManagementAlgo());
        }
    }
    public final Double getAttachOrdersBasePrice() {
        OrderTypeToken token = orderTypeToken();
        if (token == OrderTypeToken.STOP || token == OrderTypeToken.STOP_LIMIT) {
            return m_stopPrice.getValue();
        } else if (token == OrderTypeToken.LIMIT || token == OrderTypeToken.LIMITONCLOSE || token == OrderTypeToken.LIT || token == OrderTypeToken.RELATIVE) {
            return m_limitPrice.getValue();
        } else {
            return null;
        }
    }

    public final void initAttachOrderPrice(OrderParamItemPrice priceControl, Double basePrice, boolean isProfitTaker) {
        PriceRule priceRule = priceControl.priceRule();
        // A missing base price, the MAX_VALUE marker or a missing price rule leave the control's
        // current value as it is.
        if (basePrice != null && basePrice != Double.MAX_VALUE && priceRule != null) {
            boolean isBuy = m_provider.side() == 'B';
            // A profit taker sits above the base price for a buy and below it for a sell; a stop
            // loss the reverse. With a base of 100 on a buy, profit taker becomes 101 and stop
            // loss 99 before rounding by the price rule.
            boolean reverseSign = isProfitTaker ^ isBuy;
            double offsetFactor = 1;
            double targetPrice = basePrice + (reverseSign ? -offsetFactor :offsetFactor);
            priceControl.setValue(priceRule.getPrice(targetPrice).valueDouble());
        }
    }

    public final void initProfitTakerRows() {
        m_tifProfitTakerOrder.setValue((TimeInForce) m_tif.getValue());
        // Marked as changed by the user so later default logic treats the copied TIF as a
        // deliberate choice.
        m_tifProfitTakerOrder.changedByUser(true);
        m_tifProfitTakerOrder.setOutsideRTH(m_tif.getOutsideRTH());
        m_tifProfitTakerOrder.setUsePriceManagementAlgo(m_tif.getUsePriceManagementAlgo());
        if (supportsSecondaryOrderRules()) {
            // With secondary order rules, prices come from the server; the request is posted so it
            // runs after the current update finishes and only if still needed.
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (secondaryRequestForProfitTakerNeeded(OrderEntryDataHolder.this)) {
                        m_provider.requestSecondaryRules(OrderRulesType.ATTACH_PROFIT_TAKER);
                    }
                }
            });
        } else {
            Double basePrice = getAttachOrdersBasePrice();
            initAttachOrderPrice(m_profitTakerLmtPrice, basePrice, true);
        }
    }
    public final void initStopLossRows() {
        m_tifStopLossOrder.setValue((TimeInForce) m_tif.getValue());
        m_tifStopLossOrder.changedByUser(true);
        m_tifStopLossOrder.setOutsideRTH(m_tif.getOutsideRTH());
        m_tifStopLossOrder.setUsePriceManagementAlgo(m_tif.getUsePriceManagementAlgo());
        if (supportsSecondaryOrderRules()) {
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (secondaryRequestForStopLossChangeNeeded(OrderEntryDataHolder.this)) {
                        m_provider.requestSecondaryRules(OrderRulesType.ATTACH_STOP_LOSS);
                    }}});
        } else {
            Double basePrice = getAttachOrdersBasePrice();
            initAttachOrderPrice(m_stopLossStpPrice, basePrice, false);
            initAttachOrderPrice(m_stopLossLmtPrice, basePrice, false);
        }
    }

    public final void onTifChanged( TimeInForce prev, TimeInForce next ) {
        // TIF changes refresh dependent controls only while the order is inactive; otherwise
        // nothing is done.
        if (!isInactive()) {
            return;
        }
        m_orderType.syncFakeServiceControls(provider().orderRules(), orderTypeDropDownMode(), isTransmitted());

        showOrHideAdditionalInfoViewOtherParameters(SimplifiedModeState.UPDATE);
        provider().requestClarification();
    }

    public List supportedOrderTypes() {
        // A TIF with no supported type list allows every order type in the dropdown. m_tif must
        // hold a value here, or this throws.
        List tifSupportedOrderTypes = ((TimeInForce) m_tif.getValue()).supportedOrderTypes();
        if ( !S.isNull( tifSupportedOrderTypes ) ) {
            ArrayList list = new ArrayList();
            List<OrderType> supportedOrderTypes = (List) m_orderType.data();
            for (OrderType o : supportedOrderTypes) {
                if (tifSupportedOrderTypes.contains(o)) {
                    list.add(o);
                }
            }
            return list;
        } else {
            return m_orderType.data();
        }
    }

    public boolean isDone() {
        return OrderStatus.orderDone(orderStatus());
    }

    public final void onLimitPriceChanged( Double value ) {
        // Null and the MAX_VALUE marker mean no limit price, so no estimate or offset update
        // follows.
        if (value == null || value == Double.MAX_VALUE) {
            return;
        }
        refreshEstimateAndValidateFracAndCashSetup();
        //set lmt price offset if needed
        if (this.isTrailingStopLimit()) {
            // Offset is only derived for transmitted orders; new orders get a null offset. The
            // stop price must be set here, or unboxing throws.
            Double limitLmtPriceOffset = isTransmitted() ? Price.calcLmtPriceOffset(m_provider.side(),
                    m_stopPrice.getValue().doubleValue(), value) : null;
            m_limitPriceOffset.setValue(limitLmtPriceOffset);
            m_limitPriceOffset.changedByUser(true);
        }
        if ( m_limitPrice.isAlgoMarketMode() && !S.isNull( value ) && !ibAlgoMarketWorkingOrder() ) {
            this.orderTypeDropDownMode( BaseOrderEntryDataHolder.OrderTypeDropDownMode.IbAlgoModeLimit );
        }
        refreshCryptoQtyOrEstimate(true);
    }

    public final void onLimitPriceOffsetChanged(Double value) {
        //update LmtPrice
        if (value == null || value == Double.MAX_VALUE) {
            return;
        }
        if (!this.isTrailingStopLimit()) {
            return;
        }
        // The reverse of the limit price handler: a transmitted trailing stop limit recomputes its
        // limit from stop price and offset. Non-transmitted orders get a null limit.
        Double limitPrice = isTransmitted() ? Price.calcLmtPrice(m_provider.side(), m_stopPrice.getValue().doubleValue(),
                value) : null;
        m_limitPrice.setValue(limitPrice);
        m_limitPrice.changedByUser(true);
    }

    public final void onStopPriceChanged() {
        //update limit price if needed
        if (this.isTrailingStopLimit() && this.isTransmitted() && !this.isTriggered()) {
            Double lmtPrice = m_limitPrice.getValue();
            onLimitPriceChanged(lmtPrice);
        }
    }
    
    public final void onTrailAmountChanged( Double newTA, Double oldTA ) {
        String curUnit =  (  String ) m_trailAmountUnit.getValue();
        // Unit unchanged, so old and new unit are the same and only the amount counts.
        onTrailChanged( newTA, oldTA, curUnit, curUnit );
    }
    
    public final void onTrailUnitChanged( String newUnit, String oldUnit ) {
        Double curTrailAmount =  m_trailing.getValue();
        // Amount unchanged, so only the unit differs in the recalculation.
        onTrailChanged( curTrailAmount, curTrailAmount, newUnit, oldUnit );
    }

    public final void onTrailChanged(Double newTA, Double oldTA, String newUnit, String oldUnit) {
        // Only a transmitted trailing order with a known previous trail amount gets its stop price
        // recalculated; new orders keep whatever the user typed.
        if (!isTransmitted() || !isTrailing() || oldTA == null || S.isNull(oldTA)) {
            return;
        }
        Double currentStopPrice = m_stopPrice.getValue();
        char side = m_provider.side();
        Double newStopPrice = null;
        // The stop price moves only when the trail grows; otherwise it stays as it is, and the
        // block below then finds no change and does nothing.
        if (
                currentStopPrice != null && !S.isNull(currentStopPrice) && oldUnit != null &&
                        Price.isNewTrailingAmtGreaterThanCurrent(
                                currentStopPrice, oldTA, newTA, oldUnit, newUnit
                        )
        ) {
            boolean ifTouchedPriceSupported = supportsIfTouchedPrice();
            boolean stopPriceSupported = isStopPriceSupported();
            // The reference market price is recovered from the old trail and current stop, then
            // the new trail is applied to it, so the stop moves by the difference in trail as seen
            // from that reference.
            Double priceForNewStopPriceCalc = Price.calcRefMarkPriceForTrailingOrder(
                    oldTA,
                    currentStopPrice,
                    oldUnit,
                    stopPriceSupported,
                    ifTouchedPriceSupported,
                    side
            );
            Double newStopPriceRaw = Price.calcStopPrice(
                    priceForNewStopPriceCalc,
                    newTA,
                    newUnit,
                    stopPriceSupported,
                    ifTouchedPriceSupported,
                    side
            );
            PriceRule priceRule = m_stopPrice.priceRule();
            Price price = priceRule != null ? priceRule.getPrice(newStopPriceRaw) : null;
            // The raw price is converted to text and parsed back through the same rule so the stop
            // price lands on a value the rule itself produces; the result, not the raw number, is
            // compared against the current stop price.
            Price roundedPrice = price != null ? priceRule.getPrice(price.toString()) : null;
            newStopPrice = roundedPrice != null ? roundedPrice.value() : null;
        } else {
            newStopPrice = currentStopPrice;
        }
        if (
                newStopPrice != null && !S.isNull(newStopPrice) &&
                        !BaseUtils.equals(currentStopPrice, newStopPrice)
        ) {
            m_stopPrice.setValue(newStopPrice);
            m_stopPrice.changedByUser(true);
            m_stopPrice.invalidate();
            Double lmtPrice = m_limitPrice.getValue();
            if (
                    isLimitSupported() &&
                            lmtPrice != null && lmtPrice != Double.MAX_VALUE
            ) {
                Double pctOffset = m_limitPriceOffset.getValue();
                double newLmtPrice = 0;
                if (pctOffset != null && !S.isNull(pctOffset)) {
                    // A known offset takes precedence over shifting, so the limit is recomputed
                    // from the new stop price rather than from the old limit.
                    newLmtPrice = Price.calcLmtPrice(side, newStopPrice, pctOffset);
                }
                else {
                    // shift the limit price by the same amount as the stop price
                    newLmtPrice = lmtPrice + newStopPrice - currentStopPrice;
                }
                if (
                        !S.isNull(newLmtPrice) && !BaseUtils.equals(lmtPrice, newLmtPrice)
                ) {
                    m_limitPrice.setValue(newLmtPrice);
                    m_limitPrice.changedByUser(true);
                    m_limitPrice.invalidate();
                }
            }
        }
    }

    private void onOrderTypeChanged() {
        switchCashModeIfCryptoAndUpdateUI();
        refreshEstimateAndValidateFracAndCashSetup();

        provider().requestClarification();

        showOrHideAdditionalInfoViewOtherParameters(SimplifiedModeState.UPDATE);

        // Transmitted orders keep their prices; only new ones are reset and given defaults below.
        if (isTransmitted()) {
            return;
        }
        resetLimitPriceAndOffsetIfNeeded();
        resetStopPriceIfNeeded();
        updateDecorations();
        if ( supportsSecondaryOrderRules() ) {
            // Server defaults are requested only if the user has not edited the relevant fields,
            // so typed values are not replaced.
            if ( !isChangedByUser(true, true, false) ) {
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (secondaryRequestForOrderTypeChangeNeeded()) {
                            m_provider.requestSecondaryRules(OrderRulesType.ORDER_TYPE_CHANGE);
                        }
                    }
                });
            }
        } else if ( isMitOrLit() ) {
            double value = Price.calcDefaultTriggerPrice(m_provider.side(), m_limitPrice.getValue());
            // A non-positive computed trigger price is shown as empty rather than as zero or a
            // negative value.
            m_triggerPrice.setValue(value <= 0 ? null : Double.valueOf(value));
        }
        // When parameters must be fetched, local algo parameter updates wait for the response.
        if (!requestAlgoParametersIfNeeded()) {
            List params = m_algoAttributes.onOrderTypeChanged(isNewOrder());
            updateAlgoParamsIfNeeded(params);
        }
        m_quantity.onOrderTypeChanged();
        if (null != m_estimatedQuantity) {
            m_estimatedQuantity.onOrderTypeChanged();
        }
        updateTifControl(provider().orderRules());
        m_tif.applyDefaultValueRestriction();
        OrderConditionsController orderConditionsController = this.orderConditionsController();
        if (null != orderConditionsController) {
            orderConditionsController.onOrderTypeChanged();
        }
        OneCancelsAnotherController oneCancelsAnotherController = this.oneCancelsAnotherController();
        if (null != oneCancelsAnotherController) {
            oneCancelsAnotherController.checkVisibility();
        }
    }

    public final void switchCashModeIfCryptoAndUpdateUI() {
        if (!SecType.isCrypto(secType())) {
            return;
        }
        OrderTypeToken orderType = orderTypeToken();
        boolean isCash = isCashQuantityMode();
        char side = side();
        // Crypto buys use cash quantity for market orders and share quantity for limit orders;
        // sells always use share quantity. Existing orders keep their mode.
        if (isNewOrder()) {
            if (side == 'B') {
                final boolean cashOrderAndNotInCashMode = OrderTypeToken.MARKET == orderType && !isCash;
                final boolean sharesOrderAndInCashMode = OrderTypeToken.LIMIT == orderType && isCash;
                if (cashOrderAndNotInCashMode || sharesOrderAndInCashMode) {
                    S.log(String.format("Crypto %s changed to %s switching QTY mode to %s",
                            side, orderType, isCash ? "Shares Qty" : "CASH Qty"));
                    switchCashQuantityMode();
                }
            } else if (side == 'S') {
                if (isCash) {
                    switchCashQuantityMode();
                }
            }
        }
        adjustLayoutForCrypto();
        m_quantity.checkCryptoSpecificFields();
        if (null != m_estimatedQuantity) {
            m_estimatedQuantity.checkCryptoSpecificFields();
        }
    }

    public final boolean requestAlgoParametersIfNeeded() {
        AlgoConfigResponse.Algo algo = this.algoPramsIfSelected();
        if (algo == null) {
            return false;
        }
        // parameters are already known
        if (!S.isNull(algo.parameters())) {
            return false;
        }
        m_provider.requestIbalgoParameters(m_provider.getRecord(), this.ibalgoStrategy());
        return true;
    }
    
    public AlgoConfigResponse.Algo algoPramsIfSelected() {
        String ibalgoStrategy = this.ibalgoStrategy();
        if (BaseUtils.isNull(ibalgoStrategy)) {
            return null;
        }
        return findAlgoParams(m_provider.ibalgoList(), ibalgoStrategy);
    }
    
    public static AlgoConfigResponse.Algo findAlgoParams(Collection source, final String id) {
        List algos = BaseUIUtil.filterList(new ArrayList(source),
                (ICriteria) object_ -> S.equalsIgnoreCase(((AlgoConfigResponse.Algo) object_).id(), id));
        
        // Strategy IDs match without regard to case; with duplicates the first match is returned,
        // and with none, null.
        return !S.isNull(algos) ? (AlgoConfigResponse.Algo)algos.get(0) : null;
    }
}
