/*
 * Passes the JSON of a successful features response, with its proxy, to the processor, and passes
 * any failure text to the processor's onFail.
 */
package connect;

import command.JSONBaseCommand;

import messages.MessageProxy;

import org.json.JSONObject;

import melneno.IJSONProcessor;

public class FeaturesCommand extends JSONBaseCommand {

    public IJSONProcessor m_processor;

    public FeaturesCommand(IJSONProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void processJson(JSONObject jsonObject, MessageProxy params) {
            m_processor.onReceiveData(jsonObject, params);

    }

    @Override
    public void fail(String failText) {
        m_processor.onFail(failText);
    }
}
