/*
 * Serves as the base activity for a trade details screen. It reads the execution id, trade time
 * and liquidation flag from the launch intent, reuses a located TradeDetailsSubscription or asks
 * the subclass to create one, and sets the subclass's layout. Trade data arrives through
 * onTradeDetails and reaches onTradeDetailsUi only while the activity is active. A liquidation
 * trade tap opens dialog 178, whose CqeDialog is kept so the later CQE callbacks can fill it or
 * end its loading state.
 */
package com.lannelor.activity.trades;

import android.app.Dialog;
import android.os.Bundle;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.msg.CqeDialog;
import com.lannelor.shared.ui.TwsToolbar;
import com.lannelor.shared.ui.table.TableAdapter;
import com.connection.util.BaseUtils;

import control.Record;

import cqe.CQEManager;
import cqe.CqeServiceResponse;

import crypto.ContractClarificationManager;
import crypto.ContractClarificationOrigin;

import java.util.List;

import orders.OrderStatusRecord;

import trades.Trade;

public abstract class BaseTradeDetailsActivity<T extends TradeDetailsSubscription> extends BaseActivity<T> {

    /**
     * Read once from the intent in onCreateGuarded and passed with each trade to the subclass UI.
     */
    private boolean m_liquidationTrade;
    /**
     * Holds either the located subscription or a new one; getSubscription returns this field, so
     * it is null until onCreateGuarded runs.
     */
    private T m_tradeSubscription;

    /**
     * Set when dialog 178 is built; it stays null until then, which is why the CQE callbacks check
     * it.
     */
    private CqeDialog m_cqeDialog;

    @Override
    public boolean supportsTooltips() {
        return true;
    }

    @Override
    public boolean supportsTheming() {
        return true;
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    public abstract int contentViewId();

    public abstract T createSubscription(final String execId, final String tradeTime);

    public abstract void onOrderStatusUpdate(OrderStatusRecord r, boolean keepQuoteSubscription);

    public abstract void onTradeDetailsUi(Trade trade, boolean liquidationTrade);

    public abstract void updateFromRecord(Record record);

    @Override
    public BaseSubscription.SubscriptionKey createSubscriptionKey() {
        return SubscriptionMgr.TRADE_DETAILS;
    }

    @Override
    public T getSubscription() {
        return m_tradeSubscription;
    }

    @Override
    public void onCreateGuarded(Bundle paramBundle) {
        final T subscription = locateSubscription();

        m_liquidationTrade = getIntent().getBooleanExtra("com.lannelor.trade.liquidation", false);
        final String execId = getIntent().getStringExtra("com.lannelor.trade.execId");
        final String tradeTime = getIntent().getStringExtra("com.lannelor.trade.time");
        // A located subscription takes priority, so the intent's execId and trade time are used
        // only when a new subscription must be created.
        m_tradeSubscription = subscription != null ? subscription : createSubscription(execId, tradeTime);

        setContentView(contentViewId());

        final TwsToolbar twsToolbar = getTwsToolbar();
        if (twsToolbar != null) {
            twsToolbar.getNavigationView().setOnClickListener(v -> {
                finish();
            });
        }
    }

    @Override
    public Dialog onCreateDialog(final int id, final Bundle args) {
        if (id == 178) {
            // The dialog starts from the subscription's current CQE response, and its callback
            // calls removeDialog with the same id, so the next showDialog builds it again.
            m_cqeDialog = CqeDialog.createDefaultCqeDialog(this,
                    L.getString(R.string.LIQUIDATION_TRADE_DEFAULT_EXPLANATION),
                    m_tradeSubscription.cqeResponse(),
                    () -> removeDialog(id));

            m_cqeDialog.setTitle(R.string.TRADE_LIQUIDATION_MESSAGE);
            return m_cqeDialog;
        } else {
            return super.onCreateDialog(id, args);
        }
    }

    public void addContractClarificationRow(final Trade trade, final TableAdapter tableAdapter, final List<TradeDetailColumn.BaseTradeRow> list) {
        final String contractClarificationType = trade.contractClarificationType();
        if (BaseUtils.isNotNull(contractClarificationType)) {
            // The row is added only for a non-null clarification type that the manager allows to
            // be requested from the position origin.
            final boolean canBeRequested = ContractClarificationManager.getInstance().canBeRequested(
                    contractClarificationType, ContractClarificationOrigin.POSITION);
            if (canBeRequested) {
                final TradeDetailColumn.ContractClarificationRow row =
                        new TradeDetailColumn.ContractClarificationRow(contractClarificationType);
                // A request removes the row from the adapter's rows, and the adapter is refreshed
                // in either case.
                row.contractClarificationListener(requested -> {
                    if (requested) {
                        tableAdapter.rows().remove(row);
                    }
                    tableAdapter.notifyDataSetChanged();
                });
                list.add(row);
            }
        }
    }

    public void onLqtClicked() {
        // showDialog runs first so m_cqeDialog exists before any response arrives; when the
        // message cannot be resolved, the loading state is removed at once.
        showDialog(178);
        final CQEManager manager = CQEManager.getInstance();
        if (manager.isPossibleToResolve("explain_liquidation_trades")) {
            m_tradeSubscription.requestCqeMessage(this);
        } else {
            if (m_cqeDialog != null) {
                m_cqeDialog.removeLoading();
            }
        }
    }

    public void onCqeFailed() {
        if (m_cqeDialog != null) {
            m_cqeDialog.removeLoading();
        }
    }

    public void onCqeSucceeded(final CqeServiceResponse cqeServiceResponse) {
        if (m_cqeDialog != null) {
            m_cqeDialog.updateUi(cqeServiceResponse);
        }
    }

    public void onTradeDetails(final Trade tradeDetails) {
        // Null details, or updates that arrive while the activity is paused or destroyed, are
        // dropped without touching the UI.
        if (tradeDetails == null || isPausedOrDestroyed()) {
            return;
        }

        onTradeDetailsUi(tradeDetails, m_liquidationTrade);
    }
}
