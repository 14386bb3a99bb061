package custom;

import java.util.Map;

/**
 * Receives the region-to-disclaimer map once it is loaded.
 */
public interface ICustomPendAccoDisclaimersProcessor {

    void onPendingAccountDisclaimers(Map<String, String> disclaimers);

}
