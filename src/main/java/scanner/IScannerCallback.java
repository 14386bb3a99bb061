/*
 * Receives scan results as update time, names and list, or failure reasons.
 */
package scanner;

import java.util.List;

public interface IScannerCallback {

    void fail(String[] reasons);

    void onScanData(String updateTime, String names, List conIdexes);
}
