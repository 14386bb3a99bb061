/*
 * Continuous, non-transferable orders command that wraps each successful reply in an
 * OrdersReplyMessage for its processor and forwards failures to it; a static counter supplies
 * server ids.
 */
package orders;

import command.BaseOkFailCommand;
import command.IContinuousCommand;
import command.INotTransferableCommand;

import messages.MessageProxy;

public class OrdersCommandLight extends BaseOkFailCommand
		implements IContinuousCommand, INotTransferableCommand {
	/**
	 * getNextServerId returns the current value, then increments: the first call gives "0", the
	 * next "1".
	 */
	public static int s_serverId = 0;

	public final IOrdersProcessor m_processor;
	public final String m_serverId;

	public OrdersCommandLight(IOrdersProcessor processor, String serverId) {
		m_processor = processor;
		m_serverId = serverId;
	}

	public void ok(MessageProxy ok) {
		processor().onOrders(new OrdersReplyMessage(ok));
	}

	public void fail(String fail) {
		processor().fail(fail);
	}

	public String toString() {
		return "OrdersCommandLight[" + hashCode() + ", processor=" + processor() + "]";
	}

	public static String getNextServerId() {
		return Integer.toString(s_serverId++);
	}

	public IOrdersProcessor processor() {
		return m_processor;
	}

	public String serverId() {
		return m_serverId;
	}
}
