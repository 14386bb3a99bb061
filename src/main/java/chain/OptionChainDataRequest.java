/*
 * Builds outgoing "OD" messages, one static factory per query kind, each told apart by its
 * SUBMSG_TYPE value. The constructor adds the sub-message type and a request id before any factory
 * adds its own tags. OptionChainDataModel and OptionChainPageData pass the built requests to
 * Control.
 */
package chain;

import com.connection.util.BaseUtils;

import java.util.List;

import messages.BaseMessage;
import messages.tags.FixTags;

public class OptionChainDataRequest extends BaseMessage {
    public OptionChainDataRequest(String subMsgType) {
        super("OD");
        add(FixTags.SUBMSG_TYPE.mkTag(subMsgType));
        addRequestId();
    }

    public static OptionChainDataRequest createExpirationsRequest(String conidex, String secType, String exchange) {
        OptionChainDataRequest req = new OptionChainDataRequest("E");
        req.add(FixTags.CONIDEX.mkTag(conidex));
        req.add(FixTags.SEC_TYPE.mkTag(secType));

        // The exchange tag is left out when BaseUtils.isNotNull rejects it, so the request goes
        // out without an exchange.
        if (BaseUtils.isNotNull(exchange))
            req.add(FixTags.EXCHANGE.mkTag(exchange));

        return req;
    }

    public static OptionChainDataRequest createRolloverRequest(String conidex) {
        OptionChainDataRequest req = new OptionChainDataRequest("R");
        req.add(FixTags.CONIDEX.mkTag(conidex));
        return req;
    }

    public static OptionChainDataRequest createPerformanceDetailsBasicRequest(String conidex, int size) {
        OptionChainDataRequest req = new OptionChainDataRequest("S");
        req.add(FixTags.CONIDEX.mkTag(conidex));
        req.add(FixTags.SIZE.mkTag(size));
        return req;
    }

    /**
     * OptionChainPageData passes an expiration id here as the server id.
     */
    public static OptionChainDataRequest createContractsRequest(String serverId) {
        OptionChainDataRequest req = new OptionChainDataRequest("C");
        req.add(FixTags.SERVER_ID.mkTag(serverId));
        return req;
    }

    public static OptionChainDataRequest createComboIdentifierRequest(List<OptionChainComboLegIdentifier> legsIdentifiers) {
        OptionChainDataRequest req = new OptionChainDataRequest("I");

        // Adds one CONIDEX and SIZE pair per leg in list order, so repeated tags carry the legs;
        // an empty list yields a request with no legs.
        for (OptionChainComboLegIdentifier identifier : legsIdentifiers) {
            req.add(FixTags.CONIDEX.mkTag(identifier.conidex()));
            req.add(FixTags.SIZE.mkTag(identifier.size()));
        }
        return req;
    }

    public static OptionChainDataRequest createPerformanceChartRequest(String conidex, Number strategyId) {
        OptionChainDataRequest req = new OptionChainDataRequest("P");

        req.add(FixTags.CONIDEX.mkTag(conidex));
        // The strategy id travels in the SIZE tag.
        req.add(FixTags.SIZE.mkTag(strategyId));

        return req;
    }
}
