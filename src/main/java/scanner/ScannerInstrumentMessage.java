/*
 * Builds the "p" request for scanner instruments. It carries a request id and a flag saying
 * whether predefined scanners should be included.
 */
package scanner;

import messages.BaseMessage;
import messages.tags.FixTags;

public class ScannerInstrumentMessage extends BaseMessage {

    public ScannerInstrumentMessage() {
        super("p");
    }

    public static ScannerInstrumentMessage createClientRequest(boolean includePredefinedRequests) {
        final ScannerInstrumentMessage rc = new ScannerInstrumentMessage();

        rc.addRequestId();
        rc.add(FixTags.PREDEFINED_SCANNERS.mkTag(includePredefinedRequests));
        return rc;
    }
}
