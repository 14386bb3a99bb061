package com.lannelor.shared.activity.orders;

import account.Account;
import account.AllocationMethods;
import android.widget.TextView;
import com.lannelor.activity.orders.orderconditions.OrderConditionsMessage;
import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.gson.GsonBuilder;
import control.Control;
import control.PriceRule;
import control.Record;

import messages.InvalidDataException;

import orders.AbstractOrderData;
import orders.AttachOrderDisplayStatus;
import orders.AttachStopType;
import orders.CreateOrderRequest;
import orders.DecisionMakersDataManager;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForce;

import org.json.JSONObject;

import utils.ArString;
import utils.NumberUtils;
import utils.S;
import utils.StringUtils;

// Builds order requests and their attached child orders from the order entry form.
public class OrderEntryDataHolder extends BaseOrderEntryDataHolder
  implements IOrderEntryHolder, IManualOrderTimeAvailabilityProvider {
  public static final String ATTACH_ORDER = L.getString(R.string.ATTACH_ORDER);
  public final OrderParamItemLabel m_statusBar;
  public final OrderParamItemAccount m_account;
  public final OrderParamItemLabel m_action;
  public final OrderParamDecisionMakers m_decisionMaker;
  public final OrderParamItemQty m_quantity;
  public final OrderParamItemEstimateQty m_estimatedQuantity;
  public final MainOrderTif m_tif;
  public final TifDropDown m_tifProfitTakerOrder;
  public final TifDropDown m_tifStopLossOrder;
  public final OrderTypeDropDown m_orderType;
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
  public final AttachOrderSwitchController m_profitTakerSwitchCtrl;
  public final AttachOrderSwitchController m_stopLossSwitchCtrl;
  public final OrderParamItemPrice m_profitTakerLmtPrice;
  public final OrderParamItemPrice m_stopLossStpPrice;
  public final OrderParamItemDropDown m_stopLossType;
  public final OrderParamItemPrice m_stopLossLmtPrice;
  public final OrderParamItemLmtPriceOffset m_limitPriceOffset;
  public final OrderPreviewExpandHeader m_previewOrderHeader;
  public final AllocationMethodsDropDown m_allocationMethods;
  public final OrderParamItemPctChange m_allocationPctChange;
  public final AlgoAttributes m_algoAttributes;
  public final OrderParamItemOrderTime m_manualOrderTime;

  //-------------------------------------------------------------------------

  public CreateOrderRequest createOrderRequest(String conidExch
      , Long parentOrderId
      , String octGrpPrefix
      , Boolean blockOrder
      , boolean isAttachedOrder
      , String accountId
      , boolean verifyAccountHintSelected
      , boolean verifyTifSelected
      , boolean shouldAttachOCAGroup) throws InvalidDataException {
    OrderType orderType = getOrderType();
    String ibalgoStrategy = null;
    String ibalgoStrategyParams = null;
    if (orderTypeDropDownMode().ibAlgo()) {
      ibalgoStrategy = ibalgoStrategy();
      ibalgoStrategyParams = m_algoAttributes.getStrategyParameters();
    }
    TimeInForce tif = (TimeInForce) m_tif.getValue();
    // Order type and time in force are checked together only on request, before any other value is
    // read.
    if (verifyTifSelected) {
      validateOrderTypeAndTif(orderType, tif);
    }
    // an explicitly given account wins over the one selected in the form
    String orderAccountId;
    if (accountId != null) {
      orderAccountId = accountId;
    } else {
      Account account = (m_account != null) ? m_account.getValue() : Control.instance().account();
      // The select hint entry is rejected only when the caller asks for verification; otherwise
      // its accountOrAllocId is used as is.
      if (Account.isSelectHint(account) && verifyAccountHintSelected) {
        String errMessage = L.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT);
        throw new InvalidDataException(errMessage);
      }
      orderAccountId = account.accountOrAllocId();
    }
    String tifCode = getTifCode(m_tif);
    Character side = side();
    Double quantity = getOrderSize();
    Double displaySize = m_displaySize.isVisible() ? m_displaySize.getValue() : null;
    // For a mid-price order the price cap is sent in the limit price slot, and only when it is not
    // the none value; otherwise the limit price is sent only when visible and not empty.
    Double limitPrice = isMidPrice()
        ? (!PriceRule.isNoneValue(m_priceCap.getValue()) ? m_priceCap.getValue() : null)
        : (m_limitPrice.isVisible() && !PriceRule.isEmptyValue(m_limitPrice.getValue()))
            ? m_limitPrice.getValue() : null;
    Double stopPrice = getStopPriceForOrderRequest();
    Double posOffset = m_relOffset.isVisible() ? m_relOffset.getValue() : null;
    Double posPct = null;
    if (m_relPct.isVisible() && m_relPct.getValue() != null) {
      // The percent from the form is capped at 100 and sent as a fraction, so 250 becomes 1.0 and
      // 12.5 becomes 0.125.
      posPct = Math.min(100.0, ((Double) m_relPct.getValue()).doubleValue()) / 100d;
    }
    Double trailingAmt = m_trailing.isVisible() ? m_trailing.getValue() : null;
    Boolean outsideRTH = m_tif.getORTHVisibility() && m_tif.getOutsideRTH();
    Character allocationMethod = (Character) m_optAccount.getValue();
    // Double.MAX_VALUE marks an unset offset, so it is sent as null rather than as a number.
    Double lmtPriceOffset = m_limitPriceOffset.isVisible()
        && m_limitPriceOffset.getValue().doubleValue() != Double.MAX_VALUE
        ? m_limitPriceOffset.getValue() : null;
    String trailAmountUnit = m_trailAmountUnit.isVisible()
        && BaseUtils.isNotNull((CharSequence) m_trailAmountUnit.getValue())
        ? (String) m_trailAmountUnit.getValue() : null;
    String decisionMaker = getDecisionMakerCode();
    Boolean usePriceManagementAlgo = m_tif.getUsePriceManagementAlgo();
    boolean hasManualOrderTime = m_manualOrderTime.isVisible();
    CreateOrderRequest req = new CreateOrderRequest(orderAccountId, conidExch
        , side, quantity, displaySize, orderType.token().key()
        , limitPrice, stopPrice, posOffset, posPct, trailingAmt
        , tifCode, null, null, parentOrderId, outsideRTH
        , allocationMethod, octGrpPrefix, null, blockOrder
        , lmtPriceOffset, trailAmountUnit, decisionMaker, usePriceManagementAlgo
        , isCashQuantityMode());
    req.hasUiManualTime(hasManualOrderTime);
    req.manualOrderTime(hasManualOrderTime ? m_manualOrderTime.getValuesInMilliSeconds() : null);
    req.algoStrategy(ibalgoStrategy);
    req.algoStrategyParams(ibalgoStrategyParams);
    AllocationMethods allocMethod = allocationMethod();
    // This replaces the allocation method character passed to the constructor from the account
    // option control.
    req.allocationMethod(allocMethod != null ? Character.valueOf(allocMethod.getKey()) : null);
    if (allocMethod == AllocationMethods.PctChange)
      req.allocationPctChange(m_allocationPctChange.getValue());
    // Attached children are never added for an order sized by cash amount, even when
    // isAttachedOrder is true.
    if (!isCashQuantityMode() && isAttachedOrder)
      attachChildren(req);
    if (shouldAttachOCAGroup)
      attachOCAGroup(req);
    OrderConditionsController orderConditionsController = orderConditionsController();
    // Conditions are sent only when the order type allows them and the stored JSON holds a
    // non-empty condition list; only the inner conditions object is serialized again.
    if (orderConditionsController != null && orderType.allowConditions()) {
      String json = orderConditionsController.getValue();
      OrderConditionsMessage orderConditionsMessage = BaseUtils.isNotNull(json)
          ? new GsonBuilder().create().fromJson(json, OrderConditionsMessage.class)
          : null;
      if (orderConditionsMessage != null && !S.isNull(orderConditionsMessage.getOrderConditions().getConditionList()))
        req.conditionsJson(new GsonBuilder().create().toJson(orderConditionsMessage.getOrderConditions()));
    }
    return req;
  }

  public final String getDecisionMakerCode() {
    Object decisionMaker = m_decisionMaker.getValue();
    return (m_decisionMaker.isVisible() && decisionMaker != null)
        ? ((DecisionMakersDataManager.DecisionMaker) decisionMaker).id() : null;
  }

  public final Double getStopPriceForOrderRequest() {
    Double stopPrice = null;
    // MIT and LIT orders send the trigger price in the stop price field; other types send the stop
    // price, and a hidden control gives null.
    if (isMitOrLit()) {
      stopPrice = m_triggerPrice.isVisible() ? m_triggerPrice.getValue() : null;
    } else {
      stopPrice = m_stopPrice.isVisible() ? m_stopPrice.getValue() : null;
    }
    return stopPrice;
  }

  @Override
  public JSONObject createSecondaryOrderRulesRequestPresets(OrderRulesType type
      , boolean isPreview) {

    JSONObject request;
    OrderType orderType = getOrderType();
    // With an invalid order type no request is built and null is returned, so callers must handle
    // null.
    if (m_orderType.isValidValue(orderType)) {
      AttachStopType stopLossType = (AttachStopType) m_stopLossType.getValue();
      String secondaryOrderType = null;
      // The stop loss type is sent only after the user changed it and the value is valid for the
      // control, so a default type is not sent.
      if (m_stopLossType.changedByUser()) {
        if (stopLossType != null && m_stopLossType.isValidValue(stopLossType)) {
          secondaryOrderType = stopLossType.orderTypeToken().displayShortName();
        }
      }

      Object quantity = getValidValue(m_quantity);
      boolean isForAmount = isCashQuantityMode();

      request = OrderPresets.createSecondaryOrderRulesRequest(priceRule(), type
          , isPreview
          , !isForAmount ? quantity : null
          , isForAmount ? quantity : null
          , getValidValue(m_displaySize)
          , orderType.token().displayShortName()
          , getValidValue(isMidPrice() ? m_priceCap : m_limitPrice)
          , getValidValue(m_stopPrice)
          , getValidValue(m_triggerPrice)
          , getValidValue(m_relOffset)
          , getValidValue(m_trailing)
          , m_tif.hasValidValue() ? OrderEntryDataHolder.getTifCode(m_tif) : null
          , m_tif.getOutsideRTH()
          , getValidValue(m_trailAmountUnit)
          , secondaryOrderType
          , getValidValue(m_stopLossStpPrice)
          , getValidValue(m_stopLossLmtPrice)
      );
    } else {
      request = null;
      S.err("Cannot request order rules as the order type is invalid");
    }
    return request;
  }

  public final Object getValidValue(final AOrderParamItem item) {
    return item.hasValidValue() ? item.getValue() : null;
  }

  public Double getOrderPreviewAmount() {
    Double result;
    // Double.MAX_VALUE is returned when no amount can be read, so callers must test for it instead
    // of null.
    Double invalidValue = Double.MAX_VALUE;
    if (m_previewOrderHeader == null)
      result = invalidValue;
    else {
      TextView textView = m_previewOrderHeader.amount();
      if (textView == null)
        result = invalidValue;
      else {
        // the amount text is "<number> <currency>", only the number is taken
        ArString parts = StringUtils.stringSplit(textView.getText().toString(), " ");
        result = (parts != null && !parts.isEmpty())
            ? NumberUtils.stringToDouble(parts.getString(0)) : invalidValue;
      }
    }

    return result;
  }

  public Double getOrderSize() {
    Double size = (Double) m_quantity.getValue();
    AbstractOrderData orderData = lastData();
    // Last order data, when present, may replace the size taken from the quantity control.
    if (orderData != null)
      size = orderData.getOrderSize(size);
    return size;
  }

  /**
   * Size of the order in shares; for an order by cash amount the amount is divided
   * by the estimated price.
   */
  public Double getOrderSizeInShares() {
    Double size = getOrderSize();
    // A null size is passed through unchanged.
    if (size == null) return size;

    if (isCashQuantityMode()) {
      Double price = calculatePriceForAmount();
      // Division happens only when a price is known; for an amount of 1000 at a price of 50 the
      // size is 20 shares, and with no price the amount itself is returned.
      size = !S.isNull(price) ? size / price : size;
    }
    return size;
  }

  public Double calculatePriceForAmount() {
    OrderRulesResponse orderRulesResponse;
    IOrderEditProvider provider = provider();
    Record snapshot;
    snapshot = (provider != null) ? provider.getRecordOrSnapshot() : null;
    CreateOrderRequest req;
    // The request is built with a null conidExch when no snapshot is available.
    req = createOrderRequestForAmount(snapshot != null ? snapshot.conidExch() : null);
    orderRulesResponse = provider != null ? provider.orderRules() : null;
    return FractionalSizeUtils.getPriceForAmount(snapshot, req, orderRulesResponse);
  }

  //-------------------------------------------------------------------------

  @Override
  public OrderDataParcelable getParcelable(OrderDataParcelable.ParcelableContext context) {
    // last data carries order details which are not held by the form controls
    AbstractOrderData data = lastData();
    boolean hasAbstractData = data != null && data.dataAvailable();

    Account account = m_account == null ? Control.instance().account() : m_account.getValue();
    Double displaySize = m_displaySize.getValue();
    OrderType ordType = getOrderType();
    Boolean isORTH = m_tif.getOutsideRTH();
    Boolean usePriceManagementAlgo = m_tif.getUsePriceManagementAlgo();
    Boolean usePriceManagementAlgoProfitTaker = m_tifProfitTakerOrder.getUsePriceManagementAlgo();
    Boolean usePriceManagementAlgoStopLoss = m_tifStopLossOrder.getUsePriceManagementAlgo();
    TimeInForce tif = (TimeInForce) m_tif.getValue();
    AttachStopType stopLossType = (AttachStopType) m_stopLossType.getValue();
    TimeInForce tifProfitTaker = (TimeInForce) m_tifProfitTakerOrder.getValue();
    TimeInForce tifStopLoss = (TimeInForce) m_tifStopLossOrder.getValue();
    Boolean isORTHProfitTaker = m_tifProfitTakerOrder.getOutsideRTH();
    Boolean isORTHStopLoss = m_tifStopLossOrder.getOutsideRTH();

    AOrderParamItem quantity = m_quantity;
    // For crypto the estimated quantity is saved when it was the control last edited, so the value
    // the user typed is the one restored.
    if (isCrypto() && (getLastModifiedQuantityControl() == ControlType.ESTIMATED))
      quantity = m_estimatedQuantity;
    String quant = quantity.getStringValue();

    OrderConditionsController orderConditionsController = orderConditionsController();

    // A hidden form gives a null parcelable, so nothing is restored from it.
    OrderDataParcelable op = isVisible()
        ? new OrderDataParcelable()
        .account(account != null ? account.accountOrAllocId() : null)
        .action(m_action.getStringValue())
        .displaySize(displaySize != null ? displaySize.toString() : null)
        .limitPrice((orderTypeDropDownMode().isAlgoMarket()) ? "" : m_limitPrice.getStringValue())
        .priceCap(m_priceCap.getStringValue())
        .optAccount(m_optAccount.getStringValue())
        .orderSubtype(m_orderSubtype.getStringValue())
        .orderType(OrderType.isNull(ordType) ? null : ordType.token().key())
        .outsideRTH(isORTH != null ? isORTH.toString() : null)
        .quantity(quant)
        .relOffset(m_relOffset.getStringValue())
        .relOffsetPct(m_relPct.getStringValue())
        .statusBGColor(hasAbstractData ? (String) data.getStatusBGColor() : null)
        .statusCumFil(m_statusBar.getStringValue())
        .statusFGColor(hasAbstractData ? (String) data.getStatusFGColor() : null)
        .stopPrice(m_stopPrice.getStringValue())
        .tif(tif != null ? tif.token().key() : null)
        .trailingAmount(m_trailing.getStringValue())
        .orderStatus(hasAbstractData ? (String) data.getOrderStatus() : "")
        .orderStatusDescription(hasAbstractData ? (String) data.getOrderStatusDescription() : "")
        .parentOrderId(hasAbstractData ? (String) data.getParentOrderId() : null)
        .profitTakerLmtPrice(m_profitTakerLmtPrice.getStringValue())
        .stopLossStpPrice(m_stopLossStpPrice.getStringValue())
        .stopLossType(stopLossType != null ? stopLossType.orderTypeToken().key() : null)
        .stopLossLmtPrice(m_stopLossLmtPrice.getStringValue())
        .limitPriceOffset(m_limitPriceOffset.getStringValue())
        .trailingAmountUnit(m_trailAmountUnit.getStringValue())
        .tifProfitTaker(tifProfitTaker != null ? tifProfitTaker.token().key() : null)
        .tifStopLoss(tifStopLoss != null ? tifStopLoss.token().key() : null)
        .outsideRTHProfitTaker(isORTHProfitTaker.toString())
        .outsideRTHStopLoss(isORTHStopLoss.toString())
        .attachOrderTypes(hasAbstractData ? data.getAttachOrderTypes() : null)
        .allocationMethod(m_allocationMethods.getValue() != null ? String.valueOf(((AllocationMethods) m_allocationMethods.getValue()).getKey()) : null)
        .allocationPctChange(m_allocationPctChange.getStringValue())
        .triggerPrice(m_triggerPrice.getStringValue())
        .profitTaker(isAttachedOrderAllowed() ? m_profitTakerSwitchCtrl.getStringValue(): AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS.name())
        .stopLoss(isAttachedOrderAllowed() ? m_stopLossSwitchCtrl.getStringValue(): AttachOrderDisplayStatus.Status.HIDDEN_CONTROLS.name())
        .presetAppliedHidden(getPresetAppliedHidden())
        .decisionMaker(m_decisionMaker.getStringValue())
        .usePriceManagementAlgo(usePriceManagementAlgo != null ? usePriceManagementAlgo.toString() : null)
        .usePriceManagementAlgoProfitTaker(usePriceManagementAlgoProfitTaker != null ? usePriceManagementAlgoProfitTaker.toString() : null)
        .usePriceManagementAlgoStopLoss(usePriceManagementAlgoStopLoss != null ? usePriceManagementAlgoStopLoss.toString() : null)
        .manualOrderTime(m_manualOrderTime.getStringValue())
        .isInCash(isCashQuantityMode())
        .isActive(hasAbstractData ? data.isActive() : false)
        .algoStrategy(ibalgoStrategy())
        .algoStrategyParams(m_algoAttributes.getStrategyParameters())
        .tifDuration(hasAbstractData ? data.getTifDuration() : null)
        .endTime(hasAbstractData ? data.getEndTime() : null)
        .isEventTrading(hasAbstractData ? data.isEventTrading() : false)
        .orderJson(orderConditionsController != null ? orderConditionsController.getValue() : null)
        : null;
    return op;
  }
  //-------------------------------------------------------------------------

  private void attachChildren(CreateOrderRequest req) throws InvalidDataException {
    com.lannelor.shared.activity.orders.AttachOrderType attachOrderType =
        getAttachOrderType(m_profitTakerSwitchCtrl, m_stopLossSwitchCtrl);
    // No children are added when no attach type is selected or it is NONE.
    if (attachOrderType != null && attachOrderType != com.lannelor.shared.activity.orders.AttachOrderType.NONE) {
      switch (attachOrderType) {
        case PROFIT_TAKER:
          addProfitTaker(req);
          break;
        case STOP_LOSS:
          addStopLoss(req);
          break;
        case BRACKET:
          addBracket(req);
          break;
        default:
          break;
      }
    }
  }

  public final void addProfitTaker(CreateOrderRequest req) throws InvalidDataException {
    try {
      req.addAttachedOrder(createTargetOrderRequest(req));
    } catch (InvalidDataException e) {
      // The child error is prefixed with the attach order label so the user sees which part
      // failed.
      throw new InvalidDataException(ATTACH_ORDER + ":\n" + e.getMessage());
    }
  }

  public final void addStopLoss(CreateOrderRequest req) throws InvalidDataException {
    try {
      req.addAttachedOrder(createStopLossOrderRequest(req));
    } catch (InvalidDataException e) {
      throw new InvalidDataException(ATTACH_ORDER + ":\n" + e.getMessage());
    }
  }

  public final void addBracket(CreateOrderRequest req) throws InvalidDataException {
    // both children are tried so that all errors are reported together
    StringBuilder errors = new StringBuilder();
    try {
      req.addAttachedOrder(createStopLossOrderRequest(req));
    } catch (InvalidDataException e) {
      errors.append(e.getMessage());
    }
    try {
      req.addAttachedOrder(createTargetOrderRequest(req));
    } catch (InvalidDataException e) {
      BaseUIUtil.addSeparatorIfNeeded(errors, ", ");
      errors.append(e.getMessage());
    }
    // If either child failed, the error is thrown after the other child may already have been
    // added to the request.
    if (errors.length() > 0) {
      throw new InvalidDataException(ATTACH_ORDER + ":\n" + errors.toString());
    }
  }

  public final CreateOrderRequest createStopLossOrderRequest(CreateOrderRequest req) throws InvalidDataException {
    StringBuilder errors = new StringBuilder();
    // A hidden stop price becomes Double.MAX_VALUE, which is reported as invalid below.
    double stopPrice = m_stopLossStpPrice.isVisible() ? m_stopLossStpPrice.getValue() : Double.MAX_VALUE;
    AttachStopType stopLossType = m_stopLossType.isVisible() ? (AttachStopType) m_stopLossType.getValue() : null;
    TimeInForce tif = m_tifStopLossOrder.isVisible() ? (TimeInForce) m_tifStopLossOrder.getValue() : null;
    // All problems are collected and joined with commas, so a single exception lists every invalid
    // field.
    if (S.isNull(stopPrice)) {
      errors.append(BaseOrderEntryDataHolder.INVALID);
      errors.append(" ");
      errors.append(L.getString(R.string.STOP_LOSS_STOP_PRICE));
    }
    if (tif == null) {
      BaseUIUtil.addSeparatorIfNeeded(errors, ", ");
      errors.append(BaseOrderEntryDataHolder.INVALID);
      errors.append(" ");
      errors.append(L.getString(R.string.STOP_LOSS));
      errors.append(" ");
      errors.append(L.getString(R.string.TIME_IN_FORCE));
    }
    double limitPrice = Double.MAX_VALUE;
    if (m_stopLossLmtPrice.isVisible()) {
      limitPrice = m_stopLossLmtPrice.getValue();
    }
    OrderTypeToken token = null;
    if (stopLossType == null) {
      BaseUIUtil.addSeparatorIfNeeded(errors, ", ");
      errors.append(BaseOrderEntryDataHolder.INVALID);
      errors.append(" ");
      errors.append(L.getString(R.string.STOP_LOSS_TYPE));
    } else {
      token = stopLossType.orderTypeToken();
    }
    boolean isStopLimit = token == OrderTypeToken.STOP_LIMIT;
    // Only a stop limit child carries a limit price; other stop types send 0.0.
    double lmtPrice = isStopLimit ? limitPrice : 0.0;
    // The limit price is required only for stop limit; a hidden limit control leaves
    // Double.MAX_VALUE and fails this check.
    if (isStopLimit && S.isNull(limitPrice)) {
      BaseUIUtil.addSeparatorIfNeeded(errors, ", ");
      errors.append(BaseOrderEntryDataHolder.INVALID);
      errors.append(" ");
      errors.append(L.getString(R.string.STOP_LOSS_LIMIT_PRICE));
    }
    if (errors.length() > 0) {
      throw new InvalidDataException(errors.toString());
    }
    // Outside RTH applies only when its option is visible for the stop loss time in force.
    boolean outsideRTH = m_tifStopLossOrder.getORTHVisibility() && m_tifStopLossOrder.getOutsideRTH();
    // The child takes the side returned by getChildSide for the parent side.
    return createBaseAttachedOrderRequest(req, token, getChildSide(req.side()), lmtPrice, stopPrice, null,
        m_tifStopLossOrder, outsideRTH, m_tifStopLossOrder.getUsePriceManagementAlgo());
  }

}
