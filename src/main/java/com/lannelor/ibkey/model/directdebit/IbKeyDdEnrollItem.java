/*
 * A list row that offers enrollment, remembers whether it is about a single account and reports
 * type 5.
 */
package com.lannelor.ibkey.model.directdebit;

import com.lannelor.shared.ui.ExpandableAdapter;

public class IbKeyDdEnrollItem extends ExpandableAdapter.SimpleData implements IbKeyDdData
{
    /**
     * The flag is final and is set only here.
     */
    public IbKeyDdEnrollItem( final boolean singleAccount )
    {
        m_isSingleAccount = singleAccount;
    }

    public final boolean m_isSingleAccount;

    public boolean isSingleAccount()
    {
        return m_isSingleAccount;
    }

    public int getType() { return 5; }
}
