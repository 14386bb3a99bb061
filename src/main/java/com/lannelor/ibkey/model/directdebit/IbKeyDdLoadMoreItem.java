/*
 * Adapter data item that implements IbKeyDdData and always reports type code 6.
 */
package com.lannelor.ibkey.model.directdebit;

import com.lannelor.shared.ui.ExpandableAdapter;

public class IbKeyDdLoadMoreItem  extends ExpandableAdapter.SimpleData implements IbKeyDdData
{	
/*
 * implement IbKeyDdData
 */
	public int getType() { return 6; }
}
