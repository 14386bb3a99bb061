/*
 * Platform hooks the order logic uses to reach the UI thread, build or reuse table rows, and show
 * user messages.
 */
package amc.datamodel.orders;

import amc.table.BaseTableRow;

import utils.BaseDataRecord;

public interface IOrdersPlatformDependentActions {
    void runInUIThread(Runnable r);
    BaseTableRow createRow(BaseDataRecord order, BaseTableRow existingRow);
    void showUserMsg(String msg);
}
