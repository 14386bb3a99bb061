/*
 * Base for the portfolio instrument column. It places symbol cells in the first column slot with
 * start gravity and sorts rows by their symbol string. Its view holder fills in the symbol text
 * and colour for portfolio rows that have a position, then calls an overridable hook for the
 * remaining cell content.
 */
package com.lannelor.activity.portfolio;

import amc.datamodel.portfolio.PortfolioBaseRow;
import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.BaseContractDetailsViewHolder;
import com.lannelor.shared.ui.table.Column;

import portfolio.IPortfolioRow;

import utils.S;

abstract public class BasePortfolioSymbolColumn extends Column {

    public BasePortfolioSymbolColumn(String id, int width, int headerLayoutId, int cellLayoutId) {
        // Defaults the header title to the localized instrument label.
        this (id, width, headerLayoutId, cellLayoutId, L.getString(R.string.INSTRUMENT));
    }

    public BasePortfolioSymbolColumn(String id, int width, int headerLayoutId, int cellLayoutId, String titleText) {
        // One header line holding titleText; cells draw into the SYMBOL view of the given layouts.
        super(id, width, Gravity.START, R.id.COLUMN_0, new String[]{ titleText });

        this.cellLayoutId(cellLayoutId);
        this.cellResourceId(R.id.SYMBOL);
        this.headerCellLayoutId(headerLayoutId);
    }

    @Override
    public Object getValueForSort(BaseTableRow row) {
        // Rows that are not PortfolioBaseRow get a null sort key.
        return row instanceof PortfolioBaseRow ? ((PortfolioBaseRow)row).getSymbolStr() : null;
    }

    @Override
    public String columnName() {
        return L.getString(R.string.CONTRACT_DETAILS);
    }

    public static class BasePortfolioContractDetailsViewHolder extends BaseContractDetailsViewHolder {
        public BasePortfolioContractDetailsViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public final void update(BaseTableRow model) {
            if (!(model instanceof IPortfolioRow)) {
                return;
            }

            final IPortfolioRow portfolioRow = (IPortfolioRow) model;

            if (portfolioRow.position() == null) {
                S.err("no position for row: " + model);

                return;
            }

            setSymbolText(symbolString(portfolioRow));
            setSymbolTextColor(defaultFgColor());

            update(portfolioRow);
        }

        public void update(IPortfolioRow portfolioRow) {
            // to implement
        }

        /**
         * Overridable source of the displayed symbol; by default it is the row's symbol string.
         */
        public CharSequence symbolString(IPortfolioRow model) {
            return model.getSymbolStr();
        }
    }
}
