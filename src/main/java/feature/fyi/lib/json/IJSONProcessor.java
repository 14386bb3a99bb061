package feature.fyi.lib.json;

import org.json.JSONObject;

/**
 * a processor that can process JSONObjects...
 * 
 */
public interface IJSONProcessor {
    /**
     * referenceObject is passed through as given, with no fixed type.
     */
    void process(JSONObject jsonMessage, Object referenceObject);
}
