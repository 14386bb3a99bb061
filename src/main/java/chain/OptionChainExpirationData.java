/*
 * Immutable value for one expiration as parsed by OptionChainExpirationsCommand;
 * OptionChainDataModel builds one page per instance, and OptionChainPageData uses its id as the
 * server id of its contracts request.
 */
package chain;

public class OptionChainExpirationData {

    public final String m_id;
    public final String m_date;
    public final boolean m_regular;
    public final String m_tradingClass;

    public OptionChainExpirationData(String id, String date, boolean regular, String tradingClass) {
        m_id = id;
        m_date = date;
        m_regular = regular;
        m_tradingClass = tradingClass;
    }

    /**
     * Debug text listing all four fields.
     */
    @Override
    public String toString() {
        return "OptionChainExpirationData{" +
                "id='" + m_id + '\'' +
                ", date='" + m_date + '\'' +
                ", regular=" + m_regular +
                ", tradingClass='" + m_tradingClass + '\'' +
                '}';
    }

    public String date() {return m_date;}
    public String id() {return m_id;}
    public boolean regular() {return m_regular;}
    public String tradingClass() {return m_tradingClass;}
}
