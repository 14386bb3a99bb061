/*
 * Reads a scanner filters reply and hands the "filters" array to the processor given at
 * construction. A null reply and any parse error both end at that same processor's onFail instead,
 * so each call reaches exactly one of its two methods.
 */
package search.scanner;

import command.JSONBaseCommand;

import messages.MessageProxy;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerFiltersCommand extends JSONBaseCommand {

    public final IScannerFiltersProcessor m_processor;

    public ScannerFiltersCommand(IScannerFiltersProcessor processor) {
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
                // getJSONArray throws JSONException when "filters" is missing or not an array, so
                // that case goes to fail and never reaches onReceiveData.
                JSONArray filters = json.getJSONArray("filters");
                m_processor.onReceiveData(filters);
            } catch (JSONException e) {
                fail("Can not parse Filters because, " + e.getMessage());
            }
        } else {
            fail("Arrived JSONObject is null");
        }
    }

    public interface IScannerFiltersProcessor {
        void onReceiveData(JSONArray filters);
        void onFail(String error);
    }
}
