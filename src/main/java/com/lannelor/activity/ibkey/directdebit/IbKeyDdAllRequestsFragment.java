/*
 * Builds and shows a list of account transactions filtered by a type bitmask (1 = requests, 2 =
 * checks, 3 = both). For each account the filter holds, the list gets an account header, its
 * requests and checks merged by date, and then an empty or load-more trailer. A single enrollment
 * item may come before all of them. setFilteredTypes and setAllData change the filter and rewrite
 * the info banner; setFilteredTypes also calls setDataItems again with the last stored accounts. A
 * host-supplied config button is shown and wired only while the fragment is resumed and bit 1 of
 * the mask is set. When SHOW_TYPE_SELECTOR is on, a type adapter is created on attach and reports
 * selection changes to the listener.
 */
package com.lannelor.activity.ibkey.directdebit;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.activity.ibkey.depositcheck.IbKeyCheckDepositFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.depositcheck.IbKeyCheckDetails;
import com.lannelor.ibkey.model.directdebit.IbKeyDdAccount;
import com.lannelor.ibkey.model.directdebit.IbKeyDdData;
import com.lannelor.ibkey.model.directdebit.IbKeyDdEmptyItem;
import com.lannelor.ibkey.model.directdebit.IbKeyDdEnrollItem;
import com.lannelor.ibkey.model.directdebit.IbKeyDdLoadMoreItem;
import com.lannelor.ibkey.model.directdebit.IbKeyDdRequest;
import com.lannelor.ibkey.model.directdebit.IbKeyTransactionData;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.SelectableAdapter;

import utils.S;

public class IbKeyDdAllRequestsFragment
		extends IbKeyDdRequestsFragment<IbKeyDdAllRequestsFragment.OnIbKeyDdAllRequestsFragmentListener, IbKeyDdAccount> {
	/**
	 * Argument key read in onCreateViewGuarded to decide whether the info banner is shown.
	 */
	private static final String SHOW_INFO = "showInfo";
	/**
	 * Static, so it applies to every instance; the type adapter is only created if this is true
	 * when onAttachGuarded runs.
	 */
	public static boolean SHOW_TYPE_SELECTOR = false;

	private RecyclerView m_requestRV;
	private View m_configBtn;
	private TextView m_infoTV;
	/**
	 * Last accounts passed to setDataItems, kept so a filter change can rebuild the list without
	 * the host passing them again.
	 */
	private IbKeyDdAccount[] m_accounts;

	/**
	 * Wired to the config button only while resumed with bit 1 set, and unwired otherwise.
	 */
	private final View.OnClickListener  m_configBtnListener = v -> {
		if (getListener() != null) getListener().onConfigurationClicked();
	};


	/**
	 * Adds the showInfo flag to the base bundle that carries the account key.
	 */
	public static Bundle createBundle(int accountKey, boolean showInfo) {
		Bundle bundle = IbKeyBaseFragment.createBundle(accountKey);
		bundle.putBoolean(SHOW_INFO, showInfo);
		return bundle;
	}
	public static IbKeyDdAllRequestsFragment createFragment(int accountKey, boolean showInfo) {
		IbKeyDdAllRequestsFragment frag = new IbKeyDdAllRequestsFragment();
		frag.setArguments(createBundle(accountKey, showInfo));
		return frag;
	}

	/**
	 * Starts as ALLPATH_FILTER while m_selectedTypes is still 0; getFilter(0) would also fall back
	 * to ALLPATH_FILTER, after logging an error.
	 */
	private TransactionTypeFilter m_filter = TransactionTypeFilter.ALLPATH_FILTER;
	/**
	 * Type bitmask; bit 1 controls the config button and the whole value selects the filter
	 * through getFilter.
	 */
	private int m_selectedTypes = 0;
	private IbKeyDdTransactionTypeAdapter m_typeAdapter;
	private final SelectableAdapter.OnItemSelectedListener m_typeSelectionListener = new TypeSelectionListener();

	/**
	 * Only reports the adapter's flags to the listener; it does not itself change m_selectedTypes
	 * or m_filter.
	 */
	public class TypeSelectionListener implements SelectableAdapter.OnItemSelectedListener {
		@Override
		public void onSelectionChange(SelectableAdapter adapter, int[] selected, int[] deselected) {
			// Forwards every selection change in the type adapter to the listener.
			if (getListener() != null) getListener().onTypesToFilterChanged(((IbKeyDdTransactionTypeAdapter)adapter).getSelectionFlags());
		}
	}

	//=====================================================================================================

	@Override
	public void onAttachGuarded(Context context) {
		super.onAttachGuarded(context);

		if (SHOW_TYPE_SELECTOR) {
			m_typeAdapter = new IbKeyDdTransactionTypeAdapter(context);
			// Restores a mask set before attach (for example by setFilteredTypes). The listener is
			// attached only afterwards, so this restore is not reported.
			if (m_selectedTypes != 0) m_typeAdapter.setSelectionFlags(m_selectedTypes);
			m_typeAdapter.setOnItemSelectedListener(m_typeSelectionListener);
		}
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater,
	                                ViewGroup parent,
	                                Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ibkey_directdebit_requests_fragment, parent, false);

		m_requestRV = view.findViewById(R.id.requestRecyclerView);

		RecyclerView typeRV = view.findViewById(R.id.typeRecyclerView);
		// With no adapter (SHOW_TYPE_SELECTOR off at attach), the type row is hidden.
		if (m_typeAdapter != null) typeRV.setAdapter(m_typeAdapter); else typeRV.setVisibility(View.GONE);

		// The returned view is kept so that setFilteredTypesInt can later swap in the new filter's
		// info text.
		m_infoTV = IbKeyCheckDepositFragment.InfoBannerViewModel.setup(view.requireViewById(R.id.listInfoTextView),
		                                     m_filter.getInfoText(),
		                                     requireArguments().getBoolean(SHOW_INFO));

		return view;
	}

	@Override
	public void onResumeGuarded() {
		super.onResumeGuarded();

		// Repeats updateConfigBtn's rule now that the fragment is resumed; a button set before
		// resume stays hidden until this runs.
		if (m_configBtn != null) {
			if ((m_selectedTypes & 1) != 0) {
				m_configBtn.setOnClickListener(m_configBtnListener);
				m_configBtn.setVisibility(View.VISIBLE);
			} else {
				m_configBtn.setOnClickListener(null);
				m_configBtn.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPauseGuarded() {
		// As we lose focus, change back the config button (if set)
		if (m_configBtn != null) {
			m_configBtn.setOnClickListener(null);
			m_configBtn.setVisibility(View.GONE);
		}

		super.onPauseGuarded();
	}

	@Override
	public void onDestroyViewGuarded() {
		super.onDestroyViewGuarded();

		// Cleared so that a later filter change skips the banner update while there is no view.
		m_requestRV = null;
		m_infoTV = null;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// The adapter is rebuilt on the next attach from m_selectedTypes.
		m_typeAdapter = null;
	}

	@Override
	public void setDataItems(IbKeyDdAccount[] accounts, int... selectedIndices) {
		super.setDataItems(accounts, selectedIndices);
		// Stored for setFilteredTypes to rebuild with.
		m_accounts = accounts;
	}

	@Override
	public IbKeyDdData[] createRootData(IbKeyDdAccount[] accounts, boolean addEnroll2All) {
		int firstElem = 0, maxDataCount = 0;
		for (IbKeyDdAccount account : accounts) {
			if (m_filter.isHeld(account)) {
				// Account header and trailing empty/load-more item, plus its transactions
				maxDataCount += (2 + m_filter.getRequestsLength(account) + m_filter.getChecksLength(account));
				if (m_filter.isDirectDebitEnrollable(account)) firstElem++;
			}
		}
		addEnroll2All = !addEnroll2All && (firstElem > 0);
		IbKeyDdData[] rootData = new IbKeyDdData[addEnroll2All ? 1 + maxDataCount : maxDataCount];

		int i = 0;
		if (addEnroll2All) {
			// firstElem counts the enrollable accounts; the flag is true only when exactly one is
			// enrollable.
			rootData[i++] = new IbKeyDdEnrollItem(firstElem == 1);
		}

		for (IbKeyDdAccount account : accounts) {
			if (m_filter.isHeld(account)) {
				rootData[i++] = account;
				IbKeyDdRequest[] reqs = m_filter.getRequests(account);
				IbKeyCheckDetails[] checks = m_filter.getChecks(account);
				int r = 0, c = 0; // The *next* element of reqs/checks to copy (if <length)
				// A standard two-way merge. When compareDateTo returns zero or more, the request
				// goes first, so ties place the request before the check.
				while ((r < reqs.length) && (c < checks.length)) {
					// Intermingle the two lists based on date
					int compareVal = reqs[r].compareDateTo(checks[c]);
					if (compareVal >= 0) rootData[i++] = reqs[r++]; else rootData[i++] = checks[c++];
				}
				// At most one of these two tails still has elements once the merge loop ends.
				if (r < reqs.length) {
					for (int j = r; j < reqs.length; j++, i++)
						rootData[i] = reqs[j];
				}
				if (c < checks.length) {
					for (int j = c; j < checks.length; j++, i++)
						rootData[i] = checks[j];
				}
				// An account with no requests and no checks gets an empty item with the filter's
				// text; any other account gets a load-more item.
				rootData[i++] = (reqs.length <= 0) && (checks.length <= 0)
								? new IbKeyDdEmptyItem(m_filter.getNoTransactionText())
								: new IbKeyDdLoadMoreItem();
			}
		}

		return rootData;
	}

	/**
	 * Set the transaction types to filter the list on; reloads the data if the filter changed.
	 *
	 * @param filteredTypes Transaction type flags
	 */
	public void setFilteredTypes(int filteredTypes) {
		// N.B.: reload data
		if (setFilteredTypesInt(filteredTypes) &&
		    (m_accounts != null)) setDataItems(m_accounts);
	}

	/**
	 * Updates the selected types and the filter without rebuilding the data.
	 *
	 * @param filteredTypes Transaction type flags
	 * @return True if the filter changed
	 */
	private boolean setFilteredTypesInt(int filteredTypes) {
		// Stored first so that updateConfigBtn, just below, already sees the new bit 1.
		m_selectedTypes = filteredTypes;

		if (SHOW_TYPE_SELECTOR) {
			if (m_configBtn != null) updateConfigBtn(m_configBtn);

			// Runs only when the adapter's flags differ from the given mask. The listener is still
			// told the new mask, even though the change came from the caller.
			if ((m_typeAdapter != null) && (m_typeAdapter.getSelectionFlags() != filteredTypes)) {
				// Re-sync the adapter with the given types without triggering the selection listener.
				m_typeAdapter.setOnItemSelectedListener(null);
				m_typeAdapter.setSelectionFlags(0);
				m_typeAdapter.setSelectionFlags(filteredTypes);
				m_typeAdapter.setOnItemSelectedListener(m_typeSelectionListener);

				S.log("Set filtered types are different than types selected " +
						"in Adapter at Transaction List fragment. Technically it's possible, but based on " +
						"current business logic it should not happen.", true);
				if (getListener() != null) getListener().onTypesToFilterChanged(filteredTypes);
			}
		}

		TransactionTypeFilter newFilter = TransactionTypeFilter.getFilter(m_selectedTypes);
		// Compares enum constants, so masks that map to the same filter (0 and 3 both give
		// ALLPATH_FILTER) return false and cause no rebuild.
		if (newFilter.equals(m_filter)) return false;

		m_filter = newFilter;
		// Skipped while there is no view; onCreateViewGuarded then reads the current filter's text
		// instead.
		if (m_infoTV != null) {
			m_infoTV.setText(newFilter.getInfoText());
		}
		return true;
	}

	/**
	 * The mask must be applied before setDataItems, or the list would be built once with the old
	 * filter.
	 */
	public void setAllData(int mask, IbKeyDdAccount[] accounts, int... selectedIndices) {
		// Prevent rebuilding twice
		setFilteredTypesInt(mask);  // Sets the filter; does not rebuild the rootList
		setDataItems(accounts, selectedIndices);
	}

	/**
	 * Unwires the previous button but leaves its visibility as it was.
	 */
	public void setConfigBtn(View button) {
		if (m_configBtn != null) m_configBtn.setOnClickListener(null);

		m_configBtn = button;
		updateConfigBtn(button);
	}
	private void updateConfigBtn(View button) {
		// Checks the lifecycle, so a button handed over before onResume is kept hidden until then.
		if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) &&
				((m_selectedTypes & 1) != 0)) {
			button.setOnClickListener(m_configBtnListener);
			button.setVisibility(View.VISIBLE);
		} else {
			button.setOnClickListener(null);
			button.setVisibility(View.GONE);
		}
	}

	//=====================================================================================================
	@Override
	public RecyclerView getRecyclerView() { return m_requestRV; }

	/**
	 * Rows in this list respond to clicks, unlike the auth fragment's list.
	 */
	@Override
	public boolean isItemClickable() { return true; }

	//=====================================================================================================
	public interface OnIbKeyDdAllRequestsFragmentListener extends OnIbKeyDirectDebitRequestsFragmentListener {
		/**
		 * Sent when the visible config button is clicked.
		 */
		void onConfigurationClicked();
		/**
		 * Receives the adapter's selection flags, or the re-synced mask from setFilteredTypesInt.
		 */
		void onTypesToFilterChanged(int selectedTypes);
	}

	//=====================================================================================================
	public enum TransactionTypeFilter
	{
		/**
		 * Holds only accounts eligible for direct debits; checks are always empty, and an account
		 * counts as enrollable if eligible but not yet enrolled.
		 */
		REQUEST_FILTER(R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_DD_EMPTY,
		               R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_DD_INFO) {
			@Override
			public boolean isHeld(IbKeyDdAccount account) { return account.isDirectDebitsEligible(); }
			@Override
			public IbKeyDdRequest[] getRequests(IbKeyDdAccount account) { return account.getRequests(); }
			@Override
			public IbKeyCheckDetails[] getChecks(IbKeyDdAccount account) { return m_emptyChecks; }
			@Override
			public int getRequestsLength(IbKeyDdAccount account) { return account.getRequests().length; }
			@Override
			public boolean isDirectDebitEnrollable(IbKeyDdAccount account) {
				return account.isDirectDebitsEligible() && !account.isDirectDebitsEnrolled(); }
			@Override
			public int getChecksLength(IbKeyDdAccount account) { return 0; }
		},
		/**
		 * Holds only accounts eligible for check deposit; requests are always empty, and no
		 * account counts as enrollable.
		 */
		CHECK_FILTER(R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_CD_EMPTY,
		             R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_CD_INFO) {
			@Override
			public boolean isHeld(IbKeyDdAccount account) { return account.isDepositCheckEligible(); }
			@Override
			public IbKeyDdRequest[] getRequests(IbKeyDdAccount account) { return m_emptyRequests; }
			@Override
			public IbKeyCheckDetails[] getChecks(IbKeyDdAccount account) { return account.getChecks(); }
			@Override
			public int getChecksLength(IbKeyDdAccount account) { return account.getChecks().length; }
			@Override
			public int getRequestsLength(IbKeyDdAccount account) { return 0; }
			@Override
			public boolean isDirectDebitEnrollable(IbKeyDdAccount account) { return false; }
		},
		/**
		 * Holds every account and replaces null request or check arrays with the shared empty
		 * arrays, counting their lengths as 0.
		 */
		ALLPATH_FILTER(R.string.IMPACT_NO_RESULTS_FOUND,
		               R.string.IBKEY_DIRECTDEBIT_REQUEST_LIST_ALL_INFO) {
			@Override
			public boolean isHeld(IbKeyDdAccount account) { return true; }
			@Override
			public IbKeyDdRequest[] getRequests(IbKeyDdAccount account) {
				return account.getRequests() != null ? account.getRequests() : m_emptyRequests; }
			@Override
			public IbKeyCheckDetails[] getChecks(IbKeyDdAccount account) {
				return account.getChecks() != null ? account.getChecks() : m_emptyChecks; }
			@Override
			public int getRequestsLength(IbKeyDdAccount account) {
				return account.getRequests() != null ? account.getRequests().length : 0; }
			@Override
			public int getChecksLength(IbKeyDdAccount account) {
				return account.getChecks() != null ? account.getChecks().length : 0; }
			@Override
			public boolean isDirectDebitEnrollable(IbKeyDdAccount account) {
				return account.isDirectDebitsEligible() && !account.isDirectDebitsEnrolled(); }
		},
		;

		// Shared empty arrays
		private static final IbKeyDdRequest[] m_emptyRequests = new IbKeyDdRequest[0];
		private static final IbKeyCheckDetails[] m_emptyChecks = new IbKeyCheckDetails[0];

		private final String m_infoText;
		private final int m_noTransactionTextId;

		TransactionTypeFilter(int noTransactionTextId, int infoTextId) {
			m_noTransactionTextId = noTransactionTextId;
			// The info text is resolved once in the constructor and then cached.
			m_infoText = L.getWhiteLabeledString(infoTextId, "${keyApp}");
		}

		/**
		 * Example: 1 gives REQUEST_FILTER, 2 gives CHECK_FILTER, 3 gives ALLPATH_FILTER; any other
		 * value, including 0, logs an error and gives ALLPATH_FILTER.
		 */
		public static TransactionTypeFilter getFilter(int selectedTypes) {
			switch (selectedTypes) {
			case 1:	return REQUEST_FILTER;
			case 2:		return CHECK_FILTER;
			case 3:		return ALLPATH_FILTER;
			default:
				S.err("TransactionTypeFilter does not support incoming transactionTypeFlags = " + selectedTypes +
						"; ALLPATH_FILTER returned");
				return ALLPATH_FILTER;
			}
		}

		public CharSequence getInfoText() { return m_infoText; }

		/**
		 * Returns a string resource id, not resolved text; it is passed to IbKeyDdEmptyItem as is.
		 */
		public int getNoTransactionText() { return m_noTransactionTextId; }

		//=========================================================================================================

		public abstract boolean isHeld(IbKeyDdAccount account);
		public abstract IbKeyDdRequest[] getRequests(IbKeyDdAccount account);
		public abstract IbKeyCheckDetails[] getChecks(IbKeyDdAccount account);
		public abstract int getRequestsLength(IbKeyDdAccount account);
		public abstract boolean isDirectDebitEnrollable(IbKeyDdAccount account);
		public abstract int getChecksLength(IbKeyDdAccount account);
	}

}
