/*
 * Builds an outgoing message of type JP whose fields carry the caller's request id, the JSON
 * message's version and its payload encoded as JSON; concrete messages extend it.
 */
package connect;

import feature.fyi.lib.json.JSONMessage;
import feature.fyi.lib.model.IJSONMessage;

import messages.BaseMessage;
import messages.tags.FixTags;

/**
 * outgoing message carrying a JSON encoded payload
 *
 */
public abstract class JSONSendableMessage extends BaseMessage {

	public JSONSendableMessage(JSONMessage jsonMessage, String requestId) {
		super("JP");
		add(FixTags.REQUEST_ID.mkTag(requestId));
		add(FixTags.VERSION.mkTag(jsonMessage.version()));
		add(FixTags.JSON_PAYLOAD.mkTag(jsonMessage.encodeJSON(IJSONMessage.EncodeTypeValue.JSON_ENCODING)));
	}

}
