/*
 * Represents an order status message in both directions. The no-argument constructor and
 * createClientRequest build an outgoing request, while the proxy constructor seeds an incoming
 * reply with its sub-message type, request id and order id before OrderStatusFields.parseMessage
 * adds the rest. isSnapshot and isFirst read those seeded tags.
 */
package orders;

import com.connection.util.BaseUtils;

import messages.BaseMessage;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

public class OrderStatusMessage extends BaseMessage {
    @Override
	public String obfuscateForLog(String message) {
    	return obfuscateForPiiMsg(message);
    }
	public OrderStatusMessage() {
        super("m");
    }

    @SuppressWarnings("rawtypes")
	public OrderStatusMessage(MessageProxy proxy) {
        super("?");

        MapIntToString proxyMap = proxy.idMap();

        add(FixTags.SUBMSG_TYPE.mkTag( FixTags.SUBMSG_TYPE.fromStream(proxyMap) ));
        add(FixTags.REQUEST_ID.mkTag( FixTags.REQUEST_ID.fromStream(proxyMap) ));
        add(FixTags.ORDER_ID.mkTag( FixTags.ORDER_ID.fromStream(proxyMap) ));
    }

    public boolean isSnapshot() {
        return BaseUtils.equals(FixTags.SUBMSG_TYPE.get(this), "C");
    }
    
    public boolean isFirst() {
        return BaseUtils.isNotNull(FixTags.REQUEST_ID.get(this));
    }

    /**
     * A true subscribe sends sub-message type S and a false one sends Q; the timeout and request
     * id are set before the type and order id tags.
     */
    public static OrderStatusMessage createClientRequest(Long orderId, boolean subscribe, long tmo) {
        OrderStatusMessage msg = new OrderStatusMessage();

        msg.timeout(tmo);
        msg.addRequestId();

        String submt = subscribe ? "S" : "Q";
        msg.add(FixTags.SUBMSG_TYPE.mkTag(submt));

        msg.add(FixTags.ORDER_ID.mkTag(orderId));

        return msg;
    }
	@Override
	public boolean isEncryptRequired() {
		return true;
	}
    


}
