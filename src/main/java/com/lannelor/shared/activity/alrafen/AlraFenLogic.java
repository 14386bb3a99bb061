/*
 * Drives the data and order rules for one contract's table. subscribeData requests order rules,
 * either at once or after all allocations arrive when account-on-demand is allowed. It then
 * creates a storage, attaches m_listener and requests data for the current account. The listener
 * turns storage changes into table refreshes, full row rebuilds or recentering, and turns failures
 * into an emptied list plus a FailReason. The row queries read the storage by index and return
 * null, false or -1 while it does not exist. m_requestId keeps a second order rules request from
 * starting while one is pending.
 */
package com.lannelor.shared.activity.alrafen;

import account.Account;
import account.AllocationDataGlobalModelsProfileListener;

import amc.datamodel.alrafen.AlraFenBaseRow;
import amc.datamodel.alrafen.IAlraFenUIActions;
import amc.table.ListState;

import android.content.Context;

import alrafen.AlraFenDataStorage;
import alrafen.DataRow;
import alrafen.IAlraFenListener;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.TwsThemeUtils;
import com.connection.util.BaseUtils;
import com.connection.util.ILog;

import contract.ConidEx;

import control.Control;

import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import lang.CL;

import orders.IOrderRulesProcessor;
import orders.OrderRulesResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ArString;
import utils.NamedLogger;
import utils.S;

public class AlraFenLogic {


    public enum FailReason {
        Canceled, Other;

        public static FailReason findByError(String errorText) {
            // Only Canceled can pass the filter, so the result is Canceled when the text equals
            // "Canceled" or the localized string (case ignored), and Other otherwise.
            return Arrays.stream(FailReason.values())
                    .filter(failReason -> isCanceled(errorText, failReason))
                    .findAny()
                    .orElse(Other);
        }

        private static boolean isCanceled(String value, FailReason failReason) {
            return failReason == Canceled && (
                    S.equalsIgnoreCase(value, "Canceled") ||
                            S.equalsIgnoreCase(value, L.getString(R.string.CANCELED)));
        }
    }

    /**
     * The hash code in the logger name tells apart log lines from different instances.
     */
    public final ILog m_logger = new NamedLogger("AlraFenLogic@" + hashCode());

    public final ConidEx               m_conidExchange;
    public final AlraFenTableModel  m_model;
    public final IAlraFenUIActions  m_uiActions;
    public       AlraFenDataStorage m_storage;
    public       OrderRulesResponse    m_orderRules;
    /**
     * Read once and used only when a forced rebuild happens in dark theme.
     */
    public final int                   m_defaultDarkBidBG;
    public final int                   m_defaultDarkAskBG;

    /**
     * Set only when account-on-demand is allowed; order rules are then requested from its
     * notifyAllAllocationsReceived.
     */
    public AllocationDataGlobalModelsProfileListener m_allocListenerOrdSubscriber;
    /**
     * Non-null while an order rules request is pending. Both callbacks clear it, and
     * subscribeOrderRules returns early while it is set.
     */
    public String m_requestId;

    public AlraFenLogic(String conidEx,
                           AlraFenTableModel model,
                           IAlraFenUIActions uiActions) {
        m_conidExchange = new ConidEx(conidEx, false);
        if (m_logger.extLogEnabled()) {
            m_logger.debug(String.format("created for ConidEx [%s]",
                    m_conidExchange.conid() + (BaseUtils.isNotNull(m_conidExchange.exchange()) ? "@" + m_conidExchange.exchange() : "")));
        }
        m_model = model;
        m_uiActions = uiActions;
        m_defaultDarkBidBG = L.getColor(R.color.book_trader_bid_bg_dark);
        m_defaultDarkAskBG = L.getColor(R.color.book_trader_ask_bg_dark);
    }

    public String  toolId() {
        // Null until subscribeData has created the storage.
        return m_storage != null ? m_storage.toolId() : null;

    }

    public String conidExch() {
        return m_conidExchange.conIdExchange();
    }

    public void subscribeData() {
        final String conIdExchange = m_conidExchange.conIdExchange();

        // The allocation listener is created here but subscribed only at the end, after the data
        // request has been made.
        if (Control.instance().allowedFeatures().allowAccountOnDemand()) {
            m_allocListenerOrdSubscriber = new AllocationDataGlobalModelsProfileListener("AlraFenLogic") {
                @Override
                public void notifyAllAllocationsReceived() {
                    subscribeOrderRules(conIdExchange);
                }
            };
        } else {
            subscribeOrderRules(conIdExchange);
        }

        // Each call makes a new storage and replaces m_storage.
        m_storage = Control.instance().createAlraFenDataStorage();
        m_storage.listener(m_listener);
        Account account = Control.instance().account();
        // With no account, the storage is created and listened to, but no data is requested.
        if (account != null) {
            m_storage.requestAlraFenData(account.account(), m_conidExchange.conid(), m_conidExchange.exchange());
        }

        if (m_allocListenerOrdSubscriber != null) {
            m_allocListenerOrdSubscriber.subscribe();
        }
    }

    /**
     * Removes any pending request and drops the current rules, so the guard in subscribeOrderRules
     * lets a new request through.
     */
    public void resubscribeOrderRules() {
        if (BaseUtils.isNotNull(m_requestId)) {
            Control.instance().removeCommand(m_requestId);
            m_requestId = null;
        }
        m_orderRules = null;
        subscribeOrderRules(m_conidExchange.conIdExchange());
    }

    public final void subscribeOrderRules(String conidEx) {
        if (BaseUtils.isNotNull(m_requestId)) {
            //rules already requested
            return;
        }
        if (m_logger.extLogEnabled()) {
            m_logger.debug(String.format(".subscribeOrderRules requesting rules for conidEx: %s. TimeStamp: %s", conidEx, System.currentTimeMillis()));
        }
        // On success the callback stores the rules and calls onOrderRules. On failure it clears
        // the rules and passes the message to onOrderRulesFailed.
        IOrderRulesProcessor orderRulesProcessor = new IOrderRulesProcessor() {

            @Override
            public void onOrderRules(OrderRulesResponse rulesResponse) {
                m_requestId = null;
                if (m_logger.extLogEnabled()) {
                    m_logger.debug(String.format("String.format(orderRulesProcessor.onOrderRules requestRules OK: TimeStamp: %s Response: %s",
                            System.currentTimeMillis(), rulesResponse));
                }
                m_orderRules = rulesResponse;
                m_uiActions.onOrderRules();
            }

            @Override
            public void fail(String message) {
                m_requestId = null;
                m_orderRules = null;
                if (m_logger.extLogEnabled()) {
                    m_logger.debug("orderRulesProcessor.fail: " + message);
                }
                m_uiActions.onOrderRulesFailed(message);
            }
        };

        Control.instance().removeCommand(m_requestId);
        m_orderRules = null;
        // Requests rules for side 'B' with the createJsonPreset object. The returned id arms the
        // pending-request guard.
        m_requestId = Control.instance().requestRules(conidEx, 'B', createJsonPreset(), orderRulesProcessor);
    }

    /**
     * Builds {"FG":["JPS"]}. If put throws JSONException, the error is logged and the returned
     * object may lack the FG key.
     */
    public final JSONObject createJsonPreset(){
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();

            JSONArray jsonArray = new JSONArray();
            jsonArray.put("JPS");

            jsonObject.put("FG", jsonArray);
        } catch (JSONException ex){
            m_logger.err(".createJsonPreset cannot create json preset for order rules request");
        }

        return jsonObject;
    }

    /**
     * Calls requestAlraFenData with all-null arguments, then detaches the listener and clears the
     * storage. m_storage itself stays set.
     */
    public void unsubscribeData() {
        if (m_storage != null) {
            m_storage.requestAlraFenData(null, null ,null);
            m_storage.listener(null);
            m_storage.clear();
        }

        if (m_allocListenerOrdSubscriber != null) {
            m_allocListenerOrdSubscriber.unSubscribe();
        }
    }

    public final IAlraFenListener m_listener = new IAlraFenListener() {
        @Override
        public void onFail(String errorInfo) {
            // The table is emptied through FAIL_TASK on the UI thread, and the UI then gets the
            // reason from findByError.
            m_uiActions.runInUIThread(FAIL_TASK);
            m_logger.err("m_listener.fail: " + errorInfo);
            m_uiActions.onRequestFailed(FailReason.findByError(errorInfo));
        }

        @Override
        public void rowsChanged(int [] changedRows, boolean newRowsAdded, boolean isFirstData, int focusedRowIndex, boolean force) {
            if (isFirstData) m_uiActions.onFirstUpdate();
            if (newRowsAdded) {
                if (force) {
                    Context context = m_model.context();
                    if (context != null && TwsThemeUtils.isDarkTheme(context)) {
                        recreateRows(m_defaultDarkBidBG, m_defaultDarkAskBG);
                    } else {
                        recreateRows(m_storage.getDefaultBidColor(), m_storage.getDefaultAskColor());
                    }
                } else {
                    m_model.fireTableChanged();
                }
            } else {
                m_model.fireRowUpdated(changedRows);
                if (focusedRowIndex >= 0) {
                    if (isRowFocused(focusedRowIndex))
                        m_uiActions.recenterTable(focusedRowIndex);
                }
            }
        }
    };

    /**
     * False both when the storage is missing and when getRow returns null for the index.
     */
    public final boolean isRowFocused(int rowIndex) {
        if (m_storage == null) {
            m_logger.err(".isRowFocused can't detect focus. Storage is null");
            return false;
        }
        DataRow dataRow = m_storage.getRow(rowIndex);
        return dataRow != null && dataRow.focus();
    }

    public String getRowPrice(int rowIndex) {
        if (m_storage == null) {
            m_logger.err(".getRowPrice can't get price. Storage is null");
            return null;
        }
        DataRow dataRow = m_storage.getRow(rowIndex);
        if (dataRow == null) return null;
        String rowPrice = dataRow.rowPrice();
        // Keeps the trimmed text after the first '@': "10 @ 101.25" gives "101.25". Text without
        // '@' is returned whole.
        int i = rowPrice.indexOf('@');
        if (i != -1) {
            rowPrice = rowPrice.substring(i+1).trim();
        }
        return rowPrice;
    }

    public boolean rowHasOrders(char side, int rowIndex) {
        if (m_storage == null) {
            m_logger.err(".rowHasOrders can't get orders. Storage is null");
            return false;
        }
        DataRow dataRow = m_storage.getRow(rowIndex);
        if (dataRow == null) return false;
        // Side 'B' checks bid orders and 'S' checks ask orders; any other char gives false.
        return (side == 'B' && dataRow.bidOrders() != null)
                || (side == 'S' && dataRow.askOrders() != null);
    }

    public int getParentOrderRowIndex(char side) {
        if (m_storage == null) {
            m_logger.err(".getParentOrderRowIndex can't parent order row. Storage is null");
            return -1;
        }
        // Scans from the top and returns the first row with a parent id. 'B' checks the bid side;
        // any other char checks the ask side.
        for (int i=0; i<m_storage.getRowsCount(); i++) {
            DataRow dataRow = m_storage.getRow(i);
            if (dataRow == null) continue;
            String orderId = side == 'B' ? dataRow.bidParent() : dataRow.askParent();
            if (orderId != null) return i;
        }
        return -1;
    }

    public void cancelOrdersInRow(char side, int rowIndex) {
        if (m_storage == null) {
            m_logger.err(".cancelOrdersInRow can't cancel orders. Storage is null");
            return;
        }
        DataRow dataRow = m_storage.getRow(rowIndex);
        if (dataRow == null) return;
        boolean isBuy = side == 'B';
        ArString orderIds = isBuy ? dataRow.bidOrders() : dataRow.askOrders();
        // Only when the side has orders: the message joins the localized cancel text, the buy or
        // sell word and the row price, and goes to the UI together with the ids.
        if (orderIds != null) {
            String message = CL.unite(CL.get(CL.CANCEL_ORDER_AT_PRICE), CL.get(isBuy ? CL.BUY_ : CL.SELL_)).trim() + " " + getRowPrice(rowIndex);
            m_uiActions.cancelOrders(message, orderIds);
        }
    }

    public final Runnable FAIL_TASK = new Runnable() {
        @Override
        public void run() {
            m_model.listState(ListState.EMPTY, null);
            m_model.fireTableChanged();     // clear list on failure
        }
    };

    /**
     * Row objects are built on the calling thread. The model's vector is emptied and refilled in
     * one UI-thread task, followed by a single table change event.
     */
    public void recreateRows(int defBgColorBids, int defBgColorAsks) {
        if (m_storage == null) {
            m_logger.err(".cancelOrdersInRow can't recreate rows. Storage is null");
            return;
        }
        int rowsCount = m_storage.getRowsCount();
        final AlraFenBaseRow [] rows = new AlraFenBaseRow[rowsCount];
        for (int i=0; i < rows.length; i++) {
            rows[i] = m_uiActions.createRow(m_storage.getRow(i));
            rows[i].setDefaultBg(defBgColorBids, defBgColorAsks);
        }

        m_uiActions.runInUIThread(() -> {
            Vector vector = m_model.rows();
            vector.removeAllElements();
            Collections.addAll(vector, rows);
            m_model.fireTableChanged();
        });
    }

    public Long getParentOrderId(char side, int rowIndex) {
        if (m_storage == null) {
            m_logger.err(".getParentOrderId error. Storage is null");
            return null;
        }
        DataRow dataRow = m_storage.getRow(rowIndex);
        String orderId = null;
        if (dataRow != null) {
            if (side == 'S') orderId = dataRow.askParent();
            else if (side == 'B') orderId = dataRow.bidParent();
        }
        // 'S' reads the ask parent and 'B' the bid parent; any other char gives null. A
        // non-numeric id throws NumberFormatException.
        return orderId != null ? Long.valueOf(Long.parseLong(orderId)) : null;
    }

    public boolean isRowValid(int rowIndex) {

        // True when the storage exists and rowIndex is below the row count: index 9 with 10 rows
        // passes, index 10 does not.
        return m_storage != null && m_storage.getRowsCount() > rowIndex;
    }

    public OrderRulesResponse orderRules() {
        // Null until rules arrive, and null again after a failure or resubscribeOrderRules.
        return m_orderRules;
    }
}
