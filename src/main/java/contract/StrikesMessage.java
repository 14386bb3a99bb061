/*
 * Builds the "f" strikes request for a contract, carrying a request id, the CONIDEX contract id,
 * the months and the security-type key.
 */
package contract;

import messages.BaseMessage;
import messages.tags.FixTags;

public class StrikesMessage extends BaseMessage {

    public StrikesMessage() {
        super("f");
    }

    public static StrikesMessage createRequest(String contractId, SecType secType, String months) {
        StrikesMessage m = new StrikesMessage();
        m.addRequestId();
        m.add(FixTags.CONIDEX.mkTag(contractId));
        m.add(FixTags.MONTHS.mkTag(months));
        m.add(FixTags.SEC_TYPE.mkTag(secType.toString()));
        return m;
    }
}
