/*
 * Builds links request messages of type "B" carrying a request id, one or more URL_TYPE tags and a
 * capability-flags tag.
 */
package links;

import control.Control;

import java.util.Arrays;
import java.util.List;

import messages.BaseMessage;
import messages.tags.FixTags;

public class LinksRequestMessage extends BaseMessage {
    public static final List PARTITION_INFO = Arrays.asList("investors_marketplace", "account_partition");

    public LinksRequestMessage() {
        super("B");
    }

    public static LinksRequestMessage createRequest(String urlType) {
        return createRequest(urlType, false);
    }

    public static LinksRequestMessage createRequest(String urlType, boolean user) {
        LinksRequestMessage msg = new LinksRequestMessage();
        msg.addRequestId();
        msg.add(FixTags.LINKS_CAPABILITY_FLAGS.mkTag(getCapabilityFlags()));
        // With user set the type gets a "/u" suffix, e.g. "reports" becomes "reports/u"; the
        // multi-request form never adds it.
        String type = user ? urlType + "/u" : urlType;
        msg.add(FixTags.URL_TYPE.mkTag(type));
        return msg;
    }

    public static LinksRequestMessage createMultiRequest(List urlTypes) {
        LinksRequestMessage msg = new LinksRequestMessage();
        msg.addRequestId();

        for(Object urlType : urlTypes) {
            msg.add(FixTags.URL_TYPE.mkTag((String) urlType));
        }
        msg.add(FixTags.LINKS_CAPABILITY_FLAGS.mkTag(getCapabilityFlags()));
        return msg;
    }

    public static String getCapabilityFlags() {
        // Sends "31" (0x1F) when the transactions web app tab is allowed and "15" (0xF) otherwise,
        // so the two differ only in bit 0x10.
        return Long.toString(Control.instance().allowedFeatures().allowTransactionsWebAppTab() ? 0x1F : 0xF);
    }
}
