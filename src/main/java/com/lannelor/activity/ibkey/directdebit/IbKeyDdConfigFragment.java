/*
 * Shows a vertical list of IbKeyDdAccount items with dividers and reports the tapped account, with
 * the tapped view, to one registered listener. The adapter is built when the fragment attaches,
 * before its view is created, so the view only needs to plug it in. Accounts given before that are
 * held in m_accounts and passed to the adapter's constructor; accounts given afterwards go
 * straight to the adapter.
 */
package com.lannelor.activity.ibkey.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.directdebit.IbKeyDdAccount;
import com.lannelor.shared.ui.SelectableAdapter;

public class IbKeyDdConfigFragment extends IbKeyBaseFragment {
	
	/**
	 * Receives the tapped account together with the view the adapter passed along as the shared
	 * element.
	 */
	public interface OnIbKeyDirectDebitConfigFragmentListener {
		public void onAccountSelected(IbKeyDdAccount account, View sharedElement);
	}
	
	private OnIbKeyDirectDebitConfigFragmentListener m_listener;
	
    private IbKeyDdAccountAdapter m_accountAdapter;
    private IbKeyDdAccount[] m_accounts;
	
	@Override
	public void onAttachGuarded(Context context) {
		super.onAttachGuarded(context);
		
        // The null check keeps one adapter across re-attaches, so its accounts and click listener
        // stay in place.
        if (m_accountAdapter == null) {
            m_accountAdapter = m_accounts != null ? new IbKeyDdAccountAdapter(
                    context, m_accounts) : new IbKeyDdAccountAdapter(context);
            m_accountAdapter.setOnItemClickListener(new SelectableAdapter
                    .OnItemClickListener() {
                        @Override
                        public void onItemClick(SelectableAdapter adapterView, Object item, View sharedElement) {
                            // The cast sends the item to the typed overload below; an item of
                            // another type would throw ClassCastException here.
                            onItemClick(adapterView, (IbKeyDdAccount) item, sharedElement);
                        }

                        public void onItemClick(SelectableAdapter adapterView, IbKeyDdAccount item, View sharedElement) {
                            // The listener is read at tap time, so a listener set after attach
                            // still gets taps; with none set, taps are dropped.
                            if (m_listener != null && item  != null)
                                m_listener.onAccountSelected(item, sharedElement);
                        }
                    });
        }
	}
	
	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
        View view = inflater.inflate(R.layout.ibkey_directdebit_config_fragment, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.accountRecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(),
                RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // Relies on onAttachGuarded having built the adapter already.
        recyclerView.setAdapter(m_accountAdapter);
        // The divider takes its context from container, so container must not be null here.
        recyclerView.addItemDecoration(new DividerItemDecoration(container.getContext(),
                layoutManager.getOrientation()));
        return view;
	}
	
    public void setAccounts(IbKeyDdAccount[] accounts) {
        m_accounts = accounts;
        // Before attach only m_accounts is set, and the constructor in onAttachGuarded picks it
        // up.
        if (m_accountAdapter != null)
            m_accountAdapter.setAccounts(accounts);
    }

    public void setOnIbKeyDirectDebitConfigFragmentListener(
	        OnIbKeyDirectDebitConfigFragmentListener listener) {
	    m_listener = listener;
    }

	@Override
	public int getTitleTextResId() {
		return R.string.IBKEY_DIRECTDEBIT_CONFIG_TITLE;
	}
}
