/*
 * Deletable table row that also exposes a string key.
 */
package com.lannelor.shared.activity.quotes.edit;

import com.lannelor.shared.ui.table.DeleteButtonColumn;

public interface IRow extends DeleteButtonColumn.IDeletableRow {
    String getKey();
}
