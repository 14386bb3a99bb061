/*
 * Adapter for a two-row pick list of transaction types, each row holding a title and a bit flag (1
 * and 2). The selection kept by the SelectableAdapter base is position-based. getSelectionFlags
 * and setSelectionFlags convert between those positions and an OR of flags, so callers can store
 * the selection as one int. The order of m_types defines the mapping from position to flag.
 */
package com.lannelor.activity.ibkey.directdebit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.ibkey.IbKeyActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.MultiViewTypeAdapter;
import com.lannelor.shared.ui.SelectableAdapter;

import java.util.Arrays;
import java.util.List;

import utils.S;

public class IbKeyDdTransactionTypeAdapter extends MultiViewTypeAdapter<IbKeyDdTransactionTypeAdapter.Data, IbKeyDdTransactionTypeAdapter.ViewHolder> {

	////////////////////////////////////////////////////////////////////////
	// types
	
	public static class Data {
		/**
		 * Each type uses a distinct single bit so several types can be combined with OR.
		 */
		public final int m_flag;
		public final String m_text;
		
		public Data(final int flag, final String text) {
			m_flag = flag;
			m_text = text;
		}
	}
	
	public static class ViewHolder extends MultiViewTypeAdapter.ViewHolder<Data> {
		public final TextView m_titleTV;
		
		public ViewHolder(final ViewGroup parent, final LayoutInflater inflater, final SelectableAdapter<Data, ?> adapter) { 
			super(inflater.inflate(R.layout.trades_day_recycler_view_item, parent, false), adapter);
			// The inflated layout's root must itself be a TextView for this cast to succeed.
			m_titleTV = (TextView) itemView;
		}
		
		public void onBindViewHolder(final Data data) {
			m_titleTV.setText(data.m_text);
		}
	}
	
	////////////////////////////////////////////////////////////////////////
	// members
	
	public final Data[] m_types = new Data[2];
	public final LayoutInflater m_inflater;

	////////////////////////////////////////////////////////////////////////
	// methods
	
	public IbKeyDdTransactionTypeAdapter(final Context context) {
		super(1, 2);
		
		m_types[0] = new Data(1,
			L.getString(R.string.IBKEY_DIRECTDEBIT_TITLE));
		m_types[1] = new Data(2,
			L.getString(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE));
		
		m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getItemCount() {
		return m_types.length;
	}

	@Override
	public Data getData(final int position) {
		return m_types[position];
	}
	
	@Override
	public int getPosition(final Data data) {
		if(data != null) {
			for(int i = 0; i < m_types.length; i++) {
				// Matching is by flag only, so a different Data object with the same flag still
				// finds its row.
				if(m_types[i].m_flag == data.m_flag) {
					return i; 
				}
			}
		}
		return RecyclerView.NO_POSITION;
	}
	
	@Override
	public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		return new ViewHolder(parent, m_inflater, this);
	}

	/**
	 * ORs the flags of the selected rows; with both rows selected the result is 1 | 2 = 3. No
	 * selection returns 0 and logs a warning.
	 */
	public int getSelectionFlags() {
		@SuppressWarnings("unchecked")
		final List<Data> data = getSelectionData();
		
		int selectedTypeFlags = 0;
		if(data != null) {
			for(final Data d : data) {
				selectedTypeFlags |= d.m_flag;
			}
		}
		else {
			IbKeyActivity.LOG.warning("TransactionTypeAdapter.getSelectionFlags() is called while nothing selected. It should not happen.");
		}
		return selectedTypeFlags;  
	}
	
	public void setSelectionFlags(final int selectedTypeFlags) {
		int[] selectionPosition = null;
		
		if(selectedTypeFlags != 0) {
			// Sized on the assumption that each set bit matches one type; the trim below handles
			// bits that match none.
			selectionPosition = new int[Integer.bitCount(selectedTypeFlags)];
			
			int idx = selectionPosition.length;
			
			// Walks backwards and fills from the end so positions come out ascending. Flags 3 give
			// [0, 1] with idx 0. Flags 5 (bits 1 and 4) match only position 0, giving [_, 0] with
			// idx 1, which is trimmed to [0].
			for(int i = (m_types.length-1); i >= 0; i--) {
				if((m_types[i].m_flag & selectedTypeFlags) != 0) {
					selectionPosition[--idx] = i;
				}
			}
			
			if(idx > 0) {
				selectionPosition = Arrays.copyOfRange(selectionPosition, idx, selectionPosition.length);
				S.warning("SelectedTypeFlags set to TransactionTypeAdapter contained bit(s) without relevant transaction type(s). Something is no ok.");
			}
		}
		
		// Flags of 0 pass null here.
		setSelectionPosition(selectionPosition);
	}
}
