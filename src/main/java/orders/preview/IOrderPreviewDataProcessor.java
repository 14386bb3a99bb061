package orders.preview;

import com.lannelor.shared.activity.orders.OrderFailResponse;

/**
 Consumer for callback from order preview request
 */
public interface IOrderPreviewDataProcessor
{
	/**
	 * Receives the parsed response. The command also calls this after a failure that carried a
	 * response.
	 */
	void onOrderPreviewData(OrderPreviewMessage.OrderPreviewMessageResponse aResp);
	void failOnTimeout(String aFails);

	void fail(String aError, OrderFailResponse aFail);

}
