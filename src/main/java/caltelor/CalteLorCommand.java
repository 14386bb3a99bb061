/*
 * Handles the reply to a CalteLorMessage request. It reads the JSON string from the message's
 * tags, wraps the payload object as Expiries and passes its front months to the processor. A JSON
 * error is routed through fail, so the processor sees it like a server failure.
 */
package caltelor;

import command.BaseOkFailCommand;

import feature.fyi.lib.communication.FYIFields;

import java.util.List;

import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONException;
import org.json.JSONObject;

import server.command.combo.future.FutureComboJSONMessages;

public class CalteLorCommand extends BaseOkFailCommand {
	public ICalteLorProcessor m_processor;

	public CalteLorCommand( ICalteLorProcessor processor) {
		m_processor = processor;
	}

	@Override
	public void ok(MessageProxy m) {
		String jsonStr = FixTags.JSON_STRING.fromStream( m.idMap());
		try {
			JSONObject jobj = new JSONObject( jsonStr);
			FutureComboJSONMessages.Expiries msg = new FutureComboJSONMessages.Expiries( 1,
				jobj.getJSONObject( FYIFields.PAYLOAD.type()) );
			m_processor.onCalteLor(msg.getFrontMonths());
		}
		catch(JSONException e) {
			fail(e.getMessage() );
		}
	}

	@Override
	public void fail(String err) {
		m_processor.fail(err);
	}
}
