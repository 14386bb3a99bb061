/*
 * Static helpers: restoring the HTTPS defaults captured at class load, detecting the Android main
 * thread, making a random seed, null-or-empty checks that treat the text null and the int 0 or
 * Integer.MAX_VALUE as unset, masking values for logs, building session id strings and reading
 * cookies from Set-Cookie headers. The string helpers build on each other: equals and isNotEmpty
 * use isNull, and maskUserSensitiveData runs on buildProcessedString.
 */
package com.ib.utils;

import android.os.Looper;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public abstract class IbCommonUtils {
    public static boolean setupHTTPSConnectionsFactory() {
        // Reinstates the values held in the static fields below, undoing any default changed after
        // this class was initialized.
        HttpsURLConnection.setDefaultSSLSocketFactory(s_defaultHTTPSSocketFactory);
        HttpsURLConnection.setDefaultHostnameVerifier(s_defaultHostNameVerifier);
        return true;
    }

    public static boolean isUiThread() {
        return (Looper.myLooper() == Looper.getMainLooper());
    }

    public static byte[] createSecureSeed() {

        SecureRandom sr = null;
        try {
            // Tries the named algorithm and provider, then the platform default SecureRandom, then
            // java.util.Random, so a 512-byte array is returned in every case.
            sr = SecureRandom.getInstance("SHA1PRNG", "SUN");
        } catch (Exception ex) {
            // provider not available, fall back below
        }
        if (sr == null) {
            try {
                sr = new SecureRandom();
            } catch (Exception ex) {
                // fall back to plain Random below
            }
        }
        final byte[] result = new byte[512];
        if (sr != null) {
            sr.nextBytes(result);
        } else {
            new Random().nextBytes(result);
        }
        return result;
    }

    public static boolean isNull(Collection col) {
        boolean result = true;
        if (col != null) {
            result = col.isEmpty();
        }

        return result;
    }

    public static boolean isNull(Map col) {
        boolean result = true;
        if (col != null) {
            result = col.isEmpty();
        }

        return result;
    }

    public static boolean isNull(CharSequence str) {
        boolean result = true;
        if (str != null) {
            // The null-text test matches a String with that text; a StringBuilder holding the same
            // text is not equal to it.
            result = str.length() == 0 || str.equals("null");
        }
        return result;
    }

    public static String notNull(String str) {
        if (str == null) {
            return "";
        }

        return str;
    }

    public static String notNull(Object val) {
        if (val == null) {
            return "";
        }

        return val.toString();
    }

    public static boolean isNull(int value) {
        // Both 0 and Integer.MAX_VALUE count as an unset value.
        return value == 0 || value == Integer.MAX_VALUE;
    }

    public static boolean equals(String op1, String op2) {
        boolean result;
        // Null, empty and the text null are treated alike, so equals(null, "") and equals("null",
        // "") are both true.
        if (isNull(op1)) {
            result = isNull(op2);
        } else {
            result = op1.equals(op2);
        }
        return result;
    }

    public static boolean equals(Object op1, Object op2) {
        boolean result;
        if (op1 == null) {
            result = op2 == null;
        } else {
            result = op1.equals(op2);
        }
        return result;
    }

    public static boolean isNull(Object value) {
        boolean result;

        if (value instanceof String) {
            result = isNull((String) value);
        } else {
            result = (value == null);
        }

        return result;
    }


    public static boolean isNotNull(CharSequence str) {
        return !isNull(str);
    }

    public static boolean isNotEmpty(CharSequence str) {
        boolean result = isNotNull(str);
        if (result) {
            // A single space also counts as empty, but two spaces do not.
            result = !str.equals(" ");
        }
        return result;

    }

    /**
     * Calls op with 0, 1, 2 and so on, joining the String results until op returns null; op must
     * eventually return null or the loop does not end.
     */
    public static String buildProcessedString(IProcessor op) {
        StringBuilder sb = new StringBuilder();
        String processedArg;
        int counter = 0;

        while ((processedArg = (String) op.process(counter)) != null) {
            sb.append(processedArg);
            counter += 1;
        }
        return sb.toString();
    }

    //This routine masks the input for logging purpose: the first symbol and
    //the last two symbols are kept, the symbols at positions 1..3 are replaced
    //with '*' and all other symbols are dropped.
    public static String maskUserSensitiveData(String valueToMask) {
        // E.g. abcdefgh gives a***gh: index 0 is kept, 1 to 3 are starred, 4 and 5 are dropped,
        // and 6 and 7 are kept. Inputs of three characters or fewer come back whole because the
        // last-two test runs before the star test, and null gives an empty string.
        return buildProcessedString(new IProcessor() {
            @Override
            public Object process(Object op) {
                // Forwards to the Integer overload; the counter arrives boxed as an Integer.
                return process((Integer) op);
            }

            String process(Integer index) {
                String result = null;
                if (valueToMask != null && index < valueToMask.length()) {
                    if (index == 0 || index >= valueToMask.length() - 2) {
                        result = valueToMask.substring(index, index + 1);
                    } else if (index > 0 && index < 4) {
                        result = "*";
                    } else {
                        result = "";
                    }
                }
                return result;
            }
        });

    }

    /**
     * Routine generates the string showing the session time (in milliseconds since 01/01/1970)
     * in HEX notation: seconds, a dot and the milliseconds padded to 4 digits.
     *
     * @param sessionTime session time in milliseconds
     * @return the session id string
     */
    public static String generateSessionId(long sessionTime) {
        StringBuffer result = new StringBuffer();
        // E.g. 1234567 ms gives 1234 seconds, hex 4d2, and 567 ms, hex 237, padded to 4d2.0237;
        // hex digits are lower case.
        long seconds = sessionTime / 1000;
        long milliseconds = sessionTime % 1000;
        result.append(Long.toHexString(seconds));
        result.append(".");
        String milliString = Long.toHexString(milliseconds);
        for (int i = 0; i < 4 - milliString.length(); i++) {
            result.append("0");
        }

        result.append(milliString);
        return new String(result);
    }

    public static HttpCookie findSessionIdCookie(HttpURLConnection connection) {
        return findCookie(connection, "JSESSIONID");
    }

    public static HttpCookie findCookie(HttpURLConnection connection, String name) {
        HttpCookie result = null;
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        // A header value that HttpCookie.parse rejects throws IllegalArgumentException out of this
        // method.
        List<String> cookiesHeader = headerFields.get("Set-Cookie");
        if (cookiesHeader != null) {
            core:
            for (String cookie : cookiesHeader) {
                List<HttpCookie> cookieS = HttpCookie.parse(cookie);
                for (HttpCookie currCookie : cookieS) {
                    // Matches by exact name through this class's equals; the labelled break stops
                    // at the first match across all headers.
                    if (equals(name, currCookie.getName())) {
                        result = currCookie;
                        break core;
                    }
                }
            }
        }
        return result;
    }


    //=================================================================
    public static final SSLSocketFactory s_defaultHTTPSSocketFactory
            = HttpsURLConnection.getDefaultSSLSocketFactory();
    /**
     * Both fields are read once, when the class is initialized, so later changes to the
     * HttpsURLConnection defaults do not affect what setupHTTPSConnectionsFactory restores.
     */
    public static final HostnameVerifier s_defaultHostNameVerifier
            = HttpsURLConnection.getDefaultHostnameVerifier();
}
