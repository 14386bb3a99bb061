/*
 * Holds three shared delivery constants and maps a code string back to one of them.
 */
package scanner;

import com.connection.util.BaseUtils;

public class Delivery {
    public static final Delivery REALTIME = new Delivery("realtime");
    public static final Delivery DELAYED = new Delivery("delayed");
    public static final Delivery MIXED = new Delivery("mixed");

    public final String m_code;

    public Delivery(String code) {
        m_code = code;
    }

    /**
     * Any code that matches neither "realtime" nor "delayed" falls back to MIXED, so an unknown
     * code never yields a new instance.
     */
    public static Delivery getByCode(String code) {
        if(BaseUtils.equals(code, REALTIME.m_code)) return REALTIME;
        else if(BaseUtils.equals(code, DELAYED.m_code)) return DELAYED;
        return Delivery.MIXED;
    }
}
