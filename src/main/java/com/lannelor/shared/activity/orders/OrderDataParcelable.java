/*
 * Holds an order's values as strings in one array, indexed by the ordinals of the private enum F,
 * plus five typed fields: attach order types, order id and three flags. create copies any
 * AbstractOrderData and createFromOrderRequest copies a CreateOrderRequest; both fill the object
 * through the chained setters, and the getters read the same slots back unchanged. writeToParcel
 * and the Parcel constructor move the string array first and then the typed fields, always in the
 * same order. equals and hashCode cover the array together with the typed fields.
 */
package com.lannelor.shared.activity.orders;

import account.Account;
import account.AllocationMethods;

import android.os.Parcel;
import android.os.Parcelable;

import com.connection.util.BaseUtils;

import control.Side;

import java.util.Arrays;
import java.util.Objects;

import orders.AbstractOrderData;
import orders.CreateOrderRequest;
import orders.OrderType;
import orders.TimeInForce;

/**
 * The order form's fields as text, to keep across a saved state, to pass to another screen or to
 * preview; read back through AbstractOrderData, whose items parse the text again.
 */
public class OrderDataParcelable implements AbstractOrderData, Parcelable {

    /** What the data is taken for: the saved state keeps the last edited field, the transmit the active one. */
    public enum ParcelableContext { SAVE_STATE, TRANSMIT }

    /**
     * Each constant's ordinal is its slot in m_values, and the array length is F.values().length.
     * Adding, removing or reordering constants therefore changes the layout of every slot and of
     * the parcel.
     */
    private enum F { ACCOUNT, ACTION, DISPLAY_SIZE, LIMIT_PRICE, PRICE_CAP, OPT_ACCOUNT, ORDER_SUBTYPE, ORDER_TYPE, OUTSIDE_RTH,
        QUANTITY, REL_OFFSET, REL_OFFSET_PCT, STATUS_BG_COLOR, STATUS_CUM_FILL, STATUS_FG_COLOR, STOP_PRICE, TIF, TRAILING_AMOUNT,
        ORDER_STATUS, ORDER_STATUS_DESCRIPTION, PARENT_ORDER_ID, PROFIT_TAKER_LMT_PRICE, STOP_LOSS_STP_PRICE, STOP_LOSS_TYPE,
        STOP_LOSS_LMT_PRICE, LIMIT_PRICE_OFFSET, TRAILING_AMOUNT_UNIT, TIF_PROFIT_TAKER, TIF_STOP_LOSS, OUTSIDE_RTH_PROFIT_TAKER,
        OUTSIDE_RTH_STOP_LOSS, ALLOCATION_METHOD, ALLOCATION_PCT_CHANGE, TRIGGER_PRICE, PROFIT_TAKER, STOP_LOSS,
        PRESET_APPLIED_HIDDEN, DECISION_MAKER, USE_PRICE_MGMT_ALGO, USE_PRICE_MGMT_ALGO_PROFIT_TAKER, USE_PRICE_MGMT_ALGO_STOP_LOSS,
        MANUAL_ORDER_TIME, ALGO_STRATEGY, ALGO_STRATEGY_PARAMS, TIF_DURATION, END_TIME, ORDER_JSON, TARGET_CONID_EX }

    /**
     * Every slot starts as null, and null is how an absent value is kept. The array is written and
     * read as a whole.
     */
    private final String[] m_values = new String[F.values().length];
    /**
     * Attach order types and order id are boxed so that null survives writeValue and readValue.
     */
    private Integer m_attachOrderTypes;
    private Long m_orderId;
    private boolean m_isInCash;
    private boolean m_isActive;
    private boolean m_isEventTrading;

    public OrderDataParcelable() {}

    /**
     * The constructor reads in exactly the order writeToParcel writes. readStringArray fills the
     * existing array in place and requires the parcel's array to have the same length.
     */
    public OrderDataParcelable(Parcel src) {
        src.readStringArray(m_values);
        // readValue returns the boxed value that was written, or null when null was written.
        m_attachOrderTypes = (Integer) src.readValue(Integer.class.getClassLoader());
        m_orderId = (Long) src.readValue(Long.class.getClassLoader());
        // The flags are written as 1 or 0, and anything other than 1 reads back as false.
        m_isInCash = src.readInt() == 1;
        m_isActive = src.readInt() == 1;
        m_isEventTrading = src.readInt() == 1;
    }

    /**
     * Any field added here must be read at the same position in the Parcel constructor, or every
     * later field is read from the wrong place.
     */
    @Override public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringArray(m_values);
        dest.writeValue(m_attachOrderTypes);
        dest.writeValue(m_orderId);
        dest.writeInt(m_isInCash ? 1 : 0);
        dest.writeInt(m_isActive ? 1 : 0);
        dest.writeInt(m_isEventTrading ? 1 : 0);
    }

    @Override public int describeContents() { return 0; }

    /**
     * Android rebuilds instances from parcels through this CREATOR, using the Parcel constructor.
     */
    public static final Creator<OrderDataParcelable> CREATOR = new Creator<OrderDataParcelable>() {
        @Override public OrderDataParcelable createFromParcel(Parcel src) { return new OrderDataParcelable(src); }
        @Override public OrderDataParcelable[] newArray(int size) { return new OrderDataParcelable[size]; }
    };

    /**
     * Copies any order data as text: accounts by allocation id, order types and TIFs by key,
     * allocation methods by their key character.
     */
    public static OrderDataParcelable create(AbstractOrderData d) {
        // Account, order type and allocation method are checked by their runtime type, because a
        // source may hold either a domain object or its text. An OrderDataParcelable source, for
        // instance, already returns strings, which str keeps as they are.
        Object account = d.getAccount();
        Object orderType = d.getOrderType();
        Object allocationMethod = d.allocationMethod();
        // isInCash uses Boolean.TRUE.equals, so a null from the source becomes false. Attach order
        // types and order id are copied as typed values rather than text.
        return new OrderDataParcelable()
            .account(account instanceof Account ? ((Account) account).accountOrAllocId() : str(account))
            .action(str(d.getAction())).displaySize(str(d.getDisplaySize())).limitPrice(str(d.getLmtPrice()))
            .priceCap(str(d.getPriceCap())).optAccount(str(d.getOptAccount())).orderSubtype(d.getOrderSubtype())
            .orderType(orderType instanceof OrderType ? ((OrderType) orderType).token().key() : str(orderType))
            .outsideRTH(str(d.getOutsideRTH())).quantity(str(d.getQuantity())).relOffset(str(d.getRelOffset()))
            .relOffsetPct(str(d.getRelOffsetPct())).statusBGColor(str(d.getStatusBGColor())).statusCumFil(str(d.getStatusCumFill()))
            .statusFGColor(str(d.getStatusFGColor())).stopPrice(str(d.getStopPrice())).tif(tifKey(d.getTIF()))
            .trailingAmount(str(d.getTrailingAmount())).orderStatus(str(d.getOrderStatus()))
            .orderStatusDescription(str(d.getOrderStatusDescription())).parentOrderId(str(d.getParentOrderId()))
            .profitTakerLmtPrice(str(d.getProfitTakerLmtPrice())).stopLossStpPrice(str(d.getStopLossStpPrice()))
            .stopLossType(str(d.getStopLossType())).stopLossLmtPrice(str(d.getStopLossLmtPrice()))
            .limitPriceOffset(str(d.getLimitPriceOffset())).trailingAmountUnit(str(d.getTrailingAmountUnit()))
            .tifProfitTaker(tifKey(d.getTIFProfitTaker())).tifStopLoss(tifKey(d.getTIFStopLoss()))
            .outsideRTHProfitTaker(str(d.getOutsideRTHProfitTaker())).outsideRTHStopLoss(str(d.getOutsideRTHStopLoss()))
            .attachOrderTypes(d.getAttachOrderTypes())
            .allocationMethod(allocationMethod instanceof AllocationMethods ? String.valueOf(((AllocationMethods) allocationMethod).getKey()) : str(allocationMethod))
            .allocationPctChange(str(d.allocationPctChange())).triggerPrice(str(d.getTriggerPrice()))
            .profitTaker(str(d.getProfitTaker())).stopLoss(str(d.getStopLoss())).presetAppliedHidden(str(d.getPresetAppliedHidden()))
            .decisionMaker(str(d.getDecisionMaker())).usePriceManagementAlgo(str(d.getUsePriceManagementAlgo()))
            .usePriceManagementAlgoProfitTaker(str(d.getUsePriceManagementAlgoProfitTaker()))
            .usePriceManagementAlgoStopLoss(str(d.getUsePriceManagementAlgoStopLoss())).manualOrderTime(str(d.getManualOrderTime()))
            .isInCash(Boolean.TRUE.equals(d.isInCash())).isActive(d.isActive()).algoStrategy(d.algoStrategy())
            .algoStrategyParams(d.algoStrategyParams()).tifDuration(d.getTifDuration()).endTime(d.getEndTime())
            .isEventTrading(d.isEventTrading()).orderJson(str(d.orderJson())).orderId(d.orderId()).targetConidEx(d.getTargetConidEx());
    }

    /**
     * The order as the request sends it; a cash order carries its cash amount as the quantity.
     */
    public static OrderDataParcelable createFromOrderRequest(CreateOrderRequest r) {
        // The allocation method comes as a Character, and str turns it into a one-character
        // string, or null when it is absent.
        Character allocationMethod = r.allocationMethod();
        // In a cash order the quantity slot holds the cash amount and isInCash is true. For
        // example, with useCashQuantity true, a cashOrderQuantity of 500 is stored as "500" in
        // place of size. Fields the request does not carry, such as status, colors, profit taker
        // and stop loss, stay null.
        return new OrderDataParcelable().account(r.account()).action(str(r.side()))
            .quantity(str(r.useCashQuantity() ? r.cashOrderQuantity() : r.size())).isInCash(r.useCashQuantity())
            .displaySize(str(r.displaySize())).orderType(r.orderType()).limitPrice(str(r.limitPrice())).stopPrice(str(r.stopPrice()))
            .relOffset(str(r.offsetAmount())).relOffsetPct(str(r.offsetPercent())).trailingAmount(str(r.trailingAmount()))
            .trailingAmountUnit(r.trailingAmountUnit()).tif(r.tif()).outsideRTH(str(r.outsideRTH())).optAccount(str(r.optionAccount()))
            .parentOrderId(r.parentOrderId()).limitPriceOffset(str(r.limitPriceOffset()))
            .allocationMethod(str(allocationMethod)).allocationPctChange(str(r.allocationPctChange()))
            .algoStrategy(r.algoStrategy()).algoStrategyParams(r.algoStrategyParams()).decisionMaker(r.decisionMaker())
            .usePriceManagementAlgo(str(r.usePriceManagementAlgo())).manualOrderTime(str(r.manualOrderTime()))
            .endTime(r.endTime()).orderId(r.orderID()).targetConidEx(r.targetConidEx());
    }

    /**
     * Null-safe text conversion: null stays null instead of becoming "null".
     */
    private static String str(Object o) { return o != null ? o.toString() : null; }

    /**
     * A TimeInForce is stored by its token key. Any other value, including a TIF already held as
     * text, goes through str.
     */
    private static String tifKey(Object tif) { return tif instanceof TimeInForce ? ((TimeInForce) tif).token().key() : str(tif); }

    private String get(F f) { return m_values[f.ordinal()]; }

    /**
     * Returns this so that the setters can be chained.
     */
    private OrderDataParcelable set(F f, String value) {
        m_values[f.ordinal()] = value;
        return this;
    }

    public OrderDataParcelable account(String v) { return set(F.ACCOUNT, v); }
    public OrderDataParcelable action(String v) { return set(F.ACTION, v); }
    public OrderDataParcelable displaySize(String v) { return set(F.DISPLAY_SIZE, v); }
    public OrderDataParcelable limitPrice(String v) { return set(F.LIMIT_PRICE, v); }
    public OrderDataParcelable priceCap(String v) { return set(F.PRICE_CAP, v); }
    public OrderDataParcelable optAccount(String v) { return set(F.OPT_ACCOUNT, v); }
    public OrderDataParcelable orderSubtype(String v) { return set(F.ORDER_SUBTYPE, v); }
    public OrderDataParcelable orderType(String v) { return set(F.ORDER_TYPE, v); }
    public OrderDataParcelable outsideRTH(String v) { return set(F.OUTSIDE_RTH, v); }
    public OrderDataParcelable quantity(String v) { return set(F.QUANTITY, v); }
    public OrderDataParcelable relOffset(String v) { return set(F.REL_OFFSET, v); }
    public OrderDataParcelable relOffsetPct(String v) { return set(F.REL_OFFSET_PCT, v); }
    public OrderDataParcelable statusBGColor(String v) { return set(F.STATUS_BG_COLOR, v); }
    public OrderDataParcelable statusCumFil(String v) { return set(F.STATUS_CUM_FILL, v); }
    public OrderDataParcelable statusFGColor(String v) { return set(F.STATUS_FG_COLOR, v); }
    public OrderDataParcelable stopPrice(String v) { return set(F.STOP_PRICE, v); }
    public OrderDataParcelable tif(String v) { return set(F.TIF, v); }
    public OrderDataParcelable trailingAmount(String v) { return set(F.TRAILING_AMOUNT, v); }
    public OrderDataParcelable orderStatus(String v) { return set(F.ORDER_STATUS, v); }
    public OrderDataParcelable orderStatusDescription(String v) { return set(F.ORDER_STATUS_DESCRIPTION, v); }
    public OrderDataParcelable parentOrderId(String v) { return set(F.PARENT_ORDER_ID, v); }
    public OrderDataParcelable profitTakerLmtPrice(String v) { return set(F.PROFIT_TAKER_LMT_PRICE, v); }
    public OrderDataParcelable stopLossStpPrice(String v) { return set(F.STOP_LOSS_STP_PRICE, v); }
    public OrderDataParcelable stopLossType(String v) { return set(F.STOP_LOSS_TYPE, v); }
    public OrderDataParcelable stopLossLmtPrice(String v) { return set(F.STOP_LOSS_LMT_PRICE, v); }
    public OrderDataParcelable limitPriceOffset(String v) { return set(F.LIMIT_PRICE_OFFSET, v); }
    public OrderDataParcelable trailingAmountUnit(String v) { return set(F.TRAILING_AMOUNT_UNIT, v); }
    public OrderDataParcelable tifProfitTaker(String v) { return set(F.TIF_PROFIT_TAKER, v); }
    public OrderDataParcelable tifStopLoss(String v) { return set(F.TIF_STOP_LOSS, v); }
    public OrderDataParcelable outsideRTHProfitTaker(String v) { return set(F.OUTSIDE_RTH_PROFIT_TAKER, v); }
    public OrderDataParcelable outsideRTHStopLoss(String v) { return set(F.OUTSIDE_RTH_STOP_LOSS, v); }
    public OrderDataParcelable allocationMethod(String v) { return set(F.ALLOCATION_METHOD, v); }
    public OrderDataParcelable allocationPctChange(String v) { return set(F.ALLOCATION_PCT_CHANGE, v); }
    public OrderDataParcelable triggerPrice(String v) { return set(F.TRIGGER_PRICE, v); }
    public OrderDataParcelable profitTaker(String v) { return set(F.PROFIT_TAKER, v); }
    public OrderDataParcelable stopLoss(String v) { return set(F.STOP_LOSS, v); }
    public OrderDataParcelable presetAppliedHidden(String v) { return set(F.PRESET_APPLIED_HIDDEN, v); }
    public OrderDataParcelable decisionMaker(String v) { return set(F.DECISION_MAKER, v); }
    public OrderDataParcelable usePriceManagementAlgo(String v) { return set(F.USE_PRICE_MGMT_ALGO, v); }
    public OrderDataParcelable usePriceManagementAlgoProfitTaker(String v) { return set(F.USE_PRICE_MGMT_ALGO_PROFIT_TAKER, v); }
    public OrderDataParcelable usePriceManagementAlgoStopLoss(String v) { return set(F.USE_PRICE_MGMT_ALGO_STOP_LOSS, v); }
    public OrderDataParcelable manualOrderTime(String v) { return set(F.MANUAL_ORDER_TIME, v); }
    public OrderDataParcelable algoStrategy(String v) { return set(F.ALGO_STRATEGY, v); }
    public OrderDataParcelable algoStrategyParams(String v) { return set(F.ALGO_STRATEGY_PARAMS, v); }
    public OrderDataParcelable tifDuration(String v) { return set(F.TIF_DURATION, v); }
    public OrderDataParcelable endTime(String v) { return set(F.END_TIME, v); }
    public OrderDataParcelable orderJson(String v) { return set(F.ORDER_JSON, v); }
    public OrderDataParcelable targetConidEx(String v) { return set(F.TARGET_CONID_EX, v); }
    /**
     * Unlike the text setters above, these five store typed values directly in their own fields.
     */
    public OrderDataParcelable attachOrderTypes(Integer v) { m_attachOrderTypes = v; return this; }
    public OrderDataParcelable orderId(Long v) { m_orderId = v; return this; }
    public OrderDataParcelable isInCash(boolean v) { m_isInCash = v; return this; }
    public OrderDataParcelable isActive(boolean v) { m_isActive = v; return this; }
    public OrderDataParcelable isEventTrading(boolean v) { m_isEventTrading = v; return this; }

    /**
     * The getters return the stored text without parsing it; it is readers of AbstractOrderData
     * that interpret it.
     */
    @Override public String getAccount() { return get(F.ACCOUNT); }
    @Override public String getAction() { return get(F.ACTION); }
    /**
     * Values this class does not record, such as algo attributes, forced editable fields, status
     * size fills and the description getters, always return null.
     */
    @Override public Object getAlgoAttributes() { return null; }
    @Override public Object getForcedEditableFields() { return null; }
    @Override public String getOptAccount() { return get(F.OPT_ACCOUNT); }
    @Override public String getDecisionMaker() { return get(F.DECISION_MAKER); }
    @Override public String getDisplaySize() { return get(F.DISPLAY_SIZE); }
    @Override public String getLmtPrice() { return get(F.LIMIT_PRICE); }
    @Override public String getManualOrderTime() { return get(F.MANUAL_ORDER_TIME); }
    @Override public String getOutsideRTH() { return get(F.OUTSIDE_RTH); }
    @Override public String getQuantity() { return get(F.QUANTITY); }
    @Override public String getRelOffset() { return get(F.REL_OFFSET); }
    @Override public String getParentOrderId() { return get(F.PARENT_ORDER_ID); }
    @Override public String getPriceCap() { return get(F.PRICE_CAP); }
    @Override public String getOutsideRTHProfitTaker() { return get(F.OUTSIDE_RTH_PROFIT_TAKER); }
    @Override public String getOutsideRTHStopLoss() { return get(F.OUTSIDE_RTH_STOP_LOSS); }
    @Override public String getProfitTaker() { return get(F.PROFIT_TAKER); }
    @Override public String getStopLoss() { return get(F.STOP_LOSS); }
    @Override public String getProfitTakerLmtPrice() { return get(F.PROFIT_TAKER_LMT_PRICE); }
    @Override public String getStopLossStpPrice() { return get(F.STOP_LOSS_STP_PRICE); }
    @Override public String getStopLossType() { return get(F.STOP_LOSS_TYPE); }
    @Override public String getStopLossLmtPrice() { return get(F.STOP_LOSS_LMT_PRICE); }
    @Override public String getLimitPriceOffset() { return get(F.LIMIT_PRICE_OFFSET); }
    @Override public String getOrderType() { return get(F.ORDER_TYPE); }
    @Override public String getRelOffsetPct() { return get(F.REL_OFFSET_PCT); }
    @Override public Object getStatusSizeFills() { return null; }
    @Override public String getStatusCumFill() { return get(F.STATUS_CUM_FILL); }
    @Override public String getOrderStatus() { return get(F.ORDER_STATUS); }
    @Override public String getOrderStatusDescription() { return get(F.ORDER_STATUS_DESCRIPTION); }
    @Override public String getStopPrice() { return get(F.STOP_PRICE); }
    @Override public String getTIF() { return get(F.TIF); }
    @Override public String getTIFProfitTaker() { return get(F.TIF_PROFIT_TAKER); }
    @Override public String getTIFStopLoss() { return get(F.TIF_STOP_LOSS); }
    @Override public String getTrailingAmount() { return get(F.TRAILING_AMOUNT); }
    @Override public String getTrailingAmountUnit() { return get(F.TRAILING_AMOUNT_UNIT); }
    @Override public String getTriggerPrice() { return get(F.TRIGGER_PRICE); }
    @Override public String getUsePriceManagementAlgo() { return get(F.USE_PRICE_MGMT_ALGO); }
    @Override public String getUsePriceManagementAlgoProfitTaker() { return get(F.USE_PRICE_MGMT_ALGO_PROFIT_TAKER); }
    @Override public String getUsePriceManagementAlgoStopLoss() { return get(F.USE_PRICE_MGMT_ALGO_STOP_LOSS); }
    @Override public String getStatusBGColor() { return get(F.STATUS_BG_COLOR); }
    @Override public String getStatusFGColor() { return get(F.STATUS_FG_COLOR); }
    @Override public String getPresetAppliedHidden() { return get(F.PRESET_APPLIED_HIDDEN); }
    /** Not recorded: null lets the stored preset-applied state be restored. */
    @Override public Object isPresetsLoaded() { return null; }
    @Override public String orderJson() { return get(F.ORDER_JSON); }
    /**
     * The passed size is returned unchanged, since no size of its own is kept.
     */
    @Override public Double getOrderSize(Double orderSize) { return orderSize; }
    @Override public Long orderId() { return m_orderId; }
    @Override public Integer getAttachOrderTypes() { return m_attachOrderTypes; }
    @Override public String allocationMethod() { return get(F.ALLOCATION_METHOD); }
    @Override public String allocationPctChange() { return get(F.ALLOCATION_PCT_CHANGE); }
    @Override public String algoStrategy() { return get(F.ALGO_STRATEGY); }
    @Override public String algoStrategyParams() { return get(F.ALGO_STRATEGY_PARAMS); }
    @Override public Boolean getAllowDuplicateOpposite() { return null; }
    @Override public Boolean getExitStrategyAvailability() { return null; }
    @Override public String getEndTime() { return get(F.END_TIME); }
    @Override public String orderDescription() { return null; }
    @Override public String orderDescriptionWithContract() { return null; }
    @Override public String getOrderSubtype() { return get(F.ORDER_SUBTYPE); }
    @Override public String symbol() { return null; }
    @Override public String getTargetConidEx() { return get(F.TARGET_CONID_EX); }
    @Override public String getTifDuration() { return get(F.TIF_DURATION); }
    @Override public Double totalCashSize() { return null; }
    @Override public Double totalSize() { return null; }
    /**
     * isInCash is boxed from a primitive, so it is never null here even though the return type
     * allows null.
     */
    @Override public Boolean isInCash() { return m_isInCash; }
    @Override public boolean cannotCancel() { return false; }
    /**
     * A copy always reports its data as available, and its order as cancellable and not triggered.
     */
    @Override public boolean dataAvailable() { return true; }
    @Override public boolean isEventTrading() { return m_isEventTrading; }
    @Override public boolean isOrderTriggered() { return false; }
    @Override public boolean isActive() { return m_isActive; }
    /** Event-trading orders are never editable, as for a status record. */
    @Override public boolean isEditable() { return !m_isEventTrading; }

    /**
     * Attached prices, an algo strategy, exercise or lapse sides or a type other than limit and
     * market keep the order out of the simplified view.
     */
    @Override public boolean isSimplifiedViewCompatible() {
        // The first character of the action text is taken as the side code. With no action, the
        // NO_SIDE code is passed instead.
        String action = getAction();
        return OrderRulesData.isSimplifiedOrderModeCompatible(
            BaseUtils.isNotNull(getProfitTakerLmtPrice()) || BaseUtils.isNotNull(getStopLossStpPrice()), getOrderType(),
            BaseUtils.isNotNull(action) ? action.charAt(0) : Side.NO_SIDE.code(), algoStrategy());
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof OrderDataParcelable)) return false;
        OrderDataParcelable that = (OrderDataParcelable) o;
        // Arrays.equals compares the slots element by element, with nulls equal to each other. Two
        // copies with the same text are therefore equal even when they were built from different
        // sources.
        return Arrays.equals(m_values, that.m_values) && Objects.equals(m_attachOrderTypes, that.m_attachOrderTypes)
            && Objects.equals(m_orderId, that.m_orderId) && m_isInCash == that.m_isInCash && m_isActive == that.m_isActive
            && m_isEventTrading == that.m_isEventTrading;
    }

    @Override public int hashCode() {
        // Hashes the array contents through Arrays.hashCode, rather than the array's identity,
        // which keeps hashCode consistent with equals.
        return Objects.hash(Arrays.hashCode(m_values), m_attachOrderTypes, m_orderId, m_isInCash, m_isActive, m_isEventTrading);
    }
}
