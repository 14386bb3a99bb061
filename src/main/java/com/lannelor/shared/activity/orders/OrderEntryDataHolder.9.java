package com.lannelor.shared.activity.orders;

import account.AccountAnnotateData;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.Suppressible;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;
import com.google.android.material.appbar.AppBarLayout;
import control.Control;
import control.Price;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import orders.AbstractOrderData;
import orders.AttachOrderDisplayStatus;
import orders.AttachStopType;
import orders.OrderPresets;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderType;
import orders.OrderTypeToken;
import utils.S;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class OrderEntryDataHolder extends BaseOrderEntryDataHolder implements IOrderEntryHolder, IManualOrderTimeAvailabilityProvider {

    public final static String N_A = L.getString(R.string.N_A);
    public final static OrderTypeToken PROFIT_TAKER_ORDER_TYPE = OrderTypeToken.LIMIT;
    public final OrderParamItemQty m_quantity;
    public final OrderParamItemEstimateQty m_estimatedQuantity;
    public final OvernightTradingSwitch m_overnightTradingSwitch;
    public final OrderTypeDropDown m_orderType;
    public final SimplifiedOrderType m_simplifiedOrderType;

    public void scrollDown() {
        final NestedScrollView scroll = scroll();
        final View child = scroll.getChildAt(0);
        if (child != null) {
            final int childHeight = child.getHeight() + scroll.getPaddingTop() + scroll.getPaddingBottom();
            final int height = scroll.getHeight();
            // Scrolling is needed only when the content plus padding is taller than the viewport.
            // Listening is paused so that collapsing the price panel and scrolling don't fire
            // change callbacks.
            if (childHeight > height) {
                m_callback.stopListen();
                m_pricePanelHolder.setExpanded(false);
                scroll.fullScroll(View.FOCUS_DOWN);
                m_callback.startListen();
            }
        }
    }

    public final Map m_dominantPriceMap = new HashMap();
    public int m_buyBluePrimary;
    public int m_buyBlueBackground;
    public int m_sellRedPrimary;
    public int m_sellRedBackground;
    public AppBarLayout m_pricePanelHolder;
    public AccountDataSection m_accountDataSection;

    public void applyAskIbotVisibility() {
        boolean visible = showAskIbotSection();
        // The ask button and the bot row are mutually exclusive: once the button is clicked the
        // row replaces it, and both hide when the section is not shown.
        m_askIBotButtonCtrl.setContainerVisible(visible && !m_askIBotButtonCtrl.isClicked());
        m_iBotRowCtrl.setContainerVisible(visible && m_askIBotButtonCtrl.isClicked());
        m_orderType.syncBotSection();
    }

    @Override
    public void updatePositionForAccount(String orderAccountId) {
        m_quantity.updatePositionInDropdown(orderAccountId);
        updateAccountDataPosition(orderAccountId);
    }

    @Override
    public void updateMarketValueForAccount(String orderAccountId) {
    }

    public final void updateAccountDataPosition(String orderAccountId) {
        if (m_accountDataSection != null) {
            m_accountDataSection.updatePosition(orderAccountId, this);
        }
    }

    public void updateBuyingPowerAvailableFundsForAccount(OrderAccountRelatedData orderAccountRelatedData) {
        if (m_accountDataSection != null) {
            final IOrderEditProvider oep = provider();
            m_accountDataSection.updateBuyingPowerAvailableFunds(orderAccountRelatedData, oep != null ? oep.getRecord() : null);
            updateFractionsAd();
        }
    }

    public void updateFundsOnHoldForAccount(String orderAccountId, AccountAnnotateData accountAnnotateData) {
        if (m_accountDataSection != null) {
            m_accountDataSection.updateFundsOnHold(orderAccountId, accountAnnotateData);
        }
    }

    public void setDominantPrice(double price) {
        final OrderTypeToken orderTypeToken = orderTypeToken();
        // The map is keyed by order type token; types with no dominant price editor are skipped
        // silently.
        final OrderParamItemPrice dominantItem = orderTypeToken != null ? (OrderParamItemPrice) m_dominantPriceMap.get(orderTypeToken) : null;
        if (dominantItem != null) {
            dominantItem.setValue(price);
            // The value is marked as user-changed so later automatic price refreshes don't
            // overwrite it.
            dominantItem.changedByUser(true);
            dominantItem.invalidate();
        }
    }


    @Override
    public int sliderBgTextColorBuyRes() {
        return m_buyBluePrimary;
    }

    @Override
    public int sliderBgTextColorSellRes() {
        return m_sellRedPrimary;
    }

    @Override
    public int sliderThumbBuyColorRes() {
        return m_buyBlueBackground;
    }

    @Override
    public int sliderThumbSellColorRes() {
        return m_sellRedBackground;
    }

    @Override
    public int sliderSellProgress() {
        return R.drawable.sell_progress_gradient;
    }

    @Override
    public int sliderBuyProgress() {
        return R.drawable.buy_progress_gradient;
    }

    public final AtomicBoolean m_simpleViewCompatibilityState = new AtomicBoolean(Boolean.TRUE);

    public void saveFocusedEditorValue(boolean requestFocusToHiddenView) {
        for (AOrderParamItem item : this) {
            if (item instanceof OrderParamItemWheelEditor) {
                OrderParamItemWheelEditor editor = (OrderParamItemWheelEditor) item;
                final EditText textEditable = editor.inlineTextEditor();
                if (textEditable != null) {
                    boolean hasFocus = textEditable.hasFocus();
                    // Only the focused inline editor can hold text not yet applied, so its text is
                    // committed before focus moves to the hidden view.
                    if (hasFocus) {
                        final String text = textEditable.getText().toString();
                        editor.applyValue(text);
                        final OrderParamUiHolder uiHolder = item.uiHolder();
                        if (requestFocusToHiddenView && uiHolder != null) {
                            uiHolder.requestFocusToHiddenView();
                        }
                    }
                }
            }
        }
    }

    public void markPriceCapAsChangedByUser() {
        m_priceCap.changedByUser(true);
        m_priceCap.invalidate();
    }

    public void switchCashQuantityMode() {
        setCashQuantityMode(!isCashQuantityMode());
        m_quantity.changedByUser(true);
        collapsePreview();
    }

    public boolean isFractionalQuantity() {
        boolean isCashQuantityMode = isCashQuantityMode();
        if (!isCashQuantityMode) {
            final Double value = (Double) m_quantity.getValue();
            // A quantity counts as fractional only in share mode with a non-integral value, e.g.
            // 2.5 is fractional and 3.0 is not; in cash mode the amount is money, so it is never
            // treated as fractional.
            if (value != null && Math.floor(value) != value) {
                return true;
            }
        }
        return false;
    }

    public void syncMarketDataUi() {
        boolean cryptocurrency = isCrypto();
        if (cryptocurrency) {
            refreshCryptoQtyOrEstimate(false);
        } else {
            m_quantity.syncMidpointPreferred();
        }
        updateFractionsAd();
        updateCashQtyAd();
    }

    public final void refreshCryptoQtyOrEstimate(boolean updatePrice) {
        boolean cryptocurrency = isCrypto();
        if (cryptocurrency) {
            if (m_estimatedQuantity != null) {
                // Whichever crypto field the user edited last drives the other: an edited estimate
                // recomputes the quantity, otherwise the quantity (or untouched state) recomputes
                // the estimate.
                if (getLastModifiedQuantityControl() == ControlType.ESTIMATED) {
                    m_quantity.onEstimateQuantityChanged((Double) m_estimatedQuantity.getValue());
                } else if (getLastModifiedQuantityControl() == ControlType.QUANTITY || getLastModifiedQuantityControl() == ControlType.NOT_MODIFIED) {
                    m_estimatedQuantity.refreshEstimate((Double) m_quantity.getValue(), updatePrice);
                }
            }
        }
    }

    public String getQuantityEstimateForDisplay(OrderRulesResponse orderRules, boolean displayAmountForOrderPrice, boolean compact) {
        return OrderUtils.getQuantityEstimateForDisplay(orderRules, calculatePriceForAmount(), N_A, isCashQuantityMode(), supportsFractionalSize(), (Double) m_quantity.getValue(), displayAmountForOrderPrice, compact, secType());
    }

    public boolean supportsFractionalSize() {
        return m_quantity.supportsFractionalSizeIgnoreCurrentMode();
    }

    public void confirmUserInput() {
        m_quantity.hiddenFocusRequester().requestFocus();
    }

    public final IOrderEditProvider m_provider;
    public PresetApplied m_presetApplied;
    public final OrderParamItemPriceCap m_priceCap;
    public final OrderParamItemLimitPrice m_limitPrice;
    public final AttachOrdersButtonController m_attachOrdersButtonCtrl;
    public final AttachOrdersButtonController m_askIBotButtonCtrl;
    public final IBotRowController m_iBotRowCtrl;
    public final AttachOrderSwitchController m_profitTakerSwitchCtrl;
    public final AttachOrderSwitchController m_stopLossSwitchCtrl;
    public final OrderParamItemPrice m_profitTakerLmtPrice;
    public final OrderParamItemPrice m_stopLossStpPrice;
    public final OrderParamItemDropDown m_stopLossType;
    public final OrderEntryIntroWrapper m_orderEntryIntroWrapper;


    public void applyPositionValue(double value) {
        if (m_quantity.isEditable()) {
            final boolean cryptocurrency = isCrypto();
            if (cryptocurrency) {
                // For crypto in cash mode the position value goes into the estimated-quantity
                // field, so the cash amount the user entered stays in place.
                if (isCashQuantityMode()) {
                    if (m_estimatedQuantity != null) {
                        m_estimatedQuantity.applyValue(value);
                    }

                } else {
                    m_quantity.applyValue(value);
                }
            } else {
                // Non-crypto positions are share counts, so cash mode is left first;
                // switchCashQuantityMode also marks the quantity as user-changed and collapses the
                // preview.
                if (isCashQuantityMode()) {
                    switchCashQuantityMode();
                }
                m_quantity.applyValue(value);
            }
        }
    }

    @Override
    public void setOrderType(OrderType type, boolean internal) {
        // In IB algo mode the requested type is ignored and the mode is forced to the market
        // variant; the limit price is re-synced so its label matches that mode.
        if (orderTypeDropDownMode().ibAlgo()) {
            orderTypeDropDownMode(OrderTypeDropDownMode.IbAlgoModeMarket);
            m_limitPrice.changedByUser(true);
            m_limitPrice.syncLabelAndEditor();
        } else {
            // Only a change from outside marks the limit price as user-changed, so internal type
            // switches don't pin a value the user never entered.
            if (!internal) {
                m_limitPrice.changedByUser(true);
            }
            final List<OrderType> orderTypes = m_orderType.data();
            // The instance from the dropdown's own list is used rather than the argument, so the
            // selected value is the object held in the list; a type not in the list is logged and
            // ignored, and no change callback fires.
            final int index = orderTypes.lastIndexOf(type);
            if (index < 0) {
                S.err(String.format("OrderEntryDataHolder.setOrderType=\"%s\" failed since is outside of %s", type, orderTypes));
                return;
            }
            final OrderType proposedType = orderTypes.get(index);
            if (isSimplifiedOrderEntryView()) {
                m_simplifiedOrderType.setValue(proposedType);
            } else {
                m_orderType.setValue(proposedType);
                m_orderType.changedByUser(true);
                m_orderType.openLearnMoreDialogIfNeeded(getOrderType());
            }
        }

        // Fires in both branches, including algo mode, so listeners always see the type that
        // results.
        m_callback.onValueChanged(m_orderType, getOrderType());
    }

    public void applyExitStrategyPrices(final Double profitTakerPrice, final Double stopLossPrice) {
        boolean updateOrderEntryMode = false;
        // Attach orders are turned on only when at least one exit price is given; each leg is then
        // applied only if its own price is non-null.
        if (!Price.isNull(profitTakerPrice) || !Price.isNull(stopLossPrice)) {
            applyExitStrategyPrice(true, m_profitTakerSwitchCtrl, m_profitTakerLmtPrice, profitTakerPrice);
            applyExitStrategyPrice(false, m_stopLossSwitchCtrl, m_stopLossStpPrice, stopLossPrice);
            updateOrderEntryMode = true;
        }
        // Prefilled exit orders are not compatible with the simplified view, so the compatibility
        // flag is cleared and the simplified mode is re-synced.
        if (updateOrderEntryMode && Control.instance().allowedFeatures().allowSimplifiedOrderEntry() && isSimplifiedOrderEntryView()) {
            m_simpleViewCompatibilityState.set(Boolean.FALSE);
            syncSimplifiedOrderEntryMode(SimplifiedModeState.UPDATE);
        }
        m_provider.checkButtons();
    }

    public final void applyExitStrategyPrice(final boolean profitTaker, final AttachOrderSwitchController orderSwitchCtrl, final OrderParamItemPrice priceCtrl, final Double price) {
        if (!Price.isNull(price)) {
            m_attachOrdersButtonCtrl.setValue(Boolean.TRUE);
            m_attachOrdersButtonCtrl.changedByUser(true);

            // Profit taker legs are always limit orders and stop loss legs are plain stop orders;
            // the stop type dropdown below is set to match.
            orderSwitchCtrl.setValue(AttachOrderDisplayStatus.createStatus(profitTaker ? PROFIT_TAKER_ORDER_TYPE : AttachStopType.STOP.orderTypeToken()));
            orderSwitchCtrl.changedByUser(true);

            priceCtrl.setPriceValue(price);
            priceCtrl.changedByUser(true);

            if (!profitTaker) {
                m_stopLossType.setValue(AttachStopType.STOP);
                m_stopLossType.changedByUser(true);
            }
        }
    }

    public void setOrderSize(double quantity) {
        m_quantity.changedByUser(true);
        m_quantity.applyValue(quantity);
    }

    public void revertOvernightTradingSwitchPosition(final boolean oldState) {
        m_overnightTradingSwitch.guardedUpdate(oldState);
    }

    @Override
    public void updateConditionIntros(boolean visibility) {
        super.updateConditionIntros(visibility);
        m_orderEntryIntroWrapper.updateConditions(visibility);
    }

    @Override
    public void updateOcaIntros(boolean visibility) {
        super.updateOcaIntros(visibility);
        m_orderEntryIntroWrapper.updateOca(visibility);
    }


    public OrderParamItemLimitPrice getLimitPriceEditor() {
        return m_limitPrice;
    }

    public PresetApplied getPresetAppliedLabel() {
        return m_presetApplied;
    }

    public enum AttachedOrderSectionLoadingMode {
        ON_ATTACHED_ORDER_TYPE_CHANGE, ON_PRESET_LOADING
    }

    public enum SimplifiedModeState {
        INIT_STAGE, SWITCH_OUTSIDE, SWITCH_INTERNAL, UPDATE;

        public boolean isSwitch() {
            return this == SWITCH_OUTSIDE || this == SWITCH_INTERNAL;
        }
    }

    public OrderParamItemQty getQuantityEditor() {
        return m_quantity;
    }

    @Override
    public IOrderEditProvider provider() {
        return m_provider;
    }


    public static class PresetApplied {
        public static final String TRUE_STR = Boolean.TRUE.toString();
        public static final String FALSE_STR = Boolean.FALSE.toString();

        public final View m_presetApplied;
        public final View m_presetAppliedError;
        public final TextView m_presetAppliedErrorLabel;
        public final TextView m_presetAppliedLabel;
        public final View m_presetAppliedDeprioritised;
        public final TextView m_presetAppliedDeprioritisedLabel;
        public String m_presetAppliedHidden;
        public final AtomicBoolean m_visible = new AtomicBoolean(Boolean.TRUE);
        public final IOrderEditProvider m_provider;
        public final OrderEntryDataHolder m_holder;

        public PresetApplied(final IOrderEditProvider provider, final OrderEntryDataHolder holder) {
            m_provider = provider;
            m_holder = holder;
            m_presetApplied = provider.findViewById(R.id.preset_applied);
            m_presetAppliedLabel = m_presetApplied.findViewById(R.id.preset_applied_label);
            m_presetAppliedDeprioritised = provider.findViewById(R.id.preset_applied_deprioritised);
            m_presetAppliedDeprioritisedLabel = m_presetAppliedDeprioritised.findViewById(R.id.preset_applied_deprioritised_label);
            m_presetAppliedError = provider.findViewById(R.id.preset_applied_error);
            m_presetAppliedErrorLabel = m_presetAppliedError.findViewById(R.id.preset_applied_error_label);

            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    provider.showPresetInfo();
                }
            };
            m_presetApplied.setOnClickListener(listener);
            m_presetAppliedError.setOnClickListener(listener);
        }

        public void onValueChanged(final boolean changedByUser) {
            // Only the first user edit after a preset was shown hides it: FALSE_STR means
            // "visible, not yet dismissed", and flipping to TRUE_STR makes later edits no-ops.
            if (changedByUser && Boolean.FALSE.toString().equals(m_presetAppliedHidden)) {
                m_presetAppliedHidden = Boolean.TRUE.toString();
                hidePresetApplied();
            }
        }

        public void updateFromOrderRules(final OrderRulesResponse orderRules) {
            boolean visible = false;
            // Resetting to null first means a response without presets, or with invalid fields or
            // a blank preset, leaves the hidden state unknown rather than carrying over the
            // previous order's value.
            m_presetAppliedHidden = null;
            final OrderPresets orderPresets = orderRules.orderPresets();
            if (orderPresets != null) {
                final Set invalidFields = orderPresets.invalidFields();
                final Boolean isBlankPreset = orderPresets.isBlankPreset();
                S.debug("updateFromOrderRules() invalidFields=" + invalidFields + "; isBlankPreset=" + isBlankPreset);
                // The label is shown only when every preset field was accepted and the preset is
                // explicitly non-blank; a null isBlankPreset counts as blank and keeps it hidden.
                if ((invalidFields == null || invalidFields.isEmpty()) && (isBlankPreset != null && !isBlankPreset)) {
                    m_presetAppliedHidden = FALSE_STR;
                    visible = true;
                }
                final String presetsName = orderPresets.presetsName();
                // With delayed data the preset is reported as partially applied through the error
                // row, and resyncPresetAppliedLabelVisibility also keeps the normal label hidden,
                // so only one of the two messages shows.
                if (m_provider.isDataDelayed()) {
                    String delayedMsg;
                    if (BaseUtils.isNotNull(presetsName)) {
                        delayedMsg = L.getString(R.string.PRESET_X_PARTIALLY_APPLIED, presetsName);
                    } else {
                        delayedMsg = L.getString(R.string.ORDER_PRESETS_PARTIALLY_APPLIED);
                    }
                    m_presetAppliedErrorLabel.setText(delayedMsg);
                } else if (BaseUtils.isNotNull(presetsName)) {
                    final String nonDelayedMsg = L.getString(R.string.PRESET_X_APPLIED, presetsName);
                    m_presetAppliedLabel.setText(nonDelayedMsg);
                    m_presetAppliedDeprioritisedLabel.setText(nonDelayedMsg);
                }
                setPresetAppliedErrorVisibility(m_provider.isDataDelayed());
            } else {
                setPresetAppliedErrorVisibility(false);
            }
            setPresetAppliedLabelVisibility(visible);
        }

        public final void setPresetAppliedErrorVisibility(boolean visible) {
            BaseUIUtil.visibleOrGone(m_presetAppliedError, visible);
        }

        public void updateFromAbstractData(final AbstractOrderData data, final OrderRulesType orderRulesType) {
            if (data != null) {
                if (!data.isActive()) {
                    Object presetsLoaded = data.isPresetsLoaded();
                    // A price cap change always treats the preset label as hidden, whatever the
                    // order data stored.
                    String presetAppliedHidden = orderRulesType == OrderRulesType.PRICE_CAP_CHANGE ? TRUE_STR : (String) data.getPresetAppliedHidden();
                    S.debug("updateFromAbstractData() presetsLoaded=" + presetsLoaded + "; presetAppliedHidden=" + presetAppliedHidden + "; m_presetAppliedHidden=" + m_presetAppliedHidden);
                    // A null presetsLoaded is handled like "true", so data that never recorded the
                    // flag still restores the stored hidden state.
                    if (presetsLoaded == null || BaseUtils.equals(TRUE_STR, presetsLoaded)) {
                        if (presetAppliedHidden != null) {
                            // The label was shown in this session but the stored data says hidden,
                            // so the stored state wins and the label goes away.
                            if (FALSE_STR.equals(m_presetAppliedHidden) && TRUE_STR.equals(presetAppliedHidden)) {
                                setPresetAppliedLabelVisibility(false);
                            } else {
                                if (TRUE_STR.equals(m_presetAppliedHidden)) {
                                    hidePresetApplied();
                                } else {
                                    setPresetAppliedLabelVisibility(true);
                                }
                            }
                            // The stored value becomes the current state only after the visibility
                            // decision above, because that decision compares the old and new
                            // values.
                            m_presetAppliedHidden = presetAppliedHidden;
                        } else if (m_presetAppliedHidden == null) {
                            setPresetAppliedLabelVisibility(false);
                        }
                    } else {
                        setPresetAppliedLabelVisibility(false);
                    }
                } else {
                    setPresetAppliedLabelVisibility(false);
                    setPresetAppliedErrorVisibility(false);
                }
            } else {
                setPresetAppliedLabelVisibility(false);
            }
        }

        public final void hidePresetApplied() {
            setPresetAppliedLabelVisibility(false);
        }

        public final void setPresetAppliedLabelVisibility(boolean visible) {
            m_visible.set(visible);
            resyncPresetAppliedLabelVisibility();
        }

        public final void resyncPresetAppliedLabelVisibility() {
            // The requested visibility in m_visible is combined with view mode and data delay on
            // every call, so this can be re-run when either of those changes without losing the
            // requested state.
            boolean visible = !m_holder.isSimplifiedOrderEntryView() && m_visible.get() && !m_provider.isDataDelayed();
            // Exactly one of the two label variants can be visible: the deprioritised one replaces
            // the normal one when suppressible dialog 125 is hidden, and the other is always
            // forced to GONE.
            if (Suppressible.getDialogHidden(125)) {
                BaseUIUtil.visibleOrGone(m_presetAppliedDeprioritised, visible);
                m_presetApplied.setVisibility(View.GONE);
            } else {
                BaseUIUtil.visibleOrGone(m_presetApplied, visible);
                m_presetAppliedDeprioritised.setVisibility(View.GONE);
            }
        }

        public String presetAppliedHidden() {
            return m_presetAppliedHidden;
        }
    }

}
