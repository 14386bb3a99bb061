/*
 * Scanner result column that shows each scanner row's scan data text, aligned to the end, with an
 * empty header and a fixed width of 25. Non-scanner rows show an empty string and, like auxiliary
 * rows, get show mode 3.
 */
package com.lannelor.shared.ui.table;

import amc.scanner.ScannerQuoteRow;
import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

import scanner.ScannerRecord;

public class ScannerDataColumn extends Column {

	public ScannerDataColumn() {
		super(25, Gravity.END, R.id.COLUMN_2, "");
	}

	@Override
	public ViewHolder createViewHolder(View container) {
		return new ViewHolder(container, R.id.CHANGE);
	}

	
	public static class ViewHolder extends BaseMktColumnViewHolder {

		public ViewHolder(final View container, int textId) {
			super(container, textId, 25);
		}
		
		@Override
		public String getText(BaseTableRow row) {
			if (!(row instanceof ScannerQuoteRow))
				return "";
			
			// The row's record is cast to ScannerRecord to read its scan data.
			return ((ScannerRecord)((ScannerQuoteRow)row).record()).scanData();
		}
		
		@Override
		public int getMktDataShowMode(BaseTableRow row) {
			if (!(row instanceof ScannerQuoteRow) || row.auxiliary())
				return 3;

			ScannerQuoteRow rowTicker = (ScannerQuoteRow)row;
			ScannerRecord record = (ScannerRecord) rowTicker.record();
			// The exchange comes from the scanner record itself, and the row's own
			// forceAcceptDelayedData flag is used.
			return BaseUIUtil.getMktDataShowMode(record, record.getExchangeOrListingExchange(), rowTicker.forceAcceptDelayedData());
		}
	}
	
}
