/*
 * Defines the symbol column of the portfolio table, which sorts as strings. Its view holder fills
 * each cell from an IPortfolioRow: exchange info, a description with an optional company-name
 * fallback, a colour chosen by security type, and an arrow for combo legs. A factory builds the
 * partitioned-portfolio variant, which has its own key, width and row layout.
 */
package com.lannelor.activity.portfolio;

import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.util.UIUtil;
import com.connection.util.BaseUtils;

import contract.SecType;

import portfolio.IPortfolioRow;

public class PortfolioSymbolColumn extends BasePortfolioSymbolColumn {

    /**
     * Both weights are read from integer resources once, when the class is initialised.
     */
    public static final int WEIGHT = L.getInteger(R.integer.portfolio_symbol_width_port);
    public static final int WEIGHT_PARTITION = L.getInteger(R.integer.partition_portfolio_symbol_width_port);

    public static class PortfolioContractDetailsViewHolder extends BasePortfolioContractDetailsViewHolder {
        public final View m_legArrow;
        /**
         * Gray description colour used when a row has no security type.
         */
        public final int m_defColor = L.getColor(R.color.GRAY);

        public PortfolioContractDetailsViewHolder(View view) {
            super(view);
            // In right-to-left layouts a separate arrow view is used, so the arrow points the
            // right way.
            m_legArrow = view.findViewById(BaseUIUtil.isInRtl() ? R.id.leg_arrow_rtl : R.id.leg_arrow);
        }

        @Override
        public void update(final IPortfolioRow row) {
            final SecType secType = row.secType();

            // Exchange
            addInfoText(row.getExchangeForDisplay(context()));

            // Description
            final TextView descText = description();
            if (null != descText) {
                String desc = row.getDescription();
                // if user wants to show company name in the description
                if (BaseUtils.isNull(desc) && Config.INSTANCE.showCompanyName()) {
                    desc = row.position().companyName();
                }

                // With no text left after the fallback, the description view is hidden instead of
                // showing blank.
                if (BaseUtils.isNotNull(desc)) {
                    descText.setVisibility(View.VISIBLE);
                    descText.setText(desc);
                } else {
                    descText.setVisibility(View.GONE);
                }

                // The colour comes from the security type's key, falling back to gray when the
                // type is null.
                descText.setTextColor(secType != null ? getDescColor(secType.key()) : m_defColor);
            }

            // Leg arrow
            UIUtil.visibleOrGone(m_legArrow, row.isLeg());
        }
    }

    public PortfolioSymbolColumn() {
        // The default column uses key "p.sy", the portrait symbol weight and the standard contract
        // row layout.
        this("p.sy", WEIGHT, R.layout.table_header_cell, R.layout.contract_and_addinfo_new);
    }

    public PortfolioSymbolColumn(String key, int weight, int headerLayoutId, int rowLayoutId) {
        super(key, weight, headerLayoutId, rowLayoutId);
        // Every instance, including the partition variant, sorts this column with the string
        // sorter.
        sorter(Sorter.STRING_SORTER);
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new PortfolioContractDetailsViewHolder(view);
    }

    public static PortfolioSymbolColumn forPartition() {
        // The partition variant differs only in key "pp.sy", its weight and its row layout.
        return new PortfolioSymbolColumn("pp.sy", WEIGHT_PARTITION, R.layout.table_header_cell,
            R.layout.partition_contract_and_addinfo);
    }
}
