/*
 * Wraps one orders reply: the records parsed by OrderFields and whether the reply carried a
 * request id, which isFirst reports.
 */
package orders;

import java.util.ArrayList;
import java.util.List;

import messages.MessageProxy;
import messages.tags.FixTags;

public class OrdersReplyMessage {
	public final List m_orders = new ArrayList();
	public final boolean m_first;

	public OrdersReplyMessage(final MessageProxy proxy) {
		// Computed before parseMessage runs; an override of that public method would run before a
		// subclass's own fields are set.
		m_first = FixTags.REQUEST_ID.get(proxy.idMap()) != null;
		//noinspection CallToOverriddenMethodDuringObjectConstruction
		parseMessage(proxy);
	}

	public void parseMessage(MessageProxy proxy) {
		m_orders.addAll(OrderFields.parseMessage(proxy));
	}

	public boolean isFirst() {
		return m_first;
	}

	public List orders() {
		return m_orders;
	}
}
