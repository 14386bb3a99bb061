/*
 * Receives alert list replies or failure reasons from an AlertsCommand.
 */
package alerts;

public interface IAlertsProcessor
{
    void fail(String reason);
    void onAlerts(AlertsReplyMessage replyMessage);
}
