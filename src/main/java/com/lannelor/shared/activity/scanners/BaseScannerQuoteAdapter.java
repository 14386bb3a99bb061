/*
 * Table adapter for scanner results. The constructor passes only the supplied columns to the base
 * adapter. It keeps the Last and scanner-data columns so their titles can be set from the scanner
 * model's logic, and sets those titles at once when a model is given. createTableModel() supplies
 * a ScannerQuoteTableModel bound to the adapter, which scannersModel() casts back.
 */
package com.lannelor.shared.activity.scanners;

import amc.scanner.ScannerQuotesLogic;

import android.app.Activity;

import com.lannelor.shared.ui.table.AskColumn;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.shared.ui.table.BidColumn;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ErrorColumn;
import com.lannelor.shared.ui.table.LastColumn;
import com.lannelor.shared.ui.table.RecordContractDetailsColumn;
import com.lannelor.shared.ui.table.ScannerDataColumn;
import com.connection.util.BaseUtils;

public abstract class BaseScannerQuoteAdapter extends BaseTableModelAdapter {
    public final LastColumn m_lastColumn;
    public final ScannerDataColumn m_sdColumn;

    public ScannerQuoteTableModel scannersModel() {
        return (ScannerQuoteTableModel)tableModel();
    }

    public BaseScannerQuoteAdapter(Activity activity, ScannerQuoteTableModel tableModel,
                                   int rowLayout,
                                   RecordContractDetailsColumn iconColumn,
                                   LastColumn lastColumn,
                                   ScannerDataColumn sdColumn,
                                   BidColumn bid,
                                   AskColumn ask,
                                   ErrorColumn error
    ) {
        // The column array is built from the non-null arguments inside the super() call.
        super(activity, tableModel, rowLayout, createColumnArray(iconColumn, lastColumn, sdColumn, bid, ask, error));
        m_lastColumn = lastColumn;
        m_sdColumn = sdColumn;

        // Headers are set only when a model was passed, because updateHeaders() reads the model
        // through scannersModel().
        if (tableModel != null) {
            updateHeaders();
        }
    }

    @Override
    public BaseTableModel createTableModel(BaseTableModelAdapter adapter) {
        return new ScannerQuoteTableModel(((BaseScannerQuoteAdapter)adapter));
    }

    // collects the non-null columns in order
    public static Column[] createColumnArray(
        RecordContractDetailsColumn iconColumn,
        LastColumn lastColumn,
        ScannerDataColumn sdColumn,
        BidColumn bid,
        AskColumn ask,
        ErrorColumn error
    ) {
        // Two passes: first count the non-null columns to size the array exactly, then fill it in
        // the fixed order icon, last, scanner data, bid, ask, error. With no icon and no bid, for
        // example, the result has 4 entries: last, scanner data, ask, error.
        int col = 0;
        if( iconColumn != null ) col++;
        if( lastColumn != null ) col++;
        if( sdColumn != null ) col++;
        if( bid != null ) col++;
        if( ask != null ) col++;
        if( error != null ) col++;
        Column[] columns = new Column[col];
        col = 0;
        if( iconColumn != null ) columns[col++] = iconColumn;
        if( lastColumn != null ) columns[col++] = lastColumn;
        if( sdColumn != null ) columns[col++] = sdColumn;
        if( bid != null ) columns[col++] = bid;
        if( ask != null ) columns[col++] = ask;
        if( error != null ) columns[col++] = error;
        return columns;
    }

    public void updateHeaders() {
        ScannerQuotesLogic model = scannersModel().logic();
        // Titles come from the model's logic, each wrapped in a one-element array, and
        // adjustHeaders() runs after both are set.
        m_sdColumn.setTheTitles(new String[]{BaseUtils.notNull(model.columnName())});
        m_lastColumn.setTheTitles(new String[]{BaseUtils.notNull(model.lastColumnName())});
        adjustHeaders();
    }
}
