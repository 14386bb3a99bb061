/*
 * Holds a contract id with its exchange, parsed from or built into one key string, plus optional
 * combo data: a strategy code, options text and legs, each a leg ConidEx with a ratio. The string
 * constructor normalizes the key, then parseConid, parseExchange and parseContFutProps each read
 * their part of it. A semicolon-separated tail, when present, supplies the combo fields and
 * comma-separated legs. createComboConIdExchangeKey writes a combo back into a key. Equality and
 * hashing compare conid, exchange and key, ignoring case for both strings.
 */
package contract;

import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import java.util.ArrayList;
import java.util.List;

import utils.S;
import utils.StringUtils;

public class ConidEx {
    /**
     * Marker for no contract; Integer.MAX_VALUE is also what parseConid returns on failure, so
     * isValid is false for it.
     */
    public static final ConidEx NULL = new ConidEx(Integer.MAX_VALUE, null);

    public final int m_conid;
    public final String m_exchange;
    public final String m_conIdExchangeKey;
    /**
     * Created lazily by legs(); isCombo reads the field directly, so calling it does not create
     * the list.
     */
    public List<ComboLeg> m_legs;
    public final String m_comboStrategyCode;
    public final String m_options;
    public String m_contFutProps;

    public ConidEx(int conid, String exchange) {
        m_conid = conid;
        m_exchange = exchange;
        m_conIdExchangeKey = StringUtils.conidEx(conid, exchange);
        m_comboStrategyCode = null;
        m_options = null;
        m_contFutProps = null;
    }

    public ConidEx(String conIdExchangeKey) {
        this(conIdExchangeKey, true);
    }

    public ConidEx(String conIdExchangeKey, boolean normalizeExchange) {
        m_conIdExchangeKey = normalizeExchange ? normalizeExchange(conIdExchangeKey) : conIdExchangeKey;
        m_conid = parseConid(m_conIdExchangeKey);
        m_exchange = parseExchange(m_conIdExchangeKey);
        // Reads the raw argument, not the normalized key used by the two parses above.
        m_contFutProps = ConidEx.parseContFutProps(conIdExchangeKey);
        StringTokenizer st = new StringTokenizer(m_conIdExchangeKey, ";", true);
        st.nextToken();
        if (st.hasMoreTokens()) {
            m_comboStrategyCode = st.nextToken();
            m_options = st.nextToken();
            String comboParts = st.nextToken();
            StringTokenizer legsSt = new StringTokenizer(BaseUtils.notNull(comboParts), ",");
            while (legsSt.hasMoreTokens()) {
                ComboLeg leg = new ComboLeg(legsSt.nextToken());
                legs().add(leg);
            }
        } else {
            m_comboStrategyCode = null;
            m_options = null;
        }
    }

    public static String normalizeExchange(String exchange) {
        // The first case-insensitive match of SMART sets the cut, and the text removed is that
        // match plus the character before it. replace then drops every occurrence of that text.
        // For example, in "8314@SMART" idx is 5, so "@SMART" goes and "8314" remains.
        int idx = exchange.toUpperCase().indexOf("SMART".toUpperCase());
        if (idx > 0) { // make sure exchange does not begin with SMART
            int i = idx - 1;
            int j = idx + "SMART".length();
            exchange = exchange.replace(exchange.substring(i, j), "");
        }
        return exchange;
    }

    public static boolean isNull(ConidEx conidEx) {
        // Uses equals, not identity, so any instance equal to NULL also counts.
        return conidEx == null || BaseUtils.equals(conidEx, NULL);
    }

    public List<ComboLeg> legs() {
        if (m_legs == null) {
            m_legs = new ArrayList<>();
        }
        return m_legs;
    }

    public ComboLeg getLeg(ConidEx legSignature) {
        for (ComboLeg leg : legs()) {
            // Matches a leg by full ConidEx equality, unlike isParentOf, which compares conids
            // only.
            if (leg.legConidEx().equals(legSignature)) {
                return leg;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConidEx conidEx = (ConidEx) o;
        if (conid() != conidEx.m_conid) return false;
        // Exchange and key compare ignoring case, and hashCode uses case-insensitive hashes to match.
        if (!BaseUtils.notNull(m_exchange).equalsIgnoreCase(BaseUtils.notNull(conidEx.m_exchange))) return false;
        if (!BaseUtils.notNull(m_conIdExchangeKey).equalsIgnoreCase(BaseUtils.notNull(conidEx.m_conIdExchangeKey)))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        int result = m_conid;
        result = 31 * result + (BaseUtils.isNotNull(m_exchange) ? caseInsensitiveHash(m_exchange) : 0);
        result = 31 * result + (BaseUtils.isNotNull(m_conIdExchangeKey) ? caseInsensitiveHash(m_conIdExchangeKey) : 0);
        return result;
    }

    private static int caseInsensitiveHash(String s) {
        int h = 0;
        for (int i = 0; i < s.length(); i++) {
            // Folding each character through upper and then lower case follows how
            // String.equalsIgnoreCase compares characters, so strings equal under it hash alike.
            h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
        }
        return h;
    }

    /**
     * True when any leg has the given contract's conid. Exchanges are ignored, and a non-combo has
     * no legs, so it gives false.
     */
    public boolean isParentOf(ConidEx conidEx) {
        if (conidEx == null) return false;

        for (ComboLeg leg : legs()) {
            if (conidEx.conid() == leg.legConidEx().conid()) {
                return true;
            }
        }
        return false;
    }

    public int conid() {
        return m_conid;
    }

    public String exchange() {
        return m_exchange;
    }

    public String conIdExchange() {
        return m_conIdExchangeKey;
    }

    public boolean isCombo() {
        return m_legs != null && m_legs.size() > 0;
    }

    public boolean isContinuousFuture() {
        return BaseUtils.isNotNull(m_contFutProps);
    }

    public boolean isOvernight() {
        return BaseUtils.equals(m_exchange, "OVERNIGHT");
    }

    public String comboStrategyCode() {
        return m_comboStrategyCode;
    }

    public String options() {
        return m_options;
    }

    @Override
    public String toString() {
        return m_conIdExchangeKey;
    }

    /**
     * Writes the base key, strategy code, options and legs, separated by semicolons. Legs are
     * comma-separated, each a leg key, then '/', then the ratio. A null strategy or options goes
     * through BaseUtils.notNull.
     */
    public static String createComboConIdExchangeKey(ConidEx combo) {
        StringBuilder sb = new StringBuilder(StringUtils.conidEx(combo.conid(), combo.exchange()));
        sb.append(";");
        sb.append(BaseUtils.notNull(combo.comboStrategyCode()));
        sb.append(";");
        sb.append(BaseUtils.notNull(combo.options()));
        sb.append(";");
        List<ComboLeg> legs = combo.legs();
        for (int i = 0; i < legs.size(); i++) {
            ComboLeg leg = legs.get(i);
            ConidEx legCidEx = leg.legConidEx();
            sb.append(i > 0 ? "," : "").append(StringUtils.conidEx(legCidEx.conid(), legCidEx.exchange()));
            int ratio = leg.ratio();
            // Positive ratios get an explicit '+', so 2 becomes "/+2" while -1 stays "/-1" and 0
            // stays "/0". ComboLeg(String) reads both forms.
            sb.append('/').append(ratio > 0 ? "+" + ratio : String.valueOf(ratio));
        }
        return sb.toString();
    }

    /**
     * Takes the text after the first '#', if any, then its leading digits with an optional leading
     * minus. For example, "x#-42@E" gives "-42" and so -42. A null key, no digits or a value too
     * large for int gives Integer.MAX_VALUE.
     */
    public static int parseConid(String conidAccessId) {
        if (BaseUtils.isNull(conidAccessId)) return Integer.MAX_VALUE;
        final int sepIdx = conidAccessId.indexOf("#");
        if (sepIdx >= 0 && sepIdx < conidAccessId.length()) {
            conidAccessId = conidAccessId.substring(sepIdx + "#".length());
        }
        StringBuilder sb = new StringBuilder();
        final int length = conidAccessId.length();
        for (int i = 0; i < length; i++) {
            final char c = conidAccessId.charAt(i);
            if (Character.isDigit(c) || i == 0 && c == '-') sb.append(c);
            else break;
        }
        String val = sb.toString();
        int conid;
        try {
            conid = Integer.parseInt(val);
        } catch (NumberFormatException e) {
            conid = Integer.MAX_VALUE;
        }
        return conid;
    }

    public static String parseExchange(String conidAccessId) {
        if (BaseUtils.isNull(conidAccessId)) return "";
        final int exchIdx = conidAccessId.indexOf('@');
        if (exchIdx == -1) return "";
        // When the key holds any ';', the exchange ends at the first ';' after '@'. Otherwise char
        // 65535 serves as a separator that ends nothing, so the rest of the string is read. For
        // example, "265598@NASDAQ" gives "NASDAQ".
        final int sep = conidAccessId.contains(";") ? ';' : (char) 65535;
        StringBuilder sb = new StringBuilder();
        for (int i = exchIdx + 1; i < conidAccessId.length(); i++) {
            final char c = conidAccessId.charAt(i);
            if (c == sep) break;
            sb.append(c);
        }
        return sb.toString();
    }

    public boolean isValid() {
        return m_conid != Integer.MAX_VALUE;
    }

    public static String parseContFutProps(String conidAccessId) {
        String contFutPrefix = ":CF:";
        // Returns null without ":CF:"; otherwise it returns the text after ":CF:" and before any
        // '@', so "12:CF:ab@X" gives "ab". When ":CF:" appears only after '@', the result is an
        // empty string.
        if (BaseUtils.isNull(conidAccessId) || conidAccessId.indexOf(contFutPrefix) == -1) return null;
        final int exchIdx = conidAccessId.indexOf('@');
        if (exchIdx >= 0) {
            conidAccessId = conidAccessId.substring(0, exchIdx);
        }
        String props = "";
        final int propsIdx = conidAccessId.indexOf(contFutPrefix);
        if (propsIdx >= 0) {
            props = conidAccessId.substring(propsIdx + contFutPrefix.length());
        }
        return props;
    }

    public static class ComboLeg {
        public final ConidEx m_legConidEx;
        public final int m_ratio;

        public ComboLeg(ConidEx legConidEx, int ratio) {
            m_legConidEx = legConidEx;
            m_ratio = ratio;
        }

        /**
         * Parses "legKey/ratio" split at the first '/'; a string with no '/' makes substring
         * throw. The leg key goes through the normalizing ConidEx constructor.
         */
        public ComboLeg(String legStr) {
            int idxOfRatioSeparator = legStr.indexOf('/');
            String legConidExStr = legStr.substring(0, idxOfRatioSeparator);
            m_legConidEx = new ConidEx(legConidExStr);
            String ratiostr = legStr.substring(idxOfRatioSeparator + 1);
            int ratio;
            try {
                ratio = Integer.parseInt(ratiostr);
            } catch (NumberFormatException e) {
                // An unparseable ratio is logged and stored as Integer.MAX_VALUE instead of being
                // thrown.
                if (ratiostr.startsWith("+")) {
                    try {
                        ratio = Integer.parseInt(ratiostr.substring(1));
                    } catch (NumberFormatException e1) {
                        S.err("Wrong COMBO leg ratio format " + legStr, e1);
                        ratio = Integer.MAX_VALUE;
                    }
                } else {
                    S.err("Wrong COMBO leg ratio format " + legStr);
                    ratio = Integer.MAX_VALUE;
                }
            }
            m_ratio = ratio;
        }

        public ConidEx legConidEx() {
            return m_legConidEx;
        }

        public int ratio() {
            return m_ratio;
        }
    }
}
