/*
 * Alert view over an order record, built by AlertsStorage for each reply row; each accessor reads
 * one alert tag from the underlying order message on every call.
 */
package alerts;

import messages.BaseMessage;
import messages.tags.FixTags;

import orders.OrderDataRecord;

public class AlertsDataRecord
    extends OrderDataRecord
{
    public String name()
    {
        return FixTags.ALERT_NAME.get(order());
    }

    public Boolean active()
    {
        return FixTags.ALERT_ACTIVE.get(order());
    }

    public Boolean triggered()
    {
        return FixTags.ALERT_TRIGGERED.get(order());
    }

    public Boolean repeatable()
    {
        return FixTags.ALERT_REPEATABLE.get(order());
    }

    public AlertsDataRecord(BaseMessage orderBaseMessage)
    {
        super(orderBaseMessage);
    }

}
