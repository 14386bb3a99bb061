/*
 * Catalogues the known app links, each pairing a LinkType group, a link id string and an optional
 * UserAccessRight. A static initializer walks values() in declaration order to fill one map keyed
 * by link id and one keyed by LinkType, which the two static getters read, while the instance
 * accessors expose each constant's three fields.
 */
package links;

import com.lannelor.shared.uar.UserAccessRight;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum LinksDescriptor {
    /**
     * Several ids repeat across groups, such as RM_STATEMENTS in ACTIVITY_STATEMENTS and
     * ACTIVITY_STATEMENTS_NEW, so one id can name constants of two LinkTypes.
     */
    TRADE_REPORTS(LinkType.TRANSFERS, "RM_TRADE_CONFIRMATIONS", UserAccessRight.TRADE_CONFIRMATIONS),
    TRANSACTION_HISTORY(LinkType.TRANSFERS, "VIEW_TRANS_HISTORY", UserAccessRight.FINANCIAL_HISTORY),
    BILL_PAY(LinkType.TRANSFERS, "BILL_PAY", UserAccessRight.FINANCIAL_OUTBOUND),
    TRANSFER_FUNDS_DEPOSIT(LinkType.TRANSFERS, "TransferFunds_DEPOSIT", UserAccessRight.FINANCIAL_INBOUND),
    TRANSFER_FUNDS_WITHDRAWAL(LinkType.TRANSFERS, "TransferFunds_WITHDRAWAL", UserAccessRight.FINANCIAL_OUTBOUND),
    TRANSFER_POSITIONS(LinkType.TRANSFERS, "POSITION_MGMT", UserAccessRight.POSITION_TRANSFERS),
    CRYPTO_TRANSFERS(LinkType.TRANSFERS, "TransferFunds_CRYPTO", UserAccessRight.POSITION_TRANSFERS),
    ACTIVITY_STATEMENTS(LinkType.ACCOUNT_MANAGEMENT_NEW, "RM_STATEMENTS", UserAccessRight.ACTIVITY_STATEMENTS),
    TAX_FORMS(LinkType.ACCOUNT_MANAGEMENT_NEW, "RM_TAX_FORMS", UserAccessRight.TAX_FORMS),
    PORTFOLIO_ANALYST(LinkType.ACCOUNT_MANAGEMENT_NEW, "RM_PORTFOLIO_ANALYST_PDF_REPORTS", UserAccessRight.PORTFOLIOANALYST),
    MESSAGE_CENTER(LinkType.ACCOUNT_MANAGEMENT_NEW, "CS_WEB_TICKET", UserAccessRight.MESSAGE_CENTER),
    MARKET_DATA_PERMISSIONS(LinkType.ACCOUNT_MANAGEMENT_NEW, "TA_MARKET_DATA", UserAccessRight.DATA_PERM),
    TRADING_PERMISSIONS(LinkType.ACCOUNT_MANAGEMENT_NEW, "TA_TRADE_PERM_BETA", UserAccessRight.TRADE_PERM),
    CLOSE_ACCOUNT(LinkType.ACCOUNT_MANAGEMENT_NEW, "CLOSE_ACCOUNT", UserAccessRight.CLOSURE),
    IPO_SUBSCRIPTION(LinkType.ACCOUNT_MANAGEMENT_NEW, "IpoSubscription", UserAccessRight.TWS),

    /**
     * Entries built with the two-argument constructor carry no access right, so isUarApplicable
     * returns false for them.
     */
    STATEMENTS_AND_TAX(LinkType.STATEMENTS_AND_TAX, "STATEMENTS_AND_TAX"),

    TRANSACTION_HISTORY_NEW(LinkType.STATEMENTS_AND_TAX, "VIEW_TRANS_HISTORY", UserAccessRight.FINANCIAL_HISTORY),
    ACTIVITY_STATEMENTS_NEW(LinkType.STATEMENTS_AND_TAX, "RM_STATEMENTS", UserAccessRight.ACTIVITY_STATEMENTS),
    TRADE_REPORTS_NEW(LinkType.STATEMENTS_AND_TAX, "RM_TRADE_CONFIRMATIONS", UserAccessRight.TRADE_CONFIRMATIONS),
    TAX_FORMS_NEW(LinkType.STATEMENTS_AND_TAX, "RM_TAX_FORMS", UserAccessRight.TAX_FORMS),

    GETTING_STARTED_FAQ(LinkType.ABOUT_NEW,"Getting Started FAQ"),
    INTRO_VIDEO(LinkType.ABOUT_NEW,"Android Intro Video");


    /**
     * Later puts overwrite earlier ones, so a repeated id maps to its last-declared constant, e.g.
     * VIEW_TRANS_HISTORY resolves to TRANSACTION_HISTORY_NEW, not TRANSACTION_HISTORY.
     */
    private static final Map<String, LinksDescriptor> s_mapByLinkKey = new HashMap<>();
    /**
     * Each list holds one type's constants in declaration order, e.g. STATEMENTS_AND_TAX maps to
     * five entries starting with STATEMENTS_AND_TAX itself.
     */
    private static final Map<LinkType, List<LinksDescriptor>> s_mapByLinkType = new HashMap<>();

    static {
        // Enum static initializers run after all constants are built, so every m_linkId and
        // m_linkType is already set here.
        for ( LinksDescriptor desc : LinksDescriptor.values() ) {
            s_mapByLinkKey.put(desc.m_linkId, desc);
            s_mapByLinkType.computeIfAbsent(desc.m_linkType, k -> new ArrayList<>()).add(desc);
        }
    }

    private final LinkType m_linkType;
    private final String m_linkId;
    private final UserAccessRight m_uarKey;

    LinksDescriptor(LinkType linkType, String linkName) {
        this(linkType, linkName, null);
    }

    LinksDescriptor(LinkType linkType, String linkName, UserAccessRight uarKey) {
        m_linkType = linkType;
        m_linkId = linkName;
        m_uarKey = uarKey;
    }


    /**
     * Returns null for an id that no constant uses.
     */
    public static LinksDescriptor getByLinkKey(String linkKey) {
        return s_mapByLinkKey.get(linkKey);
    }

    /**
     * Returns the map's own list, or null rather than an empty list for a LinkType with no
     * constants.
     */
    public static List<LinksDescriptor> getByLinkType(LinkType linkType) {
        return s_mapByLinkType.get(linkType);
    }


    /**
     * True only when the constant was given an access right to check.
     */
    public boolean isUarApplicable() {
        return m_uarKey != null;
    }


    public String linkId() {
        return m_linkId;
    }


    public LinkType linkType() {
        return m_linkType;
    }


    public UserAccessRight uar() {
        return m_uarKey;
    }
}
