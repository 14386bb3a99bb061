/*
 * Wraps one server Contract as a list item of the contract type, adding front and back month Dates
 * built from millisecond values and a highlighted flag that starts false. The id, description and
 * strategy accessors read straight through to the wrapped Contract.
 */
package com.lannelor.shared.caltelor;

import java.util.Date;

import server.command.combo.future.json.model.Contract;

public class ContractData extends CalteLorData {

    public Contract m_contract;
    public Date m_frontMonth;
    public Date m_backMonth;
    public boolean m_highlighted;

    public String contractId() {
        return m_contract.conId();
    }

    public String rDesc() {
        return m_contract.rDesc();
    }

    public String lDesc() {
        return m_contract.lDesc();
    }

    public String strategy() {
        return m_contract.strategy();
    }

    /**
     * Month arguments are epoch milliseconds, converted once here.
     */
    public ContractData(Contract contract, long frontMonth, long backMonth) {
        super(TYP_CONTRACT);
        m_contract = contract;
        m_frontMonth = new Date(frontMonth);
        m_backMonth = new Date(backMonth);
        m_highlighted = false;
    }

    public Date backMonth() {
        return m_backMonth;
    }

    public Date frontMonth() {
        return m_frontMonth;
    }

    public void highlighted(boolean val) {
        m_highlighted = val;
    }

    public boolean highlighted() {
        return m_highlighted;
    }

}
