/*
 * Passes JSON command responses on to an IIndustriesProcessor. Parsed JSON and the raw response go
 * unchanged to onReceiveData. Plain failures and timeouts both end in onFail; a timeout passes the
 * text looked up for FAILED_BY_TIMEOUT instead of a reason.
 */
package contract;

import command.JSONBaseCommand;

import lang.CL;

import messages.MessageProxy;

import org.json.JSONObject;

public class IndustriesCommand extends JSONBaseCommand {
	public final IIndustriesProcessor m_processor;
	public IndustriesCommand(IIndustriesProcessor processor) {
		m_processor = processor;
	}
	public void processJson(JSONObject json, MessageProxy response) {
		m_processor.onReceiveData(json, response);
	}
	public void fail(String reason) {
		m_processor.onFail(reason);
	}
	public void failOnTimeout() {
		m_processor.onFail(CL.get(CL.FAILED_BY_TIMEOUT));
	}
	public static interface IIndustriesProcessor {
		public void onReceiveData(JSONObject json, MessageProxy response);
		public void onFail(String message);
	}
}
