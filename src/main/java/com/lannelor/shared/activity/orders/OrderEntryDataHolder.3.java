package com.lannelor.shared.activity.orders;

import account.Account;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.account.PendingAccountAdapter;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;

import contract.SecType;
import control.Control;
import control.Side;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import messages.tags.FixTags;

import orders.AbstractOrderData;
import orders.OrderRulesResponse;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForce;
import utils.S;

public class OrderEntryDataHolder extends BaseOrderEntryDataHolder implements IOrderEntryHolder,
        IManualOrderTimeAvailabilityProvider {

    // containers whose order is rearranged for crypto contracts
    public View m_limitPriceContainer, m_estimatedQuantityContainer,
            m_quantityContainer;

    public final OrderParamItemAccount m_account;

    public AccountDataSection m_accountDataSection;
    public final AtomicBoolean m_simpleViewCompatibilityState = new AtomicBoolean(true);

    public final IOrderEditProvider m_provider;

    public final OrderParamItemLabel m_action;
    public final OrderParamItemQty m_quantity;
    public final OrderParamItemEstimateQty m_estimatedQuantity;
    public final MainOrderTif m_tif;
    public final TifDropDown m_tifProfitTakerOrder;
    public final TifDropDown m_tifStopLossOrder;

    public final OrderTypeDropDown m_orderType;
    public final SimplifiedOrderType m_simplifiedOrderType;
    public final OrderParamItemLimitPrice m_limitPrice;
    public final OrderParamItemPriceCap m_priceCap;

    public final OrderParamItemTrailingAmount m_trailing;
    public final OrderParamItemTrailingAmountUnit m_trailAmountUnit;

    public final OrderParamItemPrice m_stopPrice;
    public final OrderParamItemPrice m_triggerPrice;

    public final View m_attachOrdersContainer;
    public final AttachOrdersButtonController m_attachOrdersButtonCtrl;
    public final AttachOrdersButtonController m_askIBotButtonCtrl;
    public final IBotRowController m_iBotRowCtrl;

    public final AttachOrderSwitchController m_profitTakerSwitchCtrl;
    public final AttachOrderSwitchController m_stopLossSwitchCtrl;

    public final DescriptionController m_attachOrderDescriptionCtrl;

    public final OrderParamItemLmtPriceOffset m_limitPriceOffset;

    public final OrderPreviewExpandHeader m_previewOrderHeader;

    public final AllocationMethodsDropDown m_allocationMethods;
    public final OrderParamItemPctChange m_allocationPctChange;

    public PresetApplied m_presetApplied;

    public final PendingAccountAdapter m_pendingAccountAdapter;

    public final OrderParamItemOrderTime m_manualOrderTime;
    public final TextView m_showMoreButton;

    public String m_clarification;

    public boolean simpleViewCompatibilityState() {
        return m_simpleViewCompatibilityState.get();
    }

    /**
     * Re-syncs the simplified mode and condition visibility right away, so a change to the flag
     * takes effect on screen immediately.
     */
    public void simpleViewCompatibilityState(boolean switchState) {
        m_simpleViewCompatibilityState.set(switchState);
        syncSimplifiedOrderEntryMode(SimplifiedModeState.UPDATE);
        OrderConditionsController controller = orderConditionsController();
        if (controller != null) {
            controller.checkVisibility();
        }
    }

    /**
     * A new order is always compatible with the simplified view. An existing one depends on its
     * data.
     */
    public boolean isSimplifiedViewCompatible() {
        return isNewOrder() || orderDataIsSimplifiedViewCompatible();
    }

    /**
     * An existing order can use the simplified view only if it is not done and has loaded data
     * that reports itself compatible. It must also have no child orders and no algo strategy.
     */
    public final boolean orderDataIsSimplifiedViewCompatible() {
        AbstractOrderData orderData = lastData();
        return !orderIsDone()
                && orderData != null
                && orderData.isSimplifiedViewCompatible()
                && !provider().hasChildOrders() && BaseUtils.isNull(orderData.algoStrategy());
    }

    public final boolean isAttachedOrderAllowed() {
        return !isCashQuantityMode() && !isSimplifiedOrderEntryView();
    }

    public boolean hasForcedEditableFields() {
        AbstractOrderData data = lastData();
        if (data != null && data.dataAvailable()) {
            List<Integer> tags = (List<Integer>) data.getForcedEditableFields();
            return tags != null && !tags.isEmpty();
        }
        return false;
    }

    /**
     * Returns true only if every given tag is in the forced editable list. An empty tags list
     * yields true when forced fields exist. No data, or an empty forced list, yields false.
     */
    public boolean hasSpecificForcedEditableFields(List<FixTags.FixTagDescription> tags) {
        AbstractOrderData data = lastData();
        if (data != null && data.dataAvailable()) {
            List<Integer> forcedTags = (List<Integer>) data.getForcedEditableFields();
            if (forcedTags != null && !forcedTags.isEmpty()) {
                for (FixTags.FixTagDescription desc : tags) {
                    if (!forcedTags.contains(desc.fixId())) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public Account account() {
        return m_account != null ? m_account.getValue() : null;
    }

    public Double getLimitPrice() {
        return m_limitPrice.getValue();
    }

    public Object getValidLimitPrice() {
        return m_limitPrice.currentValue();
    }

    public Double getLimitOffset() {
        return m_limitPriceOffset.getValue();
    }

    public Double getStopPrice() {
        return m_stopPrice.getValue();
    }

    public Object getValidStopPrice() {
        return m_stopPrice.currentValue();
    }

    public Object getValidTriggerPrice() {
        return m_triggerPrice.currentValue();
    }

    public Object getValidPriceCap() {
        return m_priceCap.currentValue();
    }

    public boolean attachedOderExpanded() {
        return m_attachOrdersButtonCtrl.isClicked();
    }

    public boolean iBotExpanded() {
        return m_askIBotButtonCtrl.isClicked();
    }

    public boolean previewOderExpanded() {
        return m_previewOrderHeader != null ?m_previewOrderHeader.expanded() : false;
    }

    public boolean previewOrderExpandedAndLoaded() {
        return previewOderExpanded() && m_previewOrderHeader.previewLoaded();
    }

    public void attachedOderExpanded(boolean value) {
        m_attachOrdersButtonCtrl.setValue(value);
    }

    public void iBotExpanded(boolean value) {
        if (showAskIbotSection()) {
            m_askIBotButtonCtrl.setValue(value);
            m_iBotRowCtrl.setContainerVisible(value);
        }
    }
    public final boolean showAskIbotSection() {
        return isAskIBotAllowed() && !isSimplifiedOrderEntryView();
    }

    public final String getPresetAppliedHidden() {
        return m_presetApplied.presetAppliedHidden();
    }

    @Override
    public void side(char side) {
        super.side(side);
        m_action.setValue(Side.get(side()).name());
        refreshEstimateAndValidateFracAndCashSetup();
    }

    /**
     * Changes between share and cash quantity. When both quantity and estimate exist, the value
     * carries across according to which control the user edited last. ESTIMATED and QUANTITY swap
     * roles, so the next toggle converts back the other way.
     */
    public void setCashQuantityMode(boolean isCashQuantity) {
        boolean cashQuantityMode = isCashQuantityMode();
        setQuantityCashMode(isCashQuantity);

        if (m_estimatedQuantity != null) {
            // Values are converted only on a real mode change. Setting the same mode again leaves
            // both fields untouched.
            if (cashQuantityMode != isCashQuantity) {
                Double qty = m_quantity.getValue();
                Double estiamtedQty = m_estimatedQuantity.getValue();
                if (qty != null && estiamtedQty != null) {
                    if (getLastModifiedQuantityControl() == ControlType.ESTIMATED) {
                        m_quantity.changeCashQuantityMode(isCashQuantityMode(),  m_estimatedQuantity.getValue());
                        setLastModifiedQuantityControl(ControlType.QUANTITY);
                    } else if (getLastModifiedQuantityControl() == ControlType.QUANTITY) {
                        m_estimatedQuantity.setValue(qty);
                        setLastModifiedQuantityControl(ControlType.ESTIMATED);
                    } else if (getLastModifiedQuantityControl() == ControlType.NOT_MODIFIED) {
                        m_estimatedQuantity.setValue(qty);
                        m_quantity.onEstimateQuantityChanged(m_estimatedQuantity.getValue());
                    }
                } else {
                    m_quantity.changeCashQuantityMode(isCashQuantityMode(), null);
                }
            }
        } else {
            m_quantity.changeCashQuantityMode(isCashQuantityMode(), null);
        }

        syncMarketDataUi();
        checkVisibility();
        checkAttachOrdContainerVisibility();
        OrderRulesResponse orderRules = provider().orderRules();

        // display warning if order is placed on cont which has magnifier
        if (isCashQuantityMode() &&  orderRules != null && orderRules.hasPriceMagnifier()) {
            IOrderEditProvider provider = provider();
            FractionalSizeUtils.displayCashQtyWarningIfNeeded(provider != null ? provider.getRecord().conidExchObj() : null,
                    provider != null ? provider.orderRules() : null,
                    provider != null ? provider.getActivity() : null);
        }
        m_attachOrderDescriptionCtrl.setCashQuantity(isCashQuantity,
                orderRules != null ? orderRules.tradingCurrency() : "");
        updateFractionsAd();
        updateCashQtyAd();
    }

    public final void checkAttachOrdContainerVisibility() {
        m_attachOrdersContainer.setVisibility(isAttachedOrderAllowed() ? View.VISIBLE : View.GONE);
        checkAttachOrderHeaderVisibility();
    }

    /**
     * Only switches that are both visible and checked count. Both together make a bracket.
     */
    public static com.lannelor.shared.activity.orders.AttachOrderType getAttachOrderType(
            AttachOrderSwitchController m_profitTakerSwitchCtrl,
            AttachOrderSwitchController m_stopLossSwitchCtrl) {
        Boolean isProfitChecked = m_profitTakerSwitchCtrl.isVisible() && m_profitTakerSwitchCtrl.isChecked();
        Boolean isLossChecked = m_stopLossSwitchCtrl.isVisible() && m_stopLossSwitchCtrl.isChecked();
        if (isProfitChecked && isLossChecked) {
            return com.lannelor.shared.activity.orders.AttachOrderType.BRACKET;
        } else if (isProfitChecked) {
            return com.lannelor.shared.activity.orders.AttachOrderType.PROFIT_TAKER;
        } else if (isLossChecked) {
            return com.lannelor.shared.activity.orders.AttachOrderType.STOP_LOSS;
        }
        return com.lannelor.shared.activity.orders.AttachOrderType.NONE;
    }



    /**
     * Assumes an account is selected. acc is dereferenced without a null check.
     */
    private void onAccountChanged() {
        Account acc = m_account.getValue();
        m_provider.showManualOrderTimeWarningDialog(acc);
        m_pendingAccountAdapter.notifyAccountChanged(acc);

        // The allocation method is applied only when the account defines one. Otherwise the
        // previous selection stays, and only visibility is rechecked.
        if (acc.allocationProperties() != null &&
                acc.allocationProperties().getAllocationMethod() != null) {
            m_allocationMethods.setValue(acc.allocationProperties().getAllocationMethod());
        }
        m_allocationMethods.checkVisibility();
        m_allocationPctChange.checkVisibility();

        m_manualOrderTime.checkVisibility();
        m_manualOrderTime.accountChanged(acc);

        if (m_accountDataSection != null) {
            m_accountDataSection.updateSelectedAccount(acc);
        }
        m_provider.notifyAccountChanged(acc);
        refreshEstimateAndValidateFracAndCashSetup();
    }


    /**
     * Dispatches value changes that need the previous value. Unknown sources are ignored, and the
     * casts match each control's value type.
     */
    public final void orderChangeWithPrevValue(Object src, Object oldValue, Object newValue) {
        if (m_tif == src) {
            onTifChanged((TimeInForce) oldValue, (TimeInForce) newValue);
        } else if (m_tifProfitTakerOrder == src || m_tifStopLossOrder == src ) {
            checkVisibility();
        } else if (m_trailing == src) {
            onTrailAmountChanged((Double) oldValue, (Double) newValue);
        } else if (m_trailAmountUnit == src) {
            onTrailUnitChanged((String) oldValue, (String) newValue);
        }
    }

    /**
     * The Ask IBot shortcut is shown only when the feature is allowed and the contract is not
     * crypto. The holder must also be in mode 1, and the config must enable it.
     */
    public boolean isAskIBotAllowed() {
        return Control.instance().allowedFeatures().allowIBotShortcuts() && !isCrypto()
                && mode() == 1 && Config.INSTANCE.askIbotInOrderEntry();
    }

    /**
     * For crypto contracts the quantity rows are moved to sit right after the limit price row. For
     * market orders, or when no order type is set, quantity comes before the estimated quantity.
     * For other order types the order is reversed. Other security types keep the layout unchanged.
     */
    public final void adjustLayoutForCrypto() {
        if (!SecType.isCrypto(secType())) {
            return;
        }
        ViewGroup parent = (ViewGroup) m_limitPriceContainer.getParent();
        // Both rows are removed before the limit price index is read, so the insert positions +1
        // and +2 count from the limit price row's final index.
        parent.removeView(m_quantityContainer);
        parent.removeView(m_estimatedQuantityContainer);

        int parentPosition = parent.indexOfChild(m_limitPriceContainer);
        side();
        OrderTypeToken type = orderTypeToken();
        if (OrderTypeToken.isNull(type) || type == OrderTypeToken.MARKET) {
            parent.addView(m_quantityContainer, parentPosition + 1);
            parent.addView(m_estimatedQuantityContainer, parentPosition + 2);
        } else {
            parent.addView(m_estimatedQuantityContainer,
                    parentPosition + 1);
            parent.addView(m_quantityContainer, parentPosition + 2);
        }
    }

    /**
     * Resolves an ordinal back to a SimplifiedModeState. An ordinal out of range does nothing.
     */
    public void switchSimplifiedOrderEntryMode(int switchMode) {
        for (SimplifiedModeState mode : SimplifiedModeState.values()) {
            if (mode.ordinal() == switchMode) {
                switchSimplifiedOrderEntryModeImpl(mode);
            }
        }
    }

    /**
     * A switch into the simplified view from an incompatible order goes through a confirmation
     * dialog. Switching out of the simplified view, or into it from a compatible order, applies at
     * once. Nothing happens unless the feature is allowed and user storage exists.
     */
    public final void switchSimplifiedOrderEntryMode(SimplifiedModeState switchMode) {
        IUserPersistentStorage storage = UserPersistentStorage.instance();
        if (Control.instance().allowedFeatures().allowSimplifiedOrderEntry() && storage != null) {
            boolean isAttachOrder = m_profitTakerSwitchCtrl.isChecked() || m_stopLossSwitchCtrl.isChecked();
            boolean isNotCompatible = !AbstractOrderData.OrderRulesData.isSimplifiedOrderModeCompatible(isAttachOrder,
                    getOrderType(), side(), ibalgoStrategy());
            if (isSimplifiedOrderEntryView() || !isNotCompatible) {
                switchSimplifiedOrderEntryModeImpl(switchMode);
            } else {
                // ask for confirmation before switching to the simplified view
                Bundle bundle = new Bundle();
                // The dialog gets the mode as its ordinal. switchSimplifiedOrderEntryMode(int)
                // maps it back, so reordering SimplifiedModeState changes which mode is restored.
                bundle.putInt("com.lannelor.activity.order.entry.switch.view", switchMode.ordinal());
                provider().getActivity().showDialog(166, bundle);
            }
        }
    }

    /**
     * Toggles the stored simplified-mode flag. When the view already matches the stored flag, the
     * flag is flipped. When they differ, the view is simplified only because the order was
     * incompatible. Compatibility is then reset to true, and the stored flag flips only for a
     * switch started outside the order entry.
     */
    public final void switchSimplifiedOrderEntryModeImpl(SimplifiedModeState switchMode) {
        IUserPersistentStorage storage = UserPersistentStorage.instance();
        boolean isSimpleOrder = isSimplifiedOrderEntryView();
        boolean storedSimpleMode = storage.simplifiedOrderEntryMode();

        // The view and the stored preference agree, so the switch is a plain flip of the user
        // preference.
        if (isSimpleOrder == storedSimpleMode) {
            storage.simplifiedOrderEntryMode(!storedSimpleMode);
        } else {
            m_simpleViewCompatibilityState.set(true);
            if (switchMode == SimplifiedModeState.SWITCH_OUTSIDE)
                storage.simplifiedOrderEntryMode(!storedSimpleMode);
        }
        syncSimplifiedOrderEntryModeAndRefreshUi(switchMode);
    }

    public final void syncSimplifiedOrderEntryModeAndRefreshUi(SimplifiedModeState switchMode) {
        syncSimplifiedOrderEntryMode(switchMode);
        m_attachOrderDescriptionCtrl.setSimplifiedView(isSimplifiedOrderEntryView());
        checkVisibility();
        checkLabels();
        refreshEstimateAndValidateFracAndCashSetup();
    }

    /**
     * Pushes the current simplified flag to every param item, then reconciles the two order type
     * controls. On a switch, the value and the changed-by-user flag are copied from the control
     * being left to the one being shown.
     */
    public final void syncSimplifiedOrderEntryMode(SimplifiedModeState switchMode) {
        boolean isSimplifiedOrderEntryView = isSimplifiedOrderEntryView();
        for (AOrderParamItem item : this) {
            item.simplifiedMode(isSimplifiedOrderEntryView);
        }

        IOrderEditProvider orderEditProvider = provider();

        m_showMoreButton.setText(isSimplifiedOrderEntryView ? R.string.SHOW_MORE_OPTIONS : R.string.SHOW_FEWER_OPTIONS);
        m_showMoreButton.setVisibility(isSimplifiedViewCompatible() ? View.VISIBLE : View.GONE);

        if (isSimplifiedOrderEntryView) {
            // Order type filtering is skipped during initial setup, when order rules may not yet
            // be loaded.
            if (switchMode != SimplifiedModeState.INIT_STAGE) {
                OrderRulesResponse orderRules = orderEditProvider.orderRules();
                List<OrderTypeToken> orderTypes = orderRules != null ? convertOrderTypes(orderRules.getOrderTypes(true)) : null;
                m_simplifiedOrderType.filter(m_orderType.filter());
                if (!S.isNull(orderTypes)) {
                    m_simplifiedOrderType.setData(orderTypes);
                }
            }
            if (switchMode.isSwitch()) {
                // The listener is paused so that copying the order type into the simplified
                // control does not fire a change callback. Any real change is handled below
                // through a posted onOrderTypeChanged.
                m_callback.stopListen();
                OrderType updatedOrderType = m_orderType.getValue();
                m_simplifiedOrderType.setValue(m_orderType.getValue());
                m_callback.startListen();
                if (!BaseUtils.equals(updatedOrderType, getOrderType())) {
                    postRunnable(() -> onOrderTypeChanged());
                }
                m_simplifiedOrderType.changedByUser(m_orderType.changedByUser());
            }
            // Algo order type modes are not offered in the simplified view, so the mode falls back
            // to basic. The limit price is reapplied under that mode.
            if (orderTypeDropDownMode().ibAlgo()) {
                orderTypeDropDownMode(BaseOrderEntryDataHolder.OrderTypeDropDownMode.BasicMode);
                m_limitPrice.applyValue(m_limitPrice.getValue());
            }
        } else {
            if (switchMode.isSwitch()) {
                m_orderType.setValue(m_simplifiedOrderType.getValue());
                m_orderType.changedByUser(m_simplifiedOrderType.changedByUser());
            }
            m_orderType.invalidate();
        }
        m_simplifiedOrderType.checkVisibility();
        m_orderType.checkVisibility();
        applyAskIbotVisibility();
        checkAttachOrdContainerVisibility();
        if (m_presetApplied != null) {
            m_presetApplied.resyncPresetAppliedLabelVisibility();
        }

        showOrHideAdditionalInfoViewOtherParameters(switchMode);
    }

    /**
     * The additional info view is refreshed only when the clarification text actually changes.
     * This includes a change to or from null.
     */
    public void updateClarification(String clarification) {
        if (!BaseUtils.equals(m_clarification, clarification)) {
            m_clarification = clarification;
            showOrHideAdditionalInfoViewOtherParameters(SimplifiedModeState.UPDATE);
        }
    }

    public enum SimplifiedModeState {
        INIT_STAGE,
        SWITCH_OUTSIDE,
        SWITCH_INTERNAL,
        UPDATE;

        /**
         * INIT_STAGE and UPDATE refresh the state without copying values between the two order
         * type controls.
         */
        public boolean isSwitch() {
            return  this == SWITCH_OUTSIDE  || this == SWITCH_INTERNAL;
        }
    }
}
