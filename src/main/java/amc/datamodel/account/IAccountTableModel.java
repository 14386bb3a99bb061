/*
 * What AccountDataLogic needs from its screen: UI-thread execution, a holder it casts to
 * AccountRowsCache, the table model and failure display.
 */
package amc.datamodel.account;

import amc.table.AbstractRowsHolder;
import amc.table.BaseRowTableModel;

public interface IAccountTableModel {
    void runInUIThread(Runnable task);

    AbstractRowsHolder holder();

    void showAccountRequestFailed(String message);

    BaseRowTableModel tableModel();
}
