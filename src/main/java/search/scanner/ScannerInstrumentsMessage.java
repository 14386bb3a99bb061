/*
 * Builds a scanner request whose JSON payload lists the given instrument strings under the key
 * "options".
 */
package search.scanner;

import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerInstrumentsMessage extends ScannerDataMessage {

    public ScannerInstrumentsMessage(String msgType, String... instruments) throws JSONException {
        super(msgType);
        add(FixTags.JSON_PAYLOAD.mkTag(createJson(instruments).toString()));
    }

    /**
     * Final, so a subclass cannot change it while the constructor is still running; ("a","b")
     * gives {"options":["a","b"]}, and a null array gives {"options":[]}.
     */
    public final JSONObject createJson(String... instruments) throws JSONException {
        JSONArray arr = new JSONArray();
        if (instruments != null) {
            for (String inst : instruments) {
                arr.put(inst);
            }
        }
        return new JSONObject().put("options", arr);
    }
}
