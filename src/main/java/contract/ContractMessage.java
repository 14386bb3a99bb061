package contract;

import com.connection.util.BaseUtils;

import messages.BaseMessage;
import messages.tags.FixTags;

/**
 * Symbol search request ("r"); the reply is a type menu (see ContractCommand and TypeMenuMessage).
 */
public class ContractMessage extends BaseMessage {

    /**
     * What the text is matched against; each way sends the text in its own tag.
     */
    public enum SearchBy {
        SYMBOL(FixTags.SYMBOL),
        NAME(FixTags.COMPANY_NAME),
        SYMBOL_AND_COMPANY(FixTags.SEARCH_PATTERN);

        private final FixTags.StringTagDescription m_tag;

        SearchBy(FixTags.StringTagDescription tag) {
            m_tag = tag;
        }

        public FixTags.StringTagDescription tag() {
            return m_tag;
        }
    }

    /**
     * A full search, or the short one run while the user types (sent as the sub type).
     */
    public enum SearchType {
        TRADITIONAL("T"),
        TYPE_AHEAD("A");

        private final String m_code;

        SearchType(String code) {
            m_code = code;
        }

        public String code() {
            return m_code;
        }
    }

    public ContractMessage() {
        super("r");
    }

    /**
     * Optional values (sec type filter, required derivative sec types, fund family conidex) are
     * sent only when present.
     */
    public static ContractMessage createContractMessage(String text, boolean reqMore, SearchBy searchBy, String secTypeFilter,
                                                        SearchType searchType, String requiredDerivativeSecTypes, String fundFamilyConidEx) {
        ContractMessage message = new ContractMessage();
        message.addRequestId();
        message.add(searchBy.tag().mkTag(text));
        message.add(FixTags.SUBMSG_TYPE.mkTag(searchType.code()));
        if (reqMore) {
            message.add(FixTags.REQ_MORE.mkTag(true));
        }
        if (BaseUtils.isNotNull(secTypeFilter)) {
            message.add(FixTags.SEC_TYPE_FILTER.mkTag(secTypeFilter));
        }
        if (BaseUtils.isNotNull(requiredDerivativeSecTypes)) {
            message.add(FixTags.REQUIRED_DERIVATIVE_SEC_TYPES.mkTag(requiredDerivativeSecTypes));
        }
        if (BaseUtils.isNotNull(fundFamilyConidEx)) {
            message.add(FixTags.FUND_FAMILY_SEARCH_CONIDEX.mkTag(fundFamilyConidEx));
        }
        return message;
    }
}
