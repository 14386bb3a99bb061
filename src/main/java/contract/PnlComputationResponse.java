/*
 * Parses the JSON payload of a PnL computation reply into an ordered list of display lines. create
 * reads the JSON_PAYLOAD tag, takes its "data" array and wraps each element as a line, keeping the
 * array order. Each line holds a required name plus an optional value and style, and the style
 * decides which of the four classifications the line falls into.
 */
package contract;

import java.util.ArrayList;
import java.util.List;

import messages.MessageProxy;
import messages.tags.FixTags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PnlComputationResponse {

    public final List m_pnlComputationDataLines;

    public PnlComputationResponse(List pnlComputationDataLines) {
        m_pnlComputationDataLines = pnlComputationDataLines;
    }

    public static class PnlComputationDataLine {

        public final String m_name;
        public final String m_value;
        public final String m_style;

        public PnlComputationDataLine(JSONObject o) throws JSONException {
            m_name = o.getString("N");
            // V and S are optional, so a missing key leaves the field null, while a missing N
            // makes getString throw JSONException, which aborts the whole create call.
            m_value = o.has( "V" ) ? o.getString( "V" ) : null;
            m_style = o.has( "S" ) ? o.getString( "S" ) : null;
        }

        public String name() {
            return m_name;
        }

        public String value() {
            return m_value;
        }

        public boolean isHeader() {
            return "bold".equals(m_style);
        }

        public boolean isWarning() {
            return "warn".equals(m_style);
        }

        public boolean isListItem() {
            return "list".equals(m_style);
        }

        /**
         * Only a null style counts as default, so an unrecognised style such as "x" matches none
         * of the four checks.
         */
        public boolean isDefaultItem() {
            return m_style == null;
        }
    }

    public List pnlComputationDataLines() {
        return m_pnlComputationDataLines;
    }

    public static PnlComputationResponse create(MessageProxy msgProxy) throws JSONException {
        String json = FixTags.JSON_PAYLOAD.get( msgProxy.idMap() );

        JSONObject o = new JSONObject(json);

        JSONArray data = o.getJSONArray("data");
        List dataLines = new ArrayList( data.length() );
        for( int i = 0; i < data.length(); i++) {
            dataLines.add( new PnlComputationDataLine( data.getJSONObject(i) ) );
        }

        return new PnlComputationResponse(dataLines);
    }
}
