/*
 * A placeholder row in the live-orders table with no order record and no parent. It carries only a
 * contract clarification type and the listener, which ContractClarificationColumn reads through
 * IContractClarificationRow.
 */
package com.lannelor.shared.activity.liveorders;

import com.lannelor.shared.crypto.ContractClarificationUILogic;
import com.lannelor.shared.ui.table.ContractClarificationColumn;

public class LiveOrderContractClarificationRow extends LiveOrderRow implements ContractClarificationColumn.IContractClarificationRow {

    public final String m_contractClarificationType;
    public final ContractClarificationUILogic.OnClarificationListener m_updateRowAction;

    public LiveOrderContractClarificationRow(String contractClarificationType, ContractClarificationUILogic.OnClarificationListener updateRowAction) {
        // With a null record, BaseOrdersColumn cells show no text for this row.
        super(null, null);
        m_contractClarificationType = contractClarificationType;
        m_updateRowAction = updateRowAction;
    }

    @Override
    public boolean auxiliary() {
        // Reports itself as auxiliary, like LiveOrderGfisRow.
        return true;
    }

    @Override
    public String contractClarificationType() {
        return m_contractClarificationType;
    }

    @Override
    public ContractClarificationUILogic.OnClarificationListener listener() {
        return m_updateRowAction;
    }
}
