/*
 * Callbacks the platform supplies so book-trader logic can build rows, cancel orders, report
 * request and order-rule failures, and run work on the UI thread.
 */
package amc.datamodel.alrafen;

import alrafen.DataRow;

import com.lannelor.shared.activity.alrafen.AlraFenLogic;

import utils.ArString;

/**
 * Platform UI actions needed by the book trader logic
 */
public interface IAlraFenUIActions {
    void onFirstUpdate();
    void recenterTable(int selectedRow);
    void cancelOrders(String action, ArString orderIdsToCancel);
    AlraFenBaseRow createRow(DataRow data);
    void onRequestFailed(final AlraFenLogic.FailReason reason);
    void runInUIThread(Runnable r);
    void onOrderRules();
    void onOrderRulesFailed(String message);
}
