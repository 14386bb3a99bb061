/*
 * Contract for a keyed subscription behind an expanded table row. A row or a string maps to a
 * parameter or key used to subscribe, unsubscribe or force an update.
 */
package com.lannelor.shared.activity.base;

import amc.table.BaseTableRow;

public interface IExpandedRowSubscription {

	// returns unique key for this subscription
	Object key(); 
	Object rowToParam(BaseTableRow row);
	Object strToKey(String str);
	void subscribe(Object key, Object param);
	void unsubscribe(Object key, boolean force);
	void forceUpdate(Object key);
}
