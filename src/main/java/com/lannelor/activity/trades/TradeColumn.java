/*
 * Renders the description cell of a trades table, showing either a trade's contract description or
 * a full-width no-data message. Each update switches the same TradesViewHolder between the two
 * layouts, so visibility and enabled flags are set on every call. The requested market data field
 * follows the company name setting.
 */
package com.lannelor.activity.trades;

import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.IMktDataColumn;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import trades.Trade;

public class TradeColumn extends Column implements IMktDataColumn {

	public TradeColumn(String[] header) {
		super(100, Gravity.CENTER_VERTICAL, R.id.column_0, header);
	}

	@Override
	public ViewHolder createViewHolder(View cell) {
		return new TradesViewHolder(cell);
	}

	/**
	 * With the setting off, the single entry is Integer.MAX_VALUE instead of 14.
	 */
	@Override
	public Integer[] getMktDataField() {
		// the company name field is only requested when it is shown
		return new Integer[] { Config.INSTANCE.showCompanyName() ? 14 : Integer.MAX_VALUE };
	}

	public static class TradesViewHolder extends ViewHolder {

		public final View m_tradeRow;
		public final View m_cellContainer;
		public final TextView m_description;
		public final TextView m_noData;

		public TradesViewHolder(View tradeRow) {
			super(tradeRow);
			m_cellContainer = tradeRow.findViewById(R.id.cell_container);
			m_description = tradeRow.findViewById(R.id.DESCRIPTION);
			m_noData = tradeRow.findViewById(R.id.no_data);
			m_tradeRow = tradeRow;
		}

		@Override
		public void update(BaseTableRow row) {
			if (row instanceof TradesTableRow) {
				TradesTableRow trow = (TradesTableRow) row;
				// A non-trade row must be a NoDataRow, or the cast below throws
				// ClassCastException.
				boolean noDataRow = !trow.isTradeRow();

				if (noDataRow) {
					TradesTableRow.NoDataRow nodataRow = (TradesTableRow.NoDataRow) row;
					String title = nodataRow.title();
					m_noData.setText(title);
					m_noData.getLayoutParams().width = BaseUIUtil.getScreenWidth(m_cellContainer.getContext());
					m_description.setVisibility(View.GONE);
					// Row type 0 centers the message; any other type aligns it to the start.
					int gravity = nodataRow.rowType() == 0 ? Gravity.CENTER : Gravity.START;
					m_noData.setGravity(gravity);
				} else {
					Trade trade = trow.trade();
					String text = trade != null ? trade.contractDescription2() : null;
					// Uses the company name only if the description is missing and the setting is
					// on; with no text the view is hidden.
					if (BaseUtils.isNull(text) && trade != null && Config.INSTANCE.showCompanyName()) {
						text = trade.companyName();
					}
					m_description.setVisibility(BaseUtils.isNotNull(text) ? View.VISIBLE : View.GONE);
					m_description.setText(text);
				}
				// Set after both branches so a holder that last showed the other kind of row is
				// switched back.
				m_noData.setVisibility(noDataRow ? View.VISIBLE : View.GONE);
				m_cellContainer.setVisibility(noDataRow ? View.GONE : View.VISIBLE);
				m_tradeRow.setEnabled(!noDataRow);
			}
		}
	}
}
