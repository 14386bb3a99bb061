/*
 * Receives a parsed scan data response, or an array of failure reasons.
 */
package scanner;

public interface IScanDataProcessor {

    void fail(String[] reasons);

    void onScanData(ScanDataResponseMessage response);
}
