/*
 * Unpacks a successful response's JSON payload and hands it to processJson.
 */
package command;

import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

/**
 * Command which processes a JSON response
 *
 */
public abstract class JSONBaseCommand extends BaseOkFailCommand {


	public void ok(MessageProxy proxy) {
		JSONObject jsonObject = jsonObject(proxy);
		processJson(jsonObject, proxy);
	}
	
	/**
	 * Returns null when the payload tag is absent or the text fails to parse; in the second case
	 * it logs the error first. processJson must therefore handle a null object.
	 */
	public static JSONObject jsonObject(MessageProxy proxy) {
		String jsonStr = FixTags.JSON_PAYLOAD.fromStream(proxy.idMap());
		if (jsonStr != null) {
			try {
				return new JSONObject(jsonStr);
			} catch (JSONException e) {
				S.err("Error parsing JSONObject", e);
			}
		}
		return null;
	}
	
	public abstract void processJson(JSONObject jsonObject, MessageProxy proxy);
}
