/*
 * Defines the single value column of the account table: width 50, right gravity, id R.id.column_1,
 * and a starting title of the localized UNKNOWN string. setTitles replaces all titles with
 * upper-cased copies. When the column is switchable, its resource id becomes the header text id
 * instead. AccountRowViewHolder draws each row: it shows the name and value, hides a null value,
 * highlights one annotated property and passes the annotation on to AccountAnnotateFieldUtil.
 */
package com.lannelor.shared.activity.account;

import account.AccountAnnotateData;

import amc.datamodel.account.AccountBaseRow;
import amc.table.BaseTableRow;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.AccountAnnotateFieldUtil;
import com.lannelor.shared.ui.table.Column;
import com.lannelor.shared.ui.table.ViewHolder;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

public class AccountColumn extends Column
{
	public AccountColumn()
	{
		super(50, Gravity.RIGHT, R.id.column_1, new String[]{L.getString(R.string.UNKNOWN)});
	}

	@Override
	public int resourceId()
	{
	    if (switchable())
        {
            return R.id.text_column_1;
        }
        else
        {
            return super.resourceId();
        }
	}
	
	@Override
	public ViewHolder createViewHolder(View view)
	{
		return new AccountRowViewHolder(view);
	}
	
	/**
	 * Replaces rather than appends. For example, ("Balances", "Margin") gives the titles BALANCES
	 * and MARGIN. Upper-casing uses the default locale, and a null title throws.
	 */
	public void setTitles(String... titles)
	{
		titles().clear();
		
		for (int i = 0; i < titles.length; i++)
		{
			titles().add(titles[i].toUpperCase());
		}
	}
	
	public static class AccountRowViewHolder extends ViewHolder
	{
		public TextView       m_title;
		public TextView       m_value;
		public ImageView      m_warning;
		public View           m_view;
		
		public AccountRowViewHolder (View view)
		{
			super(view);
			m_title = view.findViewById(R.id.TITLE);
			m_value = view.findViewById(R.id.VALUE);
			m_warning = view.findViewById(R.id.WARNING);
			m_view = view;
		}
		
		@Override
		public void update(BaseTableRow row)
		{
			// Rows that are not account rows are skipped, so the holder keeps whatever it showed
			// before.
			if (!(row instanceof AccountBaseRow))
				return;
			
			AccountBaseRow accountRow = (AccountBaseRow)row;
			
			m_title.setText(accountRow.rowName());
			String rowValue = accountRow.value();
			m_value.setText(rowValue);
			m_value.setVisibility(BaseUtils.isNotNull(rowValue) ? View.VISIBLE : View.GONE);

			AccountAnnotateData annotateData = accountRow.annotateFieldData();
			// Only the "af.foh" structured property gets the theme highlight. Every other row is
			// reset to transparent, because views are reused between rows.
			if (annotateData != null && "af.foh".equals(annotateData.structuredProperty()))
			{
				m_view.setBackgroundColor(BaseUIUtil.getColorFromTheme(m_view, R.attr.highlight_color_10));
			}
			else
			{
				m_view.setBackgroundColor(Color.TRANSPARENT);
			}

			AccountAnnotateFieldUtil.applyAnnotation(annotateData, m_view, m_warning, "AccountPage", accountRow.rowName());
		}
	}

	/**
	 * The column ignores the header weight.
	 */
	@Override
	public boolean respectHeaderWeight()
	{
		return false;
	}
}
