/*
 * Receives the reply to an order rules request: on success it parses the message into an
 * OrderRulesResponse and passes it to the processor, and on failure it forwards the message. Both
 * paths drop the processor reference afterwards, so each instance delivers exactly one result.
 */
package orders;

import command.BaseOkFailCommand;

import messages.MessageProxy;

public class OrderRulesCommand extends BaseOkFailCommand {
    public IOrderRulesProcessor m_processor;

    public OrderRulesCommand(IOrderRulesProcessor processor) {
        this.m_processor = processor;
    }

    @Override // command.BaseOkFailCommand
    public void ok(MessageProxy message) {
        OrderRulesResponse orderRules = OrderRulesResponse.parseMessage(message);
        this.m_processor.onOrderRules(orderRules);
        this.m_processor = null;
    }

    @Override // command.BaseOkFailCommand
    public void fail(String failMsg) {
        this.m_processor.fail(failMsg);
        this.m_processor = null;
    }
}
