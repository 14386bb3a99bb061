// Stand-in key server (see KeyServer): writes the JSON of its answers, and reads the flat object of strings
// in which the app sends a deposited check's images.
package keyserver;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Json {
    private Json() {
    }

    /** An object of key/value pairs; values are strings, numbers, booleans, maps, collections or null */
    static String obj(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            sb.append(value(kv[i])).append(':').append(value(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String value(Object v) {
        if (v == null) return "null";
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        if (v instanceof Map) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                if (sb.length() > 1) sb.append(',');
                sb.append(value(e.getKey())).append(':').append(value(e.getValue()));
            }
            return sb.append('}').toString();
        }
        if (v instanceof Collection) {
            StringBuilder sb = new StringBuilder("[");
            for (Object o : (Collection<?>) v) {
                if (sb.length() > 1) sb.append(',');
                sb.append(value(o));
            }
            return sb.append(']').toString();
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : v.toString().toCharArray()) {
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
            else sb.append(c);
        }
        return sb.append('"').toString();
    }

    private static final Pattern STRING_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"([^\"]*)\"");

    /** The string fields of a flat JSON object (base64 and plain words, so only an escaped slash is unescaped) */
    static Map<String, String> strings(String json) {
        Map<String, String> m = new HashMap<>();
        if (json == null) return m;
        Matcher matcher = STRING_FIELD.matcher(json);
        while (matcher.find()) m.put(matcher.group(1), matcher.group(2).replace("\\/", "/"));
        return m;
    }
}
