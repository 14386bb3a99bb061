/*
 * Requests the details of one alert, optionally as a subscription. On each successful reply it
 * rebuilds an AlertInfo from that reply before the base class handles it.
 */
package alerts;

import messages.MessageProxy;
import messages.tags.FixTags;

public class AlertDetails extends AlertRequest {
	public AlertInfo m_alertDetailsData;
	public boolean m_first;

	public AlertDetails() {
		this("AlertDetails");
	}

	public AlertDetails(final String name) {
		super(name);

		m_alertDetailsData = null;
	}

	@Override
	public void ok(final MessageProxy message) {
		// True only when the reply carries a request id tag.
		m_first = FixTags.REQUEST_ID.get(message.idMap()) != null;
		m_alertDetailsData = new AlertInfo(new AlertDetailsReplyMessage(message));
		super.ok(message);
	}

	public void request(final Long alertId, final IAlertRequestResponseListener listener, final boolean subscribe) {
		super.request(AlertsMessage.createAlertDetailsRequest(alertId, subscribe), listener);
	}

	public void unsubscribeForAlerts() {
		request(null, null, false);
	}

	public AlertInfo data() {
		return m_alertDetailsData;
	}
}
