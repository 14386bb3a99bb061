/*
 * Orders-table model specialised for alerts. It installs AlertsLogic as its helper, wraps each
 * record in an AlertRow, supplies the empty-list text and routes user messages through the alerts
 * subscription, falling back to a toast when none exists.
 */
package com.lannelor.shared.activity.alerts;

import amc.datamodel.orders.AlertRow;
import amc.datamodel.orders.AlertsLogic;
import amc.datamodel.orders.BaseOrderRow;
import amc.table.BaseTableRow;

import android.widget.Toast;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.liveorders.BaseOrdersTableModel;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.table.BaseTableAdapter;

import orders.OrderDataRecord;

import utils.BaseDataRecord;

public class AlertsTableModel extends BaseOrdersTableModel {
    public AlertsTableModel(BaseTableAdapter adapter) {
        super();
        // The helper set here is cast back to AlertsLogic in destroy(), so it must stay an
        // AlertsLogic.
        helper(new AlertsLogic(this, this));
    }

    @Override
    public String loggerName() {
        return "AlertsTableModel";
    }

    @Override
    public String noDataString() {
        return L.getString(R.string.NO_ALERTS);
    }

    @Override
    public BaseOrderRow createRow(BaseDataRecord record, BaseTableRow row) {
        // Expects an OrderDataRecord and a BaseOrderRow; any other types throw ClassCastException.
        return new AlertRow((OrderDataRecord) record, (BaseOrderRow) row);
    }

    public void destroy() {
        ((AlertsLogic) helper()).destroy();
    }

    @Override
    public void showUserMsg(String msg) {
        final IAlertsSubscription s = SharedFactory.getSubscriptionMgr().alertsSubscription();
        // With no alerts subscription, the message falls back to a long toast against the
        // application instance.
        if (s != null) {
            s.messageState().showMessage(msg);
        } else {
            Toast.makeText(SharedFactory.getTwsApp().instance(), msg, Toast.LENGTH_LONG).show();
        }

    }

}
