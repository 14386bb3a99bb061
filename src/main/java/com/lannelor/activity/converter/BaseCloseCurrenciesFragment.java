/*
 * Base fragment for picking currency balances to close, kept in step with a
 * CloseCurrenciesSubscription that holds the balances and the current selection. View creation
 * restores the loading flag, builds the adapter from the subscription, lets the subclass add its
 * own UI, and restores the selection. Selection changes are written back to the subscription and
 * drive whether the continue button is enabled. The subscription reports through the data
 * callback: arrived data reloads the adapter, and loading changes switch between the list and the
 * empty text. Bottom sheets attached as child fragments are hooked to the same subscription.
 */
package com.lannelor.activity.converter;

import account.Account;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;
import androidx.recyclerview.widget.RecyclerView;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.beltevia.BaseCloseCurrencyBottomSheetFragment;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.DividerItemDecoration;

import beltevia.CurrencyBalance;

import java.util.List;

import org.json.JSONException;

import utils.TwsPrivacyModeSnackbar;

public abstract class BaseCloseCurrenciesFragment<T extends BaseCloseCurrenciesActivity> extends BaseFragment<CloseCurrenciesSubscription>
{
	private RecyclerView m_recyclerView;
	private TextView m_emptyView;
	private CloseCurrenciesAdapter m_adapter;
	private Button m_continueButton;
	/**
	 * Three states: null before any loading report, false while loading, true once loading has
	 * finished. The empty text at refreshViewsVisibility depends on this.
	 */
	private Boolean m_dataArrived = null;

	@Override
	public CloseCurrenciesSubscription createSubscription(BaseSubscription.SubscriptionKey key,Object... params){ return new CloseCurrenciesSubscription(key); }

	@Override
	public final void onCreateGuarded(Bundle savedInstanceState)
	{
		// Each BaseCloseCurrencyBottomSheetFragment attached as a child is made a delegate of this
		// fragment's subscription, using locateSubscription() when none is held yet; with no
		// subscription found, the sheet is left unattached.
		getChildFragmentManager().addFragmentOnAttachListener(new FragmentOnAttachListener()
		{
			@Override
			public void onAttachFragment(FragmentManager fragmentManager,Fragment fragment)
			{
				if(fragment instanceof BaseCloseCurrencyBottomSheetFragment)
				{
					BaseSubscription sub = getSubscription();
					if(sub == null)
						sub = locateSubscription();

					if(sub != null)
					{
						((BaseCloseCurrencyBottomSheetFragment)fragment).attachAsDelegateToParent(sub);
					}
				}
			}
		});
	}

	@Override
	public final View onCreateViewGuarded(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		View view = inflater.inflate(contentResId(),container,false);

		if(savedInstanceState != null && savedInstanceState.containsKey("com.lannelor.close.currencies.data.arrived"))
		{
			m_dataArrived = savedInstanceState.getBoolean("com.lannelor.close.currencies.data.arrived");
		}

		// Must run before the getSubscription() calls below, which use the subscription without a
		// null check.
		getOrCreateSubscription();
		m_recyclerView = view.findViewById(R.id.recycler);
		m_emptyView = view.findViewById(R.id.empty_text);

		m_adapter = new CloseCurrenciesAdapter(activity());
		m_recyclerView.setAdapter(m_adapter);
		m_recyclerView.addItemDecoration(new DividerItemDecoration(getContext()));
		m_recyclerView.setItemAnimator(null); // no animation
		m_adapter.setCurrencyBalances(getSubscription().currencyBalances());

		// Subclasses can pass their button through continueButton() here, which is why the click
		// hookup and the enable checks come after this call.
		initSpecialUi(view,savedInstanceState);

		if(m_continueButton != null)
			m_continueButton.setOnClickListener(v -> openCloseCurrencyBottomSheet());

		refreshViewsVisibility();

		// Every selection change is stored in the subscription, so setSelectionData can restore it
		// when the view is created again. The continue button is enabled only for a non-empty
		// selection.
		m_adapter.setOnItemSelectedListener((collection,pos,coll) ->
		{
			BaseCloseCurrenciesActivity activity = activity();
			if(isAdded() && activity != null)
			{
				List<CurrencyBalance> selectedCurrencies = m_adapter.getSelectedCurrencies();
				if(m_continueButton != null)
				{
					m_continueButton.setEnabled(selectedCurrencies != null && !selectedCurrencies.isEmpty());
				}
				CloseCurrenciesSubscription cdSubscription = getSubscription();
				cdSubscription.selectedBalances(selectedCurrencies);
				m_adapter.refreshHeader();
			}
		});

		m_adapter.setSelectionData(getSubscription().selectedBalances());

		List<CurrencyBalance> selectedCurrencies = m_adapter.getSelectedCurrencies();
		if(m_continueButton != null)
			m_continueButton.setEnabled(selectedCurrencies != null && !selectedCurrencies.isEmpty());

		return view;
	}

	public abstract int contentResId();

	public abstract void initSpecialUi(View view, Bundle savedInstanceState);

	public abstract void openCloseCurrencyBottomSheet();

	public void refreshViewsVisibility()
	{
		if(m_emptyView != null && m_recyclerView != null)
		{
			List<CurrencyBalance> currencyBalances = getOrCreateSubscription().currencyBalances();
			// Example: balances of base USD with a balance and EUR at zero give false, so the
			// empty text is shown instead of the list.
			boolean visibleForUser = hasNonBaseCurrencies(currencyBalances);

			if(visibleForUser)
			{
				m_emptyView.setVisibility(View.GONE);
				m_recyclerView.setVisibility(View.VISIBLE);
			}
			else
			{
				m_emptyView.setVisibility(View.VISIBLE);
				m_recyclerView.setVisibility(View.GONE);

				// With null the text is blank, with false it shows LOADING, and with true it shows
				// NO_NON_BASE_CURRENCIES.
				m_emptyView.setText(m_dataArrived == null ? "" : L.getString(m_dataArrived ? R.string.NO_NON_BASE_CURRENCIES : R.string.LOADING));
			}
		}
	}

	/**
	 * True once any balance has a balance and is not the base currency; an empty list gives false.
	 */
	public boolean hasNonBaseCurrencies(List<CurrencyBalance> currencyBalances)
	{
		for(CurrencyBalance balance : currencyBalances)
		{
			if(balance.hasBalance() && !balance.isBase())
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public void onSaveInstanceGuarded(Bundle outState)
	{
		// Only a known state is saved, so a restore with no key leaves the flag null.
		if(m_dataArrived != null)
			outState.putBoolean("com.lannelor.close.currencies.data.arrived", m_dataArrived);
	}

	public abstract void callbackAccountChanged(Account account);

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if(m_adapter != null)
			m_adapter.destroy();
	}

	@Override
	public void onViewCreatedGuarded(View view,Bundle savedInstanceState) throws JSONException
	{
		super.onViewCreatedGuarded(view,savedInstanceState);

		View anchor = view.findViewById(R.id.recycler);

		TwsPrivacyModeSnackbar snackbar = new TwsPrivacyModeSnackbar();
		snackbar.showIfNeeded(this,anchor);
	}

	public CloseCurrenciesAdapter adapter()
	{
		return m_adapter;
	}

	public void continueButton(Button btn)
	{
		m_continueButton = btn;
	}

	public CloseCurrenciesSubscription.IDataCallback dataCallback() { return m_callback; }

	/**
	 * The subscription may call these methods off the main thread, so every view change is posted
	 * with runOnUiThread, and nothing is done when the fragment has no activity.
	 */
	private final CloseCurrenciesSubscription.IDataCallback m_callback = new CloseCurrenciesSubscription.IDataCallback()
	{
		@Override
		public void dataArrived()
		{
			Activity activity = activity();
			if(activity != null)
			{
				activity.runOnUiThread(() ->
				{
					CloseCurrenciesSubscription cdSubscription = getSubscription();
					m_adapter.setCurrencyBalances(cdSubscription.currencyBalances());
					m_adapter.setSelectionData(cdSubscription.selectedBalances());
					List<CurrencyBalance> selectedCurrencies = m_adapter.getSelectedCurrencies();
					if(m_continueButton != null)
						m_continueButton.setEnabled(selectedCurrencies != null && !selectedCurrencies.isEmpty());
				});
			}
		}

		@Override
		public void accountChanged(Account acc)
		{
			callbackAccountChanged(acc);
		}

		@Override
		public void loading(boolean loading)
		{
			Activity activity = activity();
			if(activity != null)
			{
				activity.runOnUiThread(() ->
				{
					// A finished load (loading false) marks data as arrived, which turns the empty
					// text from LOADING into NO_NON_BASE_CURRENCIES.
					m_dataArrived = !loading;
					refreshViewsVisibility();
				});
			}
		}
	};

	public T activity()
	{
		//noinspection unchecked
		return (T)getActivity();
	}
}
