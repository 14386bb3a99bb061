/*
 * Orders command used when no server id is set, identified by the fixed type id "orders".
 */
package orders;

import command.ISingleTypeCommand;

public class OrdersCommand extends OrdersCommandLight implements command.ISingleTypeCommand {
	public OrdersCommand(IOrdersProcessor processor) {
		super(processor, null);
	}

	@Override
	public String toString() {
		return "OrdersCommand[" + hashCode() + ", processor=" + processor() + "]";
	}

	public String typeId() {
		return "orders";
	}
}
