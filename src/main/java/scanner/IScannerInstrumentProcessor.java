/*
 * Receives a parsed instrument response from ScannerInstrumentCommand, or one reason.
 */
package scanner;

public interface IScannerInstrumentProcessor {

    void fail(String reason);

    void onScannerInstrument(ScannerInstrumentResponseMessage response);
}
