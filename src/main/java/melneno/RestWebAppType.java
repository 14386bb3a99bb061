/*
 * Lists the web app types that config entries may name, each paired with the code name used in the
 * JSON "type" field. byCodeName turns a code name back into a constant.
 */
package melneno;

import com.connection.util.BaseUtils;

public enum RestWebAppType {
    /**
     * UNKNOWN is the fallback from byCodeName, and createDescriptors skips entries that resolve to
     * it.
     */
    UNKNOWN("unknown"),
    DAM_SSO("dam_sso"),
    FUNDAMENTALS("fundamentals"),
    HOMEPAGE("home"),
    NEWS_READER("news-reader"),
    TAX_OPTIMIZER("taxopt"),
    POST_TRADE("posttrade"),
    IMPACT_LENS("impact_dashboard"),
    FIN_LENS("financial_lens"),
    SEARCHABLE_NEWS("searchable_news"),
    PHYSICAL_DELIVERY("physical_delivery"),
    ADS_MANAGER("ad_display"),
    HOT_NEWS("hotnews"),
    TRADE_WORLDWIDE("trade_worldwide"),
    CALENDAR("calendar"),
    CONTACT_US("contact_us2"),
    CARBON_OFFSETS("carbon_offset"),
    TRADING_VIEW("trading_view"),
    OPTION_CHAINS("option_chains"),
    OPTION_EXERCISE("option_exercise"),
    OPTION_WIZARD("option_wizard"),
    CES_and_RATING2("feedback"),
    DISCOVER("discover"),
    PERFORMANCE_DETAILS("performance_details"),
    MARKETS("markets"),
    BALANCES("portfolio_balances"),
    OPTION_ANALISYS("option_analysis");

    private final String m_codeName;

    /**
     * Scans values() in declaration order, comparing names with BaseUtils.equals. A name that
     * matches no code name returns UNKNOWN rather than null, and the string "unknown" also
     * resolves to UNKNOWN.
     */
    public static RestWebAppType byCodeName(String name) {
        for (RestWebAppType t : RestWebAppType.values()) {
            if (BaseUtils.equals(t.m_codeName, name)) {
                return t;
            }
        }
        return UNKNOWN;
    }

    RestWebAppType(String codeName) {
        m_codeName = codeName;
    }

    public String codeName() {
        return m_codeName;
    }
}
