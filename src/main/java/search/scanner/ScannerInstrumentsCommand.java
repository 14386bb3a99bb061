/*
 * Reads a scanner instruments reply and hands the "instruments" array to the processor given at
 * construction. A null reply and any parse error both end at that same processor's onFail instead,
 * so each call reaches exactly one of its two methods.
 */
package search.scanner;

import command.JSONBaseCommand;

import messages.MessageProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerInstrumentsCommand extends JSONBaseCommand {

    public final IScannerInstrumentsProcessor m_processor;

    public ScannerInstrumentsCommand(IScannerInstrumentsProcessor processor) {
        m_processor = processor;
    }

    @Override
    public void fail(String error) {
        m_processor.onFail(error);
    }

    @Override
    public void processJson(JSONObject json, MessageProxy header) {
        if (json != null) {
            try {
                // getJSONArray throws JSONException when "instruments" is missing or not an array,
                // so that case goes to fail with the parser's message appended.
                JSONArray instruments = json.getJSONArray("instruments");
                m_processor.onReceiveData(instruments);
            } catch (JSONException e) {
                fail("Can not parse Instruments because, " + e.getMessage());
            }
        } else {
            fail("Arrived JSONObject is null");
        }
    }

    public interface IScannerInstrumentsProcessor {
        void onReceiveData(JSONArray instruments);
        void onFail(String error);
    }
}
