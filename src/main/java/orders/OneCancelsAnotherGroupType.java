/*
 * Kinds of OCA group; each code name equals its constant name, and only CancelOnFillWBlock reports
 * cancel-on-fill.
 */
package orders;

public enum OneCancelsAnotherGroupType
{
    CancelOnFillWBlock("CancelOnFillWBlock", true),
    ReduceOnFillWBlock("ReduceOnFillWBlock", false),
    ReduceOnFillNonBlock("ReduceOnFillNonBlock", false);

    private final String m_codeName;
    private final boolean m_isCancelOnFill;

    OneCancelsAnotherGroupType(String codeName, boolean isCancelOnFill)
    {
        m_codeName = codeName;
        m_isCancelOnFill = isCancelOnFill;
    }

    public String codeName()
    {
        return m_codeName;
    }

    /**
     * False for both reduce-on-fill types.
     */
    public boolean isCancelOnFill()
    {
        return m_isCancelOnFill;
    }
}
