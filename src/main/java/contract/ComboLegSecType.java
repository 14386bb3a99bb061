/*
 * Registry of combo leg security types keyed by SecType key, with three predefined instances, each
 * holding a display name and a web display name. Every constructor call registers its instance in
 * s_secTypesMap, and get looks instances up there, falling back to OPT.
 */
package contract;

import com.connection.util.BaseUtils;

import java.util.Hashtable;

import lang.CL;

public class ComboLegSecType {
    public static final ComboLegSecType OPT;
    public static final ComboLegSecType FUT;
    public static final ComboLegSecType FOP;

    /**
     * Must stay declared above the static block. Static initializers run in text order, and the
     * constructors called there write into this map.
     */
    public static final Hashtable s_secTypesMap = new Hashtable();

    static {
        OPT = new ComboLegSecType(SecType.OPT.key(),
                CL.get(CL.OPTION_CHAIN_COMBO_BUILDER),
                CL.get(CL.OPTION_CHAIN_STRATEGY));

        FUT = new ComboLegSecType(SecType.FUT.key(),
                CL.get(CL.FUTURES_SPREAD));

        FOP = new ComboLegSecType(SecType.FOP.key(),
                CL.get(CL.FUTURES_OPTION_CHAIN),
                CL.get(CL.FUTURES_OPTION_CHAIN_SPREADS));
    }

    public final String m_key;
    public final String m_displayName;
    public final String m_webDisplayName;

    public ComboLegSecType(String key, String displayName) {
        this(key, displayName, displayName);
    }

    public ComboLegSecType(String key, String displayName, String webDisplayName) {
        m_key = key;
        m_displayName = displayName;
        m_webDisplayName = webDisplayName;
        // A later instance with the same key replaces the earlier one, and a null key makes
        // Hashtable throw.
        s_secTypesMap.put(key, this);
    }

    public static ComboLegSecType get(String key) {
        if (BaseUtils.isNull(key)) {
            return OPT;
        }
        ComboLegSecType res = (ComboLegSecType) s_secTypesMap.get(key);
        return res == null ? OPT : res;
    }

    /**
     * equals is not overridden here, so this and isFutureOptionChain test identity with the shared
     * instance.
     */
    public boolean isCalteLor() {
        return FUT.equals(this);
    }

    public boolean isFutureOptionChain() {
        return FOP.equals(this);
    }

    public String displayName() {
        return m_displayName;
    }

    public String key() {
        return m_key;
    }

    public String toString() {
        return m_key;
    }

    public String webDisplayName() {
        return m_webDisplayName;
    }
}
