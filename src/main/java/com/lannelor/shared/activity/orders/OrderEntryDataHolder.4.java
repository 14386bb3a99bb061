package com.lannelor.shared.activity.orders;

import account.Account;
import account.AllocationDetailsHolder;
import account.AllocationMethods;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.orders.orderconditions.OrderConditionDetails;
import com.lannelor.activity.orders.orderconditions.OrderConditionsMessage;
import com.lannelor.shared.R;
import com.lannelor.shared.activity.account.PendingAccountAdapter;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.connection.util.BaseUtils;
import com.google.gson.GsonBuilder;

import contract.SecType;
import control.Control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import lang.CL;

import orders.AbstractOrderData;
import orders.DecisionMakersDataManager;
import orders.OrderRulesResponse;
import orders.OrderRulesType;
import orders.OrderType;
import orders.OrderTypeToken;
import orders.TimeInForce;
import orders.TimeInForceToken;
import utils.ArrayUtils;
import utils.ICriteria;
import utils.S;

public class OrderEntryDataHolder extends BaseOrderEntryDataHolder implements IOrderEntryHolder, IManualOrderTimeAvailabilityProvider {

    public final AtomicBoolean m_simpleViewCompatibilityState = new AtomicBoolean(true);
    public final IOrderEditProvider m_provider;

    public final OrderTypeDropDown m_orderType;
    public final SimplifiedOrderType m_simplifiedOrderType;

    public final IBotRowController m_iBotRowCtrl;

    public final AttachOrderSwitchController m_profitTakerSwitchCtrl;
    public final AttachOrderSwitchController m_stopLossSwitchCtrl;

    public final OrderParamItemPrice m_profitTakerLmtPrice;

    public final OrderParamItemPrice m_stopLossStpPrice;

    public final OrderParamItemPrice m_stopLossLmtPrice;

    public final OrderParamItemAccount m_account;
    public final ArrayList<AOrderParamItem> m_mainRows;
    public final OrderParamDecisionMakers m_decisionMaker;
    public final OrderParamItemQty m_quantity;
    public final OrderParamItemEstimateQty m_estimatedQuantity;
    public final MainOrderTif m_tif;
    public final TifDropDown m_tifProfitTakerOrder;
    public final TifDropDown m_tifStopLossOrder;

    public final OrderParamItemLmtPriceOffset m_limitPriceOffset;
    public final AllocationMethodsDropDown m_allocationMethods;
    public final OrderParamItemPctChange m_allocationPctChange;
    public final OrderParamItemDropDown m_optAccount;
    public final OrderParamItemLimitPrice m_limitPrice;
    public final OrderParamItemPriceCap m_priceCap;
    public final OrderParamItemTrailingAmount m_trailing;
    public final OrderParamItemPrice m_stopPrice;

    public final OrderParamItemPrice m_triggerPrice;
    public final OrderParamItemPrice m_relOffset;
    public final OrderParamItemDisplaySize m_displaySize;

    public final OrderParamItemLabel m_statusBar;
    public final OrderParamItemLabel m_action;

    public PresetApplied m_presetApplied;

    public final AlgoAttributes m_algoAttributes;
    public final PendingAccountAdapter m_pendingAccountAdapter;
    public final OrderParamItemOrderTime m_manualOrderTime;

    public AccountDataSection m_accountDataSection;

    public final View m_additionalInfoViewOtherParametersContainer;
    public final TextView m_additionalInfoViewOtherParamsText;

    public String m_clarification;

    /**
     * Recomputes whether the current order can be shown in simplified view. When the user has not
     * chosen simplified mode the flag is reset to true, so a later switch starts from a compatible
     * state; with no order data yet the previous flag is kept.
     */
    public void syncSimplifiedOrderEntryMode() {
        IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
        // Nothing changes when the feature is off or no user storage exists.
        if (!Control.instance().allowedFeatures().allowSimplifiedOrderEntry() || userPersistentStorage == null) {
            return;
        }

        if (!userPersistentStorage.simplifiedOrderEntryMode()) {
            m_simpleViewCompatibilityState.set(true);
        } else if (lastData() != null) {
            m_simpleViewCompatibilityState.set(orderDataIsSimplifiedViewCompatible());
        }

        syncSimplifiedOrderEntryMode(SimplifiedModeState.UPDATE);
    }

    /**
     * In simplified view the simplified selector wins. For an IB algo selection the synthetic algo
     * entry is mapped to the real working type: MARKET in algo-market mode, LIMIT otherwise,
     * looked up in the last order rules.
     */
    public OrderType getOrderType() {
        if (isSimplifiedOrderEntryView() && m_simplifiedOrderType != null) {
            return m_simplifiedOrderType.getValue();
        }

        final OrderType value = m_orderType != null ? m_orderType.getValue() : null;

        final OrderRulesResponse lastOrderRules = lastOrderRules();
        if (lastOrderRules != null && value != null && value.token().type().isIbAlgo()) {
            return OrderUtils.findOrderType(lastOrderRules.getOrderTypes(true),
                    orderTypeDropDownMode().isAlgoMarket() ? OrderTypeToken.MARKET : OrderTypeToken.LIMIT
            );
        }

        return value;
    }

    /**
     * Returns the algo key only when the main selector holds an IB algo entry, otherwise null.
     */
    public String ibalgoStrategy() {
        final OrderType type = m_orderType != null ? m_orderType.getValue() : null;
        return type != null && type.token().type().isIbAlgo() ? type.token().key() : null;
    }

    /**
     * Returns true if main order is an ibalgo (with strategy != null), is NOT new and its working order type is Market
     *
     * @return true if working ibalgo order as Market
     */
    public boolean ibAlgoMarketWorkingOrder() {
        return BaseUtils.isNotNull(ibalgoStrategy())
                && !isNewOrder()
                && BaseUtils.equals(workingOrderOrderType(), OrderTypeToken.MARKET);
    }

    /**
     * Returns true if told to display order simplified view and order data allows this view.
     *
     * @return true if display simplified view
     */
    @Override
    public boolean isSimplifiedOrderEntryView() {
        IUserPersistentStorage userPersistentStorage = UserPersistentStorage.instance();
        return Control.instance().allowedFeatures().allowSimplifiedOrderEntry()
                && userPersistentStorage != null
                && userPersistentStorage.simplifiedOrderEntryMode()
                && m_simpleViewCompatibilityState.get();
    }

    /**
     * Shows the account data section if enabled in config, otherwise hides it.
     */
    public void showAccountDataIfNeeded() {
        final View accountDataContainer = m_provider.findViewById(R.id.account_data_container);
        if (accountDataContainer == null) {
            return;
        }

        if (Config.INSTANCE.orderEditShowAccountData()) {
            accountDataContainer.setVisibility(View.VISIBLE);
            if (m_accountDataSection == null) {
                m_accountDataSection = new AccountDataSection(accountDataContainer);
            }

            m_accountDataSection.updateSelectedAccount(account());
        } else {
            accountDataContainer.setVisibility(View.GONE);
            // The section is dropped so a later enable builds a fresh one bound to the container.
            if (m_accountDataSection != null) {
                m_accountDataSection = null;
            }
        }
    }

    public boolean isGroupAllocationSelected() {
        final Account account = m_account != null ? m_account.getValue() : null;
        return account != null && account.type() == AllocationDetailsHolder.AllocationType.GROUP;
    }

    /**
     * Returns a selected allocation method.<br>
     * Allocation method can be selected when account is group account allocation.<br>
     *
     * @return allocation method or null
     */
    public AllocationMethods allocationMethod() {
        return isGroupAllocationSelected() ? m_allocationMethods.getValue() : null;
    }

    @Override
    public void setOrderEditMode() {
        super.setOrderEditMode();

        if (m_account != null) {
            m_account.setLabel(true);
        }

        m_allocationMethods.setLabel(true);
        m_allocationPctChange.setLabel(true);
        m_optAccount.setLabel(true);

        m_statusBar.setContainerVisible(true);
        m_action.setContainerVisible(true);

        m_stopLossLmtPrice.setValue(null);
        m_stopLossStpPrice.setValue(null);

        m_profitTakerLmtPrice.setValue(null);

        m_manualOrderTime.setReadOnlyMode();

        m_iBotRowCtrl.setContainerVisible(false);
        m_orderType.removeBotSection();
        applyAskIbotVisibility();
        checkLabels();
    }

    @Override
    public void setOrderTypeFilterIfNeeded(final Object data, final boolean forWorkingOrder) {
        if (!(data instanceof OrderType))
            return;

        if (m_orderType.inEditMode() && m_orderType.filter() == null) {
            final ICriteria filter = createOrderTypeAcceptCriteriaForWorkingOrders(((OrderType) data).token(), secType());

            m_orderType.filter(filter);
            m_simplifiedOrderType.filter(filter);

            if (forWorkingOrder) {
                m_orderType.setData(null);
                m_simplifiedOrderType.setData(null);
            }
        }
    }

    /**
     * Builds the set of types a working order may be changed to: its own type always; for crypto
     * nothing else; otherwise LIMIT to MARKET, STOP to MARKET and STOP_LIMIT to LIMIT.
     */
    public static ICriteria createOrderTypeAcceptCriteriaForWorkingOrders(final OrderTypeToken orderType, final SecType secType
    ) {
        return (obj -> {
            final OrderTypeToken objOrderType = ((OrderType) obj).token();
            if (orderType == objOrderType) { // same order type is always accepted
                return true;
            }

            if (SecType.isCrypto(secType)) {
                return false;
            }
            // Our OrderType rules
            return orderType == OrderTypeToken.LIMIT
                    && objOrderType == OrderTypeToken.MARKET
                    || orderType == OrderTypeToken.STOP
                    && objOrderType == OrderTypeToken.MARKET
                    || orderType == OrderTypeToken.STOP_LIMIT
                    && objOrderType == OrderTypeToken.LIMIT;
        });
    }

    /**
     * Clears the filter on both selectors; the main selection is reset only when asked to.
     */
    public void resetOrderTypeFilterIfNeeded(final boolean checkLabels) {
        if (m_orderType.inEditMode() && m_orderType.filter() != null) {
            m_orderType.filter(null);
            m_simplifiedOrderType.filter(null);

            if (checkLabels) {
                m_orderType.setData(null);
            }
        }
    }

    @Override
    public void updateFromOrderRules(final OrderRulesResponse or, final char ftt) {
        m_callback.stopListen();
        updateFromOrderRulesInt(or, ftt);
        m_callback.startListen();
    }

    public void updateFromOrderRulesInt(OrderRulesResponse or, final char ftt) {
        super.updateFromOrderRules(or, ftt);

        if (m_account != null)
            m_account.orderRules(or);

        // A copy of the decision-makers list is taken so adding the special change-default entry
        // does not alter the shared manager data.
        List data = DecisionMakersDataManager.INSTANCE.decisionMakersCopy();
        data.add(OrderParamDecisionMakers.FAKE_CHANGE_DEFAULT_DM);
        m_decisionMaker.setData(data);

        m_quantity.orderRules(or);
        if (m_estimatedQuantity != null)
            m_estimatedQuantity.orderRules(or);

        m_displaySize.orderRules(or);

        updateTifControl(or);

        final List<TimeInForce> finalTifs = fallbackTifsIfNeeded(or.tifs());
        m_tifProfitTakerOrder.setData(finalTifs);
        m_tifStopLossOrder.setData(finalTifs);

        updateOrderTypeControls(or);

        m_orderType.syncBotSection();

        Collection<Character> optAccts = or.getOptAccounts();
        // With no opt accounts the row is hidden; with one account it is shown as a label since
        // there is nothing to choose.
        if (optAccts == null || optAccts.isEmpty()) {
            m_optAccount.setContainerVisible(false);
        } else {
            m_optAccount.setContainerVisible(true);
            final ArrayList<Character> accountSymbols = new ArrayList<>();
            for (final Character c : optAccts) {
                accountSymbols.add(c);
            }

            m_optAccount.setData(accountSymbols);
            m_optAccount.setLabel(accountSymbols.size() <= 1);
        }

        m_limitPrice.orderRules(or);
        m_priceCap.orderRules(or);
        m_trailing.orderRules(or);
        m_stopPrice.orderRules(or);
        m_triggerPrice.orderRules(or);
        m_relOffset.orderRules(or);

        m_profitTakerLmtPrice.orderRules(or);
        m_stopLossStpPrice.orderRules(or);
        m_stopLossLmtPrice.orderRules(or);
        m_limitPriceOffset.orderRules(or);

        m_presetApplied.updateFromOrderRules(or);

        showAccountDataIfNeeded();

        final OrderConditionsController orderConditionsController = orderConditionsController();
        if (orderConditionsController != null) {
            orderConditionsController.updateFromOrderRules(or);
        }

        final OneCancelsAnotherController oneCancelsAnotherController = oneCancelsAnotherController();
        if (oneCancelsAnotherController != null) {
            oneCancelsAnotherController.updateFromOrderRules(or);
        }
    }

    /**
     * In IB algo mode only DAY time-in-force is offered. Null rules leave the control unchanged.
     */
    public final void updateTifControl(final OrderRulesResponse or) {
        if (or == null) {
            return;
        }

        final List<TimeInForce> allTifs = fallbackTifsIfNeeded(or.tifs());
        final List<TimeInForce> ibalgoTifs = orderTypeDropDownMode().ibAlgo()
                ? ArrayUtils.filter(allTifs, (ICriteria) tif -> BaseUtils.equals(((TimeInForce) tif).token(), TimeInForceToken.DAY))
                : allTifs;
        m_tif.setData(ibalgoTifs);
        m_tif.processLabel();
        m_tif.checkVisibility();
    }

    /**
     * Rebuilds the types from the provider's current rules, then optionally clears the selection.
     */
    public final void updateOrderTypeControls(boolean unselect) {
        updateOrderTypeControls(provider().orderRules());
        if (unselect) {
            m_orderType.spinnerEditor().setSelectedItem(null);
            m_orderType.setValue(null);
        }
    }

    /**
     * In IB algo mode with an algo list the entries are synthetic algo tokens, and a new order's
     * working-order filter is dropped so all algos show. The simplified selector only receives
     * regular types.
     */
    public final void updateOrderTypeControls(final OrderRulesResponse or) {
        if (or == null) {
            return;
        }

        m_callback.stopListen();

        final OrderTypeDropDownMode mode = orderTypeDropDownMode();
        final Collection value;

        final Collection ibalgoTokens = provider().ibalgoList();
        if (mode.ibAlgo() && !S.isNull(ibalgoTokens)) {
            value = OrderTypeToken.populateIbalgoSynheticTokens(ibalgoTokens);
            if (isNewOrder() && m_orderType.filter() != null) {
                S.log("OrderEntryDataHolder.updateOrderTypeControls: IBALGO selected, clear OrderType filter");
                m_orderType.filter(null);
            }

        } else {
            value = convertOrderTypes(or.getOrderTypes(true));
            m_simplifiedOrderType.setData(new ArrayList<>(value));
        }

        m_orderType.setData(new ArrayList<>(value));

        m_orderType.syncFakeServiceControls(or, orderTypeDropDownMode(), isTransmitted());

        m_callback.startListen();

        requestAlgoParametersIfNeeded();
        checkVisibility();
    }

    public void processIbalgoConfig() {
        // Falls back to basic mode when rules say the instrument is not algo eligible.
        if (orderTypeDropDownMode().ibAlgo()) {
            final OrderRulesResponse orderRules = provider().orderRules();
            if (orderRules != null && !orderRules.algoEligible()) {
                orderTypeDropDownMode(OrderTypeDropDownMode.BasicMode);
            }
        }

        m_callback.stopListen();
        updateOrderTypeControls(false);
        m_callback.startListen();

        updateMainFromAbstractData(lastData());

        checkLabels();
    }

    /**
     * A new order takes algo parameters from the newly chosen type; an existing one reads them
     * from its last data.
     */
    public void processIbalgoParameters() {
        if (isNewOrder()) {
            final List orderParameters = m_algoAttributes.onOrderTypeChanged(true);
            updateAlgoParamsIfNeeded(orderParameters);
        } else {
            final List orderParameters = m_algoAttributes.updateFromAbstractData(lastData(), false);
            updateAlgoParamsIfNeeded(orderParameters);
        }
    }

    @Override
    public void updateMainFromAbstractData(final AbstractOrderData data) {
        m_callback.stopListen();
        updateFromAbstractData(data, m_mainRows, false, null);
        m_callback.startListen();
    }

    @Override
    public void updateFromAbstractData(final AbstractOrderData data, final java.util.List<AOrderParamItem> items, final boolean initAttached, final OrderRulesType orderRulesType) {
        super.updateFromAbstractData(data, items, initAttached, orderRulesType);

        String algoStrategy = null;
        // The algo strategy is read only for initial rules or when no rules type is given, and
        // switches the selector mode only if the user has not changed the type.
        if (data != null && (OrderRulesType.initial(orderRulesType) || orderRulesType == null)) {
            algoStrategy = data.algoStrategy();
        }

        OrderTypeToken type = null;
        if (data != null) {
            type = BaseOrderEntryDataHolder.detectOrderType(data.getOrderType());
        }

        if (BaseUtils.isNotNull(algoStrategy) && !m_orderType.changedByUser()) {
            orderTypeDropDownMode(BaseUtils.equals(type, OrderTypeToken.MARKET) ? OrderTypeDropDownMode.IbAlgoModeMarket : OrderTypeDropDownMode.IbAlgoModeLimit, false);
        }

        if (!(data instanceof AbstractOrderData.StatusRecordOrderData) && orderRulesType == OrderRulesType.INITIAL) {
            markMidPriceIntroShownIfNeeded(type);
        }

        final SecType secType = SecType.get(provider().getRecord().secType());
        final boolean bond = SecType.BOND == secType || SecType.FUND == secType;

        if (orderRulesType != OrderRulesType.ORDER_TYPE_CHANGE) {
            syncSimplifiedOrderEntryMode();
        }

        if (data != null) {
            boolean state = orderIsDone();

            for (final AOrderParamItem item : new ArrayList<>(items)) {
                // An item is refreshed when the order is done, when forced for this rules type, or
                // when it is updatable and either a type, quantity or price cap change forces it
                // or the user has not edited it. Items are iterated over a copy because updates
                // may change the list.
                final boolean updateIt = state
                        || !item.notUpdatable() && (forceOrderTypeChange(orderRulesType, item) || forceQuantityChange(orderRulesType, item, bond) || forcePriceCapChange(orderRulesType, item) || !item.changedByUser(orderRulesType))
                        || item.forceUpdate(orderRulesType);

                if (updateIt && data.dataAvailable()) {
                    item.update(data);
                }
            }
        }

        if (orderRulesType == OrderRulesType.ORDER_TYPE_CHANGE) {
            resetLimitPriceAndOffsetIfNeeded();
            resetStopPriceIfNeeded();
        }

        if (m_account != null && m_account.getValue() != null) {
            m_pendingAccountAdapter.notifyAccountChanged(m_account.getValue());
        }

        checkVisibility();

        // Attached-order rows are filled later on the UI queue, after the main rows have taken the
        // new values.
        if (initAttached) {
            postRunnable(new Runnable() {
                @Override
                public void run() {
                    initAttachedOrdersRowsFromPresets(getAttachOrderType(m_profitTakerSwitchCtrl, m_stopLossSwitchCtrl), AttachedOrderSectionLoadingMode.ON_PRESET_LOADING);
                }
            });
        }

        m_presetApplied.updateFromAbstractData(data, orderRulesType);

        // Parameters are taken from the data only when no new algo-parameter request was started.
        if (!requestAlgoParametersIfNeeded()) {
            final List orderParameters = m_algoAttributes.updateFromAbstractData(data, isNewOrder());
            updateAlgoParamsIfNeeded(orderParameters);
        }

        onQuantityChanged(false);
        updateAccountDataPosition(m_quantity.position());
        refreshEstimateAndValidateFracAndCashSetup();

        // Simplified compatibility is rechecked after the rows hold the new values, since the
        // earlier check ran before the update.
        syncSimplifiedOrderEntryMode();

        showOrHideAdditionalInfoViewOtherParameters(SimplifiedModeState.UPDATE);

        switchCashModeIfCryptoAndUpdateUI();

        provider().requestClarification();
        updateTifControl(provider().orderRules());

        // Default TIF restriction applies only on initial rules so later updates keep the user's
        // choice.
        if (OrderRulesType.initial(orderRulesType)) {
            m_tif.applyDefaultValueRestriction();
        }
    }

    public final void showOrHideAdditionalInfoViewOtherParameters(SimplifiedModeState state) {
        final boolean showSimplifiedView = isSimplifiedOrderEntryView();

        final IOrderEditProvider provider = provider();

        // The summary row is shown either in simplified view or whenever a clarification exists,
        // so a clarification stays visible in the full view too.
        final int viewsVisibility = (showSimplifiedView || m_clarification != null) ? View.VISIBLE : View.GONE;

        m_additionalInfoViewOtherParametersContainer.setVisibility(viewsVisibility);
        m_additionalInfoViewOtherParamsText.setVisibility(viewsVisibility);

        StringBuilder sb = new StringBuilder();

        if (BaseUtils.isNotNull(m_clarification)) {
            // if simplified view
            if (showSimplifiedView) {
                boolean needToAppendHtmlSpan = m_clarification.endsWith("</font>");

                // String.replace removes every closing font tag, not just the last one; only the
                // final one is put back.
                String vBeforeCheck = needToAppendHtmlSpan ? m_clarification.replace("</font>", "") : m_clarification;
                String vAfterCheck = vBeforeCheck.endsWith(".") ? vBeforeCheck.substring(0, vBeforeCheck.length() - 1) : vBeforeCheck;
                String vAfterAppend = needToAppendHtmlSpan ? ";</font> " : "; ";
                vAfterCheck += vAfterAppend;

                sb.append(vAfterCheck);
            } else {
                sb.append(m_clarification);
            }
        }

        // Only the simplified view appends TIF, outside-RTH, price-management-algo, display size
        // and condition count, since those rows are hidden there.
        if (showSimplifiedView) {
            // summary of the parameters hidden in the simplified view
            sb.append(m_tif.rowLabel().getText() + ": " + BaseUtils.notNull(m_tif.getStringValue()));
            OrderType orderType = getOrderType();
            if (orderType != null && m_tif.getOutsideRTH() && isShowORTH(orderType, m_tif.getValue())) {
                sb.append(", ");
                sb.append(L.getString(R.string.OUTSIDE_RTH));
                sb.append(": ");
                sb.append(L.getString(R.string.YES));
            }
            if (orderType != null && m_tif.getUsePriceManagementAlgo() && isShowUseAlgo(orderType, m_tif.getValue())) {
                sb.append(", ");
                sb.append(L.getString(R.string.USE_PRICE_MANAGEMENT_ALGO));
                sb.append(": ");
                sb.append(L.getString(R.string.YES));
            }
            if (orderType != null && orderType.allowsDisplaySize()
                    && m_displaySize.hasValidValue()) {
                sb.append(", ");
                sb.append(m_displaySize.rowLabel().getText() + ": " + m_displaySize.getStringValue());
            }

            final OrderConditionsController controller = orderConditionsController();
            String conditions = controller != null ? controller.getValue() : null;
            if (BaseUtils.isNotNull(conditions)) {
                // Conditions are stored as JSON; only the count of conditions and whether they
                // cancel or submit the order is summarised.
                final OrderConditionsMessage rawCond = new GsonBuilder().create().fromJson(BaseUtils.notNull(conditions), OrderConditionsMessage.class);
                final OrderConditionDetails message = rawCond.getOrderConditions();
                if (S.isNotNull(message.getConditionList())) {
                    sb.append(", ");
                    sb.append(L.getString(message.isCancelOrder() ? R.string.CANCEL_IF : R.string.SUBMIT_IF));
                    sb.append(": ");
                    sb.append(message.getConditionList().size());
                }
            }
        }
        // Tags in the built text are applied first, then the result is parsed as HTML, so
        // clarification markup such as font colour is rendered.
        m_additionalInfoViewOtherParamsText.setText(Html.fromHtml(CL.applyAllWhiteLabeledTags(sb.toString())));

        // During INIT_STAGE the provider's buttons and page menu are not refreshed.
        if (state != SimplifiedModeState.INIT_STAGE) {
            provider.checkButtons();
            provider.syncPageConfigMenu();
        }
    }

    public enum SimplifiedModeState {
        INIT_STAGE, SWITCH_OUTSIDE, SWITCH_INTERNAL, UPDATE;

        public boolean isSwitch() {
            return this == SWITCH_OUTSIDE || this == SWITCH_INTERNAL;
        }
    }

    public enum AttachedOrderSectionLoadingMode {
        ON_ATTACHED_ORDER_TYPE_CHANGE,
        ON_PRESET_LOADING
    }
}
