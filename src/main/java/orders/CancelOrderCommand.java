/*
 * Wraps a cancel reply in a CancelOrderMessage for the processor, or passes a failure text on.
 * Unlike AlgoConfigCommand it keeps its processor, so repeated replies all reach it.
 */
package orders;

import command.BaseOkFailCommand;

import messages.MessageProxy;

public class CancelOrderCommand extends BaseOkFailCommand {
    public final ICancelOrderProcessor m_processor;

    public CancelOrderCommand(ICancelOrderProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void ok(MessageProxy message) {
        CancelOrderMessage cancelOrderMessage = new CancelOrderMessage(message);
        m_processor.onOrderCancelled(cancelOrderMessage);
    }

    @Override
    public void fail(String errorMessage) {
        m_processor.fail(errorMessage);
    }
}
