package com.lannelor.shared.activity.orders;

import account.AllocationMethods;

import amc.util.TwsColor;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.account.PendingAccountAdapter;
import com.lannelor.shared.activity.ibbot.IBBotHelper;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.OrderPreviewDrawable;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.appbar.AppBarLayout;

import contract.SecType;
import control.Control;
import control.PriceRule;
import control.Side;

import java.util.AbstractCollection;
import java.util.ArrayList;

import messages.InvalidDataException;

import orders.AbstractOrderData;
import orders.AttachStopType;
import orders.OptionAcct;
import orders.OrderParamItemDescription;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForce;
import utils.ICriteria;
import utils.S;

/**
 * Order entry data holder. Contains controls to set up order parameters.
 */
public class OrderEntryDataHolder extends BaseOrderEntryDataHolder implements IOrderEntryHolder, IManualOrderTimeAvailabilityProvider {
    /**
     * Attached profit-taker orders always use this order type token when working out ORTH and algo
     * visibility.
     */
    public static final OrderTypeToken PROFIT_TAKER_ORDER_TYPE = OrderTypeToken.LIMIT;
    /**
     * This filter is shared by both attached-order TIF dropdowns to limit their TIF choices.
     */
    public final ICriteria m_tifForWorkingOrders = new OrderEntryTifBaseFilter(this);
    public final IOrderEditProvider m_provider;
    public View m_limitPriceContainer;
    public View m_estimatedQuantityContainer;
    public View m_quantityContainer;
    /**
     * Created empty here and not filled by the constructor.
     */
    public final ArrayList m_mainRows;
    public final View m_placeHolder;
    public AppBarLayout m_pricePanelHolder;
    public final ScrollController m_scrollCtrl;
    public final CoordinatorLayout m_snackbarParent;
    public int m_buyBluePrimary;
    public int m_buyBlueBackground;
    public int m_sellRedPrimary;
    public int m_sellRedBackground;
    public int m_buyBlue5;
    public int m_sellRed5;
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

    /** Order subtype label, shown for information only. */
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

    /** container that hosts profit taker and stop loss fields */
    public final View m_attachOrdersContainer;

    public final TextView m_attachOrdersHeader;

    /** Ask iBot button, hidden when Ask iBot is not allowed */
    public final View m_askIBotButton;

    /** attached orders button that gives you possibility to attach profit taker only, stop loss only, or both */
    public final AttachOrdersButtonController m_attachOrdersButtonCtrl;

    /** Ask iBot button controller */
    public final AttachOrdersButtonController m_askIBotButtonCtrl;

    /** iBot row controller */
    public final IBotRowController m_iBotRowCtrl;
    public final AttachOrderSwitchController m_profitTakerSwitchCtrl;
    public final AttachOrderSwitchController m_stopLossSwitchCtrl;

    public final DescriptionController m_attachOrderDescriptionCtrl;
    public final OrderParamItemPrice m_profitTakerLmtPrice;
    public final OrderParamItemPrice m_stopLossStpPrice;
    public final OrderParamItemDropDown m_stopLossType;
    public final OrderParamItemPrice m_stopLossLmtPrice;
    public final OrderParamItemLmtPriceOffset m_limitPriceOffset;

    /** Preview header, null when margin check is not allowed */
    public final OrderPreviewExpandHeader m_previewOrderHeader;

    public final AllocationMethodsDropDown m_allocationMethods;

    public final OrderParamItemPctChange m_allocationPctChange;

    public PresetApplied m_presetApplied;
    public final AlgoAttributes m_algoAttributes;
    public final PendingAccountAdapter m_pendingAccountAdapter;
    public final OrderParamItemOrderTime m_manualOrderTime;
    public OrderPreviewDrawable m_previewDrawable;
    public final View m_additionalInfoViewOtherParametersContainer;
    public final TextView m_showMoreButton;
    public final TextView m_additionalInfoViewOtherParamsText;
    public final OrderEntryIntroWrapper m_orderEntryIntroWrapper;

    /**
     * These states describe why the simplified mode is being synced. isSwitch is true only for the
     * two switch states, not for init or update.
     */
    public enum SimplifiedModeState {
        INIT_STAGE,
        SWITCH_OUTSIDE,
        SWITCH_INTERNAL,
        UPDATE;

        public boolean isSwitch() {
            return this == SWITCH_OUTSIDE || this == SWITCH_INTERNAL;
        }
    }

    /**
     * Constructor
     *
     * @param provider holder provider
     */
    public OrderEntryDataHolder(final IOrderEditProvider provider)
    {
        super(provider);
        m_provider = provider;

        // Crypto contracts need the extra estimated-quantity row; it is inflated detached from the
        // layout here, and adjustLayoutForCrypto is expected to place it. For other security types
        // these container fields stay null.
        if (SecType.isCrypto(secType())) {
            m_limitPriceContainer = provider.findViewById(R.id.LinearLayoutLimitHolder);
            // The inflated row has no parent, so none of its views show until it is added to the
            // hierarchy.
            m_estimatedQuantityContainer = LayoutInflater.from(provider.getActivity()).inflate(R.layout.order_entry_quantity_row, null);
            m_quantityContainer = provider.findViewById(R.id.LinearLayoutQTYHolder);
            m_quantityContainer.findViewById(R.id.qty_holder_separator ).setVisibility(View.VISIBLE);
            m_estimatedQuantityContainer.findViewById(R.id.qty_holder_separator ).setVisibility(View.VISIBLE);
            adjustLayoutForCrypto();
        }

        m_mainRows = new ArrayList<>();
        m_placeHolder = provider.findViewById(R.id.placeholder);

        m_pricePanelHolder = (AppBarLayout) provider.findViewById(R.id.appBarLayout);
        m_scrollCtrl = new ScrollController(m_pricePanelHolder, m_placeHolder);
        m_snackbarParent = (CoordinatorLayout) provider.findViewById(R.id.snackbar_parent);

        Activity activity = provider.getActivity();
        m_buyBluePrimary = BaseUIUtil.getColorFromTheme(activity, R.attr.buy_blue_100);
        m_buyBlueBackground = BaseUIUtil.getColorFromTheme(activity, R.attr.buy_blue_background);
        m_sellRedPrimary = BaseUIUtil.getColorFromTheme(activity, R.attr.common_red_100);
        m_sellRedBackground = BaseUIUtil.getColorFromTheme(activity, R.attr.common_red_background);
        m_buyBlue5 = BaseUIUtil.getColorFromTheme(activity, R.attr.buy_blue_5);
        m_sellRed5 = BaseUIUtil.getColorFromTheme(activity, R.attr.common_red_5);

        m_statusBar = new OrderParamItemLabel(provider.getActivity(), provider.findViewById(R.id.LinearLayoutStatusHolder),
                R.id.TextViewStatusValue) {
            @Override
            public void update(Object value)
            {
                AbstractOrderData order = (AbstractOrderData) value;
                Object sizeFills = order.getStatusSizeFills();
                Object cumFills = order.getStatusCumFill();
                String sourceStr = "";
                // The fill text is empty when a zero cumulative fill is reported. Otherwise it
                // prefers the size-fills value and falls back to the cumulative fill. For example,
                // sizeFills "100/200" with cumFills 50 shows "100/200", and sizeFills null with
                // cumFills 0 shows "".
                if (sizeFills != null)
                {
                    // A numeric cumulative fill of zero suppresses the size text, so an unfilled
                    // order shows no fill figure. intValue truncates, so a fractional fill below 1
                    // also counts as zero here.
                    if (cumFills instanceof Number && ((Number) cumFills).intValue() == 0)
                    {
                        // do nothing
                    }
                    else
                    {
                        sourceStr = sizeFills.toString();
                    }
                }
                else if (cumFills instanceof Number)
                {
                    if (((Number) cumFills).intValue() == 0)
                    {
                        // do nothing
                    }
                    else
                    {
                        sourceStr = cumFills.toString();
                    }
                }
                else if (cumFills != null)
                {
                    sourceStr = cumFills.toString();
                }
                label().setText(sourceStr);
                if (order.getStatusFGColor() != null)
                {
                    label().setTextColor(TwsColor.parseColor(order.getStatusFGColor().toString()));
                }
                if (order.getStatusBGColor() != null)
                {
                    // The background is forced to alpha 255, so the label is always drawn opaque
                    // whatever alpha the parsed colour carries.
                    label().setBackgroundColor(TwsColor.getARGBColor(255, TwsColor.parseColor(order.getStatusBGColor().toString())));
                }
            }
        };

        m_account = new OrderParamItemAccount(this, provider, m_callback);

        m_action = new OrderParamItemLabel(provider.getActivity(), provider.findViewById(R.id.LinearLayoutActionHolder),
                R.id.TextViewActionValue) {
            @Override
            public void update(Object value)
            {
                Object action = ((AbstractOrderData) value).getAction();
                // The action may arrive as a raw side character or as another object. Both are
                // mapped through Side, and the raw text is used when no side matches.
                if (action instanceof Character)
                {
                    Character side = (Character) action;
                    label().setText(Side.get(side.charValue()).name());
                }
                else if (action != null)
                {
                    Side side = Side.get(BaseUtils.notNull(action));
                    // NO_SIDE is treated as unknown, so the original action text is shown instead
                    // of the NO_SIDE name.
                    side = (side != Side.NO_SIDE) ?  side :  null;
                    label().setText(side != null ? side.name() : action.toString());
                }
            }
        };

        m_decisionMaker = new OrderParamDecisionMakers(provider, provider.findViewById(R.id.LinearLayoutDecisionMakersHolder), m_callback)
        {
            @Override
            public void openDecisionMakerEditor()
            {
                // delegate to parent
                OrderEntryDataHolder.this.provider().openTradingSettingsOnDecisionMakerPage();
            }
        };

        m_quantity = new OrderParamItemQty(this, provider.getActivity(), null, provider.findViewById(R.id.LinearLayoutQTYHolder),
                R.id.TextViewQTYValue, R.id.QtyDropDown, R.id.QtyEditor,R.id.QtyMinus, R.id.QtyPlus, R.id.estimateQty, m_callback);
        m_quantity.extraVerticalGapIfSimplified(true);

        // m_estimatedQuantity exists only for crypto. Every other path must treat it as null,
        // because the field is final and is set exactly once in either branch.
        if (isCrypto()) {
            m_estimatedQuantity = new OrderParamItemEstimateQty(this, provider.getActivity(), null, m_estimatedQuantityContainer
                    , R.id.TextViewQTYValue, R.id.QtyDropDown, R.id.QtyEditor,R.id.QtyMinus,
                    R.id.QtyPlus, R.id.estimateQty, m_qtyEstimateCallback);
            m_estimatedQuantity.extraVerticalGapIfSimplified(true);
        } else {
            m_estimatedQuantity = null;
        }
        m_tif = new MainOrderTif(this, provider, new ArrayList<>(), provider.findViewById(R.id.order_entry_tif_holder), m_currentNewValueCallBack);
        m_tifDuration = new TifDurationField(provider.getActivity(), this, provider.findViewById(R.id.LinearLayoutTifDurationHolder));
        m_overnightTradingSwitch = new OvernightTradingSwitch(provider, provider.findViewById(R.id.order_entry_overnight_trading_switch), m_callback) {

            @Override
            public void update(Object value) {
                // The switch state comes from the current contract's exchange record, not from the
                // order data passed in.
                guardedUpdate(provider.getRecord().conidExchObj().isOvernight());
            }

            @Override
            public void checkVisibility() {
                boolean visible = false;
                // The switch is shown only for new orders, when the feature is allowed, and when
                // the last order rules mark the contract overnight-eligible. With no rules
                // received yet it stays hidden.
                if (!inEditMode() && OrderEntryDataHolder.this.allowOvernightTradingSwitch()) {
                    OrderRulesResponse rules = OrderEntryDataHolder.this.lastOrderRules();
                    visible = rules != null ? rules.overnightEligible() : visible;
                }
                setContainerVisible(visible);
            }
        };
        // The profit-taker TIF dropdown is never reported as changed, so it does not count as a
        // user edit of the order. Its visibility follows the attach switches and it reads its own
        // TIF, outside-RTH and price-management fields from the order data.
        m_tifProfitTakerOrder = new TifDropDown(provider, new ArrayList(), provider.findViewById(R.id.order_entry_tif_profit_taker_holder),
                m_currentNewValueCallBack, "OE Profit Taker")
        {
            @Override
            public OrderParamItemDescription getFieldDescription() {
                return PROFIT_TAKER_TIF;
            }

            @Override
            public boolean checkTransmitted() {
                return OrderEntryDataHolder.this.isTransmitted();
            }

            @Override
            public boolean changed() {
                return false;
            }

            @Override
            public void checkVisibility() {
                super.checkVisibility();
                AttachOrderType type = OrderEntryDataHolder.getAttachOrderType(OrderEntryDataHolder.this.m_profitTakerSwitchCtrl,
                        OrderEntryDataHolder.this.m_stopLossSwitchCtrl);
                // The profit-taker TIF appears only when a profit taker is attached, either alone
                // or as part of a bracket.
                setContainerVisible(type == AttachOrderType.PROFIT_TAKER || type == AttachOrderType.BRACKET);
            }

            @Override
            public Object getTif(AbstractOrderData order) {
                return order.getTIFProfitTaker();
            }

            @Override
            public boolean getORTHVisibility() {
                // Profit-taker orders are always of the PROFIT_TAKER_ORDER_TYPE (limit) type, so
                // that order type drives ORTH and algo visibility.
                return OrderEntryDataHolder.this.isShowORTHProfitTaker(OrderEntryDataHolder.this.getOrderTypeByToken(PROFIT_TAKER_ORDER_TYPE),
                        (TimeInForce) OrderEntryDataHolder.this.m_tifProfitTakerOrder.getValue());
            }

            @Override
            public Object getOutsideRTHFromData(AbstractOrderData order) {
                return order.getOutsideRTHProfitTaker();
            }

            @Override
            public boolean getUseAlgoVisibility() {
                return OrderEntryDataHolder.this.isShowUseAlgo(OrderEntryDataHolder.this.getOrderTypeByToken(PROFIT_TAKER_ORDER_TYPE),
                        (TimeInForce) OrderEntryDataHolder.this.m_tifProfitTakerOrder.getValue());
            }

            @Override
            public boolean isUsePriceManagementAlgoLabel() {
                return isLabel();
            }

            @Override
            public Object getUsePriceManagementAlgoFromData(AbstractOrderData order) {
                return order.getUsePriceManagementAlgoProfitTaker();
            }
        };
        // Both attached-order TIF lists go through the working-order TIF filter built from this
        // holder.
        m_tifProfitTakerOrder.filter(m_tifForWorkingOrders);
        // The stop-loss TIF mirrors the profit-taker one. Here changedByUser is disabled instead
        // of changed, and its order type comes from the chosen stop-loss type.
        m_tifStopLossOrder = new TifDropDown(provider, new ArrayList(), provider.findViewById(R.id.order_entry_tif_stop_loss_holder),
                m_currentNewValueCallBack, "OE Stop Loss")
        {
            @Override
            public OrderParamItemDescription getFieldDescription() {
                return STOP_LOSS_TIF;
            }

            @Override
            public boolean checkTransmitted() {
                return OrderEntryDataHolder.this.isTransmitted();
            }

            @Override
            public boolean changedByUser() {
                return false;
            }

            @Override
            public void checkVisibility() {
                super.checkVisibility();
                AttachOrderType type = OrderEntryDataHolder.getAttachOrderType(OrderEntryDataHolder.this.m_profitTakerSwitchCtrl,
                        OrderEntryDataHolder.this.m_stopLossSwitchCtrl);
                // The stop-loss TIF appears only when a stop loss is attached, either alone or as
                // part of a bracket.
                setContainerVisible(type == AttachOrderType.STOP_LOSS || type == AttachOrderType.BRACKET);
            }

            @Override
            public Object getTif(AbstractOrderData order) {
                return order.getTIFStopLoss();
            }

            @Override
            public boolean getORTHVisibility() {
                return OrderEntryDataHolder.this.isShowORTHStopLoss((AttachStopType) OrderEntryDataHolder.this.m_stopLossType.getValue(),
                        (TimeInForce) OrderEntryDataHolder.this.m_tifStopLossOrder.getValue());
            }

            @Override
            public Object getOutsideRTHFromData(AbstractOrderData order) {
                return order.getOutsideRTHStopLoss();
            }

            @Override
            public boolean getUseAlgoVisibility() {
                AttachStopType stopType = (AttachStopType) OrderEntryDataHolder.this.m_stopLossType.getValue();
                // With no stop type selected there is no order type to check, so the algo option
                // is hidden.
                return (stopType != null) && OrderEntryDataHolder.this.isShowUseAlgo(OrderEntryDataHolder.this.getOrderTypeByToken(stopType.orderTypeToken()),
                        (TimeInForce) OrderEntryDataHolder.this.m_tifStopLossOrder.getValue());
            }

            @Override
            public boolean isUsePriceManagementAlgoLabel() {
                return isLabel();
            }

            @Override
            public Object getUsePriceManagementAlgoFromData(AbstractOrderData order) {
                return order.getUsePriceManagementAlgoStopLoss();
            }
        };
        m_tifStopLossOrder.filter(m_tifForWorkingOrders);
        m_orderType = new OrderTypeDropDown(provider, new ArrayList(), provider.findViewById(R.id.LinearLayoutOTypeHolder), m_callback)
        {
            @Override
            public OrderParamItemDescription getFieldDescription() {
                return FIELD_ORDER_TYPE;
            }

            @Override
            public Object getOrderTypeFromAbstractData(AbstractOrderData order) {
                return order.getOrderType();
            }

            @Override
            public boolean showIBotRow() {
                return OrderEntryDataHolder.this.isAskIBotAllowed();
            }

            @Override
            public void checkVisibility() {
                // The order type row is hidden for exercise/lapse and in the simplified view. The
                // service controls and mid-price extras are still synced on every visibility
                // check.
                setContainerVisible(!OrderEntryDataHolder.this.isExerciseOrLapse() && !OrderEntryDataHolder.this.isSimplifiedOrderEntryView());

                syncFakeServiceControls(OrderEntryDataHolder.this.provider().orderRules(), OrderEntryDataHolder.this.orderTypeDropDownMode(),
                        OrderEntryDataHolder.this.isTransmitted());
                boolean isMidPrice = isMidPrice();
                updateLearnMoreVisibility(isMidPrice);
                updateRowLabelForMidPrice(isMidPrice);
                updateCompanyLogoVisibility(isMidPrice);

            }

            @Override
            public void openIBotActivity() {
                try {
                    // When the iBot data cannot be built, the user sees the exception message as a
                    // short toast instead of the activity opening.
                    IBBotHelper.openIBotActivity(OrderEntryDataHolder.this.provider().getActivity(),
                            "OrderType", OrderEntryDataHolder.this.provider().getRecord(), OrderEntryDataHolder.this.createDataForIbot());
                } catch (InvalidDataException e) {
                    Toast.makeText(OrderEntryDataHolder.this.provider().getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void changeOrderTypeDropDownMode(OrderTypeDropDownMode mode) {
                OrderEntryDataHolder.this.orderTypeDropDownMode(mode);
            }

            @Override
            public void openPresetEditor() {
                OrderEntryDataHolder.this.m_provider.openTradingSettingsActivity(true);
            }

            @Override
            public void openLearnMoreDialogIfNeeded(OrderType ot) {
                // The mid-price intro opens automatically only the first time, as tracked by
                // markMidPriceIntroShownIfNeeded. Later openings need the explicit learn-more
                // action.
                if (ot != null && OrderEntryDataHolder.markMidPriceIntroShownIfNeeded(ot.token())) {
                    openLearnMoreDialog(ot);
                }
            }

            @Override
            public void openLearnMoreDialog(OrderType ot) {
                super.openLearnMoreDialog(ot);
                // Only MIDPRICE has a learn-more dialog. Any other type reaching here is logged as
                // an error and no dialog opens.
                if (ot != null && BaseUtils.equals(ot.token(), OrderTypeToken.MIDPRICE)) {
                    provider.invokeMidPriceHelpDialog();
                } else {
                    S.err("Learn more button is displayed for null or non-midprice order type!");
                }
            }

            @Override
            public String toString() {
                return "OrderEntryOrderType[OrderTypeDropDown]";
            }
        };
        m_simplifiedOrderType = new SimplifiedOrderType(this, provider.findViewById(R.id.SimplifiedOrderTypeHolder), provider.getActivity(), m_callback);
        m_simplifiedOrderType.extraVerticalGapIfSimplified(true);

        m_orderSubtype = new OrderParamItemLabel(provider.getActivity(), provider.findViewById(R.id.order_subtype_holder),
                R.id.order_subtype_row_value)
        {
            @Override
            public void update(Object value)
            {
                String orderSubtype = ((AbstractOrderData) value).getOrderSubtype();
                label().setText(orderSubtype == null ? "" : orderSubtype.toString());
            }

            @Override
            public void checkVisibility() {
                // The subtype row is visible only when update produced non-empty text.
                setContainerVisible(BaseUtils.isNotNull(label().getText()));
            }
        };

        m_limitPrice = new OrderParamItemLimitPrice(provider, m_callback, this);
        m_limitPrice.extraVerticalGapIfSimplified(true);
        m_priceCap = new OrderParamItemPriceCap(provider, m_callback, this)
        {
            @Override
            public void setPriceValue(Object value) {
                // A transmitted order with no price cap shows the explicit NONE value when the
                // none item is allowed, instead of an empty field.
                Object correctedValue = value == null && isNoneItemAllowed() && OrderEntryDataHolder.this.isTransmitted() ?
                        PriceRule.NONE_VALUE : value;
                super.setPriceValue(correctedValue);
            }
        };
        m_trailing = new OrderParamItemTrailingAmount(provider, m_currentNewValueCallBack, this)
        {
            @Override
            public void applyRowLabelInvalidDecoration()
            {
                // The trailing amount and its unit are marked invalid together. Either field being
                // invalid flags this row, and the unit row does the same in reverse.
                boolean invalid = false;
                if (!isValidValue(getValue()))
                {
                    invalid = true;
                }
                else if (!OrderEntryDataHolder.this.m_trailAmountUnit.isValidValue((String) OrderEntryDataHolder.this.m_trailAmountUnit.getValue()))
                {
                    invalid = true;
                }
                applyRowLabelInvalidDecoration(!invalid);
            }
        };
        m_trailAmountUnit = new OrderParamItemTrailingAmountUnit(provider, m_currentNewValueCallBack, this) {
            @Override
            public OrderParamItemDescription getFieldDescription() {
                return FIELD_TRAILING_UNIT;
            }

            @Override
            public void applyRowLabelInvalidDecoration()
            {
                boolean invalid = false;
                // This mirrors the trailing amount check, so both rows always show the same
                // validity.
                if (!isValidValue((String) getValue()))
                {
                    invalid = true;
                }
                else if (!OrderEntryDataHolder.this.m_trailing.isValidValue(OrderEntryDataHolder.this.m_trailing.getValue()))
                {
                    invalid = true;
                }
                applyRowLabelInvalidDecoration(!invalid);
            }
        };
        m_stopPrice = new OrderParamItemStopPrice(provider, m_callback, this);
        m_triggerPrice = new OrderParamItemTriggerPrice(provider, m_callback, this) {
            @Override
            public boolean checkTransmitted() {
                return OrderEntryDataHolder.this.isTransmitted();
            }
        };
        m_relOffset = new OrderParamItemRellOffset(provider, m_callback, this);
        m_relPct = new OrderParamItemPercent(provider, m_callback, this);
        m_displaySize = new OrderParamItemDisplaySize(this, provider.getActivity(), null,
                provider.findViewById(R.id.LinearLayoutDSizeHolder), R.id.TextViewDSizeValue, m_callback);
        m_optAccount = new OrderParamItemDropDown(provider, new ArrayList(), provider.findViewById(R.id.LinearLayoutOptAccHolder),
                R.id.SpinnerOptAcc, R.id.TextViewOptAccValue, R.id.SpinnerOptAccLabel, m_callback)
        {
            // '?' is the placeholder for an unknown option account. update uses the same value
            // when the order carries none.
            @Override
            public Character createInvalid(String formatted) {
                return '?';
            }

            // Every value is accepted, so an unknown account such as '?' never marks the row
            // invalid.
            @Override
            public boolean isValidValue(Object value) {
                return true;
            }

            @Override
            public String getString(Object value) {
                return getString((Character) value);
            }

            @Override
            public Character getObject(String string) {
                // A string matches an option account either by its single character code or by its
                // display string. It returns null when nothing matches, including for null or
                // empty input.
                for (Character oa : OptionAcct.ALL)
                {
                    if (BaseUtils.isNotNull(string) && (string.length() == 1) && oa.charValue() == string.charAt(0))
                    {
                        return oa;
                    }

                    if ((OptionAcct.getOaStrFromOa(oa)).equals(string))
                    {
                        return oa;
                    }
                }
                return null;
            }

            public String getString(Character value) {
                return OptionAcct.getOaStrFromOa(value);
            }

            @Override
            public void update(Object value)
            {
                Object optAcc = ((AbstractOrderData) value).getOptAccount();
                if (optAcc instanceof Character)
                {
                    setValue((Character) optAcc);
                }
                else
                {
                    setValue(optAcc != null ? getObject(optAcc.toString()) : new Character('?'));
                }
            }

            @Override
            public void checkVisibility() {
                AbstractCollection optAccounts = orderRules() != null ? orderRules().getOptAccounts() : null;
                // The row is shown when the rules offer option accounts, or when it is a read-only
                // label that holds a value. It is always hidden in the simplified view.
                boolean visible = (optAccounts != null && optAccounts.size() > 0) || (isLabel() && getValue() != null);
                setContainerVisible(visible && !OrderEntryDataHolder.this.isSimplifiedOrderEntryView());
            }

            @Override
            public void setLabel(boolean flag) {
                // Switching between label and editor changes the visibility rule, so visibility is
                // recomputed right away.
                super.setLabel(flag);
                checkVisibility();
            }

            @Override
            public int hiddenFocusRequesterId() {
                return R.id.hidden_focus_requester_opt_acc;
            }
        };

        m_attachOrdersContainer = provider.findViewById(R.id.attached_orders_container);
        View attachedOrdersHeaderView = provider.findViewById(R.id.order_entry_attached_orders_container);
        m_attachOrdersHeader = attachedOrdersHeaderView != null ? (TextView) attachedOrdersHeaderView.findViewById(R.id.order_entry_header_separator_text)
                : null;

        // The header view may be absent from the layout, so the title is set only when it was
        // found.
        if(m_attachOrdersHeader != null) m_attachOrdersHeader.setText(L.getString(R.string.ATTACHED_ORDERS));

        m_askIBotButton = provider.findViewById(R.id.askIBotButton);
        m_attachOrdersButtonCtrl = new AttachOrdersButtonController(provider.findViewById(R.id.attachOrdersButton),
                provider.getActivity(), m_callback, m_orderType)
        {
            @Override
            public void checkVisibility() {
                // hide once the button is clicked or the order type is not valid
                if (isClicked() || !OrderEntryDataHolder.this.m_orderType.hasValidValue()) {
                    setContainerVisible(false);
                } else {
                    super.checkVisibility();
                }
            }

            @Override
            public boolean useOePadding() {
                return false;
            }
        };
        // The button is hidden before its controller wraps it. The controller's own visibility
        // check does not consult the iBot permission.
        if(!isAskIBotAllowed())
        {
            m_askIBotButton.setVisibility(View.GONE);
        }

        m_askIBotButtonCtrl = new AttachOrdersButtonController(m_askIBotButton, provider.getActivity(),
                m_callback, m_orderType)
            {
                @Override
                public void checkVisibility() {
                    // hide once the button is clicked or the order type is not valid
                    if (isClicked() || !OrderEntryDataHolder.this.m_orderType.hasValidValue()) {
                        setContainerVisible(false);
                    } else {
                        super.checkVisibility();
                    }
                }

                @Override
                public boolean useOePadding() {
                    return false;
                }
            };

        View iBotRow = provider.findViewById(R.id.iBotRow);

        m_iBotRowCtrl = new IBotRowController(iBotRow, provider.getActivity(), m_callback);
        // The iBot row starts hidden, and applyAskIbotVisibility decides its state after the
        // controllers exist.
        m_iBotRowCtrl.setContainerVisible(false);
        applyAskIbotVisibility();

        TextView rowLabel = (TextView) iBotRow.findViewById(R.id.iBotRowLabel);
        rowLabel.setText(R.string.ACCESS_IBOT_OPTIONS);

        TextView iBotAdvOptions = (TextView) iBotRow.findViewById(R.id.iBotAdvOptions);
        iBotAdvOptions.setText(R.string.MORE_ORDER_TYPES_ON_IBOT);
        // The line count is fixed at four so the longer advanced-options text fits without
        // resizing the row.
        iBotAdvOptions.setLines(4);

        Button askIBotLink =(Button) iBotRow.findViewById(R.id.askIBotLink);
        askIBotLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    IBBotHelper.openIBotActivity(OrderEntryDataHolder.this.provider().getActivity(),
                            "OrderParams", OrderEntryDataHolder.this.provider().getRecord(), OrderEntryDataHolder.this.createDataForIbot());
                } catch (InvalidDataException e) {
                    Toast.makeText(OrderEntryDataHolder.this.provider().getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        View attachedOrderProfitTakerContainer = provider.findViewById(R.id.attachProfitTakerRow);
        View attachedOrderProfitTakerDelimiter = provider.findViewById(R.id.attachProfitTakerSeparator);
        // The profit taker switch shares the attach button and order type with the stop-loss
        // switch. Both are unsupported in cash-quantity mode and in the simplified view, whatever
        // the rule flags say.
        m_profitTakerSwitchCtrl = new AttachOrderSwitchController(attachedOrderProfitTakerContainer,
                R.id.attachProfitTakerSwitch, attachedOrderProfitTakerDelimiter, m_attachOrdersButtonCtrl,
                provider.getActivity(), m_callback, m_orderType)
            {
                @Override
                public Object getFromAbstractData(AbstractOrderData order) {
                    return order.getProfitTaker();
                }

                @Override
                public boolean isSupported(int flags) {
                    return AttachController.AttachOrderType.PROFIT_TAKER.isSupported(flags);
                }

                @Override
                public boolean isSupported() {
                    // Besides the rule flags, attaching is disallowed in cash-quantity mode and in
                    // the simplified view.
                    return super.isSupported() && !OrderEntryDataHolder.this.isCashQuantityMode()
                            && !OrderEntryDataHolder.this.isSimplifiedOrderEntryView();
                }
            };

        View attachedOrderStopLossContainer = provider.findViewById(R.id.attachStopLossRow);
        View attachedOrderStopLossDelimiter = provider.findViewById(R.id.attachStopLossSeparator);
        m_stopLossSwitchCtrl = new AttachOrderSwitchController(attachedOrderStopLossContainer,
                R.id.attachStopLossSwitch, attachedOrderStopLossDelimiter, m_attachOrdersButtonCtrl,
                provider.getActivity(), m_callback, m_orderType)
            {
                @Override
                public Object getFromAbstractData(AbstractOrderData order) {
                    return order.getStopLoss();
                }

                @Override
                public boolean isSupported(int flags) {
                    return AttachController.AttachOrderType.STOP_LOSS.isSupported(flags);
                }

                @Override
                public boolean isSupported() {
                    return super.isSupported() && !OrderEntryDataHolder.this.isCashQuantityMode()
                            && !OrderEntryDataHolder.this.isSimplifiedOrderEntryView();
                }
            };

        // The description depends on both switches, so it must be created after both of them.
        m_attachOrderDescriptionCtrl = new DescriptionController(provider.findViewById(R.id.attachOrderDescription),
                provider.getActivity(), m_orderType, m_attachOrdersButtonCtrl, m_profitTakerSwitchCtrl,
                m_stopLossSwitchCtrl);

        m_profitTakerLmtPrice =
                new AttachPriceController(this, provider, null, provider.findViewById(R.id.TargetPriceHolder),
                        R.id.EditTargetPrice, R.id.TextViewTargetPriceValue, m_callback, R.id.TargetPriceDropDown,
                        R.id.TargetPriceEditor, R.id.TargetPriceMinus, R.id.TargetPricePlus, R.id.RowLabel,R.string.PROFIT_TAKER_LIMIT_PRICE)
                {
                    @Override
                    public OrderParamItemDescription getFieldDescription() {
                        return PROFIT_TAKER_PRICE;
                    }

                    @Override
                    public void update(Object value)
                    {
                        setPriceValue(((AbstractOrderData) value).getProfitTakerLmtPrice());
                    }

                    @Override
                    public void checkVisibility() {
                        AttachOrderType type = OrderEntryDataHolder.getAttachOrderType(OrderEntryDataHolder.this.m_profitTakerSwitchCtrl,
                                OrderEntryDataHolder.this.m_stopLossSwitchCtrl);
                        // The attached price rows use the same attach-type test as the TIF rows
                        // and add the cash-quantity and simplified-view exclusions. The TIF and
                        // stop-type rows do not add these.
                        setContainerVisible((type == AttachOrderType.PROFIT_TAKER || type == AttachOrderType.BRACKET) &&
                                !OrderEntryDataHolder.this.isCashQuantityMode() && !OrderEntryDataHolder.this.isSimplifiedOrderEntryView());
                    }

                    @Override
                    public boolean decorateWithBidAsk()
                    {
                        return true;
                    }

                    @Override
                    public int hiddenFocusRequesterId() {
                        return R.id.hidden_focus_requester_target_price;
                    }

                    @Override
                    public String toString() {
                        return "TargetPrice[OrderParamItemPrice]";
                    }
                };
        m_stopLossStpPrice = new AttachPriceController(this, provider, null,
                provider.findViewById(R.id.StopPriceHolder), R.id.EditStopPrice, R.id.TextViewStopPriceValue,
                m_callback, R.id.StopLossDropDown, R.id.StopLossEditor, R.id.StopLossMinus, R.id.StopLossPlus, R.id.RowLabel,R.string.STOP_LOSS_STOP_PRICE)
            {
                @Override
                public OrderParamItemDescription getFieldDescription() {
                    return STOP_LOSS_STOP_PRICE;
                }

                @Override
                public void update(Object value)
                {
                    setPriceValue(((AbstractOrderData) value).getStopLossStpPrice());
                }

                @Override
                public void checkVisibility() {
                    AttachOrderType type = OrderEntryDataHolder.getAttachOrderType(OrderEntryDataHolder.this.m_profitTakerSwitchCtrl,
                            OrderEntryDataHolder.this.m_stopLossSwitchCtrl);
                    setContainerVisible((type == AttachOrderType.STOP_LOSS || type == AttachOrderType.BRACKET) &&
                            !OrderEntryDataHolder.this.isCashQuantityMode() && !OrderEntryDataHolder.this.isSimplifiedOrderEntryView());
                }

                @Override
                public boolean decorateWithBidAsk()
                {
                    return true;
                }

                @Override
                public int hiddenFocusRequesterId() {
                    return R.id.hidden_focus_requester_loss_stop_price;
                }

                @Override
                public String toString() {
                    return "StopPrice[OrderParamItemPrice]";
                }
            };
        // The stop-loss type is never reported as changed. A missing type on the order clears the
        // selection, and an unparsable string becomes AttachStopType.INVALID through
        // createInvalid.
        m_stopLossType =
                new OrderParamItemDropDown(provider, AttachStopType.possibleValues(), provider.findViewById(R.id.StopTypeHolder),
                        R.id.SpinnerStopType, R.id.TextViewStopTypeValue, R.id.SpinnerStopTypeLabel, m_callback) {
                    @Override
                    public OrderParamItemDescription getFieldDescription() {
                        return STOP_LOSS_TYPE;
                    }

                    @Override
                    public boolean changed() {
                        return false;
                    }

                    @Override
                    public String getString(Object value) {
                        return getString((AttachStopType) value);
                    }

                    public String getString(AttachStopType value) {
                        return value != null ? value.string() : "";
                    }

                    @Override
                    public AttachStopType getObject(String string) {
                        return AttachStopType.get(string);
                    }

                    @Override
                    public void update(Object value) {
                        Object stopType = ((AbstractOrderData) value).getStopLossType();

                        if (stopType != null) {
                            setValue(getObject(stopType.toString()));
                        } else {
                            setValue(null);
                        }
                    }

                    @Override
                    public AttachStopType createInvalid(String formatted) {
                        return AttachStopType.INVALID;
                    }

                    @Override
                    public void checkVisibility() {
                        AttachOrderType type = OrderEntryDataHolder.getAttachOrderType(OrderEntryDataHolder.this.m_profitTakerSwitchCtrl,
                                OrderEntryDataHolder.this.m_stopLossSwitchCtrl);
                        setContainerVisible(type == AttachOrderType.STOP_LOSS || type == AttachOrderType.BRACKET);
                    }

                    @Override
                    public int hiddenFocusRequesterId() {
                        return R.id.hidden_focus_requester_stop_type;
                    }

                    @Override
                    public String toString() {
                        return "StopType[OrderParamItemDropDown]";
                    }
                };
        m_stopLossLmtPrice = new AttachPriceController(this, provider, null,
                provider.findViewById(R.id.StopLimitPriceHolder), R.id.EditStopLimitPrice,
                R.id.TextViewStopLimitPriceValue, m_callback, R.id.StopLossLimitDropDown, R.id.StopLossLimitEditor,
                R.id.StopLossLimitMinus, R.id.StopLossLimitPlus, R.id.RowLabel,R.string.STOP_LOSS_LIMIT_PRICE)
        {
            @Override
            public OrderParamItemDescription getFieldDescription() {
                return STOP_LOSS_LIMIT_PRICE;
            }

            @Override
            public void update(Object value)
            {
                setPriceValue(((AbstractOrderData) value).getStopLossLmtPrice());
            }

            @Override
            public void checkVisibility() {
                // The stop-limit price shows only while the stop type row is visible and
                // STOP_LIMIT is selected. It therefore depends on m_stopLossType being evaluated
                // first.
                setContainerVisible(OrderEntryDataHolder.this.m_stopLossType.isVisible() &&
                        (AttachStopType) OrderEntryDataHolder.this.m_stopLossType.getValue() == AttachStopType.STOP_LIMIT &&
                        !OrderEntryDataHolder.this.isCashQuantityMode() && !OrderEntryDataHolder.this.isSimplifiedOrderEntryView());
            }

            @Override
            public boolean decorateWithBidAsk()
            {
                return true;
            }

            @Override
            public int hiddenFocusRequesterId() {
                return R.id.hidden_focus_requester_stp_lmt_price;
            }

            @Override
            public String toString() {
                return "stopLimitPrice[OrderParamItemPrice]";
            }
        };
        m_limitPriceOffset = new OrderParamItemLmtPriceOffset(provider, m_callback, this);

        // Without the margin-check feature there is no preview header and its panel is hidden, so
        // users of m_previewOrderHeader must handle null.
        if (Control.instance().allowedFeatures().allowCheckMargin()) {
            m_previewOrderHeader = new OrderPreviewExpandHeader(provider);
        } else {
            m_previewOrderHeader = null;
            provider.findViewById(R.id.preview_panel_container).setVisibility(View.GONE);
        }


        m_allocationMethods = new AllocationMethodsDropDown(this, AllocationMethods.possibleValues(), provider.findViewById(R.id.order_entry_allocation_method_holder),m_callback);
        m_allocationPctChange = new OrderParamItemPctChange(provider, m_callback, this);
        m_presetApplied =  new PresetApplied(provider, this);
        m_algoAttributes = new AlgoAttributes(provider, this, m_callback);
        View decorView = provider.getActivity().getWindow().getDecorView();
        m_pendingAccountAdapter = new PendingAccountAdapter(decorView, null) {
            @Override
            public void adjustGui() {
                super.adjustGui();
                // The button check is posted to the decor view so it runs after the current GUI
                // adjustment completes.
                decorView.post(new Runnable() {
                    @Override
                    public void run() {
                        OrderEntryDataHolder.this.m_provider.checkButtons();
                    }
                });
            }
        };

        m_manualOrderTime = new OrderParamItemOrderTime(this, provider.getActivity(),
                provider.findViewById(R.id.LinearLayoutManualOrderTime), R.id.manual_order_date,
                R.id.manual_order_time, m_callback);

        m_previewDrawable = new OrderPreviewDrawable();

        m_additionalInfoViewOtherParametersContainer = provider.findViewById(R.id.AdditionalInfoContainer);
        m_showMoreButton = (TextView) provider.findViewById(R.id.showMoreButton);
        m_additionalInfoViewOtherParamsText = (TextView) provider.findViewById(R.id.AdditionalInfoTextView);

        if (m_showMoreButton != null) {
            // The simplified-entry toggle is wired and initialised only when the feature is
            // allowed. Otherwise the button is removed, and no simplified-mode init happens here.
            if (Control.instance().allowedFeatures().allowSimplifiedOrderEntry()) {
                m_showMoreButton.setOnClickListener(view -> {
                    // Focus moves to the dedicated requester first, so an open editor loses focus
                    // before the layout switches modes.
                    provider().findViewById(R.id.showMoreButtonFocusRequester).requestFocus();
                    switchSimplifiedOrderEntryMode(SimplifiedModeState.SWITCH_INTERNAL);
                });
                syncSimplifiedOrderEntryMode(SimplifiedModeState.INIT_STAGE);
            } else {
                m_showMoreButton.setVisibility(View.GONE);
            }
        }

        // These controllers may not exist for this screen. When present, they report changes
        // through the shared callback like the other fields.
        AOrderParamItem oneCancelsAnotherController = oneCancelsAnotherController();
        if (oneCancelsAnotherController != null) {
            oneCancelsAnotherController.setCallback(m_callback);
        }

        AOrderParamItem orderConditionsController = orderConditionsController();
        if (orderConditionsController != null) {
            orderConditionsController.setCallback(m_callback);
        }

        // postInit runs only after every field controller above has been built, since it may touch
        // any of them. The intro wrapper is created afterwards.
        postInit();

        // The intro callbacks refresh the conditions or OCA section visibility before scrolling to
        // it, so the target section is shown first.
        m_orderEntryIntroWrapper = new OrderEntryIntroWrapper(
                provider.findViewById(R.id.orderEntryIntroContainer),
                () -> {
                    OrderConditionsController orderConditions = orderConditionsController();
                    if (orderConditions != null) {
                        orderConditions.checkVisibility();
                    }
                    tryToScrollToOrderConditionsSection();
                },
                () -> {
                    OneCancelsAnotherController oneCancelsAnother = oneCancelsAnotherController();
                    if (oneCancelsAnother != null) {
                        oneCancelsAnother.checkVisibility();
                    }
                    tryToScrollToOneCancelsAnotherSection();
                },
                Boolean.FALSE
        );
    }

}
