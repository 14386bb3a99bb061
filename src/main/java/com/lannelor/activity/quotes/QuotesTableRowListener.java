/*
 * Checks market data availability each time a quote row's record changes. For free users, any
 * record that carries availability info triggers the fragment's availability check on the UI
 * thread. For delayed data and a paid user, it shows the data availability dialog when persistent
 * storage has no entry for that security type and exchange. Once a row's availability has been
 * settled, the row's listener is cleared so the row stops reporting.
 */
package com.lannelor.activity.quotes;

import com.lannelor.handydsa.Client;
import com.lannelor.shared.activity.quotes.IQuotesTableRowListener;
import com.lannelor.shared.activity.quotes.QuotesTableRow;
import com.lannelor.shared.persistent.SharedPersistentStorage;
import com.connection.util.BaseUtils;

import control.MktDataAvailability;

import scanner.CodeText;

public class QuotesTableRowListener implements IQuotesTableRowListener {

	public BaseQuotesFragment m_fragment;
	/**
	 * A single runnable is reused for every record change; it does nothing once fragment(null) has
	 * detached the fragment.
	 */
	public Runnable m_dataAvailabilityUpdater = new Runnable() {
		@Override
		public void run(){
			if (m_fragment != null) {
				m_fragment.checkDataAvailability();
			}
		}
	};

	public QuotesTableRowListener(BaseQuotesFragment fragment) {
		m_fragment = fragment;
	}

	@Override
	public void onRecordChanged(final QuotesTableRow row) {
		String marketDataAvailability = row.getRecord().mktDataAvailability();
		// Records with no availability info are skipped and keep their listener, so a later update
		// can still be checked.
		if (marketDataAvailability != null) {
			if( Client.instance().isFreeUser() ) {
				if( m_fragment != null ) {
					m_fragment.getActivity().runOnUiThread(m_dataAvailabilityUpdater);
				}
			}

			// Show the Data Availability dialog box only when we indeed get delayed data
			if (MktDataAvailability.isDelayed(marketDataAvailability)) {
				final String secType = row.quoteItem().secType();
				final String exchange = row.quoteItem().getExchangeOrListingExchange();
				if( BaseUtils.isNotNull(secType) && BaseUtils.isNotNull(exchange) ) {
					// Cleared before the dialog check, so each delayed row with a secType and
					// exchange leads to at most one dialog attempt; rows missing either value keep
					// listening.
					row.clearRowListener();
					// show data availability dialog only if not already shown previously for the current exchange
					if (Client.instance().isPaidUser() && SharedPersistentStorage.instance().findDataAvailability(secType, exchange) == null) {
						if( m_fragment != null ) {
							m_fragment.getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									m_fragment.showDataAvailabilityDialog(row.getSymbolString(),new CodeText(exchange, secType));
								}
							});
						}
					}
				}
			} else {
				// Data that is not delayed settles the row straight away.
				row.clearRowListener();
			}
		}
	}

	@Override
	public void onAdapterChanged() {
		if( m_fragment != null ) {
			m_fragment.onQuotesAdapterChanged();
		}
	}

	/**
	 * Lets the owner swap the fragment or detach it with null; every use of m_fragment checks for
	 * null first.
	 */
	public void fragment(BaseQuotesFragment frgm) {
		m_fragment = frgm;
	}

}
