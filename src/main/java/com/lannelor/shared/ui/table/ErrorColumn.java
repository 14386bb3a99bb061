/*
 * Column that shows an ErrorRow's text inside an error panel and hides the panel for every other
 * row type. The holder wraps an inner text holder only to reach the ERROR text view, and it sets
 * that view's text directly.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;
import amc.table.ErrorRow;

import android.view.Gravity;
import android.view.View;

import com.lannelor.shared.R;
import com.lannelor.shared.util.BaseUIUtil;

public class ErrorColumn extends Column {

	@Override
	public ViewHolder createViewHolder(View view) {
		// Uses weight 90, the same weight that the constructor passes to the column.
		return new ErrorColumnViewHolder(view, 90);
	}

	public ErrorColumn() {
		super(90, Gravity.LEFT, R.id.column_0, new String[] {"error"});
	}

	@Override
	public int resourceId() {
		return -1;
	}

	public class ErrorColumnViewHolder extends ViewHolder {
		public TextColumnViewHolder m_dataHolder;
		public int MAX_WIDTH;

		public View m_errorPanel;

		public ErrorColumnViewHolder(View root, int weight) {
			super(root);
			// Integer math on twice the column's share of the display width: for example, 1080 *
			// 90 / 100 * 2 = 1944 px.
			MAX_WIDTH = BaseUIUtil.getDisplayDimension(root.getContext()).widthPixels * weight / 100 * 2;

			m_dataHolder = new TextColumnViewHolder(root, R.id.ERROR) {

				@Override
				public String getText(BaseTableRow row) {
					// Returns null so that the inner holder supplies no text of its own; update
					// below writes the text directly.
					return null;
				}
			};
			m_errorPanel = root.findViewById(R.id.ERROR_PANEL);
		}

		@Override
		public void update(BaseTableRow row) {
			// Rows that are not ErrorRow only hide the panel, and the previous text stays in the
			// view.
			if (!(row instanceof ErrorRow)) {
				m_errorPanel.setVisibility(View.GONE);
				return;
			}

			ErrorRow errorRow = (ErrorRow) row;

			// The text is fitted to MAX_WIDTH before it is set on the view.
			BaseUIUtil.adjustText(m_dataHolder.textView(), errorRow.text(), MAX_WIDTH);
			m_dataHolder.textView().setText(errorRow.text());

			m_errorPanel.setVisibility(View.VISIBLE);
		}
	}
}
