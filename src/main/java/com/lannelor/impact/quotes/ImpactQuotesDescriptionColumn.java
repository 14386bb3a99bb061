/*
 * Supplies the description column of the quotes table. It declares the market-data fields the
 * column needs and creates a view holder that shows either a plain contract description or a legs
 * view for combination rows. The holder blanks the description for auxiliary and combo rows,
 * passes ordinary rows to the inherited contract-details rendering, and ignores symbol text and
 * symbol color updates.
 */
package com.lannelor.impact.quotes;

import amc.table.BaseQuotesTableRow;
import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.impact.orders.ImpactLegsView;
import com.lannelor.shared.ui.table.DescriptionColumn;
import com.lannelor.shared.ui.table.IMktDataColumn;
import com.lannelor.shared.ui.table.RecordContractDetailsColumn;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.AbstractRecord;
import control.Record;

import mktdata.MktDataField;

import utils.HtmlToText;
import utils.S;

public class ImpactQuotesDescriptionColumn extends DescriptionColumn implements IMktDataColumn {

    @Override
    public Integer[] getMktDataField() {
        // These are the market-data fields the column asks for: description lines, company name,
        // security type and both exchanges. A new array is built on each call.
        return new Integer[] {MktDataField.CONTRACT_DESCRIPTION_1, MktDataField.CONTRACT_DESCRIPTION_2,
                MktDataField.CONTRACT_DESCRIPTION_4, MktDataField.COMPANY_NAME, MktDataField.SEC_TYPE,
                MktDataField.LISTING_EXCHANGE, MktDataField.DIRECTED_EXCHANGE};
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new ImpactDescriptionViewHolder(view);
    }

    public class ImpactDescriptionViewHolder extends RecordContractDetailsColumn.ContractDetailsViewHolder {
        public ImpactLegsView m_legs;

        public ImpactDescriptionViewHolder(View parent) {
            super(parent);
            m_legs = parent.findViewById(R.id.legs);

        }

        @Override
        public void update(BaseTableRow row) {
            if (row.auxiliary() || row.containsComboLegs()) {
                // Combo rows remove the description from layout (GONE) so the legs view replaces
                // it. Auxiliary non-combo rows keep its layout space (INVISIBLE) but show no text.
                description().setVisibility(row.containsComboLegs() ? View.GONE : View.INVISIBLE);
                description().setMaxLines(1);
                description().setText("");
            } else {
                description().setVisibility(View.VISIBLE);
                super.update(row);
            }
            // The legs view is shown only for combo rows and is removed from layout for all other
            // rows.
            BaseUIUtil.visibleOrGone(m_legs, row.containsComboLegs());
            if (row.containsComboLegs()) {
                // Combo rows must be quote rows whose record is a Record; both casts throw
                // ClassCastException otherwise.
                AbstractRecord record = ((BaseQuotesTableRow) row).record();
                Record legs = (Record) record;
                m_legs.setLegs(legs);
            }
        }

        /**
         * This and setSymbolText below are empty, so inherited calls that set symbol color or text
         * have no effect in this column.
         */
        @Override
        public void setSymbolTextColor(int color) {
        }

        @Override
        public void updateDescription(BaseQuotesTableRow row) {
            TextView descriptionView = description();
            String description = row.getDescription();
            // Holders are reused across rows, so an empty description both hides the view and
            // clears any text left from the previous row.
            if (BaseUtils.isNull(description)) {
                description().setVisibility(View.GONE);
                descriptionView.setText("");
            } else {
                descriptionView.setVisibility(View.VISIBLE);
                // HTML tags are stripped before the description text is shown.
                descriptionView.setText(S.notNull((CharSequence) HtmlToText.removeTags(description)));
            }
        }

        @Override
        public void setSymbolText(CharSequence symbolTextBuffer) {
        }
    }
}
