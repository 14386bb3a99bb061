/*
 * Integer-keyed string map that converts to and from flat text made of key=value pairs joined by a
 * separator. Parsing goes through the parser returned by getParser together with fieldSeparator(),
 * and subclasses can override both. encode writes the same shape back out, and put drops null
 * values.
 */
package persistent;

import com.connection.util.BaseUtils;
import com.connection.util.StringTokenizer;

import java.util.Enumeration;

import messages.AbstractMapIntToString;

import utils.S;

public class AbstractConfigMap extends AbstractMapIntToString implements IEncodable, IDecodable {
    public static String FIELD_SEPARATOR = "\uFFFC";

    public AbstractConfigMap() {
        this(null);
    }

    /**
     * The map stays empty unless BaseUtils.isNotNull accepts the input.
     */
    public AbstractConfigMap(String inp) {
        if (BaseUtils.isNotNull(inp)) {
            parseData(inp);
        }
    }

    public void parseData(String inp) {
        getParser().parse(inp, this, fieldSeparator());
    }

    public String encode() {
        StringBuffer sb = new StringBuffer();
        Enumeration e = keys();

        while (e.hasMoreElements()) {
            Object key = e.nextElement();
            Object value = get(key);
            sb.append(key).append('=');
            // A null value is reported with a stack trace, but encoding still carries on with that
            // pair.
            if (value == null) {
                S.err("attempt to encode null value: " + this, new Exception("trace"));
            }
            sb.append(value);
            // The separator goes only between pairs. For example, keys 1 and 2 with values a and b
            // encode as 1=a, then the separator, then 2=b, with nothing trailing.
            if (e.hasMoreElements()) {
                sb.append(fieldSeparator());
            }
        }
        return sb.toString();
    }

    public void decode(String s) {
        // Clearing first makes decode replace the contents instead of merging, so keys missing
        // from the new text disappear.
        clear();
        parseData(s);
    }

    public synchronized Object put(int key, Object value) {
        if (value != null) {
            return super.put(key, value);
        } else {
            return null;
        }
    }

    public String fieldSeparator() {
        return FIELD_SEPARATOR;
    }

    public IParser getParser() {
        return INTEGER_PARSER;
    }

    public interface IParser {
        void parse(String inp, AbstractMapIntToString newMap, String fieldSeparator);
    }

    public static IParser INTEGER_PARSER = new AbstractConfigMap.IParser() {
        public void parse(String inp, AbstractMapIntToString newMap, String fieldSeparator) {
            StringTokenizer st = new StringTokenizer(inp, fieldSeparator);

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int eqIndex = token.indexOf('=');
                // Only the first '=' splits the token, so 7=a=b stores key 7 with value a=b.
                // Tokens with no '=' or starting with it are skipped. A non-numeric key makes
                // Integer.parseInt throw, which stops the parse.
                if (eqIndex > 0) {
                    newMap.put(Integer.parseInt(token.substring(0, eqIndex)), token.substring(eqIndex + 1));
                }
            }

        }
    };

    public static IParser STRING_PARSER = new AbstractConfigMap.IParser() {
        @Override
        public void parse(String inp, AbstractMapIntToString newMap, String fieldSeparator) {
            StringTokenizer st = new StringTokenizer(inp, fieldSeparator);

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                int eqIndex = token.indexOf('=');
                if (eqIndex > 0) {
                    newMap.put(token.substring(0, eqIndex), token.substring(eqIndex + 1));
                }
            }

        }
    };

    public static IParser STRING_TRIM_PARSER = new AbstractConfigMap.IParser() {
        @Override
        public void parse(String inp, AbstractMapIntToString newMap, String fieldSeparator) {
            StringTokenizer st = new StringTokenizer(inp, fieldSeparator);

            while (st.hasMoreTokens()) {
                // The trim applies to the whole token, so ' k = v ' gives key 'k ' and value ' v'.
                // The spaces beside the '=' stay.
                String token = st.nextToken().trim();
                int eqIndex = token.indexOf('=');
                if (eqIndex > 0) {
                    newMap.put(token.substring(0, eqIndex), token.substring(eqIndex + 1));
                }
            }

        }
    };
}
