/*
 * Creates or updates an alert: request marks the AlertInfo as new or existing, shortens an
 * overlong name on new alerts, and sends it. The reply's id, success flag, text and status are
 * then parsed, and alertId reads the id.
 */
package alerts;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import messages.tags.FixTags;

import utils.S;

public class SendAlert extends AlertRequest {

    public SendAlert() {
        super("SendAlert");
        m_fields.add(new AlertDataField("alert id", FixTags.ORDER_ID));
        m_fields.add(new AlertDataField("success", FixTags.IS_OK));
        m_fields.add(new AlertDataField("text", FixTags.TEXT));
        m_fields.add(new AlertDataField("status", FixTags.ORDER_STATUS));
    }

    public Long alertId() {
        return FixTags.ORDER_ID.get(m_parsedMessage);
    }

    public void request(boolean newAlert, AlertInfo alertData,
                        IAlertRequestResponseListener listener) {
        alertData.newAlert(newAlert);
        String name = alertData.name();
        int maxLength = L.getInteger(R.integer.alert_name_max_char);
        // Only new alerts are shortened, using a limit from app resources; a 55-character name
        // with a limit of 40 is cut to its first 40 characters.
        if(newAlert && name.length() > maxLength) {
            // Keeps maxLength characters, e.g. 40 leaves 40.
            name = name.substring(0, maxLength);
            alertData.name(name);
            S.warning("Alert name is too long - cutting off the end");            
        }
        super.request(AlertsMessage.createSendAlertRequest(alertData), listener);
    }

}
