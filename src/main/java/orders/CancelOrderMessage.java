/*
 * An "s" message used both to send a cancel request and to hold the cancel reply. createRequest
 * adds a request id, the optional order id, ConidEx and manual cancel time, and the account. The
 * reply constructor copies the request id, order id, text and failure list from the incoming
 * message.
 */
package orders;

import contract.ConidEx;

import messages.BaseMessage;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

public class CancelOrderMessage extends BaseMessage {
    public String text() {
        return FixTags.TEXT.get(this);
    }

    public String failureList() {
        return FixTags.FAILURE_LIST.get(this);
    }

    public String obfuscateForLog(String msg) {
        return obfuscateForPiiMsg(msg);
    }

    public CancelOrderMessage() {
        super("s");
    }

    public CancelOrderMessage(MessageProxy message) {
        this();
        MapIntToString idMap = message.idMap();
        // Only these four tags are copied over, and text() and failureList() read them back from
        // this message.
        add(FixTags.REQUEST_ID.mkTag(FixTags.REQUEST_ID.fromStream(idMap)));
        add(FixTags.ORDER_ID.mkTag(FixTags.ORDER_ID.fromStream(idMap)));
        add(FixTags.TEXT.mkTag(FixTags.TEXT.fromStream(idMap)));
        add(FixTags.FAILURE_LIST.mkTag(FixTags.FAILURE_LIST.fromStream(idMap)));
    }


    /**
     * Each of orderId, conidex and manualOrderCancelTime is added only when non-null, but the
     * account tag is always added.
     */
    public static CancelOrderMessage createRequest(String account, Long orderId, ConidEx conidex, Long manualOrderCancelTime) {
        CancelOrderMessage msg = new CancelOrderMessage();

        msg.addRequestId();

        if (orderId != null)
            msg.add(FixTags.ORDER_ID.mkTag(orderId));
        if (conidex != null) {
            msg.add(FixTags.CONIDEX.mkTag(conidex.conIdExchange()));
        }
        if (manualOrderCancelTime != null) {
            msg.add(FixTags.MANUAL_ORDER_CANCEL_TIME.mkTag(manualOrderCancelTime));
        }

        msg.add(FixTags.ACCOUNT.mkTag(account));
        return msg;
    }

    @Override
    public boolean isEncryptRequired() {
        return true;
    }


}
