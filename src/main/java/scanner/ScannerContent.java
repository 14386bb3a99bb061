/*
 * Describes one scanner's settings: name, instrument, scan type, exchange list and CodeText
 * filters. It converts them to and from a compact JSON form with keys S, I, L and F. createScanner
 * reads that form, joining the L array into a comma-separated exchange string and turning the
 * pairs in F into filters. encodeJSON splits the string back into an array and writes only the
 * filters that have text.
 */
package scanner;

import com.connection.util.BaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.S;

public class ScannerContent {

    public String m_name;
    public final String m_instrument;
    public String m_scanType;
    public String m_exchangeType;
    public List m_filters;

    public ScannerContent(String instrument) {
        // Leaves name and scan type null and sets the exchange type to "All", with an empty filter
        // list.
        this(null, instrument, null, "All", new CopyOnWriteArrayList());
    }

    public ScannerContent(String name, String instrumentType, String scanType, String exchangeType, List filters) {
        m_name = name;
        m_instrument = instrumentType;
        m_scanType = scanType;
        m_exchangeType = exchangeType;
        m_filters = filters;
    }

    @Override
    public String toString() {
        return m_name + ":Ins=" + m_instrument + ",Ex" + m_exchangeType + ",Type="+m_scanType + ",Filter=" + m_filters;
    }

    public static ScannerContent createScanner(final String name, final JSONObject json) {
        // Yields null instead of a scanner when json is null or BaseUtils.isNull rejects the name.
        if(json == null || BaseUtils.isNull(name)) return null;
        final String scmTp = json.optString("S");
        final String instr = json.optString("I");
        final JSONArray ex = json.optJSONArray("L");
        final List fltrs = new ArrayList();
        final JSONObject fltrObj = json.optJSONObject("F");
        if(fltrObj != null) {
            // Filter order follows org.json key iteration, which need not match the order in the
            // source text.
            final Iterator<String> keys = fltrObj.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                String val = fltrObj.optString(key);
                fltrs.add(new CodeText(key, val));
            }
        }
        // When L is absent exchanges stays null; otherwise its items are appended in array order
        // with comma separators.
        String exchanges = null;
        if(ex != null) {
            exchanges = "";
            for (int i = 0; i < ex.length(); i++) {
                if(BaseUtils.isNotNull(exchanges))
                    exchanges += ",";
                exchanges += ex.optString(i);
            }
        }
        return new ScannerContent(name, instr, scmTp, exchanges, fltrs);
    }


    public JSONObject encodeJSON() {
        JSONObject rc = new JSONObject();
        try {
            // putOpt skips null values, so a null scan type or instrument simply leaves its key
            // out.
            rc.putOpt("S", m_scanType);
            rc.putOpt("I", m_instrument);
            // Splitting on commas turns "NYSE,ARCA" back into the two-item array that
            // createScanner joined. When BaseUtils.isNotNull rejects the string, an empty array is
            // written instead.
            JSONArray ex = BaseUtils.isNotNull(m_exchangeType) ? new JSONArray(m_exchangeType.split(",")) : new JSONArray();
            rc.putOpt("L", ex);
            rc.putOpt("S", m_scanType);
            if(!S.isNull(m_filters)) {
                JSONObject obj = new JSONObject();
                for (Object filter : m_filters) {
                    // Every element must be a CodeText or the cast throws. Entries without text
                    // are left out, and F is omitted when none remain.
                    final CodeText codeText = (CodeText) filter;
                    final String text = codeText.text();
                    if(BaseUtils.isNotNull(text))
                        obj.putOpt(codeText.code(), text);
                }
                if(obj.length() > 0)
                    rc.putOpt("F", obj);
            }
        } catch (JSONException e) {
            // The error is only logged; the partly filled object is still returned.
            S.err("ScannerContent.encodeJSON encode error " + e.getMessage());
        }
        return rc;
    }

    public String exchangeType() {
        return m_exchangeType;
    }

    public void exchangeType(String exchangeType) {
        this.m_exchangeType = exchangeType;
    }

    public List filters() {
        return m_filters;
    }

    public void filters(List filters) {
        this.m_filters = filters;
    }

    public String instrument() {
        return m_instrument;
    }

    public String name() {
        return m_name;
    }

    public void name(String name) {
        this.m_name = name;
    }

    public String scanType() {
        return m_scanType;
    }

    public void scanType(String scanType) {
        this.m_scanType = scanType;
    }
}
