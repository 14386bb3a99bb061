/*
 * Header entry for a type-ahead list that reports a fixed type of 5 and no children (a count of
 * zero and a null list), and carries only the quick-add flag given at construction.
 */
package com.lannelor.impact.search;

import com.lannelor.activity.selectcontract.typeahead.BaseTypeAhead;

import java.util.List;

public final class ImpactTypeAheadHeader implements BaseTypeAhead
{
    public final boolean m_quickAddActionEnabled;

    public ImpactTypeAheadHeader(final boolean enabled)
    {
        m_quickAddActionEnabled = enabled;
    }

    @Override
    public int getType()
    {
        return 5;
    }

    @Override
    public int getChildCount()
    {
        return 0;
    }

    @Override
    public List getChildren()
    {
        return null;
    }

    public final boolean getM_quickAddActionEnabled()
    {
        return m_quickAddActionEnabled;
    }
}
