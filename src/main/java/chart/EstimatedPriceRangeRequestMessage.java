/*
 * Builds an outgoing "ep" message that carries a new request id, the contract identifier and the
 * estimated target time, for requesting an estimated price range.
 */
package chart;

import messages.BaseMessage;
import messages.tags.FixTags;

public class EstimatedPriceRangeRequestMessage extends BaseMessage {
    public EstimatedPriceRangeRequestMessage() {
        super("ep");
    }

    public static EstimatedPriceRangeRequestMessage createRequest(String conidEx, long estTargetTime) {
        EstimatedPriceRangeRequestMessage result = new EstimatedPriceRangeRequestMessage();
        result.addRequestId();

        result.add(FixTags.CONIDEX.mkTag(conidEx));
        result.add(FixTags.EST_TARGET_TIME.mkTag(estTargetTime));
        return result;
    }

}
