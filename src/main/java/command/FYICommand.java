/*
 * Handles FYI responses. For each successful message it logs the JSON payload and gives it, with
 * this command, to the processor. A FIX failure text of exactly "No more responses" tells the
 * manager that notifications have ended; any other failure text is logged as an error. typeId
 * marks this command as the one of type "FYI".
 */
package command;

import feature.fyi.lib.json.IJSONProcessor;

import fyi.FYIManager;

import messages.MessageProxy;

import org.json.JSONObject;

import utils.S;

public class FYICommand extends JSONBaseCommand implements IContinuousCommand, ISingleTypeCommand {

	public final IJSONProcessor m_processor;
	public final FYIManager m_manager;

	public FYICommand(IJSONProcessor processor, FYIManager manager) {
		m_processor = processor;
		m_manager = manager;
	}

	@Override
	public void processJson(JSONObject jsonObject, MessageProxy proxy) {
	    S.log("processJson: " + jsonObject.toString(), true);
		m_processor.process(jsonObject, this);

	}

	@Override
	public void fail(String failText) {
		if ("No more responses".equals(failText)) {
			m_manager.noMoreNotifications();
		} else {
			S.err("FYI related errors should be received via JSON (apart from NoMore), but it's arrived via FIX. Message = " + failText);
		}
	}
	
    @Override
    public String typeId() {
        return "FYI";
    }

}
