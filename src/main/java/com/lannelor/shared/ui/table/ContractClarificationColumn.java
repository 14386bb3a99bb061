/*
 * Column whose cell holds a contract clarification notification area. Each view holder finds the
 * notification_container view and creates a ContractClarificationUILogic for it. On update, a row
 * that implements IContractClarificationRow supplies a listener and one clarification type, which
 * are passed on with the POSITION origin; any other row leaves the cell as it is. The column sets
 * no id, title or sorter, so it keeps the base defaults.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.crypto.ContractClarificationUILogic;

import crypto.ContractClarificationOrigin;

import java.util.Arrays;

public class ContractClarificationColumn extends Column {

    public interface IContractClarificationRow {

        String contractClarificationType();

        ContractClarificationUILogic.OnClarificationListener listener();
    }

    public static class ContractClarificationColumnViewHolder extends ViewHolder {

        public final View m_contractClarificationContainer;
        public final ContractClarificationUILogic m_contractClarificationUILogic;

        public ContractClarificationColumnViewHolder(View row) {
            super(row);
            m_contractClarificationContainer = row.findViewById(R.id.notification_container);
            m_contractClarificationUILogic = new ContractClarificationUILogic(row, R.id.notification_container);
        }

        @Override
        public void update(BaseTableRow row) {
            if (row instanceof IContractClarificationRow) {
                // This runs on every update, so a reused holder takes the current row's listener
                // before each request.
                m_contractClarificationUILogic.onClarificationListener(((IContractClarificationRow) row).listener());
                // The single type is wrapped in a one-element list for requestClarifications.
                m_contractClarificationUILogic.requestClarifications(Arrays.asList(((IContractClarificationRow) row).contractClarificationType()),
                    ContractClarificationOrigin.POSITION);
            }
        }

        @Override
        public View getScreenWidthView(View header, BaseTableRow row) {
            // The notification container is reported as the screen-width view, whatever the header
            // and row.
            return m_contractClarificationContainer;
        }
    }

    @Override
    public ViewHolder createViewHolder(View row) {
        return new ContractClarificationColumnViewHolder(row);
    }
}
