/*
 * Holds the controls of an order-entry form and keeps them consistent with each other and with
 * server data. The constructor builds each parameter control (account, order type, time in force,
 * market hours, amount, quantity, limit and stop price, plus three read-only status items) from
 * view ids the provider supplies, then registers each one with add(). User edits reach
 * onCallbackValueChanged through the shared m_callback. That method recomputes visibility, labels,
 * decorations and estimates, and notifies the provider. Server data arrives through
 * updateFromAbstractData and updateFromOrderRules, which write into every control that the user
 * has not changed. A bottom-sheet editor reads and writes the same controls through the listener
 * from createEditorListener. createOrderRequest and getParcelable read the current values back
 * out, and for crypto the quantity and amount fields are kept in step as estimates of each other.
 */
package com.lannelor.impact.orders;

import account.Account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.impact.orders.params.ImpactBaseOrderParamItem;
import com.lannelor.impact.orders.params.ImpactBaseOrderParamPrice;
import com.lannelor.impact.orders.params.ImpactOrderParamAccount;
import com.lannelor.impact.orders.params.ImpactOrderParamAmount;
import com.lannelor.impact.orders.params.ImpactOrderParamFilled;
import com.lannelor.impact.orders.params.ImpactOrderParamLimitPrice;
import com.lannelor.impact.orders.params.ImpactOrderParamMarketHours;
import com.lannelor.impact.orders.params.ImpactOrderParamOrderStatus;
import com.lannelor.impact.orders.params.ImpactOrderParamOrderStatusDetails;
import com.lannelor.impact.orders.params.ImpactOrderParamQty;
import com.lannelor.impact.orders.params.ImpactOrderParamStopPrice;
import com.lannelor.impact.orders.params.ImpactOrderParamTimeInForce;
import com.lannelor.impact.orders.params.ImpactOrderParamUiHolder;
import com.lannelor.impact.orders.params.ImpactOrderType;
import com.lannelor.shared.account.ExpandableAllocationDisplayMode;
import com.lannelor.shared.account.IExpandableAllocationDialogCallback;
import com.lannelor.shared.account.oe2.Oe2AccountBottomSheetDialogFragment;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.BaseOrderEntryDataHolder;
import com.lannelor.shared.activity.orders.CryptoDisplayRule;
import com.lannelor.shared.activity.orders.FractionalSizeUtils;
import com.lannelor.shared.activity.orders.IOrderEditProvider;
import com.lannelor.shared.activity.orders.OrderDataParcelable;
import com.lannelor.shared.activity.orders.OrderParamUiResParams;
import com.lannelor.shared.activity.orders.OrderParamValueHolder;
import com.lannelor.shared.activity.orders.OrderUtils;
import com.lannelor.shared.activity.orders.oe2.IOe2OrderEditActionProvider;
import com.lannelor.shared.activity.orders.oe2.MarketHours;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorBottomSheetDialog;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorControlInfo;
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType;
import com.lannelor.shared.activity.orders.oe2.Oe2OrderType;
import com.lannelor.shared.activity.orders.oe2.OnEditorModifiedListener;
import com.lannelor.shared.app.DefaultTradeAccountManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.Suppressible;
import com.lannelor.shared.ui.component.TwsSlider;
import com.lannelor.shared.ui.component.WheelAdapterLogicHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.ib.factory.NamedLogger;

import contract.SecType;

import control.Control;
import control.Price;
import control.PriceRule;
import control.Record;
import control.Side;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import messages.InvalidDataException;

import orders.AbstractOrderData;
import orders.CreateOrderRequest;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForce;
import orders.TimeInForceToken;

import org.json.JSONObject;

import utils.Optional;
import utils.S;

public class ImpactOrderEntryDataHolder extends BaseOrderEntryDataHolder implements IOe2OrderEditActionProvider {

    /**
     * Localized placeholder that refreshEstimate passes as the fallback text when the quantity
     * estimate cannot be formatted.
     */
    public static final String N_A = L.getString(R.string.N_A);

    /**
     * Supplies the views, activity, market record and order flags used throughout, and is also
     * returned as the generic provider() for base-class code.
     */
    public final ImpactOrderEditProvider m_oeProvider;

    public final ImpactOrderType m_orderType;

    public final ImpactOrderParamMarketHours m_marketHours;

    public final ImpactOrderParamAmount m_amount;

    public final ImpactOrderParamQty m_qty;

    public final ImpactOrderParamTimeInForce m_tif;

    public final ImpactOrderParamLimitPrice m_limitPrice;

    public final ImpactOrderParamStopPrice m_stopPrice;

    public final ImpactOrderParamAccount m_account;

    /**
     * This flag, m_closeSide and m_orderOrigin are read once from the provider in the constructor
     * and returned unchanged by their accessors.
     */
    public final boolean m_closePosition;

    public final boolean m_closeSide;

    public final String m_orderOrigin;

    /**
     * The constructor gives the buy and sell thumbs one theme color, and the buy and sell text one
     * selector color, so the slider looks the same for either side.
     */
    public final int m_sliderThumbSellBackground;

    public final int m_sliderThumbBuyBackground;

    public final int m_buyTextColor;

    public final int m_sellTextColor;

    /**
     * Set only when updateFromAbstractData receives a status record; later updates of any other
     * kind keep the last status. getOrderStatusData returns it.
     */
    public AbstractOrderData.StatusRecordOrderData m_lastOrderStatus;

    /**
     * Latest estimate text, written by refreshEstimate (null when no estimate applies) and by
     * updateCryptoEstimationLabels (empty when hidden), and read by the editor sheet through
     * provideEstimate.
     */
    public volatile String m_estimate;

    public final NamedLogger m_logger = new NamedLogger("ImpactOrderEntryDataHolder");

    public final OnEditorModifiedListener m_editorModifiedListener;

    /**
     * refreshEstimate sets this once a midpoint exists, to whether a price for the amount could
     * also be found. Once true, onUpdateFromRecord stops recomputing the non-crypto estimate on
     * every record update.
     */
    public final AtomicBoolean m_estimateMarketDataAvailable = new AtomicBoolean(false);

    /**
     * Shared change callback given to every editable control. Events that arrive while the base
     * holder is not listening are logged and dropped; all others go to onCallbackValueChanged.
     */
    public final AOrderParamItem.ManagedOrderChangeCallback m_callback = new AOrderParamItem.ManagedOrderChangeCallback() {
        @Override
        public void onValueChanged(Object source, Object value) {
            if (!isListening()) {
                S.log("ImpactOrderEntryDataHolder.ManagedOrderChangeCallback ignored " + source + "|value" + value, true);
                return;
            }
            ImpactOrderEntryDataHolder.this.onCallbackValueChanged(source, value);
        }
    };

    /**
     * Receives the account chosen in the account bottom sheet. The choice is written into
     * m_account even when it is null or the "select" hint, but the provider is told only about a
     * real account.
     */
    public final IExpandableAllocationDialogCallback m_accountChooserListener = new IExpandableAllocationDialogCallback() {
        @Override
        public void onAllocationSelected(Account allocation) {
            m_account.setValue(new OrderParamValueHolder(allocation));

            if (allocation != null && !Account.isSelectHint(allocation)) {
                m_oeProvider.notifyAccountChanged(allocation);
            }
        }

        @Override
        public void onDismissed() {
            // Not Used.
        }

        @Override
        public List allowedAllocationIds() {
            // Which allocations the sheet may offer is derived from the most recent order rules,
            // so it follows the latest rules response.
            return OrderUtils.generateAllowedAllocationIds(lastOrderRules());
        }
    };

    /**
     * Builds every control from view ids found through the provider, registers them in a fixed
     * order and wires up the dialogs. The provider must already have its activity and views
     * inflated.
     */
    public ImpactOrderEntryDataHolder(ImpactOrderEditProvider oeProvider) {
        super(oeProvider);
        m_oeProvider = oeProvider;
        final Activity activity = m_oeProvider.getActivity();
        m_closePosition = m_oeProvider.isClosePosition();
        m_closeSide = m_oeProvider.isCloseSide();
        m_orderOrigin = m_oeProvider.orderOrigin();
        final Activity ctx = m_oeProvider.getActivity();

        // One color resource feeds both the buy and the sell text color.
        m_sellTextColor = m_buyTextColor = ContextCompat.getColor(activity,
                R.color.impact_button_secondary_text_color_selector);

        m_sliderThumbSellBackground = m_sliderThumbBuyBackground = BaseUIUtil.getColorFromTheme(ctx, R.attr.impact_accent);

        // Unlike the other controls, the account container is looked up directly on the activity
        // rather than through the provider. Privacy mode is turned off for this control.
        m_account = new ImpactOrderParamAccount(this, new OrderParamUiResParams()
                .container(m_oeProvider.getActivity().findViewById(R.id.account_label_container))
                .activity(activity)
                .callback(m_callback)
                .dropDownResId(R.id.SpinnerAccount)
                .dropDownLabelId(R.id.accountTextPrimary)
                .disablePrivacyModeSupport(true));
        m_orderType = new ImpactOrderType(this, new OrderParamUiResParams().container(m_oeProvider.findViewById(R.id.orderTypeHolder))
                .activity(m_oeProvider.getActivity())
                .callback(m_callback).dropDownResId(R.id.SpinnerOType)
                .labelId(R.id.TextViewOTypeValue)
                .dropDownLabelId(R.id.SpinnerOrdTypeLabel));

        m_tif = new ImpactOrderParamTimeInForce(this, new OrderParamUiResParams().container(m_oeProvider.findViewById(R.id.LinearLayoutTIFHolder))
                .activity(m_oeProvider.getActivity())
                .callback(m_callback)
                .dropDownResId(R.id.SpinnerTIF)
                .labelId(R.id.TextViewTIFValue)
                .dropDownLabelId(R.id.SpinnerTifLabel));

        m_marketHours = new ImpactOrderParamMarketHours(this, new OrderParamUiResParams().container(m_oeProvider.findViewById(R.id.LinearLayoutMarketHoursHolder))
                .activity(m_oeProvider.getActivity())
                .callback(m_callback)
                .dropDownResId(R.id.SpinnerMarketHours)
                .labelId(R.id.TextViewMarketHoursValue)
                .dropDownLabelId(R.id.SpinnerMarketHoursLabel));
        m_amount = new ImpactOrderParamAmount(this, new OrderParamUiResParams().container(m_oeProvider.findViewById(R.id.LinearLayoutAmountHolder))
                .activity(m_oeProvider.getActivity())
                .callback(m_callback)
                .editorId(R.id.AmountEditor)
                .labelId(R.id.TextViewAmountValue)
                .plusBtnResId(R.id.AmountPlus).minusBtnResId(R.id.AmountMinus));

        m_qty = new ImpactOrderParamQty(this, new OrderParamUiResParams().container(m_oeProvider.findViewById(R.id.LinearLayoutQTYHolder))
                .activity(m_oeProvider.getActivity())
                .callback(m_callback)
                .editorId(R.id.QtyEditor).labelId(R.id.TextViewQTYValue)
                .plusBtnResId(R.id.QtyPlus).minusBtnResId(R.id.QtyMinus));
        m_limitPrice = new ImpactOrderParamLimitPrice(this, new OrderParamUiResParams().container(m_oeProvider.findViewById(R.id.LinearLayoutLimitHolder))
                .activity(m_oeProvider.getActivity())
                .callback(m_callback)
                .editorId(R.id.LmtPriceEditor).labelId(R.id.TextViewLimitValue)
                .plusBtnResId(R.id.LmtPricePlus).minusBtnResId(R.id.LmtPriceMinus));
        m_stopPrice = new ImpactOrderParamStopPrice(this, new OrderParamUiResParams().container(m_oeProvider.findViewById(R.id.LinearLayoutStopHolder))
                .activity(m_oeProvider.getActivity())
                .callback(m_callback)
                .editorId(R.id.StopPriceEditor).labelId(R.id.TextViewStopValue)
                .plusBtnResId(R.id.StopPricePlus).minusBtnResId(R.id.StopPriceMinus));
        // The registration order here is the order in which isChangedByUser, destroy and other
        // iterations over this holder visit the controls.
        add(m_account);
        add(m_orderType);
        add(m_tif);
        add(m_marketHours);
        add(m_amount);
        add(m_qty);
        add(m_limitPrice);
        add(m_stopPrice);
        // The three status displays have no fields of their own; they are reached only by
        // iterating the holder, and they get no change callback.
        add(new ImpactOrderParamOrderStatusDetails(this, new OrderParamUiResParams().container(m_oeProvider.findViewById(R.id.order_status_details_holder))
                .activity(activity)));
        add(new ImpactOrderParamFilled(this, new OrderParamUiResParams().container(m_oeProvider.findViewById(R.id.order_filled_holder))
                .activity(activity)));
        add(new ImpactOrderParamOrderStatus(this, new OrderParamUiResParams().container(m_oeProvider.findViewById(R.id.order_status_holder))
                .activity(activity)));
        // One listener is created here and handed to every editor sheet that
        // showOrderParameterEditorDialogIfNotShown creates.
        m_editorModifiedListener = createEditorListener();

        // An editor sheet that already exists under the shared tag is dismissed, because a sheet
        // gets its listener only when this holder creates it. An existing account sheet is kept
        // instead and given this holder's chooser listener.
        if (activity instanceof FragmentActivity) {
            final FragmentManager manager = ((FragmentActivity) activity).getSupportFragmentManager();
            Fragment oe2EditorBottomSheetDialogFragment = manager.findFragmentByTag("OrderEntryEditorBottomSheetDialog");
            if (oe2EditorBottomSheetDialogFragment instanceof Oe2EditorBottomSheetDialog) {
                ((Oe2EditorBottomSheetDialog) oe2EditorBottomSheetDialogFragment).dismiss();
            }
            Oe2AccountBottomSheetDialogFragment.Companion.setListenerIfNeeded(manager, m_accountChooserListener);
        }
    }

    @Override
    public void setOrderEditMode() {
        // After the base switches to edit mode, the account is forced into label form, so it
        // cannot be changed while editing an existing order.
        super.setOrderEditMode();
        m_account.setLabel(true);
    }

    @Override
    public boolean isLabelMode() {
        // Order-status screens are also shown as labels, even when the base holder would allow
        // editing.
        return super.isLabelMode() || m_oeProvider.isOrderStatus();
    }

    @Override
    public boolean isOvernight() {
        return provider().isOvernight();
    }

    /**
     * Builds the bridge between the editor bottom sheet and the controls. The sheet reads current
     * values and limits through it and reports edits back. m_currentField remembers which control
     * is highlighted as the active editor.
     */
    public final OnEditorModifiedListener createEditorListener() {
        return new OnEditorModifiedListener() {

            public ImpactBaseOrderParamItem m_currentField;

            @Override
            public SecType secType() {
                return ImpactOrderEntryDataHolder.this.secType();
            }

            @Override
            public void onQuantityModeChanged(boolean isTotalCash) {
                setCashQuantityMode(isTotalCash);
            }

            @Override
            public List initialAvailableEditors() {
                // Editors are offered in the order stop, limit, order type, TIF, market hours,
                // amount, quantity. The price editors need only be visible, while the rest must
                // also not be in label mode. Account is never offered here.
                final List result = new ArrayList();

                if (m_stopPrice.isVisible()) {
                    result.add(Oe2EditorType.STOP_PRICE);
                }

                if (m_limitPrice.isVisible()) {
                    result.add(Oe2EditorType.LIMIT_PRICE);
                }

                if (m_orderType.isVisible() && !m_orderType.isLabel()) {
                    result.add(Oe2EditorType.ORDER_TYPE);
                }

                if (m_tif.isVisible() && !m_tif.isLabel()) {
                    result.add(Oe2EditorType.TIF);
                }

                if (m_marketHours.isVisible() && !m_marketHours.isLabel()) {
                    result.add(Oe2EditorType.MARKET_HOURS);
                }

                if (m_amount.isVisible() && !m_amount.isLabel()) {
                    result.add(Oe2EditorType.AMOUNT);
                }

                if (m_qty.isVisible() && !m_qty.isLabel()) {
                    result.add(Oe2EditorType.QUANTITY);
                }

                return result;
            }

            // Removes focus and the selection highlight from the current field's hidden focus
            // requester, and announces the focus change to accessibility services. m_currentField
            // itself is left set.
            public final void resetScreenState() {
                final ImpactOrderParamUiHolder uiHolder = m_currentField != null
                        ? m_currentField.uiHolder()
                        : null;
                final View oldEditor = uiHolder != null
                        ? uiHolder.hiddenFocusRequester() : null;

                if (oldEditor != null) {
                    oldEditor.clearFocus();
                    uiHolder.setSelected(false);
                    oldEditor.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }

            @Override
            public void onDonePressed() {
                resetScreenState();
            }

            @Override
            public void onEditorTypeChanged(Oe2EditorType type) {
                // Maps the sheet's editor type to the matching control; any type not listed
                // throws.
                final ImpactBaseOrderParamItem param;

                switch (type) {
                    case ACCOUNT:
                        param = m_account;
                        break;
                    case QUANTITY:
                        param = m_qty;
                        break;
                    case AMOUNT:
                        param = m_amount;
                        break;
                    case TIF:
                        param = m_tif;
                        break;
                    case MARKET_HOURS:
                        param = m_marketHours;
                        break;
                    case ORDER_TYPE:
                        param = m_orderType;
                        break;
                    case LIMIT_PRICE:
                        param = m_limitPrice;
                        break;
                    case STOP_PRICE:
                        param = m_stopPrice;
                        break;
                    default:
                        throw new IllegalArgumentException("Not supported Editor type.");
                }

                // The previously highlighted field is deselected before the new one takes over, so
                // at most one field shows as selected.
                if (m_currentField != null) {
                    final ImpactOrderParamUiHolder uiHolder = m_currentField.uiHolder();

                    if (uiHolder != null) {
                        uiHolder.setSelected(false);
                    }
                }

                m_currentField = param;

                // The new field's hidden focus requester takes focus, if it has one, and the field
                // is marked selected even when it has no focus requester.
                final ImpactOrderParamUiHolder uiHolder = param.uiHolder();
                final View newEditor = uiHolder != null ? uiHolder.hiddenFocusRequester() : null;

                if (newEditor != null) {
                    newEditor.requestFocus();
                }

                if (uiHolder != null) {
                    uiHolder.setSelected(true);
                }
            }

            @Override
            public void onOrderTypeModified(OrderType newOrderType) {
                // Values picked in the sheet go through applyUserInput, unlike the computed values
                // this class writes with setValueSilently.
                m_orderType.applyUserInput(new OrderParamValueHolder(newOrderType));
            }

            @Override
            public void onTifModified(TimeInForce newTif) {
                m_tif.applyUserInput(new OrderParamValueHolder(newTif));
            }

            @Override
            public void onMarketHoursModified(MarketHours newMarketHours) {
                m_marketHours.applyUserInput(new OrderParamValueHolder(newMarketHours));
            }

            @Override
            public boolean isEditMode() {
                return m_oeProvider.isEditMode();
            }

            @Override
            public void onPreviewPressed() {
                // Focus is reset before transmission starts. The provider's fragment is cast to
                // ImpactOrderEditFragment, so this path needs that host.
                resetScreenState();
                ((ImpactOrderEditFragment) m_oeProvider.fragment()).transmitOrder();
            }

            @Override
            public EditText provideLimitPriceInput() {
                // Each editor view is cast to EditText, which the sheet uses to drive keyboard
                // input for that field.
                return (EditText) m_limitPrice.uiHolder().editor();
            }

            @Override
            public EditText provideStopPriceInput() {
                return (EditText) m_stopPrice.uiHolder().editor();
            }

            @Override
            public EditText provideQuantityInput() {
                return (EditText) m_qty.uiHolder().editor();
            }

            @Override
            public EditText provideAmountInput() {
                return (EditText) m_amount.uiHolder().editor();
            }

            @Override
            public WheelAdapterLogicHolder provideWheelAdapterLogicHolder() {
                return m_qty.createWheelAdapterLogicHolder();
            }

            @Override
            public List enabledTifTypes() {
                return m_tif.allowedValues();
            }

            @Override
            public List enabledOrderTypes() {
                return m_orderType.allowedValues();
            }

            @Override
            public List enabledMarketHours() {
                return m_marketHours.allowedValues();
            }

            @Override
            public double provideCurrentQuantity() {
                // A missing holder or a null value both read as 0.0.
                final OrderParamValueHolder valueHolder = (OrderParamValueHolder) m_qty.getValue();

                return valueHolder != null
                        ? S.safeUnbox((Double) valueHolder.paramValue(), 0.0D)
                        : 0.0D;
            }

            @Override
            public Side orderSide() {
                return Side.get(ImpactOrderEntryDataHolder.this.side());
            }

            @Override
            public String contractDescription() {
                return m_oeProvider.contractDescription();
            }

            @Override
            public boolean isCashQuantityMode() {
                return ImpactOrderEntryDataHolder.this.isCashQuantityMode();
            }

            @Override
            public boolean displayCashSharesSwitch() {
                return m_qty.displayCashSharesSwitch();
            }

            @Override
            public OrderType provideCurrentOrderType() {
                final OrderParamValueHolder valueHolder = (OrderParamValueHolder) m_orderType.getValue();

                // Returns null when the control's current value is not valid; the TIF and
                // market-hours readers below follow the same rule.
                return m_orderType.isValidValue(valueHolder) ? (OrderType) valueHolder.paramValue() : null;
            }

            @Override
            public TimeInForce provideCurrentTifType() {
                final OrderParamValueHolder valueHolder = (OrderParamValueHolder) m_tif.getValue();

                return m_tif.isValidValue(valueHolder) ? (TimeInForce) valueHolder.paramValue() : null;
            }

            @Override
            public MarketHours provideCurrentMarketHours() {
                final OrderParamValueHolder valueHolder = (OrderParamValueHolder) m_marketHours.getValue();

                return m_marketHours.isValidValue(valueHolder) ? (MarketHours) valueHolder.paramValue() : null;
            }

            @Override
            public double provideCurrentLimitPrice() {
                // The keyboard's starting price is worked out by the shared helper from the field
                // value, the market record, the side and the latest rules.
                return ImpactBaseOrderParamPrice.getPriceValueForKeyBoard((OrderParamValueHolder) m_limitPrice.getValue(),
                        m_oeProvider.getRecord(),
                        ImpactOrderEntryDataHolder.this.side(),
                        ImpactOrderEntryDataHolder.this.lastOrderRules());
            }

            @Override
            public double provideCurrentStopPrice() {
                return ImpactBaseOrderParamPrice.getPriceValueForKeyBoard((OrderParamValueHolder) m_stopPrice.getValue(),
                        m_oeProvider.getRecord(),
                        ImpactOrderEntryDataHolder.this.side(),
                        ImpactOrderEntryDataHolder.this.lastOrderRules());
            }

            @Override
            public String provideEstimate() {
                return m_estimate;
            }

            @Override
            public OrderRulesResponse provideOrderRule() {
                return lastOrderRules();
            }

            @Override
            public boolean isFractionalSizeSupported() {
                return m_qty.supportsFractionalSize();
            }

            @Override
            public String position() {
                return m_qty.position();
            }

            @Override
            public control.Record record() {
                return provider().getRecord();
            }

            @Override
            public String marketValue() {
                // A market value set through updateMarketValueForAccount takes priority, and the
                // record's own long market value is the fallback.
                final String uiProvidedMarketValue = m_qty.marketValue();

                return BaseUtils.isNotNull(uiProvidedMarketValue)
                        ? uiProvidedMarketValue
                        : record().marketValueLong();
            }
        };
    }

    /**
     * Applies a cash/shares switch from the editor sheet or from changeQuantityMode.
     */
    private void setCashQuantityMode(boolean newValue) {
        // The overridden setQuantityCashMode also refreshes labels and input types on both fields.
        setQuantityCashMode(newValue);
        m_qty.changeCashQuantityMode(isCashQuantityMode());

        // Both size fields are marked as changed by the user, so later server updates in
        // updateFromAbstractData leave them alone unless a control forces the update.
        m_qty.changedByUser(true);
        m_amount.changedByUser(true);

        EditText editText = (EditText) m_qty.uiHolder().editor();

        // If the quantity editor has focus, its text is selected so the next keystroke replaces
        // the value shown in the new mode.
        if (editText.hasFocus()) {
            editText.selectAll();
        }

        OrderRulesResponse orderRules = orderRules();
        // The fractional cash-quantity warning is considered only in cash mode, when the rules
        // report a price magnifier.
        if (isCashQuantityMode() && orderRules != null && orderRules.hasPriceMagnifier()) {
            IOrderEditProvider provider = provider();
            FractionalSizeUtils.displayCashQtyWarningIfNeeded(provider.getRecord().conidExchObj(),
                    orderRules,
                    provider.getActivity());
        }
    }

    @Override
    public boolean isChangedByUser(final boolean filterOrderType,
                                   final boolean filterTotalAmount,
                                   final boolean filterMarketHours) {
        // True if any control was changed by the user, after skipping the order type, the quantity
        // and amount pair, or market hours as each flag asks. For example, (true, true, true)
        // still counts an edited limit price but ignores a changed order type.
        for (final AOrderParamItem param : (Iterable<AOrderParamItem>) this) {
            if (param.changedByUser()
                    && (!filterOrderType || param != m_orderType)
                    && (!filterTotalAmount || (param != m_qty && param != m_amount))
                    && (!filterMarketHours || param != m_marketHours)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void updateFromAbstractData(final AbstractOrderData data,
                                       final List params,
                                       final boolean updateStaticFields,
                                       final OrderRulesType rulesType) {
        // The base update runs first; the code below then refreshes everything derived from the
        // new values.
        super.updateFromAbstractData(data, params, updateStaticFields, rulesType);

        if (data instanceof AbstractOrderData.StatusRecordOrderData) {
            m_lastOrderStatus = (AbstractOrderData.StatusRecordOrderData) data;
        }

        // With null data only the base update and the status bookkeeping above happen; no control
        // is rewritten and nothing is refreshed.
        if (data == null) {
            return;
        }

        // Editor listening is paused on every given control while values are pushed in below, and
        // resumed in the third loop.
        for (final AOrderParamItem p : (List<AOrderParamItem>) params) {
            final ImpactOrderParamUiHolder uiHolder = ((ImpactBaseOrderParamItem) p).uiHolder();

            if (uiHolder != null) {
                uiHolder.stopEditorListening();
            }
        }

        // Once the order is done, every control is rewritten from the data, including ones the
        // user changed.
        final boolean refreshDisplayMode = orderIsDone();

        for (final AOrderParamItem p : (List<AOrderParamItem>) params) {
            // A control is updated only when the data is available and one of three cases holds:
            // the order is done, the user has not changed it for this rules type, or the control
            // demands a forced update.
            if (data.dataAvailable() && (refreshDisplayMode || !p.changedByUser(rulesType) || p.forceUpdate(rulesType))) {
                p.update(data);
            }
        }

        for (final AOrderParamItem p : (List<AOrderParamItem>) params) {
            final ImpactOrderParamUiHolder uiHolder = ((ImpactBaseOrderParamItem) p).uiHolder();

            if (uiHolder != null) {
                uiHolder.continueEditorListening();
            }
        }

        // The refreshes run after listening resumes, so they see the final values of all controls.
        checkVisibility();
        updateDecorations();
        refreshOrderTypeDecoration();
        // The crypto estimate is forced here, so the target field is overwritten even if its
        // editor has focus.
        refreshCryptoEstimate(true);
        refreshEstimate();
        // The default TIF restriction is applied only for the initial rules and never for exercise
        // or lapse orders.
        if (OrderRulesType.initial(rulesType) && !isExerciseOrLapse()) {
            m_tif.applyDefaultValueRestriction();
        }
        // The provider is told the account on every update that carries data, not only when the
        // account changes.
        OrderParamValueHolder valueHolder = (OrderParamValueHolder)m_account.getValue();
        if (valueHolder != null) {
            provider().notifyAccountChanged((Account)valueHolder.paramValue());
        }
        notifyQtyChange();
    }

    @Override
    public void updateFromOrderRules(OrderRulesResponse orderRules, char requested) {
        // Estimates and the numeric input types of both size fields depend on the rules, such as
        // fractional support, so they are recomputed after the base applies new rules.
        super.updateFromOrderRules(orderRules, requested);
        refreshEstimate();
        refreshCryptoEstimate();
        m_qty.setInputType();
        m_amount.setInputType();
    }

    public void onUpdateFromRecord() {
        // Crypto estimates follow every record update. Other estimates refresh only until market
        // data for them has been seen once, tracked by m_estimateMarketDataAvailable.
        if (SecType.isCrypto(secType())) {
            refreshCryptoEstimate();
        } else if (!m_estimateMarketDataAvailable.get()) {
            refreshEstimate();
        }
        // The activity is cast to FragmentActivity so any open editor sheet can refresh from the
        // record.
        Oe2EditorBottomSheetDialog.updateFromRecord((FragmentActivity) m_oeProvider.getActivity());
    }

    /**
     * True when a visible limit or stop field lacks a valid value, which after an order type
     * change means the rules for the new type are still needed.
     */
    public final boolean secondaryRequestForOrderTypeChangeNeeded() {
        return (m_limitPrice.isVisible() && !m_limitPrice.hasValidValue()) || (m_stopPrice.isVisible() && !m_stopPrice.hasValidValue());
    }

    /**
     * Central reaction to a user edit of any control. The steps depend on which control changed,
     * and the label, button, clarification, range and decoration refreshes always run.
     */
    public final void onCallbackValueChanged(Object source, Object value) {
        final boolean orderTypeChanged = source == m_orderType;
        final boolean qtyChanged = source == m_qty;
        final boolean limitChanged = source == m_limitPrice;

        if (orderTypeChanged) {
            // For crypto, a new order type may imply amount mode, so cash mode is settled before
            // visibility and input types are refreshed.
            updateIsCashQty();
            checkVisibility();
            refreshOrderTypeDecoration();
            updateQuantityAndAmountStates();
            m_tif.applyDefaultValueRestriction();

            // A secondary rules request is considered only when no other field was changed by the
            // user. It runs in a posted runnable that checks again, so it sees the state after
            // this change has finished.
            if (supportsSecondaryOrderRules() && !isChangedByUser(true, true, true)) {
                postRunnable(() -> {
                    if (secondaryRequestForOrderTypeChangeNeeded()) {
                        m_oeProvider.requestSecondaryRules(OrderRulesType.ORDER_TYPE_CHANGE);
                    }
                });
            }
        }

        if (source == m_marketHours && value instanceof OrderParamValueHolder) {
            // The new overnight state comes from the market hours value; any other value counts as
            // not overnight.
            final boolean newOvernightState = ((OrderParamValueHolder)value).paramValue() == MarketHours.OVERNIGHT;

            // Acts only when the new state differs from the current one. If the user has edited
            // other fields and dialog 200 is not suppressed, a confirmation dialog carries the new
            // state; otherwise the provider switches overnight trading right away.
            if (isOvernight() ^ newOvernightState) {
                if (isChangedByUser(false, false, true) && !Suppressible.getDialogHidden(200)) {
                    final Bundle dialogArgs = new Bundle();

                    dialogArgs.putBoolean("com.lannelor.act.order.overnight_trading_enable_or_disable", newOvernightState);
                    provider().getActivity().showDialog(200, dialogArgs);
                } else {
                    provider().switchOvernightTrading(newOvernightState);
                }
            }
        }

        // A limit change refreshes the estimate but a stop change does not; a stop change does
        // refresh the total estimate below.
        if (orderTypeChanged || qtyChanged || limitChanged) {
            refreshEstimate();
        }

        // The amount field also drives the crypto estimate, although it does not trigger the
        // non-crypto estimate above.
        if (orderTypeChanged || qtyChanged || source == m_amount || limitChanged) {
            refreshCryptoEstimateOnFieldChange(source);
        }

        checkLabels();
        m_oeProvider.checkButtons();
        m_oeProvider.requestClarification();
        m_tif.syncRangeAndUpdateDecoration();
        m_marketHours.syncRangeAndUpdateDecoration();
        updateDecorations();

        if (orderTypeChanged || qtyChanged || limitChanged || m_stopPrice == source) {
            m_oeProvider.refreshTotalEstimate();
        }

        // Only quantity edits notify the provider here; updateFromAbstractData notifies on every
        // data update.
        if (qtyChanged) {
            notifyQtyChange();
        }
    }

    public final void notifyQtyChange() {
        // The provider receives null when there is no quantity holder.
        final OrderParamValueHolder qtyValueHolder = m_qty != null
                ? (OrderParamValueHolder) m_qty.getValue() : null;
        final Double qty = qtyValueHolder != null
                ? (Double) qtyValueHolder.paramValue()
                : null;

        m_oeProvider.onQuantityChanged(qty);
    }

    /**
     * Maps the current valid order type to the UI model, or null when it is invalid, for the
     * provider's decoration. Any exception is logged rather than passed on.
     */
    public final void refreshOrderTypeDecoration() {
        try {
            final OrderParamValueHolder orderTypeHolder = (OrderParamValueHolder) m_orderType.getValue();
            final OrderType orderType = m_orderType.isValidValue(orderTypeHolder)
                    ? (OrderType) orderTypeHolder.paramValue()
                    : null;

            m_oeProvider.refreshOrderTypeDecoration(orderType != null
                    ? Oe2OrderType.Companion.mapToUiModel(orderType)
                    : null);
        } catch (Exception ex) {
            m_logger.err("failed to decorate order type change", ex);
        }
    }

    /**
     * Computes the non-crypto quantity estimate text. It stays null unless four conditions hold:
     * the order is not done, the security type allows an estimate, the order type allows one, and
     * a midpoint price exists.
     */
    public void refreshEstimate() {
        final OrderType orderType = orderType();
        String res = null;
        if (!orderIsDone() && SecType.showQtyEstimate(secType()) && OrderTypeToken.showQtyEstimate(orderType != null ? orderType.token() : null)) {
            Double midPrice = FractionalSizeUtils.midpointPreferred(m_oeProvider.getRecordOrSnapshot(), lastOrderRules());
            if (!S.isNull(midPrice)) {
                // The price is computed from an order request built from the current fields
                // without verification, so it can be null when building the request fails.
                Double priceForAmount = FractionalSizeUtils.getPriceForAmount(getRecordOrSnapshot(), createOrderRequestForAmount(m_oeProvider.getRecord().conidExch()), lastOrderRules());
                res = OrderUtils.getQuantityEstimateForDisplay(lastOrderRules(),
                        priceForAmount,
                        N_A,
                        isCashQuantityMode(),
                        supportsFractionalSizeIgnoreCurrentMode(),
                        getOrderSize(),
                        false, true);
                // Within this branch the midpoint is known to be present, so the flag ends up
                // equal to whether a price for the amount was found.
                m_estimateMarketDataAvailable.set(!S.isNull(midPrice) && !S.isNull(priceForAmount));
            }
        }
        // The stored estimate is always overwritten, so a case that does not qualify clears an
        // older estimate to null.
        m_estimate = res;
        // For crypto, the label is driven by updateCryptoEstimationLabels instead.
        if (!SecType.isCrypto(secType())) {
            m_oeProvider.refreshEstimateLabel(res);
        }
    }

    /**
     * For crypto, the display rule for the current order type and side decides amount mode, and
     * the mode is switched only when it differs. Other security types keep their mode.
     */
    public void updateIsCashQty() {
        if (SecType.isCrypto(secType())) {
            CryptoDisplayRule cryptoDisplayRule = getCryptoDisplayRule();
            if (cryptoDisplayRule != null && isCashQuantityMode() != cryptoDisplayRule.isAmountMode()) {
                setQuantityCashMode(cryptoDisplayRule.isAmountMode());
            }
        }
    }

    @Override
    public void setQuantityCashMode(boolean cashQuantityMode) {
        // After the base records the mode, labels and input types of both size fields are brought
        // in line with it.
        super.setQuantityCashMode(cashQuantityMode);

        updateQuantityAndAmountStates();
    }

    @Override
    public void changeQuantityMode(boolean newValue) {
        // Unlike a switch from the sheet, a switch from outside also refreshes the sheet's
        // quantity editor.
        setCashQuantityMode(newValue);
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) m_oeProvider.getActivity(), Oe2EditorType.QUANTITY);
    }

    @Override
    public boolean isEditMode() {
        return m_oeProvider.isEditMode();
    }

    /**
     * The quantity and amount fields both take their label text and input type from the current
     * cash mode.
     */
    public final void updateQuantityAndAmountStates() {
        final boolean isCashQuantityMode = isCashQuantityMode();

        m_qty.setLabelText(isCashQuantityMode);
        m_qty.setInputType();
        m_amount.setLabelText(isCashQuantityMode);
        m_amount.setInputType();
    }

    public void refreshCryptoEstimate() {
        refreshCryptoEstimate(false);
    }

    /**
     * For crypto, the last edited size field is the source and the other receives the estimate.
     * For example, if amount was edited last, quantity is computed from amount with isFrom true.
     * With no recorded edit, the current cash mode picks the source.
     */
    public final void refreshCryptoEstimate(boolean force) {
        if (SecType.isCrypto(secType())) {
            BaseOrderEntryDataHolder.ControlType controlType = getLastModifiedQuantityControl();
            if (controlType != null && controlType != BaseOrderEntryDataHolder.ControlType.NOT_MODIFIED) {
                switch (controlType) {
                    case AMOUNT:
                        updateCryptoEstimateControl(m_amount, m_qty, true, force);
                        break;
                    case QUANTITY:
                        updateCryptoEstimateControl(m_qty, m_amount, false, force);
                        break;
                    case NOT_MODIFIED:
                    default:
                        break;
                }
            } else {
                if (isCashQuantityMode()) {
                    updateCryptoEstimateControl(m_amount, m_qty, true, force);
                } else {
                    updateCryptoEstimateControl(m_qty, m_amount, false, force);
                }
            }
        }
    }

    /**
     * Called with the field the user changed. Quantity and amount edits record which control was
     * edited and recompute the other field from it.
     */
    public void refreshCryptoEstimateOnFieldChange(Object source) {
        if (SecType.isCrypto(secType())) {
            // do not update if user working with the field
            if (source == m_qty) {
                setLastModifiedQuantityControl(((ImpactOrderParamQty)source).getControlType());
                updateCryptoEstimateControl(m_qty, m_amount, false, false);
            } else if (source == m_amount) {
                // m_amount is cast to ImpactOrderParamQty, the type it is also passed as below.
                setLastModifiedQuantityControl(((ImpactOrderParamQty)source).getControlType());
                updateCryptoEstimateControl(m_amount, m_qty, true, false);
            } else {
                refreshCryptoEstimate();
                // Any other source only refreshes the estimate, but an order type change also
                // marks both size fields as user-changed so server updates do not overwrite them.
                if (source == m_orderType) {
                    m_qty.changedByUser(true);
                    m_amount.changedByUser(true);
                }
            }
        }
    }

    /**
     * The target is written silently only when it is visible and either forced or not being typed
     * in, so a focused field is never overwritten without force. A missing source holder writes
     * nothing, and a null source value counts as 0.0.
     */
    public final void updateCryptoEstimateControl(ImpactOrderParamQty src, ImpactOrderParamQty dst, boolean isFrom, boolean force) {
        if (dst.isVisible() && (force || !dst.uiHolder().editor().hasFocus())) {
            final OrderParamValueHolder srcValueHolder = (OrderParamValueHolder) src.getValue();
            if (srcValueHolder != null) {
                Double price = FractionalSizeUtils.getPriceForAmount(getRecordOrSnapshot(), createOrderRequestForAmount(m_oeProvider.getRecord().conidExch()), lastOrderRules());
                double estimate = OrderUtils.calculateCryptoQuantityEstimate(lastOrderRules(), price, isFrom, S.safeUnbox((Double) srcValueHolder.paramValue(), 0.0));
                dst.setValueSilently(new OrderParamValueHolder(estimate));
            }
        }
        // The estimate label is refreshed whether or not the target was written.
        updateCryptoEstimationLabels();
    }

    public final void updateCryptoEstimationLabels() {
        // The label shows the field that is not being typed into: quantity in cash mode, otherwise
        // amount. It is set to an empty string when that field is hidden or has no value.
        ImpactOrderParamQty previewEstimate = isCashQuantityMode() ? m_qty : m_amount;
        if (previewEstimate.isVisible() && previewEstimate.getValue() != null) {
            OrderParamValueHolder valueHolder = (OrderParamValueHolder) previewEstimate.getValue();
            String text = previewEstimate.getDisplayString((Double) valueHolder.paramValue(), false);
            m_estimate = text;
            m_oeProvider.refreshEstimateLabel(text);
        } else {
            m_estimate = "";
            m_oeProvider.refreshEstimateLabel("");
        }
    }

    public boolean isOrderEditSupported() {
        final OrderParamValueHolder orderTypeValueHolder = (OrderParamValueHolder) m_orderType.getValue();
        final OrderParamValueHolder tifValueHolder = (OrderParamValueHolder) m_tif.getValue();

        // Editing an existing order needs a valid order type and a valid TIF.
        return m_orderType.isValidValue(orderTypeValueHolder) && m_tif.isValidValue(tifValueHolder);
    }

    @Override
    public boolean supportsFractionalSize() {
        // In cash mode fractional sizes are never reported, even when the rules, account and order
        // type allow them.
        return supportsFractionalSizeIgnoreCurrentMode() && !isCashQuantityMode();
    }

    private boolean supportsFractionalSizeIgnoreCurrentMode() {
        return OrderUtils.supportsFractionalSize(lastOrderRules(), account(), orderType(), secType());
    }

    /**
     * Builds a request for price lookups only. Account and order type checks are skipped, transmit
     * is false, and any failure yields null.
     */
    public final CreateOrderRequest createOrderRequestForAmount(String conid) {
        CreateOrderRequest orderRequestForAmount = null;
        try {
            orderRequestForAmount = createOrderRequest(conid, null, null, false, null, false, false);
        } catch (Exception e) {
            // ignored, null is returned
        }
        return orderRequestForAmount;
    }

    public orders.CreateOrderRequest createOrderRequest(final String conidEx,
                                                        final Long parentId,
                                                        final String orderRef,
                                                        final Boolean transmit,
                                                        final String allocId) throws InvalidDataException {
        // The public entry point always verifies both account and order type.
        return createOrderRequest(conidEx, parentId, orderRef, transmit, allocId, true, true);
    }

    public orders.CreateOrderRequest createOrderRequest(final String conidEx,
                                                        final Long parentId,
                                                        final String orderRef,
                                                        final Boolean transmit,
                                                        final String allocId,
                                                        boolean verifyAccount,
                                                        boolean verifyOrderType) throws InvalidDataException {
        // Order type and TIF are read first so that, when asked, validateOrderTypeAndTif rejects
        // them before anything else is built.
        final OrderType orderType = (OrderType) ((OrderParamValueHolder) m_orderType.getValue()).paramValue();
        final TimeInForce timeInForce = (TimeInForce) ((OrderParamValueHolder) m_tif.getValue()).paramValue();

        if (verifyOrderType) {
            validateOrderTypeAndTif(orderType, timeInForce);
        }

        final String validAccountId;
        // An explicit allocation id overrides the account field. Otherwise the account field is
        // used, or the global control account when no field exists, and the "select" hint is
        // rejected only when verifyAccount is set.
        if (allocId != null) {
            validAccountId = allocId;
        } else {
            final Account account = m_account != null
                    ? (Account) ((OrderParamValueHolder) m_account.getValue()).paramValue()
                    : Control.instance().account();
            if (Account.isSelectHint(account) && verifyAccount) {
                throw new InvalidDataException(L.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT));
            }
            validAccountId = account != null ? account.accountOrAllocId() : null;
        }
        // The TIF key is null when there is no TIF or no token.
        final String tifKey = timeInForce != null && timeInForce.token() != null
                ? timeInForce.token().key()
                : null;
        final Price limitPrice = (Price) ((OrderParamValueHolder) m_limitPrice.getValue()).paramValue();
        final Price stopPrice = (Price) ((OrderParamValueHolder) m_stopPrice.getValue()).paramValue();
        // Outside-RTH is sent only when three conditions hold: the order type allows it, the
        // market hours control is visible, and it is set outside regular hours.
        final Boolean outsideRth = orderType.allowsOutsideRTH() && m_marketHours.isVisible()
                && m_marketHours.isOutsideRTH();

        // Empty limit or stop prices are sent as null. The size comes from getOrderSize, and the
        // cash-mode flag is passed last.
        return new CreateOrderRequest(
                validAccountId,
                conidEx,
                side(),
                getOrderSize(),
                null,
                orderType.token().key(),
                limitPrice == null || PriceRule.isEmptyValue(limitPrice.value())
                        ? null
                        : limitPrice.value(),
                stopPrice == null || PriceRule.isEmptyValue(stopPrice.value())
                        ? null
                        : stopPrice.value(),
                null,
                null,
                null,
                tifKey,
                null,
                null,
                parentId,
                outsideRth,
                null,
                orderRef,
                null,
                transmit,
                null,
                null,
                null,
                null,
                isCashQuantityMode());
    }

    /**
     * Takes the size from whichever field is active, or 0.0 when that field has no holder, and
     * lets the last order data, if any, decide the final size from it.
     */
    public Double getOrderSize() {
        final OrderParamValueHolder orderSizeHolder = (OrderParamValueHolder) getActiveOrderSizeControl().getValue();
        double orderSize = orderSizeHolder != null
                ? (Double) orderSizeHolder.paramValue()
                : 0.0D;

        AbstractOrderData orderData = lastData();
        if (orderData != null) {
            return orderData.getOrderSize(orderSize);
        }
        return orderSize;
    }

    public Double getLimitPrice() {
        final Price limitPrice = (Price) ((OrderParamValueHolder) m_limitPrice.getValue()).paramValue();
        // Double.MAX_VALUE stands for "no limit price"; getStopPrice uses the same value.
        return limitPrice != null ? limitPrice.valueDouble() : Double.MAX_VALUE;
    }

    public Double getStopPrice() {
        final Price stopPrice = (Price) ((OrderParamValueHolder) m_stopPrice.getValue()).paramValue();
        return stopPrice != null ? stopPrice.valueDouble() : Double.MAX_VALUE;
    }

    public ImpactOrderParamQty getActiveOrderSizeControl() {
        // Amount is the active size control only for crypto in cash mode; for every other case
        // quantity is used, even in cash mode.
        return isCashQuantityMode() && SecType.isCrypto(secType()) ? m_amount : m_qty;
    }

    @Override
    public void checkLabels() {
        final boolean isLabelMode = isLabelMode();
        m_qty.setLabel(isLabelMode);
        m_amount.setLabel(isLabelMode);
        m_tif.setLabel(isLabelMode);
        // Market hours also become a label when editing an existing order, so they stay fixed
        // while other fields remain editable.
        m_marketHours.setLabel(isLabelMode || isEditMode());
        m_orderType.setLabel(isLabelMode);
        m_limitPrice.setLabel(isLabelMode);
        m_stopPrice.setLabel(isLabelMode);
    }

    @Override
    public OrderDataParcelable getParcelable(final OrderDataParcelable.ParcelableContext ctx) {
        AbstractOrderData data = lastData();
        final boolean dataAvailable = data != null && data.dataAvailable();
        final OrderParamValueHolder accountValueHolder = (OrderParamValueHolder) m_account.getValue();
        final Account account = accountValueHolder != null
                ? (Account) accountValueHolder.paramValue()
                : null;
        final OrderParamValueHolder orderTypeValueHolder = (OrderParamValueHolder) m_orderType.getValue();
        final OrderType orderType = orderTypeValueHolder != null
                ? (OrderType) orderTypeValueHolder.paramValue()
                : null;
        final OrderParamValueHolder tifValueHolder = (OrderParamValueHolder) m_tif.getValue();
        final TimeInForce tif = tifValueHolder != null
                ? (TimeInForce) tifValueHolder.paramValue()
                : null;
        final OrderPresets orderPresets = lastOrderPresets();
        final Boolean usePriceManagementAlgo = orderPresets != null
                ? orderPresets.usePriceManagementAlgo()
                : null;

        boolean outsideRTH = false;
        String modifiedBy = null;

        switch (ctx) {
            case TRANSMIT:
                modifiedBy = getActiveOrderSizeControl().getStringValue();
                outsideRTH = m_marketHours.isVisible() && m_marketHours.isOutsideRTH();
                break;
            case SAVE_STATE:
                modifiedBy = getActiveOrLastModifiedControl().getStringValue();
                outsideRTH = m_marketHours.isOutsideRTH();
                break;
            default:
                break;
        }

        final boolean isInCash = isCashQuantityMode();

        // Limit and stop are included only when the order type supports them. Status fields are
        // filled only when the last data is available, with empty strings or null otherwise.
        return isVisible()
                ? new OrderDataParcelable().account(account != null ? account.accountOrAllocId() : null)
                .action(Character.toString(side()))
                .limitPrice(isLimitPriceSupported() ? m_limitPrice.getStringValue() : null)
                .stopPrice(isStopPriceSupported() ? m_stopPrice.getStringValue() : null)
                .orderType(OrderType.isNull(orderType) ? null : orderType.token().key())
                .outsideRTH(Boolean.toString(outsideRTH))
                .quantity(modifiedBy)
                .statusBGColor(dataAvailable ? (String) data.getStatusBGColor() : null)
                .statusFGColor(dataAvailable ? (String) data.getStatusFGColor() : null)
                .tif(tif != null ? tif.token().key() : null)
                .orderStatus(dataAvailable ? (String) data.getOrderStatus() : "")
                .orderStatusDescription(dataAvailable ? (String) data.getOrderStatusDescription() : "")
                .parentOrderId(dataAvailable ? (String) data.getParentOrderId() : null)
                .orderId(dataAvailable ? data.orderId() : null)
                .attachOrderTypes(dataAvailable ? data.getAttachOrderTypes() : null)
                .isInCash(isInCash)
                .isActive(dataAvailable && data.isActive())
                .usePriceManagementAlgo(usePriceManagementAlgo != null ? usePriceManagementAlgo.toString() : null)
                .isEventTrading(dataAvailable && data.isEventTrading())
                : null;
    }

    /**
     * The size field the user edited last wins; with no recorded edit, the active field for the
     * current mode is used.
     */
    public final ImpactOrderParamQty getActiveOrLastModifiedControl() {
        BaseOrderEntryDataHolder.ControlType controlType = getLastModifiedQuantityControl();
        if (controlType == BaseOrderEntryDataHolder.ControlType.AMOUNT) {
            return m_amount;
        }
        if (controlType == BaseOrderEntryDataHolder.ControlType.QUANTITY) {
            return m_qty;
        }
        return getActiveOrderSizeControl();
    }

    /**
     * Opens the editor sheet for the given type, or retargets it if already shown. Nothing happens
     * without a FragmentActivity or while the activity is finishing.
     */
    @Override
    public void showOrderParameterEditorDialogIfNotShown(Oe2EditorType oe2EditorType) {
        final Activity activity = m_oeProvider.getActivity();
        if (!(activity instanceof FragmentActivity)) {
            return;
        }

        if (activity.isFinishing()) {
            S.err("ImpactOrderEntryDataHolder.showOrderParameterEditorDialogIfNotShown: failed activity is finishing");
            return;
        }

        final FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();

        // Account editing uses the separate account sheet, opened only when a default trade
        // account manager is present and preloaded with the selected and default accounts.
        if (BaseUtils.equals(oe2EditorType, Oe2EditorType.ACCOUNT)) {
            DefaultTradeAccountManager.instance().ifPresent(
                    tradeAccountManager -> {
                        final DefaultTradeAccountManager.DefaultTradeAccountData
                                defaultTradeAccountData = tradeAccountManager.getDefaultAccountData(Optional.of(orderRules()));

                        Oe2AccountBottomSheetDialogFragment.showIfNeeded(fm,
                            new Oe2AccountBottomSheetDialogFragment.DataHolder()
                                    .selectedAccount(Optional.ofNullable(account()))
                                    .defaultTradeAccount(Optional.ofNullable(defaultTradeAccountData.account()))
                                    .differentAccounts(defaultTradeAccountData.differentAccounts())
                                    .disablePrivacyMode(true)
                                    .allocationDisplayMode(ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT)
                                    .allowChangeDefaultAccount(true), m_accountChooserListener);
                    });
            return;
        }

        // An existing editor sheet under the shared tag is reused and switched to the requested
        // type. Otherwise a new sheet is added into the coordinator view, and its listener is
        // attached after the transaction is committed.
        final Fragment dialog = fm.findFragmentByTag("OrderEntryEditorBottomSheetDialog");

        if (dialog != null) {
            if (dialog instanceof Oe2EditorBottomSheetDialog) {
                ((Oe2EditorBottomSheetDialog) dialog).updateEditorType(oe2EditorType);
            }
        } else {
            final Oe2EditorBottomSheetDialog oe2EditorBottomSheetDialog = Oe2EditorBottomSheetDialog.newInstance(new Oe2EditorControlInfo(oe2EditorType));

            fm.beginTransaction()
                    .add(R.id.coordinator, oe2EditorBottomSheetDialog, "OrderEntryEditorBottomSheetDialog")
                    .commit();

            oe2EditorBottomSheetDialog.modifiedValueListener(m_editorModifiedListener);
        }
    }

    @Override
    public void requestNextEditor() {
        // The activity is cast to BaseActivity here, and the request is forwarded only when an
        // editor sheet is present.
        final FragmentManager fm = ((BaseActivity) m_oeProvider.getActivity()).getSupportFragmentManager();
        final Fragment dialog = fm.findFragmentByTag("OrderEntryEditorBottomSheetDialog");

        if (dialog instanceof Oe2EditorBottomSheetDialog) {
            ((Oe2EditorBottomSheetDialog) dialog).requestNextEditor();
        }
    }

    @Override
    public void valueChangeByField(Oe2EditorType oe2EditorType) {
        Oe2EditorBottomSheetDialog.valueChangedByField((FragmentActivity) m_oeProvider.getActivity(), oe2EditorType);
    }

    @Override
    public void enableEditor(boolean enable, Oe2EditorType oe2EditorType) {
        Activity activity = m_oeProvider.getActivity();
        // Enabling or disabling an editor is skipped when the activity is not a BaseActivity.
        if (activity instanceof BaseActivity) {
            Oe2EditorBottomSheetDialog.enableEditor((BaseActivity) activity, enable, oe2EditorType);
        }
    }

    @Override
    public boolean isOrderStatusMode() {
        return m_oeProvider.isOrderStatus();
    }

    @Override
    public boolean isLimitPriceSupported() {
        // Only the LIMIT token counts as supporting a limit price, and isLimitPriceRequired
        // applies the same test.
        final OrderParamValueHolder orderTypeHolder = (OrderParamValueHolder) m_orderType.getValue();
        final OrderType orderType = orderTypeHolder != null
                ? (OrderType) orderTypeHolder.paramValue()
                : null;


        return orderType != null && BaseUtils.equals(orderType.token(), OrderTypeToken.LIMIT);
    }

    @Override
    public boolean isLimitPriceRequired() {
        final OrderType orderType = orderType();

        return orderType != null && BaseUtils.equals(orderType.token(), OrderTypeToken.LIMIT);
    }

    @Override
    public boolean isStopPriceRequired() {
        final OrderType orderType = orderType();

        return orderType != null && BaseUtils.equals(orderType.token(), OrderTypeToken.STOP);
    }

    @Override
    public boolean isStopPriceSupported() {
        // Only the STOP token counts as supporting a stop price, and isStopPriceRequired applies
        // the same test.
        final OrderParamValueHolder orderTypeHolder = (OrderParamValueHolder) m_orderType.getValue();
        final OrderType orderType = orderTypeHolder != null
                ? (OrderType) orderTypeHolder.paramValue()
                : null;


        return orderType != null && BaseUtils.equals(orderType.token(), OrderTypeToken.STOP);
    }

    @Override
    public boolean orderTypeIsSupported() {
        final OrderType orderType = orderType();

        // A missing order type is treated as supported.
        return orderType == null || orderType.token().supported();
    }

    @Override
    public OrderType orderType() {
        final OrderParamValueHolder orderTypeHolder = (OrderParamValueHolder) m_orderType.getValue();

        return orderTypeHolder != null ? (OrderType) orderTypeHolder.paramValue() : null;
    }

    @Override
    public Account account() {
        final OrderParamValueHolder accountHolder = (OrderParamValueHolder) m_account.getValue();

        return accountHolder != null ? (Account) accountHolder.paramValue() : null;
    }

    @Override
    public Record record() {
        return m_oeProvider.getRecord();
    }

    @Override
    public Record getRecordOrSnapshot() {
        return m_oeProvider.getRecordOrSnapshot();
    }

    /**
     * Price for the amount, based on a fully verified order request. If verification fails, the
     * stack trace is printed and a null request is passed on.
     */
    @Override
    public Double calculatePriceForAmount() {
        Record record = m_oeProvider.getRecordOrSnapshot();
        orders.CreateOrderRequest request = null;
        try {
            request = createOrderRequest(record != null ? record.conidExch() : null, null, null, false, null);
        } catch (InvalidDataException e) {
            e.printStackTrace();
        }
        return FractionalSizeUtils.getPriceForAmount(record, request, orderRules());
    }

    @Override
    public void destroy() {
        // Every registered control is destroyed, including the status items that have no fields.
        for (final AOrderParamItem param : (Iterable<AOrderParamItem>) this) {
            ((ImpactBaseOrderParamItem) param).destroy();
        }
    }

    @Override
    public StringBuilder verifyFields() {
        // Adds account and size errors to the base errors, separated by newlines.
        final StringBuilder errors = super.verifyFields();

        // The account check applies only when the provider has no partition id. A missing account
        // always fails, and the global account fallback matters only for the "select" hint test.
        if (m_oeProvider.partitionId() == null) {
            final Account account = account();
            final Account effectiveAccount = account != null ? account : Control.instance().account();

            if (account == null || Account.isSelectHint(effectiveAccount)) {
                BaseUIUtil.addSeparatorIfNeeded(errors, "\n");
                errors.append(L.getString(R.string.YOU_MUST_SPECIFY_ACCOUNT));
            }
        }

        // Only the active size field is verified; the other size field's value is not checked.
        final String orderSizeError = getActiveOrderSizeControl().verify();

        if (orderSizeError != null) {
            BaseUIUtil.addSeparatorIfNeeded(errors, "\n");
            errors.append(orderSizeError);
        }

        return errors;
    }

    @Override
    public JSONObject createSecondaryOrderRulesRequestPresets(final OrderRulesType rulesType,
                                                              final boolean isPartitionCalculation) {
        // Builds the presets for a secondary rules request, but only when the current order type
        // is valid. Otherwise it logs and returns null.
        OrderType currentOrderType = orderType();
        if (m_orderType.isValidValue(new OrderParamValueHolder(currentOrderType))) {
            final Object currentQuantity = getValidValue(m_qty);
            final boolean isCashQuantityMode = isCashQuantityMode();

            // In cash mode the quantity value goes into the cash slot instead of the quantity
            // slot. Prices and TIF are sent only when valid, and outside-RTH only when market
            // hours is visible.
            return OrderPresets.createSecondaryOrderRulesRequest(
                    priceRule(),
                    rulesType,
                    isPartitionCalculation,
                    isCashQuantityMode ? null : currentQuantity,
                    isCashQuantityMode ? currentQuantity : null,
                    null,
                    currentOrderType.token().displayShortName(),
                    getValidValue(m_limitPrice),
                    getValidValue(m_stopPrice),
                    null,
                    null,
                    null,
                    m_tif.hasValidValue() ? ((TimeInForce) ((OrderParamValueHolder) m_tif.getValue()).paramValue()).token().key() : null,
                    m_marketHours.isVisible() && m_marketHours.isOutsideRTH(),
                    null,
                    null,
                    null, null);
        } else {
            S.err("Cannot request order rules as the order type is invalid");
        }
        return null;
    }

    @Override
    public OrderRulesResponse orderRules() {
        return lastOrderRules();
    }

    @Override
    public CryptoDisplayRule getCryptoDisplayRule() {
        // Non-crypto instruments, or no order type, give null; otherwise the rule is chosen by
        // order type token and side.
        return SecType.isCrypto(secType()) && orderType() != null ? CryptoDisplayRule.getByOrderTypeAndSide(orderType().token(), side()) : null;
    }

    @Override
    public TimeInForceToken getTifCode() {
        Object timeInForce = getValidValue(m_tif);
        return timeInForce != null ? ((TimeInForce) timeInForce).token() : null;
    }

    /**
     * Returns the control's raw value when it is valid, and null otherwise.
     */
    public final Object getValidValue(ImpactBaseOrderParamItem param) {
        return param.hasValidValue() ? ((OrderParamValueHolder) param.getValue()).paramValue() : null;
    }

    public void setOrderSize(final double orderSize) {
        // The size goes into whichever field is active for the current mode, as user input.
        getActiveOrderSizeControl().applyUserInput(new OrderParamValueHolder(orderSize));
    }

    @Override
    public void updatePositionForAccount(String updatedPosition) {
        // The position is stored on the quantity field before the sheet's quantity editor is
        // refreshed, so the editor reads the new value; updateMarketValueForAccount follows the
        // same order.
        m_qty.position(updatedPosition);
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) m_oeProvider.getActivity(), Oe2EditorType.QUANTITY);
    }

    @Override
    public void updateMarketValueForAccount(String updatedMarketValue) {
        m_qty.marketValue(updatedMarketValue);
        Oe2EditorBottomSheetDialog.updateEditor((FragmentActivity) m_oeProvider.getActivity(), Oe2EditorType.QUANTITY);
    }

    /**
     * With forced preview, both the background and progress texts read "preview order". Otherwise
     * the background reads buy or sell depending on whether the side is 'B', and the progress and
     * accessibility texts read "submitting".
     */
    public void setTransmitSliderText(TwsSlider transmitSlider) {
        boolean isBuy = 'B' == provider().side();
        final boolean forcePreview = forcePreview();

        int stringId = forcePreview
                ? R.string.PREVIEW_ORDER
                : isBuy
                ? R.string.SLIDE_TO_BUY
                : R.string.SLIDE_TO_SELL;
        transmitSlider.backgroundText(L.getString(stringId));

        if (!forcePreview) {
            stringId = R.string.SUBMITTING;
        }

        transmitSlider.progressText(L.getString(stringId));
        transmitSlider.accessibilityText(L.getString(stringId));

        setTransmitSliderBackground(transmitSlider);
    }

    /**
     * Restores the market hours value matching the old overnight state. It is written with
     * setValueSilently, as the computed crypto estimates are, rather than through applyUserInput.
     */
    public void revertOvernightTradingSwitchPosition(boolean oldOvernightState) {
        final MarketHours marketHours = oldOvernightState ? MarketHours.OVERNIGHT : MarketHours.REGULAR;

        m_marketHours.setValueSilently(new OrderParamValueHolder(marketHours));
    }

    @Override
    public AbstractOrderData.StatusRecordOrderData getOrderStatusData() {
        return m_lastOrderStatus;
    }

    @Override
    public boolean isClosePosition() {
        return m_closePosition;
    }

    @Override
    public boolean isCloseSide() {
        return m_closeSide;
    }

    @Override
    public String orderOrigin() {
        return m_orderOrigin;
    }

    @Override
    public IOrderEditProvider provider() {
        return m_oeProvider;
    }

    @Override
    public int sliderThumbBuyColorRes() {
        return m_sliderThumbBuyBackground;
    }

    @Override
    public int sliderThumbSellColorRes() {
        return m_sliderThumbSellBackground;
    }

    @Override
    public int sliderBgTextColorBuyRes() {
        return m_buyTextColor;
    }

    @Override
    public int sliderBgTextColorSellRes() {
        return m_sellTextColor;
    }

    /**
     * Buy and sell use the same gradient drawable for slider progress.
     */
    @Override
    public int sliderSellProgress() {
        return R.drawable.impact_order_entry_slider_gradient;
    }

    @Override
    public int sliderBuyProgress() {
        return R.drawable.impact_order_entry_slider_gradient;
    }
}
