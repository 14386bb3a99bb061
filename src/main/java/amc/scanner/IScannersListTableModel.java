/*
 * Operations a scanners-list view provides: its row model, its scanners manager, running code on
 * the UI thread, and a hook for a failed request.
 */
package amc.scanner;

import amc.table.BaseRowTableModel;

import scanner.ScannersManager;

public interface IScannersListTableModel {
    BaseRowTableModel  tableModel();
    ScannersManager    manager();
    void               runInUIThread(Runnable runnable);
    void               scannersRequestFail(String errorMessage);
}
