/*
 * Supplies seven selectable day labels for a RecyclerView: today, yesterday and the five days
 * before them, built once from the current date and locale at construction. Each entry carries a
 * single-bit flag whose bit index equals its position, and getPosition turns a flag back into that
 * position.
 */
package com.lannelor.activity.trades;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.login.LanguageManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.SelectableAdapter;

import java.util.Calendar;

public class TradesDayAdapter extends SelectableAdapter<TradesDayAdapter.Data, TradesDayAdapter.ViewHolder >
{	
	public static class ViewHolder extends SelectableAdapter.ViewHolder
	{
		public final TextView m_content;
		
		public ViewHolder( final TextView tv, final SelectableAdapter adapter) {
			super( tv, adapter);
			m_content = tv;
		}
	}
	
	public static class Data
	{
		/**
		 * Set to 1 << position, so entry 0 has flag 1 and entry 1 has flag 2.
		 */
		public final int m_dayFlag;
		public final String m_text; 
		
		public Data( int dayFlag, String txt )
		{
			m_dayFlag = dayFlag;
			m_text = txt;
		}
	}
	
	public final LayoutInflater m_inflater;
	public final Data[] days = new Data[7];
	
	public TradesDayAdapter(final Context ctx)
	{
		days[0] = new Data( 1, L.getString( R.string.TODAY ) );
		days[1] = new Data( 2, L.getString( R.string.YESTERDAY ) );
		
		final Calendar c = Calendar.getInstance();
		// Starts two days back for entry 2. Each loop pass then steps one more day into the past.
		c.add( Calendar.DATE, -2 );
		
		for ( int i = 2; i < days.length; i++) {
			final String weekDay = c.getDisplayName( Calendar.DAY_OF_WEEK, Calendar.SHORT, LanguageManager.getCurrentLocale() );
			final String month = c.getDisplayName( Calendar.MONTH, Calendar.SHORT, LanguageManager.getCurrentLocale() );
			final int day = c.get( Calendar.DAY_OF_MONTH );
			
			// For example, i = 4 gets flag 16 and a label of the short weekday, short month and
			// day of month for four days ago.
			days[i] = new Data( 1 << i, weekDay + " " + month + " " + day);
			c.add( Calendar.DATE, -1 );
		}
		
		m_inflater = ( LayoutInflater ) ctx.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	}

	@Override
	public int getItemCount() {
		return days.length;
	}
	
	@Override
	public Data getData( int index ) {
		return days[ index ];
	}
	
	/**
	 * The flag must have exactly one bit set. Flag 8 has 3 trailing zeros and 8 >>> 3 == 1, so it
	 * maps to position 3. Flag 12 gives 12 >>> 2 == 3, so a combined flag, zero or null returns
	 * NO_POSITION.
	 */
	public int getPosition( final Data data ) {
		if (data != null && data.m_dayFlag != 0) {
			final int index = Integer.numberOfTrailingZeros(data.m_dayFlag);
			if ((data.m_dayFlag >>> index ) == 1) {
				return index;
			}
		}
		
		return RecyclerView.NO_POSITION;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
	{
		final TextView cellContent = ( TextView ) m_inflater.inflate( R.layout.trades_day_recycler_view_item, parent, false );
		return new ViewHolder( cellContent, this );
	}
	
	@Override
	public void onBindViewHolder(ViewHolder holder, int position) 
	{
		// The base class binds the holder first, and then only the label text is set here.
		super.onBindViewHolder(holder, position);

		Data value = getData(position);
		holder.m_content.setText( value.m_text );
	}
}
