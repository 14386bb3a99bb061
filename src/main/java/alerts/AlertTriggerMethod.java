/*
 * Fixed set of alert trigger methods, each pairing a numeric key with a localized label that is
 * fetched once at class load. getByKey maps a key back to its constant, and getAll returns the
 * listable ones.
 */
package alerts;

import lang.CL;

public class AlertTriggerMethod
{

    public final Integer m_key;
    public final String  m_displayName;

    public AlertTriggerMethod(Integer key, String displayName)
    {
        m_key = key;
        m_displayName = displayName;
    }

    static public final AlertTriggerMethod NONE           = new AlertTriggerMethod(
            new Integer(-1),    CL.get(CL.UNKNOWN));
    static public final AlertTriggerMethod DEFAULT        = new AlertTriggerMethod(
            new Integer(0),     CL.get(CL.DEFAULT));
    static public final AlertTriggerMethod DOUBLE_BIDASK  = new AlertTriggerMethod(
            new Integer(1),     CL.get(CL.DOUBLE_BID_ASK));
    static public final AlertTriggerMethod LAST           = new AlertTriggerMethod(
            new Integer(2),     CL.get(CL.LAST));
    static public final AlertTriggerMethod DOUBLE_LAST    = new AlertTriggerMethod(
            new Integer(3),     CL.get(CL.DOUBLE_LAST));
    static public final AlertTriggerMethod BID_ASK        = new AlertTriggerMethod(
            new Integer(4),     CL.get(CL.BID_ASK));
    static public final AlertTriggerMethod LAST_OR_BIDASK = new AlertTriggerMethod(
            new Integer(7),     CL.get(CL.LAST_OR_BID_ASK));
    static public final AlertTriggerMethod MIDPOINT       = new AlertTriggerMethod(
            new Integer(8),     CL.get(CL.MID_POINT));

    /**
     * Listed in display order, not key order; NONE is left out, and keys 5 and 6 have no constant.
     */
    static public final AlertTriggerMethod [] ALL = {
        DEFAULT, LAST,
        DOUBLE_LAST, BID_ASK, DOUBLE_BIDASK,
        LAST_OR_BIDASK, MIDPOINT
    };

    /**
     * Linear search by key; a null key or an unlisted one, e.g. 5, returns NONE rather than null.
     */
    static public AlertTriggerMethod getByKey(Integer key)
    {
        for (int i = 0; i < ALL.length; i++)
            if (ALL[i].key().equals(key))
                return ALL[i];
        return NONE;
    }

    @Override
    public String toString()
    {
        return displayName();
    }

    /**
     * Returns the shared ALL array itself, so writing into it changes every later lookup.
     */
    public static AlertTriggerMethod[] getAll()
    {
        return ALL;
    }

    public Integer key()
    {
        return m_key;
    }

    public String displayName() {
        return m_displayName;
    }
}
