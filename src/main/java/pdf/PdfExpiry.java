/*
 * Parses one expiry entry of the form value#flags into the expiry text and two flags.
 */
package pdf;

public class PdfExpiry {
    
    public final String m_exp;
    public final boolean m_defaultExp;
    public final boolean m_regular;


    /**
     * The second '#'-separated part holds the flags: a 'd' anywhere in it marks default, and an
     * 'r' marks regular. Example: "X#dr" sets both, and "X" sets neither.
     */
    public PdfExpiry(String expiry) {
        super();
        String[] split = expiry.split("#");
        m_exp = split[0];
        m_defaultExp = split.length > 1 && split[1].indexOf("d") > -1;
        m_regular = split.length > 1 && split[1].indexOf("r") > -1;
    }

    @Override
    public String toString() {
        return "PdfExpiry [m_regular=" + m_regular + ", m_defaultExp=" + m_defaultExp + ", m_exp=" + m_exp
                + "]";
    }

    public boolean defaultExp() {
        return m_defaultExp;
    }

    public String expiry() {
        return m_exp;
    }

    public boolean regular() {
        return m_regular;
    }

    
}
