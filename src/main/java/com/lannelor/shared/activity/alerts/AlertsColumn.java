/*
 * Defines a single table column in which each row shows a coloured status label and the alert's
 * name, both taken from an AlertRow.
 */
package com.lannelor.shared.activity.alerts;

import amc.datamodel.orders.AlertRow;
import amc.table.BaseTableRow;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;

public class AlertsColumn extends Column {

	public AlertsColumn(){
		// Width 100, left-aligned, with the localized ALL_ALERTS text as its one header label.
		super(100, Gravity.LEFT, R.id.table_header, new String[]{L.getString(R.string.ALL_ALERTS)});
	}
	
	@Override
	public ViewHolder createViewHolder(View viewBase) {
		return new ViewHolderImpl(viewBase);
	}

	public static class ViewHolderImpl extends ViewHolder {

		public final TextView m_status;
		public final TextView m_alertName;

		public ViewHolderImpl(View viewBase) {
			super(viewBase);
			m_status = (TextView) viewBase.findViewById(R.id.view_status);
			m_alertName = (TextView) viewBase.findViewById(R.id.text_alert_name);
		}



		@Override
		public void update(BaseTableRow r) {
			// Auxiliary rows and rows that are not alerts leave the views as they already are.
			if (r instanceof AlertRow && !r.auxiliary()){
				AlertRow alertRow = (AlertRow) r;
				m_status.setBackgroundColor(alertRow.getBgColor());
				m_status.setTextColor(alertRow.getFgColor());
				m_status.setText(alertRow.getText());
				m_alertName.setText(alertRow.name());
			}
		}

	}
}
