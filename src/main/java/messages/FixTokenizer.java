/*
 * Reads a message one FIELDSEPARATOR-delimited token at a time and turns each token into a
 * FixToken.
 */
package messages;

import com.connection.fix.FixUtils;
import com.connection.util.StringTokenizer;

import utils.S;
import utils.StringUtils;

public class FixTokenizer
{
    public static final FixToken NULL_TOKEN = FixToken.createNullToken();

    public final StringTokenizer m_stringTokenizer;
    public final String m_msg;


    public FixTokenizer(String msg)
    {
        m_msg = msg;
        m_stringTokenizer = new StringTokenizer(msg, FixUtils.FIELDSEPARATOR);
    }

    public boolean hasNext() { return m_stringTokenizer.hasMoreTokens(); }

    public FixToken next()
    {
        // A token with no '=' is logged and replaced by the shared NULL_TOKEN with tag 0, so
        // callers keep iterating; a NumberFormatException from a non-numeric tag is not caught
        // here.
        FixToken token = NULL_TOKEN;

        try {
            String tagValue = m_stringTokenizer.nextToken();
            token = new  FixToken(tagValue);

        } catch (InvalidDataException e) {
            if (S.extLogEnabled()) S.log(StringUtils.concatAll("Failed to parse message:[", m_msg, "]"));
            S.err(e);
        }

        return token;
    }
}
