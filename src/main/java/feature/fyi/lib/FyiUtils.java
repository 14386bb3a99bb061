package feature.fyi.lib;

/**
 * Text helpers of the FYI messages: the wire carries ASCII only, other characters travel as \\uXXXX escapes.
 */
public class FyiUtils
{
    public static boolean isNull(final String str)
    {
        return str == null || str.length() == 0;
    }

    /**
     * Replaces every character above 0x7F by its \\uXXXX escape.
     */
    public static String escapeUnicode(final String str)
    {
        final StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++)
        {
            final char c = str.charAt(i);
            if (c > 0x7F)
            {
                sb.append(String.format("\\u%04x", (int) c));
            }
            else
            {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Replaces every \\uXXXX escape (four hex digits) by its character; anything else is kept.
     */
    public static String unescapeUnicode(final String str)
    {
        final StringBuilder sb = new StringBuilder(str.length());
        int i = 0;
        while (i < str.length())
        {
            final char c = str.charAt(i);
            if (c == '\\' && i + 5 < str.length() && str.charAt(i + 1) == 'u' && isHex(str, i + 2))
            {
                sb.append((char) Integer.parseInt(str.substring(i + 2, i + 6), 16));
                i += 6;
            }
            else
            {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    private static boolean isHex(final String str, final int from)
    {
        for (int i = from; i < from + 4; i++)
        {
            if (Character.digit(str.charAt(i), 16) < 0)
            {
                return false;
            }
        }
        return true;
    }
}
