/*
 * Portfolio cell that opens a BBO exchanges dialog when clicked. getValue caches the position's
 * bboExchange and the subclass's getPortfolioValue text, with null made non-null by
 * BaseUtils.notNull. The click callback then passes these two cached fields to
 * BBOExchangesDialog.showDialog on the top-most activity.
 */
package com.lannelor.shared.ui.table;

import android.view.View;

import com.lannelor.shared.activity.contractdetails.BBOExchangesDialog;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.table.portfolio.PortfolioMarketColumn;
import com.connection.util.BaseUtils;

import portfolio.Position;

public abstract class NBBOExchangeCodesPortfolioViewHolder extends PortfolioMarketColumn.PortfolioMarketDataViewHolder {

    public NBBOExchangeCodesPortfolioViewHolder(final View row, final int cellResId, final int weight) {
        super(row, cellResId, weight);
    }

    @Override
    public Runnable onClickCallback() {
        // The fields are read when the Runnable runs, not when it is created, so a click shows
        // whatever getValue stored last.
        return new Runnable() {
            @Override
            public void run() {
                BBOExchangesDialog.showDialog(SharedFactory.topMostActivity(), m_bboExchangeCode, m_value);
            }
        };
    }

    public String m_bboExchangeCode;
    public String m_value;

    public abstract String getPortfolioValue(Position position);

    @Override
    public String getValue(Position position) {
        m_bboExchangeCode = position.bboExchange();
        // The text is kept in m_value as well as returned, so the dialog shows the same string the
        // cell rendered.
        return m_value = BaseUtils.notNull(getPortfolioValue(position));
    }

    @Override
    public boolean isClickable() {
        return true;
    }
}
