/*
 * Outgoing request of type "bo"; createClientRequest always adds a request id, and adds
 * BOND_ISSUER only when BaseUtils.isNotNull accepts the symbol.
 */
package contract;

import com.connection.util.BaseUtils;

import messages.BaseMessage;
import messages.tags.FixTags;

public class BondFilteringMessage extends BaseMessage {
    public BondFilteringMessage() {
        super("bo");
    }

    public static BondFilteringMessage createClientRequest(String symbol) {
        BondFilteringMessage res = new BondFilteringMessage();
        res.addRequestId();
        if (BaseUtils.isNotNull(symbol)) res.add(FixTags.BOND_ISSUER.mkTag(symbol));
        return res;
    }
}
