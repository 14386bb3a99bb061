/*
 * Builds an outgoing "pp" message with a request id, the contract identifier, the target time and
 * one PRICE tag for each entry in prices, in list order.
 */
package chart;

import java.util.List;

import messages.BaseMessage;
import messages.tags.FixTags;

public class PriceProbabilityRequestMessage extends BaseMessage {
    public PriceProbabilityRequestMessage() {
        super("pp");
    }

    public static PriceProbabilityRequestMessage createRequest(String conidEx, long estTargetTime, List<String> prices) {
        PriceProbabilityRequestMessage result = new PriceProbabilityRequestMessage();
        result.addRequestId();

        result.add(FixTags.CONIDEX.mkTag(conidEx));
        result.add(FixTags.EST_TARGET_TIME.mkTag(estTargetTime));
        // An empty list adds no PRICE tags, and a null list throws NullPointerException.
        for (String price : prices)
            result.add(FixTags.PRICE.mkTag(price));
        return result;
    }
}
