/*
 * Defines the table model adapter's operations: change and invalidate notifications by position or
 * row, scrolling, animating and restoring expanded rows, and binding to or unbinding from its
 * BaseTableModel.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.app.Activity;

public interface IBaseTableModelAdapter {
    Activity activity();

    void notifyDataSetChanged();

    void notifyChange();

    void notifyChange(int position);

    void notifyChange(BaseTableRow row);

    void notifyChange(int[] positions);

    void notifyInvalidate();

    void notifyScrollTo(int position);

    void notifyAnimateExpand(boolean expanded, int position, Runnable onEndAnimation);

    void fireRestoreExpandedRow(String expandedKey, int position);

    void fireExpandedKeyDeleted();

    void onExpandedRowDataUpdate(CtExpanderDataProvider rowData);

    boolean expandRow(int position);

    boolean canExpandRowNow(int position);

    void setEmptyTextColor();

    void bindModel();

    void unbindModel();

    BaseTableModel tableModel();
}
