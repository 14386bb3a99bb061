/*
 * Base for the text columns of the related positions table. Each column uses the
 * related_pos_text_cell layout, its TEXT view and a string sorter. The view holder fills each cell
 * from the subclass's getText and getTextColor, and sets the accessibility description from
 * getAccessibilityDescription.
 */
package com.lannelor.activity.contractdetails2;

import amc.table.BaseTableRow;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.IMktDataColumn;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.ui.table.sort.Sorter;
import com.lannelor.shared.util.BaseUIUtil;

public abstract class BaseRelatedPositionColumn extends Column implements IMktDataColumn {

	public BaseRelatedPositionColumn(String text, int width, int gravity, String... keys) {
		super(text, width, gravity, R.id.COLUMN_0, keys);
		cellLayoutId(R.layout.related_pos_text_cell);
		cellResourceId(R.id.TEXT);
		sorter(Sorter.STRING_SORTER);
	}

	@Override	
	public ViewHolder createViewHolder(View v) {
		return new RelatedPositionViewHolder(v, getAccessibilityDescription());
	}
	
	abstract public String getAccessibilityDescription();

	abstract public CharSequence getText(RelatedPositionsTableRow row, Context ctx);
	/**
	 * Returning null keeps the default foreground color.
	 */
	public Integer getTextColor(RelatedPositionsTableRow row, Context ctx) {
		return null;
	}

	public class RelatedPositionViewHolder extends ViewHolder {
		public final TextView m_text;
		public RelatedPositionViewHolder(View v, String accessibilityDescription) {
			super(v);
			// The text view is searched for in depth using the column's cell resource id, set to
			// TEXT in the constructor.
			m_text = (TextView) BaseUIUtil.findDeepView(v, cellResourceId());
			m_text.setTextColor(defaultFgColor());
			BaseUIUtil.accessabilityDescription(m_text, null, accessibilityDescription);
		}
		
		@Override
		public void update(BaseTableRow row) {
			// Rows of other types leave the cell unchanged.
			if (row instanceof RelatedPositionsTableRow) {
				RelatedPositionsTableRow posRow = (RelatedPositionsTableRow) row;
				m_text.setText(getText(posRow, m_text.getContext()));
				Integer color = getTextColor(posRow, m_text.getContext());
				// The color is reset on every update, so a reused cell does not keep an earlier
				// row's color.
				m_text.setTextColor(color != null ? color : defaultFgColor());
			}
		}
	}
}
