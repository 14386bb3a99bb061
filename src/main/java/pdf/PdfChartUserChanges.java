/*
 * Builds the text form of a user's change to the PDF chart (a bar edit, a volatility or shift
 * change, both together, or a reset) and keeps it in m_data.
 */
package pdf;

import com.connection.util.BaseUtils;

import utils.S;

public class PdfChartUserChanges {
    public enum PdfModType {
        BAR, VOL, SHIFT, COMBO, RESET;
    }

    public static final PdfChartUserChanges RESET_ALL = new PdfChartUserChanges("reset");
    public String m_data;

    /**
     * When a required parameter is missing, the constructor logs an error and returns early,
     * leaving m_data null. Example: VOL with 0.2 gives "vol:0.2", COMBO with 0.2 and 1.5 gives
     * "vol:0.2|shift:1.5", and BAR with 3.0 and 0.1 gives "bar:3.0#0.1".
     */
    public PdfChartUserChanges(Double paramOne, Double paramTwo, PdfModType type) {
        if (type == PdfModType.COMBO && (paramOne == null || paramTwo == null)) {
            S.err("Missing paramOne and/or paramTwo for pdf mod type:" + type);
            return;
        } else if (type != PdfModType.RESET && paramOne == null) {
            S.err("Missing paramOne for pdf mod type:" + type);
            return;
        }
        switch (type) {
        case BAR:
            m_data = "bar:" + paramOne + "#" + paramTwo;
            break;
        case COMBO:
            m_data = "vol:" + paramOne + "|shift:" + paramTwo;
            break;
        case VOL:
            m_data = "vol:" + paramOne;
            break;
        case SHIFT:
            m_data = "shift:" + paramOne;
            break;
        case RESET:
            m_data = "reset";
            break;
        default:
            S.err("Unknown PDF mod Type");
            m_data = null;
            break;
        }
    }

    public PdfChartUserChanges(String data) {
        m_data = data;
    }

    public boolean isReset() {
        // Compares the string against the data of RESET_ALL.
        return BaseUtils.equals(m_data,RESET_ALL.m_data);
    }

    public String data() {
        return m_data;
    }
}
