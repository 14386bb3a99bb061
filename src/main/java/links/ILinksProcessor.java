/*
 * Callback for a links request: it receives either an error string or the resulting map.
 */
package links;

import java.util.Map;

public interface ILinksProcessor {
    void fail(String error);
    void onLinks(Map authTokensMap);
}
