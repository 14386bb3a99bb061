package com.lannelor.shared.caltelor;

/**
 * Base object for future spread table.
 * It holds the type of data, which will be used by the adapter to create the correct view holder.
 */
public class CalteLorData
{
    /**
     * These values are also the RecyclerView view types, so each must stay unique and be handled
     * in onCreateViewHolder.
     */
    static final int TYP_FRONTMONTH = 0;
    static final int TYP_CONTRACT = 2;
    static final int TYP_EXPANDER = 3;
    static final int TYP_MORE_EXP = 4;
    public static final int TYP_EXP_DISABLED = 5;

    public int m_type;


    public CalteLorData(int itemType)
    {
        m_type = itemType;
    }

    public int type()
    {
        return (m_type);
    }

    /**
     * Mutable so the expander row can switch between TYP_EXPANDER and TYP_MORE_EXP in place,
     * without removing and inserting a row.
     */
    public void type(int type)
    {
        m_type = type;
    }
}
