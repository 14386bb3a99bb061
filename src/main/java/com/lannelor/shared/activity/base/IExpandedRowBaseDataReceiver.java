/*
 * Single callback through which expanded-row data updates arrive as an IExpanderDataProvider.
 */
package com.lannelor.shared.activity.base;

import ui.table.IExpanderDataProvider;

public interface IExpandedRowBaseDataReceiver {

	void onExpandedRowDataUpdate(IExpanderDataProvider expanderDataProvider);
}
