/*
 * Sends a request to turn an alert on or off, and reads the alert id, success flag and text from
 * the reply.
 */
package alerts;

import messages.tags.FixTags;

public class ActivateAlert extends AlertRequest {
	public ActivateAlert() {
		super("AlertActivate");
		m_fields.add(new AlertDataField("alert id", FixTags.ORDER_ID));
		m_fields.add(new ActivateAlert.AlertDataField("success", FixTags.IS_OK));
		m_fields.add(new ActivateAlert.AlertDataField("text", FixTags.TEXT));
	}

	public void request(final Long alertId, final boolean activated, final IAlertRequestResponseListener listener) {
		super.request(AlertsMessage.createActivateAlertRequest(alertId, activated, false), listener);
	}
}
