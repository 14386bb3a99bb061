/*
 * Forwards a JSON reply, an error or a timeout to an ISwapHoldingsProcessor. Both failure paths
 * end in onFail, and a timeout passes the CL.FAILED_BY_TIMEOUT text obtained from CL.get.
 */
package contract;

import command.JSONBaseCommand;

import lang.CL;

import messages.MessageProxy;

import org.json.JSONObject;

public class SwapHoldingsCommand extends JSONBaseCommand {

    public final ISwapHoldingsProcessor m_processor;

    public SwapHoldingsCommand(ISwapHoldingsProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void processJson(JSONObject json, MessageProxy msg) {
        m_processor.onReceiveData(json, msg);
    }

    @Override
    public void fail(String text) {
        m_processor.onFail(text);
    }

    @Override
    public void failOnTimeout() {
        m_processor.onFail(CL.get(CL.FAILED_BY_TIMEOUT));
    }

    /**
     * Receives what the command forwards; onFail covers both explicit errors and timeouts.
     */
    public interface ISwapHoldingsProcessor {

        void onReceiveData(JSONObject json, MessageProxy msg);

        void onFail(String text);

    }
}
