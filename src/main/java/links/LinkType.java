/*
 * Lists the kinds of links, each tied to the string that identifies it. getByLinkType turns such a
 * string back into a constant by scanning every value in declaration order, and returns null when
 * none matches. isUarApplicable asks LinksDescriptor for all descriptors of this kind and reports
 * whether any of them applies.
 */
package links;

import com.connection.util.BaseUtils;

import java.util.List;

public enum LinkType {
    SSO_LINK_KEY("SSO"),
    ACCOUNT_MANAGEMENT__NO_AUTOLOGIN_SUBKEY("AM_NO_AUTOLOGIN"),

    ABOUT_LINK_KEY("about"),
    ABOUT_NEW("about_new"),

    TRADE_LINK_KEY("trade"),
    ACCOUNT_MANAGEMENT("account"),
    ACCOUNT_MANAGEMENT_NEW("ACCOUNT_NEW"),
    ACCOUNT_MANAGEMENT_CHINESE("ACCOUNT_CHINESE"),
    TRANSFERS("TRANSFERS"),
    RESEARCH_CAPS("RESEARCH"),
    ACCOUNT_DEPOSIT("account_deposit"),
    ACCOUNT_WITHDRAW("account_withdraw"),

    COMPANY_LOGO("company_logo"),
    FEEDBACK_REST("feedback_rest"),
    MOBILE_TOUR("mobile_tour"),

    DELAYED_DATA_INFO("delayed_data_info"),

    GENERIC_DEMO("demo_url"),
    APP_COMPLETE("APP_COMPLETE"),
    ACCOUNT_PARTITION_LINK("account_partition"),
    INVESTORS_MARKETPLACE("investors_marketplace"),
    RESEARCH("Research"),
    LUMESIS("lumesis"), FX_FLAGS_BASE_URL("fx_flag_url"), PRICE_MGMT_INFO("price_mgmt_info"), MID_PRICE_MORE("mid_price_more"),
    GFIS("gfis"),  
    FX_COMMISSION_RATES_URL("fx_commission_rates_url"), REST_TELEMETRY("rest_telemetry"), REST_IFRAMES("rest_iframes"), REST_IFRAMES_FE_CONFIG("rest_iframes_fe_config"), REST_AB_NOAUTH("rest_ab_noauth"), REST_API("rest_api"), AUTH_REDIRECT("auth_redirect"),
	CQE("cqe"), FAQ("faq"), CONTACT_US_HEADER("Contact Us"),
	IBOT_HELP_LINK("IBOT_HELP_LINK"),
	LEARN_MORE_ABOUT_CRYPTO("learn_more_crypto"), EU_COSTS_REPORT_SERVICES("eu_costs_report_services"),
	STATEMENTS_AND_TAX("statements_and_tax");

    /**
     * Holds the identifying string passed to the constructor. getByLinkType compares against it,
     * and linkType returns it.
     */
    private final String m_linkType;

    /**
     * Returns true as soon as one descriptor reports applicable. It returns false when the
     * descriptor list is null or empty, or when none of them applies.
     */
    public boolean isUarApplicable() {
        final List<LinksDescriptor> byLinkType = LinksDescriptor.getByLinkType(this);
        if(byLinkType != null) {
            for(LinksDescriptor linksDescriptor : byLinkType){
                if(linksDescriptor.isUarApplicable()) {
                    return true;
                }
            }
        }
        return false;
    }

    LinkType(final String _linkType) {
        this.m_linkType = _linkType;
    }

    /**
     * Returns the first constant whose string matches _linkType by BaseUtils.equals, or null when
     * no constant's string matches.
     */
    public static LinkType getByLinkType(final String _linkType) {
        for (final LinkType linkType : values()) {
            if (BaseUtils.equals(linkType.m_linkType, _linkType)) {
                return linkType;
            }
        }

        return null;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String linkType() {
        return m_linkType;
    }
}
