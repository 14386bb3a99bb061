/*
 * Shows a trade's commission as a right-aligned column, reading market data field 11 and
 * formatting the value with Double.toString.
 */
package com.lannelor.activity.trades;

import android.view.Gravity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;

public class TradeCommissionColumn extends BaseTradeColumn {
	public static final int WEIGTH = L.getInteger(R.integer.trade_comission_column_weight);

	@Override
	public String shortTitle() {
		return L.getString(R.string.COMM);
	}

	public TradeCommissionColumn() {
		super("t.co", WEIGTH, Gravity.RIGHT, L.getString(R.string.COMMISSION));
	}

	@Override
	public Integer[] getMktDataField() {
		return new Integer[] { 11 };
	}

	@Override
	public String getTradeText(TradesTableRow row) {
		// A missing commission gives null; 2.5 becomes "2.5", while 12500000.0 becomes "1.25E7".
		Double comm = row.trade().comission();
		return comm == null ? null : comm.toString();
	}
}
