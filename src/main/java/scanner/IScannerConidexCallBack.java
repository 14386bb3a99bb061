/*
 * Receives a list of scan results, or an array of failure reasons.
 */
package scanner;

import java.util.List;

public interface IScannerConidexCallBack {
    void fail(String[] reasons);

    void onScanData(List conIdexes);
}
