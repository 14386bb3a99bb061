/*
 * Shows the underlying contract's logo, symbol, last price and change in a section of the contract
 * details page, and opens that contract's own details when the section is tapped. Market data
 * arrives through updateFromUnderlyingRecordUi, which stores the record on the
 * UnderlyingSubscription and binds it into the UnderlyingPanel built in onViewCreatedGuarded. The
 * subscription keeps the latest record, so bindUi can replay it to a SectionHost and openDetails
 * can read its contract id. The logo is fetched at most once per panel, gated by an AtomicBoolean
 * that onViewCreatedGuarded clears before building each new panel.
 */
package com.lannelor.impact.contractdetails3;

import formatting.CurrencyFormatter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.lannelor.handydsa.R;

import java.util.concurrent.atomic.AtomicBoolean;

import logging.AppLogger;

import logos.LogoLoader;

import marketdata.MarketDataField;
import marketdata.MarketDataFlags;

import navigation.ContractDetailsOpener;

import org.json.JSONException;

import pricing.ChangeViewHolder;

import records.BaseRecord;
import records.MarketDataRecord;

import subscription.ActivitySubscription;
import subscription.BaseSubscription.SubscriptionKey;

import tracking.SubscriptionTracker;

import ui.ViewUtils;

/**
 * Logo, symbol, last price and change of the underlying in the ContractDetails page.
 *
 */
public class ContractDetailsUnderlyingFragment extends BaseMarketDataFragment<ContractDetailsUnderlyingFragment.UnderlyingSubscription>
{
	/**
	 * Fields requested for the underlying contract, handed to the base class through
	 * underlyingMktDataFlags.
	 */
	private static final MarketDataFlags UNDERLYING_FLAGS =
			new MarketDataFlags(MarketDataField.SYMBOL, MarketDataField.COMPANY_LOGO, MarketDataField.LAST_PRICE, MarketDataField.CHANGE, MarketDataField.CHANGE_PERCENT, MarketDataField.CLOSE_PRICE);

	/**
	 * Null until onViewCreatedGuarded runs, so updates arriving earlier reach only the
	 * subscription.
	 */
	@Nullable
	private UnderlyingPanel	m_underlyingPanel;

	/**
	 * Reset whenever this fragment creates a panel, so the logo is loaded once per view.
	 */
	private final AtomicBoolean m_logoRequested = new AtomicBoolean(false);

	@Override
	public boolean isSectionHidden()
	{
		return false;
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater __inflater, ViewGroup __container, Bundle __savedInstanceState)
	{
		// The subscription is created before the base view is built, so the click listener and
		// record updates can find it through getSubscription.
		getOrCreateSubscription();
		return super.onCreateViewGuarded(__inflater, __container, __savedInstanceState);
	}

	@Override
	public void onViewCreatedGuarded(View v, Bundle savedInstanceState) throws IllegalAccessException, java.lang.InstantiationException, JSONException
	{
		super.onViewCreatedGuarded(v, savedInstanceState);
		// Cleared before the new panel exists, so the new view's ImageView gets its own logo
		// request.
		m_logoRequested.set(false);
		m_underlyingPanel = new UnderlyingPanel((ViewGroup) v);

		// The whole section is the tap target; openDetails returns without action until a record
		// has arrived.
		v.setOnClickListener( v_ -> {
			UnderlyingSubscription subs = getSubscription();
			if (subs != null)
			{
				subs.openDetails();
			}
			else
			{
				AppLogger.warning("ContractDetailsUnderlyingFragment can't open contract details due subscription is null");
			}
		});
	}

	@Override
	public MarketDataFlags underlyingMktDataFlags()
	{
		return UNDERLYING_FLAGS;
	}

	@Override
	public void updateFromUnderlyingRecordUi(MarketDataRecord __record)
	{
		// The record is stored on the subscription first, so a later bindUi or tap still sees it
		// when no panel exists yet.
		UnderlyingSubscription subs = getSubscription();
		if (subs != null)
		{
			subs.setRecord(__record);
		}
		if (m_underlyingPanel != null)
		{
			m_underlyingPanel.bindRecord(__record);
		}
	}

	/**
	 * Left empty because underlying data is handled in updateFromUnderlyingRecordUi.
	 */
	@Override
	public void updateUiFromRecordImpl(MarketDataRecord __record)
	{

	}

	@Override
	public UnderlyingSubscription createSubscription(SubscriptionKey _key, Object... _args)
	{
		// The extra arguments are ignored; the key alone builds the subscription.
		return new UnderlyingSubscription(_key);
	}

	/**
	 * The ui part. Cache {@link #logoView}, {@link #symbolView} and other.
	 */
	public class UnderlyingPanel extends ChangeViewHolder
	{
		public final ViewGroup parent;
		public ImageView logoView;
		public TextView symbolView;
		public TextView priceView;
		public TextView changeView;

		/**
		 * Any lookup may be null if the inflated layout lacks that id; only logoView is
		 * null-checked in this class.
		 */
		public UnderlyingPanel(ViewGroup _parent)
		{
			super(_parent.getContext());
			parent = _parent;
			logoView = _parent.findViewById(R.id.companyLogo);
			symbolView = _parent.findViewById(R.id.symbol);
			priceView = _parent.findViewById(R.id.lastPrice);
			changeView = _parent.findViewById(R.id.priceChange);
		}

		public void bindRecord(MarketDataRecord _record)
		{
			requestLogo(_record);
			updateTextView(symbolView, _record.symbolInfo().symbol());
			updateTextView(priceView, ViewUtils.formatPrice(_record.lastPrice()));
			updateChangeView(changeView, _record);
		}

		private void setLogoBitmap(Bitmap bitmap)
		{
			if (bitmap != null && logoView != null)
			{
				// The bitmap is scaled to the logo view before it is set.
				logoView.setImageBitmap(ViewUtils.scaleBitmap(bitmap, logoView));
			}
			// A null bitmap hides the logo; requestLayout lets the parent re-measure after the
			// visibility change.
			ViewUtils.setVisible(logoView, bitmap != null);
			parent.requestLayout();
		}

		public final void requestLogo(MarketDataRecord _record)
		{
			// the logo is requested only once per panel
			if (logoView != null && _record.companyLogo() != null && !m_logoRequested.getAndSet(true))
			{
				// getAndSet(true) flips the flag in the same step as the check, so repeated
				// bindRecord calls issue one request; the loaded bitmap comes back through
				// setLogoBitmap.
				LogoLoader.instance().loadLogo(_record.companyLogo().id(),
								LogoLoader.LogoSize.ORIGINAL,
								logoView.hashCode(),
								bitmap -> setLogoBitmap(bitmap));
			}
		}
	}

	public static class UnderlyingSubscription extends ActivitySubscription
	{
		/**
		 * Latest underlying record; null until the first market data update.
		 */
		public MarketDataRecord record;

		public UnderlyingSubscription(SubscriptionKey _key)
		{
			super(_key);
			SubscriptionTracker.track(this);
		}

		@Override
		public void bindUi(CurrencyFormatter _ui)
		{
			super.bindUi(_ui);
			// Replays a record received before the UI was bound, but only when the UI is a
			// SectionHost.
			if (record != null)
			{
				if (_ui instanceof SectionHost)
				{
					((SectionHost) _ui).updateFromUnderlyingRecordUi(record);
				}
			}
		}

		public void openDetails()
		{
			Activity act = activity();
			// The opener needs a FragmentActivity; for any other activity the tap does nothing.
			if (!(act instanceof FragmentActivity))
			{
				return;
			}
			BaseRecord symb = record;
			if (symb == null)
			{
				return;
			}
			ContractDetailsOpener fact = new ContractDetailsOpener();
			fact.open(new ActivitySubscription.ResultListener(), (FragmentActivity)act, symb.contractId(), symb.contractDescription(), null);
		}

		/**
		 * No-op: this subscription gets its data from the fragment's underlying updates, not from
		 * a request of its own.
		 */
		@Override
		public void subscribe()
		{

		}

		@Override
		public void unsubscribe()
		{

		}

		public void setRecord(MarketDataRecord _record)
		{
			record = _record;
		}
	}
}
