/*
 * Wraps security types for alert choice lists, where a null sec type means any type, shown with
 * the ANY label and keyed "*". getByKey maps a key to its wrapper and falls back to ANY_TYPE, and
 * isSupported uses that fallback to tell whether a sec type is listed.
 */
package alerts;

import contract.SecType;

import lang.CL;

public class SecTypeWrapper
{
    public SecType     m_secType;
    public String      m_displayName;

    public SecTypeWrapper(SecType secType, String displayName)
    {
        m_secType = secType;
        m_displayName = displayName;
    }

    public SecTypeWrapper(SecType secType)
    {
        this(secType, null);
    }

    public String key()
    {
        return (m_secType == null) ? "*" : m_secType.key();
    }

    @Override
    public String toString()
    {
        return (m_secType == null) ? ANY : (m_displayName == null ? m_secType.name() : m_displayName);
    }

    public static SecTypeWrapper getByKey(String key)
    {
        SecTypeWrapper result = ANY_TYPE;
        // Compares with the ANY label text, not "*"; a null key, that label, or an unmatched key
        // such as one for a type missing from ALL all yield ANY_TYPE.
        if ((key != null) && !key.equals(ANY))
            for (int i = 0; i < ALL.length; i++)
            {
                if ((ALL[i].m_secType != null) && ALL[i].m_secType.keyEquals(key))
                {
                    result = ALL[i];
                    break;
                }
            }
        return result;
    }
    
    public static boolean isSupported(SecType secType) {
        return !SecType.isNULL(secType) && getByKey(secType.key()) != ANY_TYPE; 
    }

    public final static String ANY                  = CL.get(CL.ANY_WATERMARK);
    /**
     * Declared before ALL so that it is already set when ALL is built, since static fields
     * initialize in order.
     */
    public final static SecTypeWrapper ANY_TYPE     = new SecTypeWrapper(null);

    public final static SecTypeWrapper [] ALL = {
        ANY_TYPE,
        new SecTypeWrapper(SecType.STK),
        new SecTypeWrapper(SecType.OPT, "Option"),
        new SecTypeWrapper(SecType.FUT),
        new SecTypeWrapper(SecType.CASH),
        new SecTypeWrapper(SecType.FOP, "FutOpt"),
        new SecTypeWrapper(SecType.CFD),
        new SecTypeWrapper(SecType.WAR),
        new SecTypeWrapper(SecType.FWD),
        new SecTypeWrapper(SecType.SLB)
    };

    public static SecTypeWrapper[] getAll()
    {
        return ALL;
    }
}
