/*
 * Operations that ScannerQuotesLogic needs from the object that owns it: where the scan comes
 * from, the row model, running code on the UI thread, and reporting a failure.
 */
package amc.scanner;

import amc.table.BaseRowTableModel;

import scanner.ScannerContent;

public interface IScannerQuoteTableModel {
    void    requestFail(String[] errorMessages);
    void    updateHeaders();
    void    runInUIThread(Runnable runnable);
    BaseRowTableModel tableModel();
    ScannerContent scannerContent();
    String  blob();
}
