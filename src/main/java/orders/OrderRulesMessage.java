package orders;

import messages.BaseMessage;
import messages.tags.FixTags;

import mktdata.FlagsHolder;
import mktdata.UDataFlagMask;

import org.json.JSONObject;

/**
 * Order-rules request. It is always encrypted, and its log output goes through PII masking.
 */
public class OrderRulesMessage extends BaseMessage {
    @Override // messages.BaseMessage
    public boolean isEncryptRequired() {
        return true;
    }

    @Override // messages.BaseMessage
    public String obfuscateForLog(String strMessage) {
        return obfuscateForPiiMsg(strMessage);
    }

    public OrderRulesMessage() {
        super("c");
    }

    /**
     * Prepare for the request of order rules.
     * @param conId the contract id with exchange.
     * @param opposedSideOfPosition order side sent in the SIDE tag.
     * @param jsonRequest request JSON sent as json payload (FixTags.JSON_PAYLOAD), or null.
     * @param cryptoParams data flags sent as extended data flags, or null.
     * @param isSkippingRequest sent as order extra attributes (1 or 0), or null.
	 */
    public static OrderRulesMessage createClientRequest(String conId, char opposedSideOfPosition, JSONObject jsonRequest, FlagsHolder cryptoParams, Boolean isSkippingRequest) {
        OrderRulesMessage orderRulesMessage = new OrderRulesMessage();
        orderRulesMessage.addRequestId();
        orderRulesMessage.add(FixTags.CONIDEX.mkTag(conId));
        orderRulesMessage.add(FixTags.SIDE.mkTag(opposedSideOfPosition));
        if (jsonRequest != null) {
            orderRulesMessage.add(FixTags.JSON_PAYLOAD.mkTag(jsonRequest.toString()));
        }
        if (cryptoParams != null) {
    		UDataFlagMask udm = UDataFlagMask.createFromBits(cryptoParams);
    		orderRulesMessage.add(FixTags.DATA_FLAGS_EXTENDED.mkTag(UDataFlagMask.toBase64Stream(udm)));
        }
        if (isSkippingRequest != null) {
            orderRulesMessage.add(FixTags.ORDER_EXTRA_ATTRIBUTES.mkTag(isSkippingRequest.booleanValue() ? 1L : 0L));
        }
        orderRulesMessage.add(FixTags.HIDE_CASH_FOR_SELL.mkTag(true));
        return orderRulesMessage;
    }
}
