/*
 * Holds one combo contract's identifier, its two descriptions, the regular flag and the strategy.
 * All fields are final, so the text for toString is built once in the constructor.
 */
package server.command.combo.future.json.model;

public class Contract {

    public final String m_conId;
    public final String m_rDesc;
    public final String m_lDesc;
    public final boolean m_regular;
    public final String m_strategy;
    public final String m_toString;

    public Contract(String conId, String rDesc, String lDesc, boolean regular, String strategy) {
        m_conId = conId;
        m_rDesc = rDesc;
        m_lDesc = lDesc;
        m_regular = regular;
        m_strategy = strategy;
        // Order is lDesc, rDesc, regular, conid, strategy, each with a leading space, e.g. " lDesc
        // : a rDesc : b regular : true conid : 7 strategy : s"; null strings print as "null".
        m_toString =
                " lDesc : " + m_lDesc +
                " rDesc : " + m_rDesc +
                " regular : " + m_regular +
                " conid : " + m_conId +
                " strategy : " + m_strategy;
    }

    public String conId() {
        return m_conId;
    }

    public boolean isRegular() {
        return m_regular;
    }

    public String lDesc() {
        return m_lDesc;
    }

    public String rDesc() {
        return m_rDesc;
    }

    public String strategy() {
        return m_strategy;
    }

    @Override
    public String toString() {
        return m_toString;
    }
}
