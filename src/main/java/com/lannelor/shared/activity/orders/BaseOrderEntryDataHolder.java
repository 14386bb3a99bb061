/*
 * Holds the rows of an order entry or edit screen as a list of AOrderParamItem and keeps the
 * shared state they read: the last order data, the last order rules, side, mode and security type.
 * Rules and order data arrive through updateFromOrderRules and updateFromAbstractData; most state
 * methods read lastData(), so until data arrives they report false or null. Bulk actions such as
 * visibility checks, edit mode, label mode, change-flag resets and validation loop over every held
 * item. Before submitting, verifyFields builds a user message from getInvalidFieldsList.
 * Subclasses supply the provider, account, order type, TIF and the slider colour resources.
 */
package com.lannelor.shared.activity.orders;

import account.Account;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.widget.NestedScrollView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.TwsSlider;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.IDestroyable;
import com.connection.util.BaseUtils;

import contract.SecType;

import control.AbstractRecord;
import control.AllowedFeatures;
import control.PriceRule;
import control.Side;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.InvalidDataException;

import orders.AbstractOrderData;
import orders.OrderParamItemDescription;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForce;
import orders.TimeInForceToken;

import org.json.JSONObject;

import utils.S;

@SuppressWarnings("serial")
abstract public class BaseOrderEntryDataHolder extends ArrayList<AOrderParamItem> implements IDestroyable {
    /**
     * Field descriptors pairing a numeric id with a label. The ids are not in declaration order
     * (18, 19, 21 and 20 sit between 5 and 6), so match on the id and not on position. Labels are
     * looked up once, when the class is initialised.
     */
    public final static OrderParamItemDescription FIELD_UNKNOWN      = new OrderParamItemDescription(0, "");
    public final static OrderParamItemDescription FIELD_LIMIT_PRICE = new OrderParamItemDescription(1, L.getString(R.string.LIMIT_PRICE));
    public final static OrderParamItemDescription FIELD_QUANTITY    = new OrderParamItemDescription(2, L.getString(R.string.QUANTITY));
    public final static OrderParamItemDescription FIELD_DISPLAY_SIZE = new OrderParamItemDescription(3, L.getString(R.string.DISPLAY_SIZE));
    public final static OrderParamItemDescription FIELD_TRAILING = new OrderParamItemDescription(4, L.getString(R.string.TRAILING_AMOUNT));
    public final static OrderParamItemDescription FIELD_STOP_PRICE  = new OrderParamItemDescription(5, L.getString(R.string.STOP_PRICE));
    public final static OrderParamItemDescription FIELD_TRIGGER_PRICE = new OrderParamItemDescription(18, L.getString(R.string.TRIGGER_PRICE));
    public final static OrderParamItemDescription FIELD_PRICE_CAP = new OrderParamItemDescription(19, L.getString(R.string.PRICE_CAP));
    public final static OrderParamItemDescription FIELD_REL_OFFSET  = new OrderParamItemDescription(6, L.getString(R.string.REL_OFFSET));
    public final static OrderParamItemDescription FIELD_REL_PCT     = new OrderParamItemDescription(7, L.getString(R.string.REL_PRC_OFFSET));
    public final static OrderParamItemDescription FIELD_TIF          = new OrderParamItemDescription(8, L.getString(R.string.TIME_IN_FORCE));
    /**
     * Shares the TIME_IN_FORCE label with FIELD_TIF, PROFIT_TAKER_TIF and STOP_LOSS_TIF; only the
     * id tells these descriptors apart.
     */
    public final static OrderParamItemDescription FIELD_MARKET_HOURS = new OrderParamItemDescription(21, L.getString(R.string.TIME_IN_FORCE));
    public final static OrderParamItemDescription FIELD_MANUAL_ORDER_TIME = new OrderParamItemDescription(20, L.getString(R.string.MANUAL_ORDER_TIME));
    public final static OrderParamItemDescription PROFIT_TAKER_PRICE = new OrderParamItemDescription(9, L.getString(R.string.PROFIT_TAKER_LIMIT_PRICE));
    public final static OrderParamItemDescription STOP_LOSS_STOP_PRICE = new OrderParamItemDescription(10, L.getString(R.string.STOP_LOSS_STOP_PRICE));
    public final static OrderParamItemDescription STOP_LOSS_TYPE = new OrderParamItemDescription(11, L.getString(R.string.STOP_LOSS_TYPE));
    public final static OrderParamItemDescription STOP_LOSS_LIMIT_PRICE = new OrderParamItemDescription(12, L.getString(R.string.STOP_LOSS_LIMIT_PRICE));
    public final static OrderParamItemDescription FIELD_LIMIT_PRICE_OFFSET = new OrderParamItemDescription(13, L.getString(R.string.LMT_OFFSET));
    public final static OrderParamItemDescription PROFIT_TAKER_TIF = new OrderParamItemDescription(14, L.getString(R.string.TIME_IN_FORCE));
    public final static OrderParamItemDescription STOP_LOSS_TIF = new OrderParamItemDescription(15, L.getString(R.string.TIME_IN_FORCE));
    public final static OrderParamItemDescription FIELD_ORDER_TYPE = new OrderParamItemDescription(16, L.getString(R.string.ORDER_TYPE));
    public final static OrderParamItemDescription FIELD_TRAILING_UNIT = new OrderParamItemDescription(17, "");

    public static final String CORRECT_ERRORS_BEFORE_SUBMITTING_PLURAL = L.getString(R.string.CORRECT_ERRORS_BEFORE_SUBMITTING_PLURAL_V2);
    public static final String INVALID = L.getString(R.string.INVALID);

    /**
     * Set by updateFromAbstractData; null until order data arrives, and every lastData()-based
     * check treats null as false.
     */
    public AbstractOrderData  m_lastData;
    public OrderRulesResponse m_lastOrderRules;
    public PriceRule          m_priceRule;
    /**
     * Becomes true after the first updateFromOrderRules call and is never reset here; while false,
     * isLabelMode returns true.
     */
    public boolean m_updatedFromRules;
    /**
     * Holds the char value 0 until updateFromOrderRules or side(char) sets it; any value other
     * than 'B' gets the sell styling in setTransmitSliderBackground.
     */
    public char               m_side;
    public boolean            m_visible;
    /**
     * Starts at 1; setOrderEditMode sets 2 and setOrderDone sets 3.
     */
    public int                       m_mode                      = 1;
    /**
     * Final AtomicBoolean, so the reference never changes and only its value is toggled through
     * setQuantityCashMode.
     */
    public final AtomicBoolean       m_isCashQuantityMode        = new AtomicBoolean(false);
    public OrderTypeDropDownMode     m_orderTypeAlgoMode         = OrderTypeDropDownMode.BasicMode;
    public final OrderConditionsController   m_orderConditionsController;
    public final OneCancelsAnotherController m_ocaController;
    public final NestedScrollView  m_scroll;
    public final View              m_ordersConditionsContainer;
    public final View              m_ocaContainer;
    public final SecType           m_secType;
    public       boolean           m_orderIsDone;
    public ControlType               m_lastModifiedQuantityControl;

    /**
     * Finds the scroll view and the two optional containers through the provider. Each controller
     * is created only when its feature flag passes and its container view exists, so
     * oneCancelsAnotherController() and orderConditionsController() can return null.
     */
    public BaseOrderEntryDataHolder (IBaseOrderEditProvider provider) {
        m_scroll = (NestedScrollView) provider.findViewById(R.id.oe_scroll);
        final AbstractRecord recordOrSnapshot = provider.getRecordOrSnapshot();
        // With no record or snapshot, SecType.get receives null rather than being skipped.
        m_secType = SecType.get(recordOrSnapshot != null ? recordOrSnapshot.secType() : null);

        m_ocaContainer = provider.findViewById(R.id.oca_container);
        m_ocaController = AllowedFeatures.s_allowOCA.simulated(true) && m_ocaContainer != null ? new OneCancelsAnotherController(m_ocaContainer, provider, this) : null;

        m_ordersConditionsContainer = provider.findViewById(R.id.order_conditions_container);
        m_orderConditionsController = AllowedFeatures.s_allowOrderConditions.simulated(true) && m_ordersConditionsContainer != null ?
                new OrderConditionsController(m_ordersConditionsContainer,
                                             provider,
                                             this,
                                             OrderConditionsController.DisplayMode.ORDER_ENTRY) : null;
    }

    /**
     * Returns null both when no rules have arrived and when the rules carry no presets.
     */
    public OrderPresets lastOrderPresets() {
        final OrderRulesResponse rulesResponse = m_lastOrderRules;
        return rulesResponse != null ? rulesResponse.orderPresets() : null;
    }

    public void setOrderTypeFilterIfNeeded(Object object, boolean filter_by_account) {
    }

    public boolean isCashQuantityMode() {
        return m_isCashQuantityMode.get();
    }

    /**
     * True when any one blocking condition holds. The null check on lastData() must stay before
     * the isEditable() call, because the || short-circuit is what stops a null dereference.
     */
    public boolean isLabelMode() {
        return !orderTypeIsSupported() ||
               orderIsDone() ||
               !isUpdatedFromRules() ||
                lastData() == null ||
                lastData().isEditable() == false;
    }

    abstract public void checkLabels();

    public boolean isEditable() {
        return lastData() != null && lastData().isEditable();
    }

    public boolean isInactive() {
        return lastData() != null && lastData().isActive() == false;
    }

    public boolean isTriggered() {
        return lastData() != null && lastData().isOrderTriggered();
    }

    public boolean cannotCancel() {
        return lastData() != null && lastData().cannotCancel();
    }

    public OrderTypeToken workingOrderOrderType() {
        // Null both when there is no data and when the order is inactive, so only a working order
        // yields a token.
        return lastData() != null && !isInactive() ? detectOrderType(lastData().getOrderType()) : null;
    }

    public boolean isEventTrading() {
        return m_lastData != null && m_lastData.isEventTrading();
    }


    public void setQuantityCashMode(boolean isCashQuantityMode) {
        m_isCashQuantityMode.set(isCashQuantityMode);
    }

    public CharSequence getFieldName(AOrderParamItem itemToGetTheNameFor, CharSequence label) {
        return label;
    }

    public boolean isChangedByUser() {
        return isChangedByUser(false, false, false);
    }

    abstract public boolean isChangedByUser(boolean skipEconomicValuesCheck, boolean forCRE, boolean forContractSelection);

    public OrderTypeToken orderTypeToken() {
        final OrderType orderType = orderType();
        return orderType != null ? orderType.token() : OrderTypeToken.NULL;
    }

    /**
     * Runs through postRunnable, so with no handler attached it runs at once on the caller's
     * thread. The scroll view is invalidated after every item has rechecked itself, so one redraw
     * shows all the changes.
     */
    public void checkVisibility() {
        if (s_debugCheckVisibilityDelay != 0)
            S.debug("OrderEntryDataHolder.checkVisibility() is posted with " + s_debugCheckVisibilityDelay + "ms delay.");
        postRunnable(
                () -> {
                    for(Object obj : BaseOrderEntryDataHolder.this) {
                        ((AOrderParamItem) obj).checkVisibility();
                    }
                    m_scroll.invalidate();
                },
                s_debugCheckVisibilityDelay
        );
    }

    public void postRunnable(Runnable runnable) {
        postRunnable(runnable, 0);
    }

    // runs immediately when the scroll view is not attached to a handler
    public void postRunnable(Runnable runnable, long delayMillis) {
        // With no handler the delay is ignored as well; a debug delay set in
        // s_debugCheckVisibilityDelay then has no effect.
        final android.os.Handler handler = m_scroll.getHandler();
        if (handler != null)
            handler.postDelayed(runnable, delayMillis);
        else
            runnable.run();
    }


    /**
     * Debug hook read by checkVisibility; 0 posts with no delay and skips the debug log line.
     */
    public static long s_debugCheckVisibilityDelay = 0;

    public void setVisible(boolean visible) {
        m_visible = visible;
        BaseUIUtil.visibleOrGone(m_scroll, visible);
    }

    public boolean isVisible() {
        return m_visible;
    }

    /**
     * Switches every current item into edit mode before the mode changes. Items added afterwards
     * are not switched.
     */
    public void setOrderEditMode() {
        for(Object item : this) {
            ((AOrderParamItem)item).inEditMode(true);
        }
        m_mode = 2;
    }

    /**
     * Each item receives the rules before the holder's own state finishes updating. orderRules
     * must not be null, since getPriceRule is called on it at the end.
     */
    public void updateFromOrderRules(OrderRulesResponse orderRules, char side) {
        m_side = side;
        m_lastOrderRules = orderRules;
        for(Object item : this) {
            ((AOrderParamItem)item).orderRules(orderRules);
        }
        m_updatedFromRules = true;
        m_priceRule = orderRules.getPriceRule();
    }

    public boolean isUpdatedFromRules() {
        return m_updatedFromRules;
    }


    /**
     * Passes the holder itself as the excluded list with main update off. Through the overload
     * chain, updateFromAbstractData(orderData) arrives at the same four-argument call.
     */
    public void updateMainFromAbstractData(AbstractOrderData orderData) {
        updateFromAbstractData(orderData, this, false, null);
    }

    public void updateFromAbstractData(AbstractOrderData orderData) {
        updateFromAbstractData(orderData, false, null);
    }

    public void updateFromAbstractData(AbstractOrderData orderData, boolean allowMainUpdate, OrderRulesType orderRulesType) {
        updateFromAbstractData(orderData, this, allowMainUpdate, orderRulesType);
    }

    /**
     * This version only records orderData as the state that lastData() and the is* checks read.
     * The method is not final, so subclasses can override it to push values into the items.
     */
    public void updateFromAbstractData(AbstractOrderData orderData, List<AOrderParamItem> excludedItems, boolean allowMainUpdate, OrderRulesType orderRulesType) {
        m_lastData = orderData;
    }

    abstract public Account account();
    abstract public void updatePositionForAccount(String account);
    abstract public void updateMarketValueForAccount(String account);
    abstract public JSONObject createSecondaryOrderRulesRequestPresets(OrderRulesType wishedOrderRulesType, boolean isManualChange);

    public boolean supportsSecondaryOrderRules() {
        final OrderRulesResponse lastOrderRules = lastOrderRules();
        return lastOrderRules != null && lastOrderRules.supportsSecondaryRequests();
    }

    /**
     * Sets the done flag first, so isLabelMode reports true while each item switches to a label
     * and closes any open dialog. It then re-applies the last data and sets mode 3.
     */
    public void setOrderDone() {
        m_orderIsDone = true;
        for (AOrderParamItem item : (Iterable<AOrderParamItem>) this) {
            item.setLabel(true);
            item.dismissDialog();
        }
        updateFromAbstractData(lastData());
        mode(3);
    }

    /**
     * Returns an empty builder when nothing is invalid. With one invalid field, the item's own
     * error text is used when present; otherwise a generic singular message naming the field is
     * used. If that field has no row label, the builder stays empty even though a field failed.
     */
    public StringBuilder verifyFields() {
        final StringBuilder failureMessage = new StringBuilder();
        final List<AOrderParamItem> invalidFields = getInvalidFieldsList();
        if (!invalidFields.isEmpty()) {
            final int invalidFieldsSize = invalidFields.size();
            if (invalidFieldsSize == 1) {
                final AOrderParamItem invalidOrderParamItem = invalidFields.get(0);
                final OrderParamUiHolder.RowLabelWrapper rowLabelWrapper = invalidOrderParamItem.rowLabel();
                if(rowLabelWrapper != null) {
                    final String errorMessage = invalidOrderParamItem.errorIfInvalid();

                    if (BaseUtils.isNull(errorMessage)) {
                        failureMessage.append(L.getString(R.string.CORRECT_ERRORS_BEFORE_SUBMITTING_SINGULAR_V2, getFieldName(invalidOrderParamItem, rowLabelWrapper.getText())));
                    } else {
                        failureMessage.append(errorMessage);
                    }

                }
            }
            else if (invalidFieldsSize > 1) {
                failureMessage.append(CORRECT_ERRORS_BEFORE_SUBMITTING_PLURAL).append("\n");

                final StringBuilder listStringBuilder = new StringBuilder();
                for(AOrderParamItem invalidField : invalidFields) {
                    final OrderParamUiHolder.RowLabelWrapper rowLabelWrapper = invalidField.rowLabel();
                    if(rowLabelWrapper != null) {
                        BaseUIUtil.addSeparatorIfNeeded(listStringBuilder, "\n");
                        listStringBuilder.append(getFieldName(invalidField, rowLabelWrapper.getText()));
                    }
                }

                failureMessage.append(listStringBuilder);
            }
        }

        return failureMessage;
    }

    /**
     * Checks only items that opt in through verifyOnTransmit, testing each item's current value
     * against its own rule. The result keeps the order in which the items are held.
     */
    public final List<AOrderParamItem> getInvalidFieldsList(){
        final List<AOrderParamItem> invalidFields = new ArrayList<>();
        for(final Object item : this) {
            final AOrderParamItem orderParamItem = (AOrderParamItem) item;
            if (orderParamItem.verifyOnTransmit() && !orderParamItem.isValidValue(orderParamItem.getValue()))
                invalidFields.add(orderParamItem);
        }
        return invalidFields;
    }

    /**
     * Collects both problems before throwing, so one exception can report both. Example: a
     * null-like order type and a null tif give the invalid order-type text, then ", ", then the
     * invalid time-in-force text.
     */
    public void validateOrderTypeAndTif(OrderType orderType, TimeInForce tif) throws InvalidDataException {
        final StringBuilder   msg      = new StringBuilder();
        if(OrderType.isNull(orderType)) {
            msg.append(INVALID).append(" ").append(L.getString(R.string.ORDER_TYPE_2));
        }
        if(tif == null) {
            BaseUIUtil.addSeparatorIfNeeded(msg, ", ");
            msg.append(INVALID).append(" ").append(L.getString(R.string.TIME_IN_FORCE));
        }
        if (msg.length() > 0) {
            throw new InvalidDataException(msg.toString());
        }
    }

    /**
     * Clears each item's user-change flag and invalidates it, so its display matches the cleared
     * state.
     */
    public void resetChangedByUser() {
        for(final Object item : this) {
            final AOrderParamItem currentItem = ((AOrderParamItem)item);
            currentItem.changedByUser(false);
            currentItem.invalidate();
        }
    }

    public void updateDecorations() {
        for(Object item : this) {
            ((AOrderParamItem)item).applyRowLabelInvalidDecoration();
        }
    }

    public void updateConditionIntros(boolean force) {
    }

    public void updateOcaIntros(boolean force) {
    }


    public enum ControlType {
        AMOUNT,QUANTITY,ESTIMATED,NOT_MODIFIED
    }

    public enum OrderTypeDropDownMode {
        BasicMode, IbAlgoModeLimit, IbAlgoModeMarket;

        public boolean basic() {
            return this == BasicMode;
        }

        public boolean ibAlgo() {
            return this == IbAlgoModeLimit
                    || this == IbAlgoModeMarket;
        }

        public boolean isAlgoMarket() {
            return this == IbAlgoModeMarket;
        }

    }
    abstract public boolean orderTypeIsSupported();

    /**
     * A null status counts as not transmitted, and so does the exact string "Inactive"; any other
     * status counts as transmitted.
     */
    public boolean isTransmitted() {
        final String orderStatus = orderStatus();
        return BaseUtils.isNotNull(orderStatus) && !BaseUtils.equals("Inactive", orderStatus);
    }

    public boolean isNewOrder() {
        // A new order here means data that is editable but not active; with no data both checks
        // are false.
        return isEditable() && isInactive();
    }

    public String orderStatus() {
        String orderStatus = null;
        final AbstractOrderData abstractOrderData = lastData();
        if(abstractOrderData != null) {
            // The status object is turned into text with toString; a missing status gives null.
            final Object status = abstractOrderData.getOrderStatus();
            if(status != null)
                orderStatus = status.toString();
        }

        return orderStatus;
    }

    /**
     * Clears per-item change flags and marks the quantity controls as not modified, so later
     * isChangedByUser checks start fresh.
     */
    public void onOrderSubmitted() {
        resetChangedByUser();
        setLastModifiedQuantityControl(ControlType.NOT_MODIFIED);
    }

    /**
     * Accepts a token as it is, an OrderType through its token, and any other value, null
     * included, by passing it through BaseUtils.notNull and looking it up by key.
     */
    public static OrderTypeToken detectOrderType(Object orderType2) {
        OrderTypeToken orderTypeToken;
        if (orderType2 instanceof OrderTypeToken)
            orderTypeToken = (OrderTypeToken) orderType2;
        else if (orderType2 instanceof OrderType)
            orderTypeToken = ((OrderType) orderType2).token();
        else
            orderTypeToken = OrderTypeToken.getByKey(BaseUtils.notNull(orderType2));
        return orderTypeToken;
    }

    public boolean forcePreview() {
        // The checks run in order and stop at the first true one, so the rules lookup is reached
        // only when the feature flag, crypto and directed-exchange checks all fail.
        return AllowedFeatures.orderPreviewForcedInAnyCase() ||
               isCrypto() ||
               isDirectedExchangeOrder() ||
               OrderRulesResponse.isForcePreview(lastOrderRules());
    }

    public boolean isCrypto() {
        // The crypto simulation flag turns every security type into crypto, whatever m_secType
        // holds.
        if (SecType.isCryptoSimulated()) {
            return true;
        }
        return SecType.isCrypto(m_secType);
    }

    public final boolean isDirectedExchangeOrder() {
        // Calls the provider twice; both calls must return the same record for the null check to
        // protect the second one.
        return provider().getRecordOrSnapshot() != null
                && BaseUtils.isNotNull(provider().getRecordOrSnapshot().directedExchange());
    }

    // appends the default TIFs when the rules supplied none
    public static List fallbackTifsIfNeeded(List orderRulesTifs) {
        // When S.isNotNull accepts the list, it is returned as is. Otherwise a new list is built
        // and each DEFAULT_TIFS entry is appended with its array index as the second TimeInForce
        // argument; the input list is not changed.
        if (S.isNotNull(orderRulesTifs)) {
            return orderRulesTifs;
        }
        else {
            List result = new ArrayList(orderRulesTifs);
            for (int i = 0; i < TimeInForceToken.DEFAULT_TIFS.length; i++) {
                TimeInForceToken defaultTif = TimeInForceToken.DEFAULT_TIFS[i];
                result.add(new TimeInForce(defaultTif.key(), i));
            }
            return result;
        }
    }

    public int mode() {
        return m_mode;
    }

    public void mode(int mode) {
        m_mode = mode;
    }

    public boolean orderIsDone() {
        return m_orderIsDone;
    }

    public boolean isSimplifiedOrderEntryView() {
        return false;
    }

    public boolean isExerciseOrLapse() {
        // Relies on m_side holding a value that Side.get accepts.
        return Side.get(side()).isExerciseOrLapse();
    }

    public OneCancelsAnotherController oneCancelsAnotherController() {
        return m_ocaController;
    }

    public OrderConditionsController orderConditionsController() {
        return m_orderConditionsController;
    }

    public boolean isOCAOrder() {
        return provider().isOCAOrder();
    }

    abstract public OrderDataParcelable getParcelable(OrderDataParcelable.ParcelableContext context);

    /**
     * Chooses every slider resource from one buy test, so the track, thumb and text colour always
     * agree.
     */
    public void setTransmitSliderBackground(TwsSlider slider) {
        final boolean isBuy = 'B' == m_side;
        final int trackResId = isBuy ? sliderBuyProgress() : sliderSellProgress();
        slider.sliderBackground(AppCompatResources.getDrawable(slider.getContext(), trackResId));
        slider.thumbBackground(new ColorDrawable(isBuy ? sliderThumbBuyColorRes() : sliderThumbSellColorRes()));
        slider.backgroundTextColor(isBuy ? sliderBgTextColorBuyRes() : sliderBgTextColorSellRes());
    }

    public boolean allowOvernightTradingSwitch() {
        return provider().allowOvernightTradingSwitch();
    }

    public char side() {
        return m_side;
    }

    public void side(char side) {
        m_side = side;
    }

    public SecType secType() {
        return m_secType;
    }

    abstract public TimeInForceToken getTifCode();

    public OrderTypeDropDownMode orderTypeDropDownMode() {
        return m_orderTypeAlgoMode;
    }

    public void orderTypeDropDownMode(OrderTypeDropDownMode orderTypeDropDownMode) {
        m_orderTypeAlgoMode = orderTypeDropDownMode;
    }

    public PriceRule priceRule() {
        return m_priceRule;
    }


    public NestedScrollView scroll() {
        return m_scroll;
    }

    public void setLastModifiedQuantityControl(ControlType modifiedControl) {
        m_lastModifiedQuantityControl = modifiedControl;
    }

    public ControlType getLastModifiedQuantityControl() {
        return m_lastModifiedQuantityControl;
    }


    public AbstractOrderData lastData() {
        return m_lastData;
    }

    public OrderRulesResponse lastOrderRules() {
        return m_lastOrderRules;
    }

    abstract public IOrderEditProvider provider();
    abstract public OrderType orderType();


    abstract public int sliderBgTextColorBuyRes();
    abstract public int sliderBgTextColorSellRes();
    abstract public int sliderBuyProgress();
    abstract public int sliderSellProgress();
    abstract public int sliderThumbBuyColorRes();
    abstract public int sliderThumbSellColorRes();
}
