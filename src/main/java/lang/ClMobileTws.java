/*
 * Keeps the brand substitution table that maps placeholder tokens such as ${companyName} to
 * display text. The static block seeds defaults when the class loads, and replaceCompanyName can
 * later overwrite the company tokens. Entries normally go through addToMap, which drops null
 * values, empty or null keys, and tokens that would map to themselves.
 */
package lang;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.connection.util.BaseUtils;

import java.util.HashMap;

public abstract class ClMobileTws {

    public static final boolean WHITELABELED = true;
    public static final HashMap MAP          = new HashMap();

    public static void addToMap(final String key, final String value) {
        // Skipping a key equal to its value means a token is never mapped to itself. For example,
        // addToMap("X", "X") stores nothing.
        if (BaseUtils.isNotNull(key) && (value != null) && !key.equals(value)) {
            MAP.put(key, value);
        }
    }

    public static void replaceCompanyName(final String name, final String longName) {
        // When name is null or empty, nothing changes and the defaults from the static block stay.
        if (BaseUtils.isNotNull(name)) {
            addToMap("${companyName}", name);
            // A missing long name falls back to the short name, so ${companyNameLong} is never set
            // to an empty value here.
            addToMap("${companyNameLong}", BaseUtils.isNotNull(longName) ? longName : name);
            addToMap("${companyNameShort}", name);
        }
    }

    public static HashMap langMap() {
        return MAP;
    }

    public static boolean whiteLabeled() {
        return WHITELABELED;
    }

    static {
        String companyName;
        if (BaseUtils.isNotNull("") || BaseUtils.isNotNull("")) {
            companyName = "";
        } else {
            companyName = "MobileTrader";
        }
        addToMap("${companyName}", companyName);
        addToMap("${companyNameLocal}", companyName);
        addToMap("${mobileTws}", "MobileTrader");
        addToMap("IB TWS", "MobileTrader");
        // Pulls the text stored under TRADING_ACCOUNT through CL, so this token follows whatever
        // that lookup returns.
        addToMap("%TWS_ACCOUNT", CL.get(CL.TRADING_ACCOUNT));
        addToMap("${keyApp}", "MobileTrader");
        addToMap("${companyNameLong}", "");
        addToMap("${companyNameShort}", "");
        addToMap("${supportContacts}", " " + L.getString(R.string.support_contacts__));
        // Stored with a direct put, bypassing the null and self-mapping checks in addToMap.
        MAP.put("${companyEmail}", "support@company.example");
    }

}
