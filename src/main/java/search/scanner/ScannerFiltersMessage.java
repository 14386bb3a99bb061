/*
 * A bare scanner request with only request id and sub-type.
 */
package search.scanner;

public class ScannerFiltersMessage extends ScannerDataMessage {

    public ScannerFiltersMessage(String msgType) {
        super(msgType);
    }
}
