/*
 * List adapter that shows an AlertsTableModel with the alerts row layout and AlertsColumn.
 * alertsModel() casts the inherited table model back, and createTableModel builds a fresh
 * AlertsTableModel for this adapter.
 */
package com.lannelor.shared.activity.alerts;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.ui.table.BaseTableModel;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;

public class AlertsListAdapter extends BaseTableModelAdapter {


    public AlertsTableModel alertsModel() {
        return (AlertsTableModel) tableModel();
    }

    public AlertsListAdapter(IBaseFragment activity, AlertsTableModel alertsTableModel) {
        super(activity, alertsTableModel, R.layout.alerts_list_row, new AlertsColumn());
    }

    @Override
    public BaseTableModel createTableModel(final BaseTableModelAdapter adapter) {
        return new AlertsTableModel(this);
    }

}
