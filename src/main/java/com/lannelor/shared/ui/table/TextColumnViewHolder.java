/*
 * Binds one table row to a single TextView found by resource id. update stores the row and shows
 * getFormattedText, which by default returns the subclass's getText, so a subclass overrides it
 * only to style the text.
 */
package com.lannelor.shared.ui.table;

import amc.table.BaseTableRow;

import android.view.View;
import android.widget.TextView;

import com.lannelor.shared.util.BaseUIUtil;

public abstract class TextColumnViewHolder extends ViewHolder
{
	public final TextView m_textView;
	public BaseTableRow m_row;
	public final float m_textSize;
	
	public TextColumnViewHolder(View view, int rid)
	{
		super(view);
        m_textView = BaseUIUtil.findTextView(view, rid);
        // Read once when the holder is built, so later changes to the view's text size are not
        // seen here.
        m_textSize = textView().getTextSize();
	}

	public TextView textView()
	{
		return(m_textView);
	}
	
	public BaseTableRow row()
	{
		return(m_row);
	}
	
	public float textSize()
	{
		return(m_textSize);
	}
	
	public abstract String getText(BaseTableRow row);
    
    public CharSequence getFormattedText(BaseTableRow row)
    {
        return getText(row);
    }

    @Override
    public void update(BaseTableRow row)
    {
    	m_row = row;
        m_textView.setText(getFormattedText(row));
    }
}
