/*
 * Marks direct-debit list items, each reporting its integer row kind through getType.
 */
package com.lannelor.ibkey.model.directdebit;

import com.lannelor.shared.ui.ExpandableAdapter;

public interface IbKeyDdData extends ExpandableAdapter.Data{

    int getType();
}
