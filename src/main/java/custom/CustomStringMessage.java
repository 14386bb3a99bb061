/*
 * Builds and parses "S" custom-string messages. A request carries a request id and one key tag per
 * CustomString; values and errors are never sent. parse cuts the reply into runs that each begin
 * at an IS_OK marker and turns every run into a CustomString: with its value when IS_OK is 1,
 * otherwise with the TEXT tag as its error.
 */
package custom;

import java.util.List;

import messages.BaseMessage;
import messages.FixParsingHelper;
import messages.MapIntToString;
import messages.MessageProxy;
import messages.tags.FixTags;

import utils.ArrayList;

public class CustomStringMessage extends BaseMessage {

    public CustomStringMessage() {
        super("S");
    }

    public static BaseMessage createClientRequest(List<CustomString> list) {
        CustomStringMessage message = new CustomStringMessage();
        message.addRequestId();
        // An empty list yields a message carrying only the request id.
        for (CustomString customString : list) {
            addCustomString(message, customString);
        }
        return message;
    }

    public static BaseMessage createClientRequest(CustomString customString) {
        CustomStringMessage message = new CustomStringMessage();
        message.addRequestId();
        addCustomString(message, customString);
        return message;
    }

    public static void addCustomString(CustomStringMessage message, CustomString csr) {
        message.add(FixTags.CUSTOM_STRING_KEY.mkTag(csr.key()));
    }

    public static ArrayList<CustomString> parse(MessageProxy proxy) {
        final ArrayList<CustomString> ret = new ArrayList<>();
        // Each run holds the tags of one entry, so entries line up with the order of the IS_OK
        // markers in the reply.
        final ArrayList<MapIntToString> list = FixParsingHelper.splitByMarkersMap(FixTags.IS_OK.fixId(), proxy.message());
        final int len = list.size();
        for (int i = 0; i < len; i++) {
            final MapIntToString run = list.elementAt(i);
            final String key = run.getStr(FixTags.CUSTOM_STRING_KEY.fixId());
            final int isOk = run.getInt(FixTags.IS_OK.fixId());
            // Any other IS_OK value is treated as failure, giving a key-only CustomString whose
            // value stays null.
            if (isOk == 1) {
                final String value = run.getStr(FixTags.CUSTOM_STRING_VALUE.fixId());
                ret.add(new CustomString(key, value));
            } else {
                final String error = run.getStr(FixTags.TEXT.fixId());
                final CustomString csr = new CustomString(key);
                csr.error(error);
                ret.add(csr);
            }
        }
        return ret;
    }

}
