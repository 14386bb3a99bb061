/*
 * Order row for an alert: the same record is also held as an AlertsDataRecord for the alert-only
 * fields.
 */
package amc.datamodel.orders;

import alerts.AlertsDataRecord;

import orders.OrderDataRecord;

public class AlertRow extends BaseOrderRow {
    public final AlertsDataRecord m_alertDataRecord;
    
    public String name() {
        return m_alertDataRecord.name();
    }
 
    public Long id() {
        // The key must be a Long or the cast throws.
        return (Long)m_alertDataRecord.key();
    }

    public AlertRow(OrderDataRecord record, BaseOrderRow parent) {
        super(record, parent);
        m_alertDataRecord = (AlertsDataRecord) record;
    }
    
    public String getText() {
        Boolean triggered = m_alertDataRecord.triggered();
        // Shows "!" only when triggered is true; null or false shows nothing.
        return triggered != null && triggered ? "!" : "";
    }

    public AlertsDataRecord data() {
        return m_alertDataRecord;
    }
}
