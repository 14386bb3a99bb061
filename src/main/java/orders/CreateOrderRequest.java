/*
 * Carries every field of a new order request. The constructor fills the final core fields, and
 * setters fill optional extras afterwards. toMessage flattens the request into an
 * OrderSubmitMessage through OrderSubmitFields, then appends each attached order and each OCA
 * child order by calling their own toMessage, so a whole tree of requests goes out in one message.
 * createBasicOrderRequest derives limit and stop prices from an order type token for the common
 * case. Cost and condition data live in an OrderRequestPayload that the request owns.
 */
package orders;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import messages.tags.FixTags;

import org.json.JSONObject;

public class CreateOrderRequest {
  /**
   * Created with the request and final, so the payload accessors never see null; conditionsJson
   * and orderPayload delegate to it.
   */
  public final OrderRequestPayload m_orderRequestPayload = new OrderRequestPayload();

  public final String m_account;
  public final String m_conidex;
  /**
   * Non-final fields such as this one can change after construction; boxed ones stay null until
   * assigned.
   */
  public String m_targetConidEx;
  public final Character m_side;
  public final Double m_size;
  public final Double m_displaySize;
  public Character m_allocationMethod;
  public Double m_allocationPctChange;
  public final String m_orderType;
  public final Double m_limitPrice;
  public final Double m_stopPrice;
  public final Double m_offsetAmt;
  public final Double m_offsetPct;
  public final Double m_trailingAmt;
  public final String m_tif;
  public final String m_startTime;
  public final String m_endTime;
  public Long m_orderID;
  public final Boolean m_outsideRTH;
  public final Character m_optionAccount;
  public String m_localOrderId;
  public String m_parentOrderId;
  public final Boolean m_closePosition;
  public final Double m_limitPriceOffset;
  public final String m_trailingAmtUnit;
  public String m_algoStrategy;
  public Double m_cashOrderQuantity;
  public Boolean m_belteVia;
  public Integer m_costsStats;

  public Long m_manualOrderTime;
  public Long m_manualOrderCancelTime;
  public Boolean m_hasUiManualTime;

  public String m_muniComplianceStr;

  public String m_toolId;

  /**
   * Created lazily by addAttachedOrder, so null means no attached orders, and toMessage checks for
   * that before iterating.
   */
  public LinkedList m_attachedOrders;
  public Boolean m_modifyChildren;

  public Boolean m_usePriceManagementAlgo;

  /**
   * Held as the caller's own list. When it is non-empty, toMessage marks this request as being in
   * an OCA group and writes each child after the attached orders.
   */
  public List m_ocaChildOrders;
  public boolean m_onlyLinkChildrenByOca;
  public String m_algoStrategyParams;
  public String m_orderOrigin;
  public String m_decisionMaker;

  /**
   * Primitive and final, unlike m_cashOrderQuantity, so it always holds the value passed to the
   * constructor.
   */
  public final boolean m_useCashQuantity;

  /**
   * Stores each argument unchanged with no checks. Several neighbouring parameters share the type
   * Double or String, so a swapped argument still compiles.
   */
  public CreateOrderRequest(String account, String conidex, Character side, Double size, Double displaySize, String orderType, Double limitPrice,
                            Double stopPrice, Double offsetAmt, Double offsetPct, Double trailingAmt, String tif, String startTime, String endTime,
                            Long orderID, Boolean outsideRTH, Character optionAccount, String localOrderId, String parentOrderId,
                            Boolean closePosition, Double limitPriceOffset, String trailingAmtUnit, String decisionMaker, Boolean usePriceManagementAlgo, boolean useCashQuantity) {
    m_account = account;
    m_conidex = conidex;
    m_side = side;
    m_size = size;
    m_displaySize = displaySize;
    m_orderType = orderType;
    m_limitPrice = limitPrice;
    m_stopPrice = stopPrice;
    m_offsetAmt = offsetAmt;
    m_offsetPct = offsetPct;
    m_trailingAmt = trailingAmt;
    m_tif = tif;
    m_startTime = startTime;
    m_endTime = endTime;
    m_orderID = orderID;
    m_outsideRTH = outsideRTH;
    m_optionAccount = optionAccount;
    m_localOrderId = localOrderId;
    m_parentOrderId = parentOrderId;
    m_closePosition = closePosition;
    m_limitPriceOffset = limitPriceOffset;
    m_trailingAmtUnit = trailingAmtUnit;
    m_decisionMaker = decisionMaker;
    m_usePriceManagementAlgo = usePriceManagementAlgo;
    m_useCashQuantity = useCashQuantity;
  }

  public void algoStrategy(String algoStrategy) {
    m_algoStrategy = algoStrategy;
  }

  public String algoStrategy() {
    return m_algoStrategy;
  }

  /**
   * Reads the conditions back from the owned payload; they are set through conditionsJson(String).
   */
  public String conditionsJson() {
    return m_orderRequestPayload.getOrderConditions();
  }

  /**
   * Takes a primitive and boxes it, so the getter returns null only before this has been called.
   */
  public void hasUiManualTime(boolean hasUiManualTime) {
    m_hasUiManualTime = hasUiManualTime;
  }

  /**
   * Hands the cost JSON to the owned payload instead of keeping it in this request.
   */
  public void orderPayload(JSONObject costPayload) {
    m_orderRequestPayload.setCostReport(costPayload);
  }

  public void conditionsJson(String conditionsJson) {
    m_orderRequestPayload.setOrderConditions(conditionsJson);
  }

  /**
   * Writes in a fixed order into the same m: the OCA flag tag first, then this request's own
   * fields, then attached orders, then OCA children. Each child runs this method too, so nested
   * children follow depth-first. A child with no OCA children of its own gets no OCA flag tag.
   */
  public void toMessage(OrderSubmitMessage m) {
    boolean linkedByOca = m_ocaChildOrders != null && !m_ocaChildOrders.isEmpty();
    if (linkedByOca) {
      m.add(FixTags.IS_IN_OCA_GROUP.mkTag(true));
    }
    OrderSubmitFields.toMessage(this, m);
    if (m_attachedOrders != null) {
      for (Iterator iterator = m_attachedOrders.iterator(); iterator.hasNext(); ) {
        CreateOrderRequest attachedCreateOrderRequest = (CreateOrderRequest) iterator.next();
        attachedCreateOrderRequest.toMessage(m);
      }
    }
    if (linkedByOca) {
      for (Iterator iterator = m_ocaChildOrders.iterator(); iterator.hasNext(); ) {
        CreateOrderRequest ocaChildCreateOrderRequest = (CreateOrderRequest) iterator.next();
        ocaChildCreateOrderRequest.toMessage(m);
      }
    }
  }

  /**
   * Allocates the list on first use. Duplicates are not checked, so adding the same request twice
   * writes it twice in toMessage.
   */
  public void addAttachedOrder(CreateOrderRequest attachedOrder) {
    if (m_attachedOrders == null) {
      m_attachedOrders = new LinkedList();
    }
    m_attachedOrders.add(attachedOrder);
  }

  /**
   * Double.MAX_VALUE in price or auxPrice means no price. price becomes the limit price only for
   * LIMIT and STOP_LIMIT, and auxPrice becomes the stop price only for STOP and STOP_LIMIT. For
   * example, STOP_LIMIT with price 10.5 and auxPrice 10.0 gives limit 10.5 and stop 10.0, while
   * STOP with the same values gives limit null and stop 10.0. Display size, offsets, trailing
   * values, start and end times and the order id are left null.
   */
  public static CreateOrderRequest createBasicOrderRequest(String account, String conidex, Double size, Character allocationMethod,
                                                           Double allocationPctChange, String toolId, OrderTypeToken orderTypeToken, char side,
                                                           double price, double auxPrice, String localOrderId, String parentOrderId, String tif,
                                                           Boolean closePosition, Boolean outsideRTH, String decisionMaker,
                                                           Boolean usePriceManagementAlgo, boolean useCashQuantity) {
    // Each ternary boxes the double into Double, so the null branch yields a null Double and not a
    // NullPointerException.
    CreateOrderRequest request = new CreateOrderRequest(account, conidex, side, size, null, orderTypeToken.key(), isLimit(orderTypeToken)
        && price != Double.MAX_VALUE ? price : null, isStop(orderTypeToken) && auxPrice != Double.MAX_VALUE ? auxPrice : null, null, null,
        null, tif, null, null, null, outsideRTH, null, localOrderId, parentOrderId, closePosition, null,
        null, decisionMaker, usePriceManagementAlgo, useCashQuantity);
    // Tool id and the allocation values have no constructor parameter, so they are set afterwards
    // through setters.
    request.toolId(toolId);
    request.allocationMethod(allocationMethod);
    request.allocationPctChange(allocationPctChange);
    return request;
  }

  /**
   * STOP_LIMIT counts as both limit and stop, so createBasicOrderRequest fills both prices for it.
   */
  public static boolean isLimit(OrderTypeToken type) {
    return type == OrderTypeToken.LIMIT || type == OrderTypeToken.STOP_LIMIT;
  }

  public static boolean isStop(OrderTypeToken type) {
    return type == OrderTypeToken.STOP || type == OrderTypeToken.STOP_LIMIT;
  }

  public String account() {
    return m_account;
  }

  public Character allocationMethod() {
    return m_allocationMethod;
  }

  public void allocationMethod(Character allocationMethod) {
    m_allocationMethod = allocationMethod;
  }

  public Double allocationPctChange() {
    return m_allocationPctChange;
  }

  public void allocationPctChange(Double allocationPctChange) {
    m_allocationPctChange = allocationPctChange;
  }

  public Double cashOrderQuantity() {
    return m_cashOrderQuantity;
  }

  public void cashOrderQuantity(Double cashOrderQuantity) {
    m_cashOrderQuantity = cashOrderQuantity;
  }

  public Boolean closePosition() {
    return m_closePosition;
  }

  public String conidex() {
    return m_conidex;
  }

  public Integer costsStats() {
    return m_costsStats;
  }

  public void costsStats(Integer costsStats) {
    m_costsStats = costsStats;
  }

  public String decisionMaker() {
    return m_decisionMaker;
  }

  public Double displaySize() {
    return m_displaySize;
  }

  public String endTime() {
    return m_endTime;
  }

  public Boolean belteVia() {
    return m_belteVia;
  }

  public void belteVia(Boolean belteVia) {
    m_belteVia = belteVia;
  }

  public Boolean hasUiManualTime() {
    return m_hasUiManualTime;
  }

  public Double limitPrice() {
    return m_limitPrice;
  }

  public Double limitPriceOffset() {
    return m_limitPriceOffset;
  }

  public String localOrderId() {
    return m_localOrderId;
  }

  public Long manualOrderCancelTime() {
    return m_manualOrderCancelTime;
  }

  public Long manualOrderTime() {
    return m_manualOrderTime;
  }

  public void manualOrderTime(Long manualOrderTime) {
    m_manualOrderTime = manualOrderTime;
  }

  public Boolean modifyChildren() {
    return m_modifyChildren;
  }

  public void modifyChildren(Boolean modifyChildren) {
    m_modifyChildren = modifyChildren;
  }

  public String muniComplianceStr() {
    return m_muniComplianceStr;
  }

  public void muniComplianceStr(String muniComplianceStr) {
    m_muniComplianceStr = muniComplianceStr;
  }

  /**
   * Keeps the caller's list itself, so later changes to that list show up when toMessage runs.
   */
  public void ocaChildOrders(List ocaChildOrders) {
    m_ocaChildOrders = ocaChildOrders;
  }

  public Double offsetAmount() {
    return m_offsetAmt;
  }

  public Double offsetPercent() {
    return m_offsetPct;
  }

  public void onlyLinkChildrenByOca(boolean onlyLinkChildrenByOca) {
    m_onlyLinkChildrenByOca = onlyLinkChildrenByOca;
  }

  public boolean onlyLinkChildrenByOca() {
    return m_onlyLinkChildrenByOca;
  }

  public Character optionAccount() {
    return m_optionAccount;
  }

  public Long orderID() {
    return m_orderID;
  }

  /**
   * Replaces the order id given to the constructor; m_orderID is the one core field left non-final
   * for this.
   */
  public void orderId(Long orderId) {
    m_orderID = orderId;
  }

  public String orderOrigin() {
    return m_orderOrigin;
  }

  public void orderOrigin(String orderOrigin) {
    m_orderOrigin = orderOrigin;
  }

  public OrderRequestPayload orderPayload() {
    return m_orderRequestPayload;
  }

  public String orderType() {
    return m_orderType;
  }

  public Boolean outsideRTH() {
    return m_outsideRTH;
  }

  public String parentOrderId() {
    return m_parentOrderId;
  }

  public Character side() {
    return m_side;
  }

  public Double size() {
    return m_size;
  }

  public String startTime() {
    return m_startTime;
  }

  public Double stopPrice() {
    return m_stopPrice;
  }

  public String tif() {
    return m_tif;
  }

  public String toolId() {
    return m_toolId;
  }

  public void toolId(String toolId) {
    m_toolId = toolId;
  }

  public Double trailingAmount() {
    return m_trailingAmt;
  }

  public String trailingAmountUnit() {
    return m_trailingAmtUnit;
  }

  public Boolean usePriceManagementAlgo() {
    return m_usePriceManagementAlgo;
  }

  public boolean useCashQuantity() {
    return m_useCashQuantity;
  }

  public void algoStrategyParams(String algoStrategyParams) {
    m_algoStrategyParams = algoStrategyParams;
  }

  public String algoStrategyParams() {
    return m_algoStrategyParams;
  }

  public void targetConidEx(String targetConidEx) {
    m_targetConidEx = targetConidEx;
  }

  public String targetConidEx() {
    return m_targetConidEx;
  }
}
