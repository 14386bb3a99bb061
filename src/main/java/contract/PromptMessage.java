/*
 * Represents a prompt that is either built for sending, carrying the request id, the options and
 * optionally the sub-type, order id and a shown flag, or parsed from an incoming message into the
 * public fields. Parsing splits the options, the per-option extra fields, the message ids, the
 * texts and the urls, and as a side effect it registers every message id in
 * ServerReportablePromptMessagesCache. The option helpers all work on the semicolon-separated
 * options string and match an option's position to the entry at the same index in the parsed extra
 * fields.
 */
package contract;

import account.Account;

import com.connection.fix.FixUtils;
import com.connection.util.BaseUtils;

import control.ServerReportablePromptMessagesCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import messages.BaseMessage;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import orders.ConfirmOrderRequest;

import utils.StringUtils;

public class PromptMessage extends BaseMessage {

    public final List<String> m_urls = new ArrayList<String>();
    public String m_requestID;
    public String m_text;
    public String m_options;
    public String m_messageId;
    public Boolean m_advancedPrompt;
    public final List<String> m_texts = new ArrayList<String>();
    public String m_subType;
    public Long m_orderID;
    public String []m_optionFields;
    public String m_accountId;
    public final List<String> m_ids = new ArrayList<String>();

    /**
     * Treats a missing ADVANCED_PROMPT tag (null) as false instead of unboxing the null.
     */
    public boolean advancedPrompt() {
        return m_advancedPrompt != null && m_advancedPrompt == true;
    }

    /**
     * In the outgoing form only the tags are added; none of the public fields are set.
     */
    public PromptMessage(String requestId, String options) {
        super("R");
        add(FixTags.REQUEST_ID.fromString(requestId));
        add( FixTags.MESSAGE_OPTIONS.fromString( options ) );
    }

    /* ======== CTOR from message ======== */
    public PromptMessage(MessageProxy msg) {
        super( "R" );

        MapIntToString idMap = msg.idMap();
        m_subType = FixTags.SUBMSG_TYPE.get(idMap);
        m_requestID = FixTags.REQUEST_ID.get( idMap );
        m_orderID = FixTags.ORDER_ID.get(idMap);
        m_text = FixTags.TEXT.fromStream(idMap);
        m_options = FixTags.MESSAGE_OPTIONS.get(idMap);
        m_messageId = FixTags.WARNING_MESSAGE.fromStream(idMap);
        m_advancedPrompt = FixTags.ADVANCED_PROMPT.fromStream(idMap);
        String optionAdditionalFields = FixTags.MESSAGE_OPTION_ADDITIONAL_FIELDS.fromStream(idMap);
        if (BaseUtils.isNotNull(optionAdditionalFields)) {
            // The -1 limit keeps trailing empty entries, so an option with no extra fields still
            // keeps its index: "a;;" yields three entries, where a plain split would give one.
            m_optionFields = optionAdditionalFields.split(";", -1);
        }
        m_accountId = FixTags.ORDER_CLEARING_ACCOUNT.fromStream(idMap);

        // The WARNING_MESSAGE tag also feeds m_ids: it is split on
        // ConfirmOrderRequest.MSG_ID_SEPARATOR, and each resulting id is added to the cache.
        String ids = FixTags.WARNING_MESSAGE.get(msg.idMap());
        if (BaseUtils.isNotNull(ids)) {
            m_ids.addAll(StringUtils.split(ids, ConfirmOrderRequest.MSG_ID_SEPARATOR));
        }
        for (String id : m_ids) {
            ServerReportablePromptMessagesCache.add(id);
        }

        // Multi-part text and urls are split on FixUtils.GRP_SEP into m_texts and m_urls, while
        // m_text keeps the unsplit value.
        if( BaseUtils.isNotNull(m_text) ) {
            m_texts.addAll( StringUtils.split( m_text, FixUtils.GRP_SEP) );
        }

        String url = FixTags.URL.get(msg.idMap());
        if (BaseUtils.isNotNull(url)) {
            m_urls.addAll(StringUtils.split(url, FixUtils.GRP_SEP));
        }
    }


    public PromptMessage( String requestId, String text, int show ) {
        this(requestId, null, null, text, show);
    }

    public PromptMessage( String requestId, String subType, Long orderId, String text, int show ) {
        this(requestId, text);
        // The sub-type and the order id are added only when present, but SHOWN is always added.
        if (BaseUtils.isNotNull(subType)) {
            add(FixTags.SUBMSG_TYPE.mkTag(subType));
        }
        if (orderId != null) {
            add(FixTags.ORDER_ID.mkTag(orderId));
        }
        add(FixTags.SHOWN.mkTag(show));
    }

    public List getOptionsList() {
        ArrayList list = new ArrayList();
        // Copies the options returned by getOptions into a new mutable list, in the same order.
        Collections.addAll(list, getOptions());
        return list;
    }

    public String getAdditionalFieldsForOption(String option) {
        if (BaseUtils.isNull(option)) {
            return null;
        }

        String[] options = getOptions();

        // A linear search finds the option's position, with -1 meaning not found. For example,
        // options "Yes;No" with extra fields "t1;" give "" for "No", because the fields split to
        // ["t1", ""].
        int optionIndex = -1;
        for (int i=0; i<options.length; i++) {
            if (option.equals(options[i])) {
                optionIndex = i;
                break;
            }
        }

        String additionalFields = null;
        if (optionIndex != -1) {
            if (m_optionFields != null) {
                additionalFields = m_optionFields[optionIndex];
            }
        }

        return additionalFields;
    }

    public boolean showAdditionalFields(String option) {
        // Additional fields are shown only when the account needs a manual order time and the
        // chosen option has extra fields that pass BaseUtils.isNotNull.
        return Account.isManualOrderTimeRequired(m_accountId) && BaseUtils.isNotNull(getAdditionalFieldsForOption(option));
    }

    public String []getOptions() {
        // Requires m_options to be set, which only the message-parsing constructor does. This
        // plain split drops trailing empty options, unlike the split used for the extra fields.
        return m_options.split(";");
    }

    public boolean hasSuppress() {
        return StringUtils.isSuppressible(m_options);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("PromptRequest [requestID=");
        builder.append(m_requestID);
        builder.append(", text=");
        builder.append(m_text);
        builder.append(", options=");
        builder.append(m_options);
        builder.append(", messageId=");
        builder.append(m_messageId);
        builder.append(", advancedPrompt=");
        builder.append(m_advancedPrompt);
        builder.append("]");
        return builder.toString();
    }

    public String accountId() {
        return m_accountId;
    }

    public List ids() {
        return m_ids;
    }

    public String messageId() {
        return m_messageId;
    }

    public String[] optionFields() {
        return m_optionFields;
    }

    public Long orderID() {
        return m_orderID;
    }

    public String requestID() {
        return m_requestID;
    }

    public String subType() {
        return m_subType;
    }

    public String text() {
        return m_text;
    }

    public List texts() {
        return m_texts;
    }

    public List urls() {
        return m_urls;
    }
}
