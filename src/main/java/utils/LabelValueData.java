/*
 * Wraps a label/value pair read from the "label" and "value" string fields of a JSON object, and
 * finds the value for a given label in a list.
 */
package utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LabelValueData {

    public String m_label;
    public String m_value;

    /**
     * getString throws JSONException when either key is missing, so no instance is built from an
     * incomplete object.
     */
    public LabelValueData( JSONObject jsonObject) throws JSONException {
        m_label = jsonObject.getString("label");
        m_value = jsonObject.getString("value");
    }

    /**
     * Linear scan that returns the value of the first entry whose label equals the argument, or
     * null when nothing matches or the list is empty.
     */
    public static String getByLabel(String label, List<LabelValueData> l) {
        for( LabelValueData lableValueData: l) {
            if( lableValueData.label().equals(label)) {
                return lableValueData.value();
            }
        }
        return null;
    }

    public String label() {
        return m_label;
    }

    public String value() {
        return m_value;
    }

}
