/*
 * Shows a filter list built from the searchable security types minus the hidden ones, with its
 * logic backed by user persistent storage, plus a button that clears recent searches. The fragment
 * holds no data subscriptions, since createSubscription always returns the null subscription.
 */
package com.lannelor.activity.selectcontract;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.impact.search.RecentSearchHelper;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.persistent.UserPersistentStorage;

import contract.SecType;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for find out contract based on filters
 */
public class FilterResultFragment extends BaseFragment
{
	private RecyclerView m_list;
	private FilterResultAdapter m_adapter;

	@Override
	public void onCreateGuarded(Bundle savedInstanceState)
	{

	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.filter_result, container, false);
		m_list = root.findViewById(R.id.list);
		// The list is copied into a new ArrayList so removeAll changes only this local list and
		// not the collection supportedSearchableSecTypes returns.
		List<SecType> secTypes = new ArrayList<>(SecType.supportedSearchableSecTypes());
		secTypes.removeAll(SecType.hiddenSecTypes());
		m_adapter = new FilterResultAdapter(new FilterResultLogic(secTypes, UserPersistentStorage.instance()));
		m_list.setAdapter(m_adapter);
		root.findViewById(R.id.clear_recently_searched).setOnClickListener(v -> {
			// Recent searches are cleared through the helper obtained with the application
			// context, and a long toast confirms the clearing to the user.
			RecentSearchHelper.Companion.getInstance(requireActivity().getApplicationContext(), null).clear();
			Toast.makeText(requireActivity(), R.string.CLEAR_RECENTLY_SEARCHED_TOAST, Toast.LENGTH_LONG).show();
		});


		return root;
	}

	@Override
	public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... params)
	{
		return BaseSubscription.NULL_SUBSCRIPTION;
	}

}
