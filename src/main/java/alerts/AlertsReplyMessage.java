/*
 * Reply to an alert list request: parsing fills the inherited orders list from AlertField rows
 * instead of order rows.
 */
package alerts;

import messages.MessageProxy;

import orders.OrdersReplyMessage;

public class AlertsReplyMessage extends OrdersReplyMessage {

    public AlertsReplyMessage(MessageProxy message) {
        super(message);
    }

    @Override
    public void parseMessage(MessageProxy messageProxy) {
        orders().addAll(AlertField.parseMessage(messageProxy));
    }

}
