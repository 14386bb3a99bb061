/*
 * Builds a request message of type "CI" with a fresh request id; the symbol tag is added only when
 * BaseUtils.isNotNull accepts the symbol.
 */
package beltevia;

import com.connection.util.BaseUtils;

import messages.BaseMessage;
import messages.tags.FixTags;

public class CurrencyIncrementMessage extends BaseMessage {


    public CurrencyIncrementMessage() {
        super("CI");
    }

    public static CurrencyIncrementMessage createMessage(String symbol) {
        CurrencyIncrementMessage m = new CurrencyIncrementMessage();
        m.addRequestId();

        if (BaseUtils.isNotNull(symbol)) {
            m.add(FixTags.SYMBOL.mkTag(symbol) );
        }

        return m;
    }
}
