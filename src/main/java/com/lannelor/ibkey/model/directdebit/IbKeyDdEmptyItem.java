/*
 * A placeholder list row that carries a string resource id as its text and reports type 7.
 */
package com.lannelor.ibkey.model.directdebit;

import com.lannelor.shared.ui.ExpandableAdapter;

public class IbKeyDdEmptyItem extends ExpandableAdapter.SimpleData implements IbKeyDdData
{
    public final int m_textId;

    public IbKeyDdEmptyItem( final int textId )
    {
        m_textId = textId;
    }

    /**
     * Returns the resource id itself, not the resolved text.
     */
    public int getText()
    {
        return m_textId;
    }

    public int getType() { return 7; }
}
