/*
 * Supplies an alerts list screen's ListView, table model and fragment, and builds a subscription
 * for a given model.
 */
package com.lannelor.shared.activity.alerts;

import android.widget.ListView;

import com.lannelor.activity.base.IBaseFragment;

public interface IAlertsListProvider {

	ListView getList();

	AlertsTableModel getModel();

	IBaseFragment fragment();

	IAlertsSubscription subscription(AlertsTableModel model);
}
