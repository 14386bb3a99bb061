/*
 * Sends an external report JSON object through the control's telemetry manager as an
 * "ext_report_event" task, with null as the middle argument.
 */
package control;

import org.json.JSONObject;

public abstract class ExtReportTelemetryManager extends BaseTelemetryManager {


    public void sendExtReportTelemetryMessage(JSONObject report) {
        control().getTelemetryManager().executeTelemetryTask("ext_report_event", null, report);
    }
}
