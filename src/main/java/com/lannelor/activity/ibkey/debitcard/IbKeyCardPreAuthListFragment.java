/*
 * Shows a list of cards in a RecyclerView, with up to three optional buttons above it for direct
 * debit, check deposit and deposit history, and forwards taps to one registered listener. Which
 * buttons appear is decided by boolean arguments that createFragment stores and
 * onCreateViewGuarded reads back; when any of them shows, the cards header and its separator show
 * too. Cards can arrive before or after attach: setCards keeps the list in m_cardList until
 * onAttachGuarded builds the adapter, and after that it goes straight to the adapter. Every
 * callback checks m_listener first, so an unregistered listener means taps do nothing.
 */
package com.lannelor.activity.ibkey.debitcard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.debitcard.CardItem;
import com.lannelor.shared.ui.SelectableAdapter;
import com.lannelor.shared.util.BaseUIUtil;

import java.util.Arrays;
import java.util.List;

public class IbKeyCardPreAuthListFragment extends IbKeyBaseFragment {

	//region interface - OnIbKeyCardPreAuthListFragmentListener declaration
	//====================================
	public interface OnIbKeyCardPreAuthListFragmentListener {
		void onCardSelected(final CardItem cardItem, final View cardView);

		void onDepositCheckClicked();

		/**
		 * Receives 1 from the direct debit button and 2 from the deposit history button, the
		 * values set in initTransactionTypeSelectionPanels.
		 */
		void onTransactionListSelected(final int types);
	}
	//endregion

	private static final String HAS_DIRECTDEBIT = "IbKeyCardPreAuthListFragment.isDirectDebit";
	/**
	 * These keys, together with HAS_DIRECTDEBIT, name the argument booleans; Bundle.getBoolean
	 * returns false for a missing key, so an absent flag hides its panel.
	 */
	private static final String HAS_CHECK_DEPOSIT = "IbKeyCardPreAuthListFragment.isCheckDeposit";
	private static final String HAS_CHECK_HISTORY = "IbKeyCardPreAuthListFragment.isCheckHistory";

	//region private fields declaration
	//====================================
	private OnIbKeyCardPreAuthListFragmentListener m_listener;
	/**
	 * Created in onAttachGuarded and null before it, which is why setCards, notifyCardItemChange
	 * and setBitmapFragment each check it for null.
	 */
	private IbKeyCardAdapter m_cardAdapter;
	private List<CardItem> m_cardList; // This holds the list while m_cardAdapter is not created yet (m_cardAdapter is null).
	private BitmapFragment m_bitmapFragment;
	//endregion

	//region Public static factory methods
	//========================================

	public static IbKeyCardPreAuthListFragment createFragment(final boolean isDirectDebitPanelVisible, final boolean isCheckDepositPanelVisible, final boolean isCheckHistoryPanelVisible, int pageId) {
		IbKeyCardPreAuthListFragment fragment = new IbKeyCardPreAuthListFragment();
		// The base bundle from IbKeyBaseFragment carries the page id, and the three panel flags
		// are added to that same bundle.
		Bundle arguments = IbKeyBaseFragment.createBundle(pageId);
		arguments.putBoolean(HAS_DIRECTDEBIT, isDirectDebitPanelVisible);
		arguments.putBoolean(HAS_CHECK_DEPOSIT, isCheckDepositPanelVisible);
		arguments.putBoolean(HAS_CHECK_HISTORY, isCheckHistoryPanelVisible);
		fragment.setArguments(arguments);
		return fragment;
	}
	//endregion

	@Override
	public void onAttachGuarded(final Context context) {
		super.onAttachGuarded(context);

		// If setCards ran before attach, its saved list seeds the new adapter; otherwise the
		// adapter is built without a card list.
		if  (m_cardList == null) {
			m_cardAdapter = new IbKeyCardAdapter(context, m_bitmapFragment);
		}
		else {
			m_cardAdapter = new IbKeyCardAdapter(context, m_cardList, m_bitmapFragment);
		}

		// m_listener is read at click time, not captured here, so a listener registered after
		// attach still receives card taps.
		m_cardAdapter.setOnItemClickListener(new SelectableAdapter.OnItemClickListener<CardItem>() {
			@Override
			public void onItemClick(final SelectableAdapter adapter, final CardItem cardItem, final View itemView) {
				if (m_listener != null) {
					m_listener.onCardSelected(cardItem, itemView);
				}
			}
		});
	}

	@Override
	public View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ibkey_card_preauth_list_fragment, container, false);

		View directDebitButton = view.findViewById(R.id.directDebitButton);
		View depositHistoryButton = view.findViewById(R.id.depositHistoryButton);

		// getArguments() must be non-null, which holds when the fragment was built through
		// createFragment.
		final boolean isDirectDebitPanelVisible = getArguments().getBoolean(HAS_DIRECTDEBIT);
		final boolean isCheckDepositPanelVisible = getArguments().getBoolean(HAS_CHECK_DEPOSIT);
		final boolean isCheckHistoryPanelVisible = getArguments().getBoolean(HAS_CHECK_HISTORY);

		// Setup Deposit Check panel and its visibility.
		View depositCheckButton = view.findViewById(R.id.depositCheckButton);
		
		// Only an enabled deposit-check button gets a click listener. This button is never set
		// VISIBLE here, so when enabled it keeps the visibility from the layout.
		if (isCheckDepositPanelVisible) {
			depositCheckButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					if (m_listener != null) {
						m_listener.onDepositCheckClicked();
					}
				}
			});
		}
		else {
			depositCheckButton.setVisibility(View.GONE);
		}

		initTransactionTypeSelectionPanels(directDebitButton, depositHistoryButton, isDirectDebitPanelVisible, isCheckHistoryPanelVisible);

		// With all three flags false, both the cards header and the separator are hidden; any one
		// flag true shows both.
		final boolean isLeadSectionVisible = isDirectDebitPanelVisible || isCheckDepositPanelVisible || isCheckHistoryPanelVisible;

		View cardsHeader = view.findViewById(R.id.cardsHeader);
		View cardsHeaderSeparator = view.findViewById(R.id.cardsHeaderSeparator);
		
		BaseUIUtil.visibleOrGone(cardsHeader, isLeadSectionVisible);
		BaseUIUtil.visibleOrGone(cardsHeaderSeparator, isLeadSectionVisible);

		RecyclerView cardsRecyclerView = (RecyclerView)view.findViewById(R.id.cardsRecyclerView);
		cardsRecyclerView.setHasFixedSize(true);
		// m_cardAdapter is expected to exist already, having been created in onAttachGuarded.
		cardsRecyclerView.setAdapter(m_cardAdapter);

		return view;
	}

	private void initTransactionTypeSelectionPanels(View directDebitButton, View depositHistoryButton, final boolean isDirectDebitPanelVisible, final boolean isCheckHistoryPanelVisible) {
		if (isDirectDebitPanelVisible) {
			directDebitButton.setVisibility(View.VISIBLE);
			// Each enabled button is made visible explicitly and sends its own fixed type code
			// through OnTransactionSelectionListener.
			directDebitButton.setOnClickListener(new OnTransactionSelectionListener(1));
		}
		else {
			directDebitButton.setVisibility(View.GONE);
		}

		if (isCheckHistoryPanelVisible) {
			depositHistoryButton.setVisibility(View.VISIBLE);
			depositHistoryButton.setOnClickListener(new OnTransactionSelectionListener(2));
		}
		else {
			depositHistoryButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Before attach the list is only stored, and onAttachGuarded passes it to the adapter; after
	 * attach the adapter receives it directly.
	 */
	public void setCards(final List<CardItem> cardItemList) {
		if (m_cardAdapter != null) {
			m_cardAdapter.setCards(cardItemList);
		}
		else {
			m_cardList = cardItemList;
		}
	}

	public void setCards(final CardItem[] cardItems) {
		// Arrays.asList wraps the array as a fixed-size list backed by it, not a copy.
		setCards(Arrays.asList(cardItems));
	}

	public void notifyCardItemChange(final CardItem cardItem) {
		if (m_cardAdapter != null) {
			// A position of -1 means the card is not in the adapter, so no redraw is requested;
			// before attach the call does nothing at all.
			int itemPosition = m_cardAdapter.getPosition(cardItem);
			if (itemPosition != -1) {
				m_cardAdapter.notifyItemChanged(itemPosition);
			}
		}
	}

	public void setBitmapFragment(final BitmapFragment bitmapFragment) {
		// Stored even when the adapter exists, so an adapter created later in onAttachGuarded also
		// receives it.
		m_bitmapFragment = bitmapFragment;

		if (m_cardAdapter != null) {
			m_cardAdapter.setBitmapFragment(bitmapFragment);
		}
	}

	//region Public listener registration methods
	//========================================

	public void setOnIbKeyCardPreAuthListListener(final OnIbKeyCardPreAuthListFragmentListener listener) {
		// Replaces any earlier listener; passing null turns off all callbacks from this fragment.
		m_listener = listener;
	}
	//endregion

	//region public class - OnTransactionSelectionListener
	//========================================
	public class OnTransactionSelectionListener implements View.OnClickListener {

		/**
		 * The type code passed to onTransactionListSelected, 1 or 2 as assigned in
		 * initTransactionTypeSelectionPanels.
		 */
		public final int m_types;

		public OnTransactionSelectionListener(final int types) {
			this.m_types = types;
		}

		@Override
		public void onClick(final View v) {
			if (m_listener != null) {
				m_listener.onTransactionListSelected(m_types);
			}
		}
	}
	//endregion
}
