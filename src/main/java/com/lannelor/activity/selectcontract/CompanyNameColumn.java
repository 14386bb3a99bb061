/*
 * Table column that requests the company-name market-data field and shows that name in each row's
 * description view. Whether names are shown is fixed for each view holder when it is created: they
 * show if the column was built with showAlways or if Config.INSTANCE.showCompanyName() is on. The
 * holder applies that flag to the description before the inherited update fills the row.
 * updateDescription then shows the view only when the flag is set and a name is present, while
 * symbol text and colour changes are dropped.
 */
package com.lannelor.activity.selectcontract;

import amc.table.BaseQuotesTableRow;
import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.DescriptionColumn;
import com.lannelor.shared.ui.table.IMktDataColumn;
import com.lannelor.shared.ui.table.RecordContractDetailsColumn.ContractDetailsViewHolder;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import mktdata.MktDataField;

public class CompanyNameColumn extends DescriptionColumn implements IMktDataColumn {

    public static class CompanyViewHolder extends ContractDetailsViewHolder {
        public final boolean m_showCompanyName;

        public CompanyViewHolder(final View containerView, final boolean showCompanyName) {
            super(containerView);

            m_showCompanyName = showCompanyName;
        }

        @Override
        public void update(final BaseTableRow item) {
            // Sets the description's visibility from the flag before the inherited update runs for
            // this row.
            BaseUIUtil.visibleOrGone(description(), m_showCompanyName);
            super.update(item);
        }

        @Override
        public void updateDescription(final BaseQuotesTableRow item) {

            final TextView descriptionTextView = description();
            final String description = item.quoteItem().companyName();
            
            // Needs both a non-null name and the flag. Otherwise the view is hidden and its text
            // emptied, so a recycled holder never shows the previous row's company name.
            if (!BaseUtils.isNull(description) && m_showCompanyName) {
                descriptionTextView.setVisibility(View.VISIBLE);
                descriptionTextView.setText(BaseUtils.notNull(description));
            } else {
                descriptionTextView.setVisibility(View.GONE);
                descriptionTextView.setText("");
            }
        }

        @Override
        public void setSymbolText(final CharSequence text) {
            // remove symbol changes for contract-selector
        }

        @Override
        public void setSymbolTextColor(final int color) {
            // remove symbol changes for contract-selector
        }
    }

    /**
     * When true, names are shown whatever the Config setting is. The no-argument constructor
     * leaves it false.
     */
    public final boolean m_showAlways;

    public CompanyNameColumn() {
        this(false);
    }

    public CompanyNameColumn(final boolean showAlways) {
        super();
        m_showAlways = showAlways;
    }

    @Override
    public Integer[] getMktDataField() {
        return new Integer[] {MktDataField.COMPANY_NAME};
    }

    @Override
    public ViewHolder createViewHolder(final View containerView) {
        // The global setting is read here, once for each holder, so a later change to it only
        // affects holders created after that change.
        return new CompanyViewHolder(containerView, m_showAlways || Config.INSTANCE.showCompanyName());
    }
}
