/*
 * Backs the list with a plain array of accounts. setAccounts replaces the whole array and redraws
 * every row, and each row holder is given the adapter itself.
 */
package com.lannelor.activity.ibkey.directdebit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.ibkey.model.directdebit.IbKeyDdAccount;
import com.lannelor.shared.ui.MultiViewTypeAdapter;

/**
 * The accounts to choose from on the direct debit configuration screen, one row per account.
 */
public class IbKeyDdAccountAdapter extends MultiViewTypeAdapter<IbKeyDdAccount, IbKeyDdDataItemAdapter.AccountViewHolder> {
	public IbKeyDdAccount[] m_accounts;
	public final LayoutInflater m_inflater;

	public IbKeyDdAccountAdapter(final Context context) {
		// Starts with an empty array, so getItemCount returns 0 and m_accounts is not null before
		// setAccounts.
		this(context, new IbKeyDdAccount[0]);
	}

	public IbKeyDdAccountAdapter(final Context context, final IbKeyDdAccount[] accounts) {
		m_accounts = accounts;
		m_inflater = LayoutInflater.from(context);
	}

	public void setAccounts(final IbKeyDdAccount[] accounts) {
		m_accounts = accounts;
		// The whole array is replaced, so every row is redrawn; there is no per-item change
		// notice.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return m_accounts.length;
	}

	@Override
	public IbKeyDdAccount getData(final int position) {
		return m_accounts[position];
	}

	@Override
	public int getPosition(final IbKeyDdAccount account) {
		for(int i = 0; i < m_accounts.length; i++) {
			// Compares by identity, so an equal but different IbKeyDdAccount object is not found
			// and NO_POSITION (-1) is returned.
			if(m_accounts[i] == account)
				return i;
		}
		return RecyclerView.NO_POSITION;
	}

	@Override
	public IbKeyDdDataItemAdapter.AccountViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
		// viewType is ignored; every row gets the same account holder.
		return new IbKeyDdDataItemAdapter.AccountViewHolder(parent, m_inflater, this);
	}
}
