/*
 * Pairs a fixed code with a changeable display text. toString returns the text, so it gives null
 * when only a code was supplied.
 */
package scanner;

public class CodeText {

    public final String m_code;
    public String m_text;

    public CodeText(String code) {
        this(code, null);
    }

    public CodeText(String tagCode, String tagText) {
        m_code = tagCode;
        m_text = tagText;
    }

    public String code() {
        return m_code;
    }

    public String text() {
        return m_text;
    }

    public void text(String text) {
        m_text = text;
    }

    @Override
    public String toString() {
        return m_text;
    }
}
