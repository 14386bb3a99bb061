/*
 * Builds the "cc" clarification request message. A request id, the clarification type and the last
 * timestamp are always added. Origin, side, order type, contract and time in force are each added
 * only when present, mirroring the parts the manager puts into its cache keys.
 */
package crypto;

import com.connection.util.BaseUtils;

import contract.ConidEx;

import control.Side;

import messages.BaseMessage;
import messages.tags.FixTags;

import orders.OrderType;
import orders.TimeInForceToken;

public class ContractClarificationMessage extends BaseMessage {

    public ContractClarificationMessage() {
        super("cc");
    }

    public static ContractClarificationMessage createRequest(String clarificationType, ContractClarificationOrigin origin, long lastTimestamp, Side side, OrderType oType, ConidEx contract, TimeInForceToken timeInForce) {
        ContractClarificationMessage ccm = new ContractClarificationMessage();
        ccm.addRequestId();
        ccm.add(FixTags.CONTRACT_CLARIFICATION_TYPE.mkTag(clarificationType))
                .add(FixTags.CONTRACT_CLARIFICATION_LAST_TIMESTAMP.mkTag(lastTimestamp));
        // Unlike the cache keys, which call origin.origin() unconditionally, the message tolerates
        // a null origin.
        if (!BaseUtils.isNull(origin)) {
            ccm.add(FixTags.CONTRACT_CLARIFICATION_ORIGIN.mkTag(origin.origin()));
        }
        if (Side.defined(side)) {
            ccm.add(FixTags.SIDE.mkTag(side.code()));
        }
        if (!OrderType.isNull(oType)) {
            ccm.add(FixTags.ORDER_TYPE.mkTag(oType.token().key()));
        }
        if (!ConidEx.isNull(contract)) {
            ccm.add(FixTags.CONIDEX.mkTag(contract.conIdExchange()));
        }
        // The time in force goes out as its key(), while the manager's cache key uses its string
        // form.
        if (timeInForce != null) {
            ccm.add(FixTags.TIF.mkTag(timeInForce.key()));
        }
        return ccm;
    }

}
