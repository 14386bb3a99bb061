/*
 * Starts every scanner request with one fixed outer type and a request id; msgType becomes only
 * the sub-type tag.
 */
package search.scanner;

import messages.BaseMessage;
import messages.tags.FixTags;

public abstract class ScannerDataMessage extends BaseMessage {

    public ScannerDataMessage(String msgType) {
        super("SD");
        addRequestId();
        add(FixTags.SUBMSG_TYPE.mkTag(msgType));
    }
}
