/*
 * Wraps a JSON message for sending under one request id, created once when the class loads and
 * shared by every FYI message.
 */
package connect;

import feature.fyi.lib.json.JSONMessage;

import messages.BaseMessage;

public class FYIMessage extends JSONSendableMessage {
	public final static String REQUEST_ID = BaseMessage.createNextRequestID();
	
	public FYIMessage(JSONMessage msg) {
		super(msg, REQUEST_ID);
	}

}
