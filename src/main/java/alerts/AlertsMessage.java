/*
 * Builds the alert protocol messages, all of message type "t" and told apart by a sub-message type
 * tag. Static factories return anonymous subclasses whose addExtra writes only their own sub-type
 * and ids, then attach a request id. The plain constructor path, used by createSendAlertRequest,
 * writes sub-type "s" plus the AlertInfo fields. When an email is present, it is masked in logged
 * text.
 */
package alerts;

import com.connection.util.BaseUtils;

import messages.BaseMessage;
import messages.tags.FixTags;

import utils.StringUtils;

public class AlertsMessage
    extends BaseMessage
{

    public final AlertInfo m_data;

    @Override
    public String obfuscateForLog(String log) {
        // Prefers the email tag already on the message and falls back to the AlertInfo email, so
        // the masked value matches what may have been written.
        if (isEncryptRequired()) {
            String info = FixTags.ALERT_EMAIL.get(this);
            if (BaseUtils.isNull(info) && m_data != null) {
                info = m_data.email();
            }
            log = StringUtils.obfuscateSensitiveDataForLog(log, info);
        }
        return log;
    }

    @Override
    public boolean isEncryptRequired() {
        return FixTags.ALERT_EMAIL.get(this) != null
                || (m_data != null && BaseUtils.isNotNull(m_data.email()));
    }

    public AlertsMessage()
    {
        this(null);
    }

    public AlertsMessage(AlertInfo alertData) {
        super("t");
        m_data = alertData;
    }

    @Override
    public void addExtra(StringBuffer sb)
    {
        super.addExtra(sb);
        FixTags.SUBMSG_TYPE.toStream(sb, "s");
        if (m_data != null) {
            // The flag passed is the inverse of newAlert, so an edit of an existing alert streams
            // with it set and a new alert streams without it.
            m_data.toFixStream(sb, !m_data.newAlert());
        }
    }

    public static AlertsMessage createAlertsRequest(final String account)
    {
        // Overrides without calling super.addExtra, so only the list sub-type and the account are
        // written.
        AlertsMessage result = new AlertsMessage() {
            @Override
            public void addExtra(StringBuffer sb)
            {
                FixTags.SUBMSG_TYPE.toStream(sb, "l");
                FixTags.ACCOUNT.toStream(sb, account);
            }
        };
        result.addRequestId();
        return result;
    }

    /**
     * @see #createAlertDetailsRequest(Long, boolean)
     */
    public static AlertsMessage createMtaAlertDetailsRequest(Long toolId, boolean subscribe) {
        return createAlertDetailsRequest(null, subscribe, toolId);
    }

    public static AlertsMessage createAlertDetailsRequest(Long orderId, boolean subscribe)
    {
        return createAlertDetailsRequest(orderId, subscribe, null);
    }

    public static AlertsMessage createAlertDetailsRequest(final Long orderId, final boolean subscribe, final Long toolId)
    {
        AlertsMessage result = new AlertsMessage() {
            @Override
            public void addExtra(StringBuffer sb)
            {
                FixTags.SUBMSG_TYPE.toStream(sb, "d");
                FixTags.QUERY_TYPE.toStream(sb, (subscribe ? 'S' : 'Q'));
                // Either id may be null and is then omitted; the MTA variant passes only a tool
                // id, the plain variant only an order id.
                if (orderId != null) {
                    FixTags.ORDER_ID.toStream(sb, orderId);
                }
                if (toolId != null) {
                    FixTags.TOOL_ID.toStream(sb, toolId.toString());
                }
            }
        };
        result.addRequestId();
        return result;
    }

    public static AlertsMessage createDeleteAlertRequest(final Long orderId, final boolean deleteAll)
    {
        AlertsMessage result = new AlertsMessage() {
            @Override
            public void addExtra(StringBuffer sb)
            {
                FixTags.SUBMSG_TYPE.toStream(sb, "c");
                // deleteAll sends order id -1 and ignores orderId; e.g. (42, true) writes -1.
                FixTags.ORDER_ID.toStream(sb, deleteAll ? new Long(-1) : orderId);
            }
        };
        result.addRequestId();
        return result;
    }

    public static AlertsMessage createActivateAlertRequest(final Long orderId, final boolean active, final boolean activateAll)
    {
        AlertsMessage result = new AlertsMessage() {
            @Override
            public void addExtra(StringBuffer sb)
            {
                FixTags.SUBMSG_TYPE.toStream(sb, "a");
                FixTags.ALERT_ACTIVE.toStream(sb, active);
                // Same -1 convention as delete: with activateAll, the active flag is sent with id
                // -1.
                FixTags.ORDER_ID.toStream(sb, activateAll ? new Long(-1) : orderId);
            }
        };
        result.addRequestId();
        return result;
    }

    public static AlertsMessage createSendAlertRequest(AlertInfo alertData)
    {
        AlertsMessage msg = new AlertsMessage(alertData);
        msg.addRequestId();
        return msg;
    }

}
