/*
 * Empty message of type "v" that ScanDataCommand fills with parsed tags.
 */
package scanner;

import messages.BaseMessage;

public class ScanDataResponseMessage extends BaseMessage {

    public ScanDataResponseMessage() {
        super("v");
    }

}
