/*
 * Base for one-shot alert requests: request stores the listener and sends an alert message through
 * Control, with this object as the reply handler. On success, ok parses the reply into a copy that
 * holds only the tags named by the subclass's m_fields, clears the failure reason, then notifies
 * the listener. On failure, fail logs and stores the reason before notifying. Subclasses fill
 * m_fields in their constructors and add typed request methods.
 */
package alerts;

import command.BaseOkFailCommand;

import control.Control;

import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArrayList;
import utils.DataField;
import utils.S;
import utils.StringUtils;

public abstract class AlertRequest
        extends BaseOkFailCommand
{
    public String                             m_requestType;
    public ArrayList                          m_fields          = new ArrayList();
    public String                             m_failureReason;
    public BaseMessage                        m_parsedMessage;
    public IAlertRequestResponseListener      m_listener;

    public AlertRequest(String requestType)
    {
        m_requestType = requestType;
    }

    @Override
    public void fail(String reason)
    {
        S.err(m_requestType + " request failed: " + reason);
        m_failureReason = reason;
        if (m_listener != null) {
            m_listener.fail();
        }
    }

    @Override
    public void ok(MessageProxy messageProxy)
    {
        if (S.extLogEnabled()) {
            S.log(StringUtils.concatAll(m_requestType, " request OK"));
        }
        // Parsed before the listener runs, so ok() callbacks can read m_parsedMessage.
        parseMessage(messageProxy);
        m_failureReason = "";
        if (m_listener != null) {
            m_listener.ok();
        }
    }

    public void request(AlertsMessage message, IAlertRequestResponseListener listener)
    {
        // Set before sending so that a reply arriving at once still finds its listener.
        m_listener = listener;
        Control.instance().sendMessage(message, this);
    }

    public void parseMessage(MessageProxy messageProxy)
    {
        // With no fields declared, parsing is skipped and m_parsedMessage keeps its previous
        // value; when parsing runs, only the first parsed message is kept.
        if (m_fields.size() > 0) {
            ArrayList parsedMessages =
                    FixParsingHelper.parseMessage(messageProxy.message(), m_fields);
            m_parsedMessage = copyMessageTags((BaseMessage) parsedMessages.get(0));
        }
    }

    public final BaseMessage copyMessageTags(BaseMessage source)
    {
        BaseMessage destination = new BaseMessage(source.type());
        for (int i = 0; i < m_fields.size(); i++) {
            // For each field, the FIX id is looked up as a tag, and the source's value for it is
            // written onto the new message.
            DataField field = (AlertDataField) m_fields.get(i);
            field.setOn(destination, source.get(FixTags.findTag(field.fixId())));
        }
        return destination;
    }

    public String failureReason()
    {
        return m_failureReason;
    }

    public class AlertDataField
            extends DataField
    {
        public AlertDataField(String key, FixTags.FixTagDescription field)
        {
            super(key, field);
        }
    }
}
