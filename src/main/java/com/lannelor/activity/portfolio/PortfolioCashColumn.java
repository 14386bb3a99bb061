/*
 * Defines the symbol column for portfolio cash rows, with separate key prefixes for regular and
 * partitioned use. Its view holder fills in the symbol, market value and a caption from the row's
 * Position.
 */
package com.lannelor.activity.portfolio;

import amc.table.BaseTableRow;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.activity.partitions.PartitionedPortfolioColumn;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.PrivacyModeTextView;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import portfolio.IPortfolioRow;
import portfolio.Position;

import utils.S;

public class PortfolioCashColumn extends Column {

    public PortfolioCashColumn() {
        this("p.cash");
    }

    protected PortfolioCashColumn(String prefix) {
        // The column weight is 100 with left alignment, and the header label is the SYMBOL string.
        super(prefix, 100, Gravity.LEFT, R.id.COLUMN_0, L.getString(R.string.SYMBOL));
    }

    public static PortfolioCashColumn forPartition() {
        // The partition variant differs only in its key prefix.
        return new PortfolioCashColumn("pp.cash");
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new PortfolioCashViewHolder(view, weight());
    }

    protected static class PortfolioCashViewHolder extends PartitionedPortfolioColumn.PortfolioModelsRowViewHolder {

        private final TextView m_symbol;
        private final PrivacyModeTextView m_marketValue;
        private final TextView m_marketValueCaption;

        protected PortfolioCashViewHolder(final View view, int weight) {
            super(view);

            m_symbol = view.findViewById(R.id.SYMBOL);
            // The symbol and market value views may be missing from the layout, so accessibility
            // text is set only for those found.
            if (m_symbol != null)
                BaseUIUtil.accessabilityDescription(m_symbol, m_symbol.getText().toString(), "SYMBOL");

            m_marketValue = view.findViewById(R.id.MARKET_VALUE);
            if (m_marketValue != null)
                BaseUIUtil.accessabilityDescription(m_marketValue, m_marketValue.getText().toString(), "MARKET_VALUE");

            m_marketValueCaption = view.findViewById(R.id.MARKET_VALUE_CAPTION);
            BaseUIUtil.accessabilityDescription(m_marketValueCaption, R.string.MARKET_VALUE, "MARKET_VALUE_CAPTION");
        }

        @Override
        public String toString() { return "PortfolioCashViewHolder[rowType=" + rowType() + "]"; }

        @Override public void update(final BaseTableRow row) {
            super.update(row);
            // Rows that are not IPortfolioRow get only the base update.
            if (row instanceof IPortfolioRow) {
                final IPortfolioRow portfolioRow = (IPortfolioRow)row;
                final Position position = portfolioRow.position();
                // A row without a position is logged, and its views keep whatever they showed
                // before.
                if (position == null)
                    S.err("no position for row: " + row);
                else {
                    final String symbolContent = BaseUIUtil.getSymbolStringForCashRow(portfolioRow.getSymbolStr());
                    m_symbol.setText(symbolContent);
                    final String mkVal = position.marketValue();
                    // A present market value sets text, a value-based color and the caption;
                    // otherwise the text is blanked and the caption hidden, so a reused holder
                    // shows nothing old.
                    if (BaseUtils.isNotNull(mkVal)) {
                        m_marketValue.setText(mkVal);
                        m_marketValue.setTextColor(BaseUIUtil.getMarketTextColor(position.marketValue(), context()));
                        // The style is built from the current typeface each time, so it returns to
                        // normal when the position is not in base currency.
                        final Typeface typeface = Typeface.create(m_marketValue.getTypeface(), position.baseCurrency() ? Typeface.ITALIC : Typeface.NORMAL);
                        m_marketValue.setTypeface(typeface);
                        m_marketValueCaption.setVisibility(View.VISIBLE);
                    }
                    else {
                        m_marketValue.setText("");
                        m_marketValueCaption.setVisibility(View.GONE);
                    }
                }
            }
        }
    }
}
