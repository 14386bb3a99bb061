/*
 * Handles the outcome of an order status request: a successful reply becomes an
 * OrderStatusMessage, and it or any failure or timeout goes to the IOrderStatusProcessor given at
 * construction. It also screens order submit messages and claims only those whose order id matches
 * the processor's, forwarding any warnings they carry.
 */
package orders;

import com.connection.util.BaseUtils;

import command.BaseOkFailCommand;

import java.util.Map;

import messages.MessageProxy;

public class OrderStatusCommand extends BaseOkFailCommand {

    public final boolean m_subscribe;
    public final IOrderStatusProcessor m_processor;

    public OrderStatusCommand(IOrderStatusProcessor processor, boolean subscribe) {
        m_processor = processor;
        m_subscribe = subscribe;
    }

    // BaseOkFailCommand
    public void ok(MessageProxy proxy) {
        // The constructor copies only sub-message type, request id and order id; the parse on the
        // next line adds every other registered field.
        OrderStatusMessage msg = new OrderStatusMessage(proxy);
        OrderStatusFields.parseMessage(proxy, msg);
        m_processor.onOrderStatus(msg);
    }

    public void fail(String reason) {
        m_processor.fail(reason);
    }

    public void failOnTimeout() {
        m_processor.failOnTimeout();
    }

    /**
     * Returns true for a matching order id whether or not warnings were forwarded; for any other
     * id nothing is called and false comes back.
     */
    public boolean processOrderSubmitMessage(MessageProxy proxy) {
        OrderSubmitMessage msg = new OrderSubmitMessage(proxy);
        if (BaseUtils.equals(m_processor.orderId(), msg.orderId())) {
            // Process warnings
            Map warnings = msg.getWarnings();
            if (warnings != null && warnings.size() > 0) {
                m_processor.submitWarnings(warnings, msg.orderId(), msg.parentOrderId(), msg.orderStatus());
            }
            return true;
        } else
            return false;
    }

    public boolean isSubscribe() {
        return m_subscribe;
    }

}
