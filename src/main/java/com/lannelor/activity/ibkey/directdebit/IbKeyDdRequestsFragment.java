/*
 * Base fragment that shows data items in an expandable, selectable list inside a RecyclerView
 * supplied by the subclass. The adapter is created on attach, bound to the view when it is
 * created, and dropped on detach. The enroll-dismissed flag is restored on create and saved with
 * the instance state. Items passed to setDataItems before the adapter and the flag both exist are
 * held and applied in onCreateGuarded, and row taps reach the listener only when isItemClickable
 * allows.
 */
package com.lannelor.activity.ibkey.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.ibkey.model.directdebit.IbKeyDdData;
import com.lannelor.shared.ui.ExpandableAdapter;
import com.lannelor.shared.ui.SelectableAdapter;

import org.json.JSONException;

/**
 * The base class for list screens with expandable list items.
 */
public abstract class IbKeyDdRequestsFragment<L extends IbKeyDdRequestsFragment.OnIbKeyDirectDebitRequestsFragmentListener, D extends IbKeyDdData> extends IbKeyBaseFragment {
	
	////////////////////////////////////////////////////////////////////////
	// constants
	
	private static final String ENROLL_DISMISSED = "IbKeyDdRequestsFragment.enrollDismissed";

	////////////////////////////////////////////////////////////////////////
	// types
	
	public interface OnIbKeyDirectDebitRequestsFragmentListener {
		void onItemClicked(IbKeyDdData item, View view);
	}
	
	////////////////////////////////////////////////////////////////////////
	// members
	
	private L m_listener;
	private IbKeyDdDataItemAdapter m_dataItemAdapter;
	/**
	 * A Boolean rather than a boolean: null means onCreateGuarded has not run yet, which tells
	 * setDataItems to buffer items instead of applying them.
	 */
	private Boolean m_isEnrollDismissed;
	
	//not saved, only used during initialization
	private D[] m_dataItems;
	/**
	 * Buffered together with m_dataItems until onCreateGuarded passes both to the adapter, then
	 * cleared.
	 */
	private int[] m_initialExpandedPositions;
	
	////////////////////////////////////////////////////////////////////////
	// methods

	@Override
	public void onAttachGuarded(final Context context) {
		super.onAttachGuarded(context);

		m_dataItemAdapter = new IbKeyDdDataItemAdapter(getLayoutInflater());
		m_dataItemAdapter.setOnItemClickListener(new SelectableAdapter.OnItemClickListener<IbKeyDdData>() {
			public void onItemClick(final SelectableAdapter adapter, final IbKeyDdData item, final View view) {
				// The listener is read once into a local so the null check and the call see the
				// same object.
				final IbKeyDdRequestsFragment.OnIbKeyDirectDebitRequestsFragmentListener listener = m_listener;
				if(listener != null) {
					if(isItemClickable()) {
						listener.onItemClicked(item, view);
					}
				}
			}
		});

		m_dataItemAdapter.setOnEnrollDismissListener(new IbKeyDdDataItemAdapter.OnEnrollDismissListener() {
			@Override
			public void onEnrollDismiss() {
				// This only records the flag. It affects the list the next time createRootData
				// runs, and it is saved with the instance state.
				m_isEnrollDismissed = true;
			}
		});
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) {
		super.onCreateGuarded(savedInstanceState);

		if(savedInstanceState != null) {
			// Falls back to false if the key was never saved.
			m_isEnrollDismissed = savedInstanceState.getBoolean(ENROLL_DISMISSED);
		}
		else {
			m_isEnrollDismissed = false;
		}

		final D[] dataItems = m_dataItems;
		if(dataItems != null) {
			// Relies on onAttachGuarded having already created the adapter.
			m_dataItemAdapter.setRootData(createRootData(m_dataItems, m_isEnrollDismissed), m_initialExpandedPositions);
			m_dataItems = null;
			m_initialExpandedPositions = null;
		}
	}

	@Override
	public void onViewCreatedGuarded(final View view, final Bundle savedInstanceState) throws JSONException {
		super.onViewCreatedGuarded(view, savedInstanceState);

		final RecyclerView recyclerView = getRecyclerView();

		recyclerView.setHasFixedSize(true);

		final RecyclerView.LayoutManager layoutManager= new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(m_dataItemAdapter);
		recyclerView.addItemDecoration(new IbKeyDdItemDecoration(recyclerView.getContext()));
		final ItemTouchHelper touchHelper = new ItemTouchHelper(new SelectableAdapter.ItemTouchCallback());
		touchHelper.attachToRecyclerView(recyclerView);
	}

	@Override
	public void onSaveInstanceGuarded(Bundle savedInstanceState) {
		super.onSaveInstanceGuarded(savedInstanceState);
		savedInstanceState.putBoolean(ENROLL_DISMISSED, m_isEnrollDismissed);
	}
	
	@Override
	public void onDestroyViewGuarded() {
		super.onDestroyViewGuarded();

		// Detaches the adapter from the view being destroyed. The adapter itself is kept until
		// onDetach, so a recreated view reuses it.
		getRecyclerView().setAdapter(null);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		m_dataItemAdapter = null;
	}

	/**
	 * Items are applied at once only between onCreateGuarded and onDetach, when both the flag and
	 * the adapter exist. Otherwise they are buffered, replacing any earlier buffered items.
	 */
	public void setDataItems(final D[] dataItems, int... initialExpandedPositions) {
		final Boolean isEnrollDismissed = m_isEnrollDismissed;
		if(isEnrollDismissed != null) {
			final ExpandableAdapter dataItemAdapter = m_dataItemAdapter;
			if(dataItemAdapter != null) {
				dataItemAdapter.setRootData(createRootData(dataItems, isEnrollDismissed), initialExpandedPositions);
				return;
			}
		}

		m_dataItems = dataItems;
		m_initialExpandedPositions = initialExpandedPositions;
	}

	public int[] getExpandedPositions() {
		SelectableAdapter dataItemAdapter = m_dataItemAdapter;
		if(dataItemAdapter != null) {
			// Returns null once the fragment has detached and the adapter is gone.
			return dataItemAdapter.getSelectionPosition();
		}
		return null;
	}

	public void notifyDataItemChanged(final IbKeyDdData dataItem) {
		final ExpandableAdapter dataItemAdapter = m_dataItemAdapter;
		if(dataItemAdapter != null) {
			final int position = dataItemAdapter.getPosition(dataItem);
			// -1 means the item is not in the current list, so no row is refreshed.
			if(position != -1) {
				dataItemAdapter.notifyItemChanged(position);
			}
		}
	}

	/**
	 * By default items pass through unchanged and the dismissed flag is ignored; subclasses
	 * override this to build the shown rows.
	 */
	public IbKeyDdData[] createRootData(final D[] dataItems, final boolean isEnrollDismissed) {
		return dataItems;
	}

	public L getListener() {
		return m_listener;
	}

	public abstract boolean isItemClickable();

	public abstract RecyclerView getRecyclerView();

	public void setOnIbKeyDirectDebitRequestsFragmentListener(final L listener) {
		m_listener = listener;
	}
}
