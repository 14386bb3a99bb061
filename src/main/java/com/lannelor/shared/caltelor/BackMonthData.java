/*
 * Holds one back-month entry: the server BackMonth, its expiry as a Date, the regular and
 * non-regular contract lists tied to it, and selected and highlighted flags that start false and
 * are set by callers.
 */
package com.lannelor.shared.caltelor;

import java.util.ArrayList;
import java.util.Date;

import server.command.combo.future.json.model.BackMonth;

public class BackMonthData extends CalteLorData {

    public BackMonth m_backMonth;
    public Date m_month;

    public ArrayList m_regularContracts;
    public ArrayList m_nonRegularContracts;
    public boolean m_selected;
    public boolean m_highlighted;

    public String desc() {
        return m_backMonth.description();
    }

    public BackMonthData(BackMonth backMonth, ArrayList contracts, ArrayList nonRegularConracts) {
        super(1);
        m_backMonth = backMonth;
        // The Date is built once from backExpiry milliseconds, so later changes to the BackMonth
        // do not move it, and a null expiry fails here.
        m_month = new Date(backMonth.backExpiry().longValue());
        m_regularContracts = contracts;
        m_nonRegularContracts = nonRegularConracts;
        m_selected = false;
        m_highlighted = false;
    }

    public void highlighted(boolean val) {
        m_highlighted = val;
    }

    public boolean highlighted() {
        return m_highlighted;
    }

    public Date month() {
        return m_month;
    }

    public ArrayList nonRegularContractList() {
        return m_nonRegularContracts;
    }

    public ArrayList regularContractList() {
        return m_regularContracts;
    }

    public void selected(boolean val) {
        m_selected = val;
    }

    public boolean selected() {
        return m_selected;
    }
}
