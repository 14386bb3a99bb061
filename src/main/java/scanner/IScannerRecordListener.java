/*
 * Callback that receives the ScannerRecord that has just changed.
 */
package scanner;

public interface IScannerRecordListener {

    void onRecordChanged(ScannerRecord rec);
}
