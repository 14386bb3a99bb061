/*
 * Callbacks for one alert request; the failure reason is read from AlertRequest.failureReason.
 */
package alerts;

public interface IAlertRequestResponseListener
{
    void ok();

    void fail();
}
