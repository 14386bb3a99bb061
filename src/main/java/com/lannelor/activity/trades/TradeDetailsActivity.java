/*
 * Shows the details of one trade as a table of labelled rows, with a row of action buttons (close
 * position, exit strategy, duplicate or opposite order, create alert, tax lots) in the list
 * header. onCreateGuarded creates the adapter, the header views and the price panel.
 * onTradeDetailsUi then rebuilds the rows and buttons for a trade and ends by storing the contract
 * record and calling updateFromRecord. Later calls to updateFromRecord and onOrderStatusUpdate
 * switch the stored buttons on or off. Click handlers read the latest m_record and the
 * subscription's order status when clicked, so onCreateGuarded must run before any of the other
 * methods.
 */
package com.lannelor.activity.trades;

import account.Account;
import account.AllocationDataHolder;

import amc.datamodel.trades.TradeDetailsUtils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.helper.widget.Flow;

import com.lannelor.activity.contractdetails.PricePanelViewModel;
import com.lannelor.activity.contractdetails2.OrderActionsHelper;
import com.lannelor.activity.melneno.restapiwebapp.taxlot.TaxOptimizerWebAppActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.configmenu.IPageConfigurable;
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.IUserPersistentStorage;
import com.lannelor.shared.persistent.UserPersistentStorage;
import com.lannelor.shared.ui.component.Chevron;
import com.lannelor.shared.ui.component.ChevronView;
import com.lannelor.shared.ui.component.PrivacyDisplayMode;
import com.lannelor.shared.ui.table.TableAdapter;
import com.lannelor.shared.util.BaseUIUtil;

import contract.ConidEx;

import control.Control;
import control.Record;
import control.Side;

import java.util.Calendar;
import java.util.List;

import orders.OrderStatusRecord;

import trades.Trade;

import utils.S;
import utils.SharedUtils;

import static com.connection.util.BaseUtils.isNotNull;
import static com.connection.util.BaseUtils.isNull;

/**
 * Trade details screen. Its buttons are inflated at run time and placed by ConstraintLayout Flow
 * helpers inside the list header.
 */
public class TradeDetailsActivity extends BaseTradeDetailsActivity implements IPageConfigurable {
    private View m_bottomPanel;
    private View m_manageRecInv;

    /**
     * Its rows list is cleared and refilled on each onTradeDetailsUi call. The row click listener
     * reads it back by index.
     */
    private TradeAdapter m_adapter;
    /**
     * Symbol from the launching intent. It is only passed on to the tax optimizer intent.
     */
    private String m_symbol;

    /**
     * Makes sure the bond report listener is attached on the first updateFromRecord call only.
     */
    private boolean m_listenersSet = false;
    /**
     * Latest record given to updateFromRecord. Button handlers do nothing while it is null, so
     * clicks made before the first record arrives are ignored.
     */
    private Record m_record;
    private View m_liquidationWarningContainer;
    private ViewGroup m_tradeOrderDetailsPanel;
    private ChevronView m_tradeOrderDetailsChevron;
    private TextView m_tradeOrderDetailsDescription;

    /**
     * Container and Flow used when the trade has a client order id. The expandable order-details
     * panel shows and hides this container.
     */
    private ViewGroup m_tradeAndOrderActionsContainer;
    private Flow m_tradeAndOrderActionsFlow;
    /**
     * These button fields are set only when onTradeDetailsUi adds the matching button. The status
     * and record callbacks toggle them later.
     */
    private View m_exitStrategyButton;
    private View m_duplicateOrderButton;
    private View m_oppositeOrderButton;
    private View m_manageAlertButton;

    /**
     * Container and Flow used when the trade has no client order id.
     */
    private ViewGroup m_tradeOnlyActionsContainer;
    private Flow m_tradeOnlyActionsFlow;
    private View m_tradeDetailsCloseExitStrategyButton;

    /**
     * Price panel wrapper. It is built in onCreateGuarded and fed from both the trade and the
     * record.
     */
    private TradeDetailsPricePanelViewModel m_pricePanel;

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);

        m_adapter = new TradeAdapter(this);

        ListView lv = findViewById(R.id.trade_list);
        lv.setAdapter(m_adapter);
        // Rows are clickable only when the CQE feature is allowed. That is the same feature that
        // turns on liquidation marking in onTradeDetailsUi.
        if (Control.instance().allowedFeatures().allowCQE()) {
            lv.setOnItemClickListener((parent, view, position, id) -> {
                // ListView positions count header views, so the header count is subtracted. With
                // one header, a tap at position 1 gives row 0, and a tap on the header gives -1
                // and is ignored.
                int rowInd = position - lv.getHeaderViewsCount();
                if (rowInd >= 0) {
                    TradeDetailColumn.BaseTradeRow row = (TradeDetailColumn.BaseTradeRow) m_adapter.getItem(rowInd);
                    // Only the action row built with the liquidation flag returns true here, so
                    // only that row opens the liquidation handler.
                    if (row.resolveLiquidationTrade()) {
                        onLqtClicked();
                    }
                }
            });
        }

        // Inflated against the ListView without attaching, so it gets list layout params. It is
        // then added as a header that scrolls with the rows.
        final View head = getLayoutInflater().inflate(R.layout.trade_detail_header, lv, false);
        lv.addHeaderView(head);
        lv.setNestedScrollingEnabled(true);

        final Bundle extras = getIntent().getExtras();
        // With no extras both strings become empty. If the extras exist but lack a key, getString
        // returns null.
        m_symbol = extras != null ? extras.getString("com.lannelor.trade.symbol") : "";
        String pricePanelDescription = extras != null ? extras.getString("com.lannelor.trade.info") : "";

        {
            TextView watermarkTextView = head.findViewById(R.id.watermark_text);
            BaseUIUtil.setWatermark(watermarkTextView);
        }

        m_liquidationWarningContainer = head.findViewById(R.id.liquidation_container);

        // Order-details panel, its description text and its chevron. onTradeDetailsUi uses them
        // only for trades that have a client order id.
        m_tradeOrderDetailsPanel = head.findViewById(R.id.trade_order_details_panel);
        m_tradeOrderDetailsDescription = m_tradeOrderDetailsPanel.findViewById(R.id.trade_order_details_description);
        m_tradeOrderDetailsChevron = m_tradeOrderDetailsPanel.findViewById(R.id.trade_order_details_chevron);

        m_tradeAndOrderActionsContainer = head.findViewById(R.id.trade_order_action_buttons);
        // Both containers hold a child with the same id. Looking it up inside each container
        // returns that container's own Flow.
        m_tradeAndOrderActionsFlow = m_tradeAndOrderActionsContainer.findViewById(R.id.trade_actions_flow);

        m_tradeOnlyActionsContainer = head.findViewById(R.id.trade_only_action_buttons);
        m_tradeOnlyActionsFlow = m_tradeOnlyActionsContainer.findViewById(R.id.trade_actions_flow);

        m_bottomPanel = findViewById(R.id.bottomPanel);
        m_manageRecInv = findViewById(R.id.manage_recurring_investment);

        // Description text from the intent is set once here, not taken from the trade.
        m_pricePanel = new TradeDetailsPricePanelViewModel(this, findViewById(R.id.pricePanel), pricePanelDescription);
    }

    @Override
    public TradeDetailsSubscription createSubscription(String symbol, String secType) {
        return new TradeDetailsSubscription(symbol, secType, createSubscriptionKey());
    }

    @Override
    public boolean configItemsPresent() {
        return allowFeedback();
    }

    /**
     * Fills the ui with the details of the {@link Trade}.
     *
     * @param trade        the trade
     * @param isLqtTrade   is liquidation trade
     */
    @Override
    public void onTradeDetailsUi(Trade trade, boolean isLqtTrade) {
        // some elements could be empty: to be managed in ui
        final Character sideValue = trade.side();
        // Not final: it may be replaced by the side's action name and then get a suffix added.
        String formattedSideValue = trade.formattedSide();

        // Not final: for investment sides it is swapped for the formatted size.
        String sizeValue = trade.size();
        String formattedSize = trade.formattedSize();

        final String currencyValue = trade.currency();
        final String priceValue = trade.price();
        final String exchangeValue = trade.exchange();
        final String allocationId = trade.accountAllocationId();
        final String account = trade.account();
        final String tradeInvTradeName = trade.investTradeName();
        final String execId = trade.exchExecId();
        final String exchOrderId = trade.exchOrderId();
        final String orderId = trade.orderId();

        // Time text is built against the current calendar, so the result depends on when the
        // screen is filled.
        String timeForUi = TradeDetailsUtils.getTradeTimeStr(trade, Calendar.getInstance());

        String commission = TradeDetailsUtils.getComissionStr(trade);
        final String netAmount = TradeDetailsUtils.getNetAmountStr(trade);
        final String realizedPnl = TradeDetailsUtils.getRealizedPnlStr(trade);
        final boolean isRecurringInvestment = trade.isRecurringInvestment();

        // Cleared first, so repeated calls rebuild the table instead of appending duplicate rows.
        List rows = m_adapter.rows();
        rows.clear();

        m_pricePanel.updateFromTrade(trade);
        // A trade counts as liquidation trading only when the CQE feature is allowed and the
        // caller flags it.
        final boolean isLiquidationTrading = Control.instance().allowedFeatures().allowCQE() && isLqtTrade;
        // With no side value, no Action row is added and the size falls to the raw-size branch.
        final Side side = sideValue != null ? Side.get(sideValue) : null;

        if (side != null) {
            // The formatted side text is kept only for an investment side that has one. Every
            // other side uses its action name.
            if (!isNotNull(formattedSideValue) || !side.isInvestmentSide()) {
                formattedSideValue = side.tradeActionName();
            }
            // The liquidation suffix wins over the pending wording. A pending-fund liquidation
            // trade shows only the liquidation abbreviation in parentheses.
            if (isLiquidationTrading) {
                formattedSideValue += " (" + L.getString(R.string.LIQUIDATION_TRADE_ABBREVATION) + ")";
            } else if (trade.isPendingFund()) {
                formattedSideValue = L.getString(R.string.SIDE_PENDING, formattedSideValue);
            }
            // Marking this row as liquidation is what the row click listener in onCreateGuarded
            // checks.
            rows.add(TradeTableRow.from(new TradeTableRow.Builder(L.getString(R.string.ACTION), formattedSideValue, PrivacyDisplayMode.NORMAL, false).resolveLiquidationTrade(isLiquidationTrading)));
        }

        // An investment side with a formatted size shows the formatted size. Otherwise the raw
        // size is shown if present, and no Size row is added if neither applies.
        if (isNotNull(formattedSize) && (side != null && side.isInvestmentSide())) {
            // for investment trade use formatted size value
            sizeValue = formattedSize;
            rows.add(TradeTableRow.from(new TradeTableRow.Builder(L.getString(R.string.SIZE), sizeValue, PrivacyDisplayMode.NORMAL, false)));
        } else if (!isNull(sizeValue)) {
            rows.add(TradeTableRow.from(new TradeTableRow.Builder(L.getString(R.string.SIZE), sizeValue, PrivacyDisplayMode.NORMAL, false)));
        }

        // Money values (price, commission, net amount, realized P&L) are formatted together with
        // the trade currency.
        if (isNotNull(priceValue)) {
            final CharSequence formattedPriceValue = SharedUtils.getFormattedCurrencySymbolAndAmount(currencyValue, priceValue);
            rows.add(TradeTableRow.from(new TradeTableRow.Builder(L.getString(R.string.PRICE), formattedPriceValue, PrivacyDisplayMode.NORMAL, true)));
        }

        if (isNotNull(exchangeValue)) {
            rows.add(TradeTableRow.from(new TradeTableRow.Builder(L.getString(R.string.EXCHANGE), exchangeValue, PrivacyDisplayMode.NORMAL,false)));
        }

        if (isNotNull(timeForUi)) {
            rows.add(TradeTableRow.from(new TradeTableRow.Builder(L.getString(R.string.TIME), timeForUi, PrivacyDisplayMode.NORMAL, false)));
        }

        if (isNotNull(account)) {
            // Account is shown with MASK privacy, while net amount and realized P&L use HIDE. The
            // other rows stay NORMAL.
            rows.add(TradeTableRow.from(new TradeTableRow.Builder(L.getString(R.string.ACCOUNT), account, PrivacyDisplayMode.MASK, true)));
        }

        if (isNotNull(tradeInvTradeName)) {
            rows.add(TradeTableRow.from(new TradeTableRow.Builder(L.getString(R.string.NAME), tradeInvTradeName, PrivacyDisplayMode.NORMAL, false)));
        }

        if (isNotNull(commission)) {
            final CharSequence formattedCommission = SharedUtils.getFormattedCurrencySymbolAndAmount(currencyValue, commission);
            // A zero-commission trade labels this amount as a regulatory fee instead of
            // commission.
            rows.add(TradeTableRow.from(new TradeTableRow.Builder(L.getString(trade.isZeroCommission() ? R.string.REGULATORY_FEE : R.string.COMMISSION), formattedCommission, PrivacyDisplayMode.NORMAL, false)));
        }

        if (isNotNull(netAmount)) {
            final CharSequence formattedNetAmount = SharedUtils.getFormattedCurrencySymbolAndAmount(currencyValue, netAmount);
            rows.add(TradeTableRow.from(new TradeTableRow.Builder(L.getString(R.string.NET_AMOUNT), formattedNetAmount, PrivacyDisplayMode.HIDE, true)));
        }

        if (isNotNull(realizedPnl)) {
            final CharSequence formattedRealizedPnl = SharedUtils.getFormattedCurrencySymbolAndAmount(currencyValue, realizedPnl);
            rows.add(TradeTableRow.from(new TradeTableRow.Builder(L.getString(R.string.REALIZED_PNL), formattedRealizedPnl, PrivacyDisplayMode.HIDE, true)));
        }

        if (isNotNull(execId)) {
            rows.add(TradeTableRow.from(new TradeTableRow.Builder(L.getString(R.string.EXCH_EXEC_ID), execId, PrivacyDisplayMode.NORMAL, true)));
        }

        if (isNotNull(exchOrderId)) {
            rows.add(TradeTableRow.from(new TradeTableRow.Builder(L.getString(R.string.EXCH_ORDER_ID), exchOrderId, PrivacyDisplayMode.NORMAL, true)));
        }

        if (isNotNull(orderId)) {
            rows.add(TradeTableRow.from(new TradeTableRow.Builder(L.getString(R.string.ORDER_ID), orderId, PrivacyDisplayMode.NORMAL, true)));
        }

        // The warning is only ever made visible here, never hidden again.
        if (isLiquidationTrading) {
            m_liquidationWarningContainer.setVisibility(View.VISIBLE);
        }
        // The contract clarification row comes after all standard rows.
        addContractClarificationRow(trade, m_adapter, rows);

        final Account tradeAccount;
        boolean trdAccIsActlAccount = false;
        // trdAccIsActlAccount stays false when there is no allocation id, when no account matches
        // it, or when the match is not an actual account. It is one of the tax-lot button
        // conditions.
        if (isNotNull(allocationId)) {
            tradeAccount = AllocationDataHolder.findAccountByAllocId(allocationId);
            if (tradeAccount != null) {
                trdAccIsActlAccount = tradeAccount.isAccount();
            }
        }

        // Defaults to the trade-only container. A client order id switches everything to the
        // trade-and-order container.
        ViewGroup actionsContainerForUse = m_tradeOnlyActionsContainer;
        Flow actionsFlowForUse = m_tradeOnlyActionsFlow;

        final boolean hasClientOrderId = trade.clientOrderId() != null;

        if (hasClientOrderId) {
            actionsContainerForUse = m_tradeAndOrderActionsContainer;
            actionsFlowForUse = m_tradeAndOrderActionsFlow;

            m_tradeOrderDetailsDescription.setText(trade.orderDescriptionWithContract());

            // Toggles the stored expanded flag and shows or hides the actions to match. If
            // persistent storage is unavailable, the click does nothing.
            m_tradeOrderDetailsPanel.setOnClickListener(v -> {
                IUserPersistentStorage userPersistent = UserPersistentStorage.instance();
                if (userPersistent != null) {
                    boolean expanded = userPersistent.isTradeActionsExpanded();
                    expanded = !expanded;
                    userPersistent.setTradeActionsExpanded(expanded);

                    if (expanded) {
                        m_tradeAndOrderActionsContainer.setVisibility(View.VISIBLE);
                        m_tradeOrderDetailsChevron.direction(Chevron.Direction.UP);
                    } else {
                        m_tradeAndOrderActionsContainer.setVisibility(View.GONE);
                        m_tradeOrderDetailsChevron.direction(Chevron.Direction.DOWN);
                    }
                }
            });

        }

        // Shown expanded when persistent storage is unavailable.
        boolean expanded = true;

        if (UserPersistentStorage.instance() != null) {
            expanded = UserPersistentStorage.instance().isTradeActionsExpanded();
        }

        // Exactly one container can be visible. The order container also needs the expanded flag.
        BaseUIUtil.visibleOrGone(m_tradeOnlyActionsContainer, !hasClientOrderId);
        BaseUIUtil.visibleOrGone(m_tradeAndOrderActionsContainer, hasClientOrderId && expanded);
        m_tradeOrderDetailsChevron.direction(expanded ? Chevron.Direction.UP : Chevron.Direction.DOWN);

        BaseUIUtil.visibleOrGone(m_tradeOrderDetailsPanel, hasClientOrderId);

        // Keeps the first child and removes everything after it, so buttons from an earlier call
        // are not duplicated. For example, four children means three removed, starting at index 1.
        actionsContainerForUse.removeViews(1, actionsContainerForUse.getChildCount() - 1);

        // The close handler builds a helper from the record current at click time and closes the
        // trade's position.
        if (trade.canClosePosition()) {
            m_tradeDetailsCloseExitStrategyButton = addTradeAction(actionsContainerForUse, actionsFlowForUse, R.drawable.close_white, R.string.CLOSE_POSITION);

            m_tradeDetailsCloseExitStrategyButton.setOnClickListener(v -> {
                if (m_record != null) {
                    OrderActionsHelper orderActionsHelper = new OrderActionsHelper(TradeDetailsActivity.this, ContractSelectedParcelable.createFromRecord(m_record));
                    orderActionsHelper.closePosition(trade.position());
                }
            });
        }

        // Both values are read from the subscription as it is now. onOrderStatusUpdate recomputes
        // button states when the status changes.
        final boolean isPlacedFailMsgExist = getSubscription().isOrderStatusFail();
        final OrderStatusRecord orderStatusRecord = getSubscription().orderStatusRecord();
        // True when a status record exists and has a message. Not to be confused with
        // orderStatusRecord.isEventTrading().
        final boolean isEventTrading = orderStatusRecord != null && orderStatusRecord.messageNotNull();

        if (trade.exitStrategyAvailabilityTool() && !isPlacedFailMsgExist) {
            // Captures whether a client order id exists. The click handler uses it to decide
            // whether to pass that id to the exit strategy tool.
            final boolean finalExpanded = hasClientOrderId;
            m_exitStrategyButton = addTradeAction(actionsContainerForUse, actionsFlowForUse, R.drawable.post_exit_strategy, R.string.EXIT_STRATEGY);

            m_exitStrategyButton.setOnClickListener(v -> {
                onExitStrategyButtonClick(trade, finalExpanded);
            });

            // Enabled without a client order id. With one, it needs a status message on a record
            // that is not event trading.
            BaseUIUtil.setEnabledAndAlpha(m_exitStrategyButton, !hasClientOrderId || (isEventTrading && !orderStatusRecord.isEventTrading()));
        }

        // Duplicate and opposite orders need a client order id and no failed-placement message.
        if (trade.allowDuplicateOpposite() && hasClientOrderId && !isPlacedFailMsgExist) {
            m_duplicateOrderButton = addTradeAction(actionsContainerForUse, actionsFlowForUse, R.drawable.duplicate_ord, R.string.DUPLICATE_ORDER);
            m_oppositeOrderButton = addTradeAction(actionsContainerForUse, actionsFlowForUse, R.drawable.post_oppst_order, R.string.OPPOSITE_ORDER);

            m_duplicateOrderButton.setOnClickListener(v -> {
                // The last argument picks a duplicate (false) or an opposite (true) order. Both
                // read the subscription's status record at click time.
                OrderActionsHelper.placeOrderCopy(TradeDetailsActivity.this, m_record, getSubscription().orderStatusRecord(), false);
            });

            m_oppositeOrderButton.setOnClickListener(v -> {
                OrderActionsHelper.placeOrderCopy(TradeDetailsActivity.this, m_record, getSubscription().orderStatusRecord(), true);
            });

            BaseUIUtil.setEnabledAndAlpha(m_duplicateOrderButton, isEventTrading && !orderStatusRecord.isEventTrading());
            BaseUIUtil.setEnabledAndAlpha(m_oppositeOrderButton, isEventTrading && !orderStatusRecord.isEventTrading());
        }

        // The alert button is always added. Its enabled state comes from allowCreateAlertButton
        // here and again in each updateFromRecord.
        m_manageAlertButton = addTradeAction(actionsContainerForUse, actionsFlowForUse, R.drawable.cretae_alert, R.string.CREATE_ALERT);

        m_manageAlertButton.setOnClickListener(v -> {
            if (m_record != null) {
                OrderActionsHelper orderActionsHelper = new OrderActionsHelper(TradeDetailsActivity.this, ContractSelectedParcelable.createFromRecord(m_record));
                // The account is looked up again from the allocation id when clicked. With no id
                // or no match, null is passed.
                Account accountLambda = AllocationDataHolder.findAccountByAllocId(allocationId);
                Intent intent = OrderActionsHelper.createAlertIntent(this, orderActionsHelper.data(), orderActionsHelper.data().getSecType(), accountLambda);
                startActivity(intent);
            }
        });

        boolean createAlertLogicEnabled = allowCreateAlertButton();
        BaseUIUtil.setEnabledAndAlpha(m_manageAlertButton, createAlertLogicEnabled);

        // The tax lot button needs four things: the web tax feature, a tax-eligible trade, an
        // actual account, and an execution id.
        if (Control.instance().allowedFeatures().allowWebTaxOpt() && trade.taxEligible() && trdAccIsActlAccount && isNotNull(execId))  {
            final View taxLotButton = addTradeAction(actionsContainerForUse, actionsFlowForUse, R.drawable.tax_optimizer, R.string.CHANGE_TAX_LOTS);
            taxLotButton.setVisibility(View.VISIBLE);
            final String execIdForTax = execId;
            taxLotButton.setOnClickListener(v -> {
                // A parse result of Integer.MAX_VALUE is treated as no conid, and null is passed.
                int conid = ConidEx.parseConid(trade.conidex());
                Intent intent = TaxOptimizerWebAppActivity.getStartIntent(this, conid != Integer.MAX_VALUE ? conid : null, m_symbol, trade.companyName(), execIdForTax, allocationId);
                intent.putExtra("com.lannelor.activity.transparent", true);
                roRwSwitchLogic().startActivityRwMode(intent);
            });
        } else {
            // With extended logging on, records which of the four tax-lot conditions failed.
            if (S.extLogEnabled()) {
                S.warning("Taxlot button was hidden due: " +
                        (!Control.instance().allowedFeatures().allowWebTaxOpt() ? " no allowed feature received" : "") +
                        (!trade.taxEligible() ? " no Tax eligible flag received" : "") +
                        (!trdAccIsActlAccount ? " trade was made not for accountStr" : "") +
                        (isNull(execId) ? " no trade id found" : "")
                );
            }
        }

        // The adapter is refreshed only after all row changes are made.
        m_adapter.notifyDataSetChanged();

        // Stores the record for this contract in the subscription, then runs the same path as a
        // live record update. This also sets button states for the buttons just added.
        getSubscription().record(Control.instance().getRecord(trade.conidex()));
        updateFromRecord(getSubscription().record());

        // The bottom panel is only ever shown here. Its click sends recurring-investment
        // management to the subscription.
        if (isRecurringInvestment) {
            m_bottomPanel.setVisibility(View.VISIBLE);
            m_manageRecInv.setOnClickListener(v -> {
                getSubscription().manageRecurringInvestment();
            });
        }
    }

    /**
     * Inflates one action button, adds it to both the container and the Flow, and sets its icon
     * and label. A generated id is needed because a Flow refers to the views it places by id.
     */
    private View addTradeAction(ViewGroup container, Flow flow, int iconResource, int actionNameResource) {
        View tradeAction = getLayoutInflater().inflate(R.layout.trade_details_order_action_button, container, false);
        tradeAction.setId(View.generateViewId());
        container.addView(tradeAction);
        flow.addView(tradeAction);

        ImageView icon = tradeAction.findViewById(R.id.trade_action_icon);
        icon.setImageResource(iconResource);
        TextView actionName = tradeAction.findViewById(R.id.trade_action_text);
        actionName.setText(actionNameResource);

        return tradeAction;
    }

    /**
     * Does nothing without a record. For trades with a client order id, it opens the tool with
     * that id only when a status message exists. Otherwise it opens the tool with no order id.
     */
    private void onExitStrategyButtonClick(Trade trade, boolean isExpanded) {
        if (m_record != null) {
            OrderActionsHelper orderActionsHelper = new OrderActionsHelper(TradeDetailsActivity.this, ContractSelectedParcelable.createFromRecord(m_record));
            if (isExpanded) {
                OrderStatusRecord orderStatusRecord = getSubscription().orderStatusRecord();
                if (orderStatusRecord != null && orderStatusRecord.messageNotNull()) {
                    OrderActionsHelper.showExitStrategyToolFromTrade(TradeDetailsActivity.this, orderActionsHelper.data(), trade, trade.clientOrderId());
                }
            } else {
                OrderActionsHelper.showExitStrategyToolFromTrade(TradeDetailsActivity.this, orderActionsHelper.data(), trade, null);
            }
        }
    }

    /**
     * Posts to the UI thread, so callers may be on any thread.
     */
    @Override
    public void updateFromRecord(final Record record) {
        runOnUiThread(() -> {
            m_record = record;

            if (!m_listenersSet) {
                // Attached once. The lambda keeps the record passed on that first call.
                m_pricePanel.setBondReportOnClickListener(v -> BaseUIUtil.openUrlIfPossible(this, record.bondReport()));
                m_listenersSet = true;
            }

            // The market-data display mode is worked out from the record and its exchange, then
            // passed to the price panel.
            final int mode = BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), false);
            m_pricePanel.updateFromRecord(record, mode);

            boolean createAlertLogicEnabled = allowCreateAlertButton();
            BaseUIUtil.setEnabledAndAlpha(m_manageAlertButton, createAlertLogicEnabled);

            // Close is disabled only for an event-trading record when event contracts are not
            // allowed.
            boolean closeEnabled = true;
            if (!Control.instance().allowedFeatures().eventContractsAllowed() && record.isEventTrading()) {
                closeEnabled = false;
            }

            BaseUIUtil.setEnabledAndAlpha(m_tradeDetailsCloseExitStrategyButton, closeEnabled);
        });
    }

    @Override
    public void onOrderStatusUpdate(OrderStatusRecord state, boolean isOrderPlacedFailMessageForTrade) {
        final boolean isEventTrading = state.messageNotNull() && state.isEventTrading();
        final boolean allowed = !isOrderPlacedFailMessageForTrade && state.messageNotNull() && !isEventTrading;

        BaseUIUtil.setEnabledAndAlpha(m_exitStrategyButton, allowed);
        BaseUIUtil.setEnabledAndAlpha(m_duplicateOrderButton, allowed);
        BaseUIUtil.setEnabledAndAlpha(m_oppositeOrderButton, allowed);
    }

    /**
     * Creating an alert needs loaded contract details and a record that allows conditional orders.
     */
    private boolean allowCreateAlertButton() {
        TradeDetailsSubscription subscription = getSubscription();
        Record record = subscription.record();
        return subscription.hasContractDetails() && record.allowInConditionalOrders();
    }

    @Override
    public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
        // Exit strategy results are handled before the base class sees the result.
        OrderActionsHelper.processExitStrategyActivityResult(this, requestCode, resultCode, data);
        super.onActivityResultGuarded(requestCode, resultCode, data);
    }

    @Override
    public int contentViewId() {
        return R.layout.trade_detail;
    }

    @Override
    public int customTitleLayoutId() {
        return R.layout.window_title_privacy_back_3dot;
    }

    /**
     * Table adapter that draws each row with the trade detail row layout and the TradeDetailColumn
     * renderer.
     */
    public static class TradeAdapter extends TableAdapter {
        public TradeAdapter(Activity context) {
            super(context, R.layout.trade_detail_row_layout, 0, new TradeDetailColumn());
        }
    }

    /**
     * An inner class, so its click handler can reach the activity's subscription to open contract
     * details.
     */
    public class TradeDetailsPricePanelViewModel extends PricePanelViewModel {

        public TradeDetailsPricePanelViewModel(Activity activity, View panel, String description) {
            super(activity, panel, null, false);

            // Hides the snapshot, sets the intent description, shows the full contract details
            // icon, and makes the whole panel open contract details.
            setForceHiddenSnapshot();
            getDescription().setText(description);

            View view = panel.findViewById(R.id.full_cd_icon);
            view.setVisibility(View.VISIBLE);

            panel.setOnClickListener(v -> {
                TradeDetailsActivity.this.getSubscription().openCd();
            });
        }

        @Override
        public void setDescription() {
            // description is set in the constructor only
        }

        /**
         * Only the external position holder is taken from the trade. Prices come from
         * updateFromRecord.
         */
        public void updateFromTrade(Trade trade) {
            BaseUIUtil.updateExtPosHolder(getExtPosHolder(), trade.extPosHolder());
        }
    }
}
