/*
 * Translates web-app action names into the short codes used in telemetry and passes unknown
 * actions through unchanged.
 */
package telemetry;

import com.connection.util.BaseUtils;

import java.util.HashMap;
import java.util.Map;

public abstract class TelemetryConstants {
    public static final Map WEB_APP_MAP = new HashMap();

    static {
        WEB_APP_MAP.put("open", "open");
        WEB_APP_MAP.put("close", "close");
        WEB_APP_MAP.put("click", "c");
        WEB_APP_MAP.put("type", "k");
        WEB_APP_MAP.put("play", "play");
        WEB_APP_MAP.put("pause", "pause");
    }

    public static String convertWebAppAction(final String action) {
        final String newAction = (String) WEB_APP_MAP.get(action);

        // Falls back to the input when no mapping exists; for example "click" becomes "c", while
        // "scroll" stays "scroll".
        return !BaseUtils.isNull(newAction) ? newAction : action;
    }
}
