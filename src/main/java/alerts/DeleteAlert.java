/*
 * Deletes one alert by id and reads back the id, success flag and text from the reply, relying on
 * AlertRequest for sending and parsing.
 */
package alerts;

import messages.tags.FixTags;

public class DeleteAlert extends AlertRequest {

    public DeleteAlert() {
        super("AlertDelete");
        m_fields.add(new AlertDataField("alert id", FixTags.ORDER_ID));
        m_fields.add(new AlertDataField("success", FixTags.IS_OK));
        m_fields.add(new AlertDataField("text", FixTags.TEXT));
    }

    public void request(Long id, IAlertRequestResponseListener listener) {
        AlertsMessage message = AlertsMessage.createDeleteAlertRequest(id, false);
        super.request(message, listener);
    }

}
