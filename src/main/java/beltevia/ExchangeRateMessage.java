/*
 * Builds a request message of type "CU" with a fresh request id. It adds the symbol and
 * target-currency tags together, and only when both values pass BaseUtils.isNotNull; otherwise it
 * adds neither.
 */
package beltevia;

import com.connection.util.BaseUtils;

import messages.BaseMessage;
import messages.tags.FixTags;

public class ExchangeRateMessage extends BaseMessage {

    public ExchangeRateMessage() {
        super("CU");
    }

    public static ExchangeRateMessage createMessage(String symbol, String targetCurrencySymbol) {
        ExchangeRateMessage m = new ExchangeRateMessage();
        m.addRequestId();

        if (BaseUtils.isNotNull(symbol) && BaseUtils.isNotNull(targetCurrencySymbol)) {
            m.add(FixTags.SYMBOL.mkTag(symbol) );
            m.add(FixTags.TARGET_CURRENCY_SYMBOL.mkTag(targetCurrencySymbol) );
        }

        return m;
    }
}
