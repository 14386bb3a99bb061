/*
 * Contract for every type-ahead row: each row reports the adapter view type that renders it.
 */
package com.lannelor.activity.selectcontract.typeahead;

import com.lannelor.shared.ui.ExpandableAdapter;

public interface BaseTypeAhead extends ExpandableAdapter.Data {
   int getType();
}
