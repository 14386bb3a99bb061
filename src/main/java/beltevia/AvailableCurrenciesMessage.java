/*
 * Builds the available-currencies request. A real currency key is sent in the
 * available-currency-symbol tag, while BASE_CURRENCY or a null key sends only a request id.
 */
package beltevia;

import com.connection.util.BaseUtils;

import messages.BaseMessage;
import messages.tags.FixTags;

public class AvailableCurrenciesMessage extends BaseMessage {

	public AvailableCurrenciesMessage() {
		super( "CU");
	}

	public static AvailableCurrenciesMessage createMessage(String currency) {
		AvailableCurrenciesMessage msg = new AvailableCurrenciesMessage();
		msg.addRequestId();
		if (BaseUtils.isNotNull(currency) && !BaseUtils.equals(AvailableCurrenciesDataManager.BASE_CURRENCY, currency))
			msg.add( FixTags.AVAILABLE_CURRENCY_SYMBOL.mkTag(currency));

		return msg;
	}
}
