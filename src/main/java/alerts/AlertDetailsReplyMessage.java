/*
 * Builds a message from an alert details reply by copying the first parsed details record into
 * itself and collecting the parsed conditions. With no parsed record, it keeps no values and an
 * empty condition list.
 */
package alerts;

import messages.BaseMessage;
import messages.MessageProxy;

import utils.ArrayList;

public class AlertDetailsReplyMessage extends BaseMessage {
	public final ArrayList m_conditions;

	public AlertDetailsReplyMessage(final MessageProxy message) {
		super("?");

		m_conditions = new ArrayList();

		final ArrayList list = AlertDetailsField.parseMessage(message);

		if ((list != null) && (list.size() > 0)) {
			AlertDetailsField.copyMessage((BaseMessage) list.get(0), this);

			final ArrayList conditions = AlertConditionField.parseMessage(message);
			m_conditions.addAll(conditions);
		}
	}

	public ArrayList conditions() {
		return m_conditions;
	}
}
