/*
 * Lets the user pick a merchant, type a whole-number amount and choose a currency, then passes all
 * three to the registered listener. The merchant list comes from setMerchants, which can run
 * before or after the view exists; initMerchantPanel switches the ViewSwitcher between child 0
 * with the action button disabled and child 1 with a merchant spinner and the button enabled. The
 * merchants and the selected position are saved with the instance state and restored in
 * onCreateGuarded. Validation of the amount comes back through setAmountValidity, and any edit to
 * the amount clears that error again.
 */
package com.lannelor.activity.ibkey.debitcard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.ValidationResult;
import com.lannelor.ibkey.model.debitcard.Merchant;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.TextWatcherAdapter;
import com.lannelor.shared.util.BaseUIUtil;
import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.IValidationResult;

import contract.Currency;

import java.util.ArrayList;

import utils.S;

public class IbKeyCardPreAuthSelectAmountFragment extends IbKeyBaseFragment {
	/**
	 * The array order is the order shown in the currency spinner, and the spinner starts on its
	 * first entry.
	 */
	public static final Currency[] CURRENCIES = new Currency [] {
			Currency.USD, Currency.EUR, Currency.AUD, Currency.CAD, Currency.CHF, Currency.CNH, Currency.CZK, Currency.DKK, Currency.GBP, Currency.ILS,
			Currency.INR, Currency.JPY, Currency.HKD, Currency.HUF, Currency.MXN, Currency.NOK, Currency.NZD, Currency.RUB, Currency.SEK, Currency.SGD,
	};

	private static final String TITLE = "title";
	private static final String MERCHANTS = "merchants";
	private static final String MERCHANT_POSITION_SELECTED = "merchantPositionSelected";

	/**
	 * The closed spinner shows only the merchant name; drop-down rows also show the period and, on
	 * one row, a separator. Items are cast to Merchant, so the list must hold only Merchant
	 * objects.
	 */
	public static class MerchantAdapter extends BaseAdapter {

		public static class ViewHolderListItem {

			public TextView m_nameTV;
		}

		public static class ViewHolderDropDownItem extends ViewHolderListItem {

			public View m_separator;

			public TextView m_periodTV;
		}

		/**
		 * Index of the last item in the first run of merchants whose isGeneral() value is the
		 * same, or -1 if every merchant has the same value.
		 */
		public int m_separatorPosition;
		public final ArrayList m_merchants;
		public final LayoutInflater m_inflater;

		public MerchantAdapter(Context context, ArrayList merchants) {
			m_inflater = LayoutInflater.from(context);

			m_merchants = merchants;

			m_separatorPosition = -1;

			// Example: for [general, general, specific, specific] the values first differ at i =
			// 2, so m_separatorPosition becomes 1. Only the first change is recorded, and a list
			// with fewer than two items keeps -1.
			if (merchants.size() >= 2) {

				for (int i = 1; i < m_merchants.size(); i++) {

					if (((Merchant)m_merchants.get(i-1)).isGeneral() != ((Merchant)m_merchants.get(i)).isGeneral()) {

						m_separatorPosition = i-1;

						break;
					}
				}
			}
		}

		@Override
		public int getCount() {
			return m_merchants.size();
		}

		@Override
		public Object getItem(final int position) {
			return m_merchants.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
			Merchant merchant = (Merchant)m_merchants.get(position);

			ViewHolderDropDownItem viewHolder;

			// Recycled rows keep their view holder in the tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				convertView = m_inflater.inflate(R.layout.merchant_spinner_dropdown_item, parent, false);

				viewHolder = new ViewHolderDropDownItem();
				viewHolder.m_separator = convertView.findViewById(R.id.separator);
				viewHolder.m_nameTV = (TextView)convertView.findViewById(R.id.nameTextView);
				viewHolder.m_periodTV = (TextView)convertView.findViewById(R.id.periodTextView);

				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolderDropDownItem)convertView.getTag();
			}

			// Visibility is set in both cases because a recycled row may still show the separator
			// from its earlier position.
			viewHolder.m_separator.setVisibility(position == m_separatorPosition ? View.VISIBLE : View.GONE);

			viewHolder.m_nameTV.setText(merchant.getDisplayName());
			viewHolder.m_periodTV.setText(merchant.getDisplayPeriod());

			return convertView;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			Merchant merchant = (Merchant)m_merchants.get(position);

			ViewHolderListItem viewHolder;

			if (convertView == null) {
				convertView = m_inflater.inflate(R.layout.simple_spinner_dropdown_item_unified, parent, false);

				viewHolder = new ViewHolderListItem();
				// The inflated layout must contain a view with the id android.R.id.text1, or
				// m_nameTV is null.
				viewHolder.m_nameTV = (TextView)convertView.findViewById(android.R.id.text1);

				convertView.setTag(viewHolder);
			}
			else {
				viewHolder = (ViewHolderListItem)convertView.getTag();
			}

			viewHolder.m_nameTV.setText(merchant.getDisplayName());

			return convertView;
		}
	}

	//region private fields declaration
	//====================================
	private ArrayList<Merchant> m_merchants;
	/**
	 * INVALID_POSITION on a fresh start; each spinner selection updates it, and it is saved and
	 * restored with the merchants.
	 */
	private int m_merchantPositionSelected;
	private OnIbKeyCardPreAuthSelectAmountFragmentListener m_listener;
	//endregion

	//region private UI components
	private TextView m_infoTV;
	private ViewSwitcher m_merchantPanel;
	private Spinner m_merchantSpinner;
	private TextInputLayout m_amountIL;
	private View m_actionBtn;
	private Spinner m_currencySpinner;
	private View m_descriptionPanel;
	//endregion

	//region Public static factory methods
	//========================================
	public static IbKeyCardPreAuthSelectAmountFragment createFragment(final String title) {
		IbKeyCardPreAuthSelectAmountFragment fragment = new IbKeyCardPreAuthSelectAmountFragment();
		Bundle arguments = new Bundle();
		arguments.putString(TITLE, title);
		fragment.setArguments(arguments);
		return fragment;
	}
	//endregion

	@Override
	public void onCreateGuarded(final Bundle savedInstanceState) {
		super.onCreateGuarded(savedInstanceState);

		// On a fresh create nothing is restored. On re-creation the saved merchants return, so
		// initMerchantPanel in onCreateViewGuarded shows the spinner at once.
		if (savedInstanceState == null) {
			m_merchantPositionSelected = AdapterView.INVALID_POSITION;
		}
		else {
			m_merchants = savedInstanceState.getParcelableArrayList(MERCHANTS);
			m_merchantPositionSelected = savedInstanceState.getInt(MERCHANT_POSITION_SELECTED);
		}
	}

	@Override
	public final View onCreateViewGuarded(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ibkey_card_preauth_selectamount_fragment, container, false);

		TextView titleTextView = (TextView)view.findViewById(R.id.titleTextView);
		titleTextView.setText(getArguments().getString(TITLE));

		m_descriptionPanel = view.findViewById(R.id.descriptionPanel);
		m_infoTV = (TextView)m_descriptionPanel.findViewById(R.id.descriptionTextView);

		m_merchantPanel = (ViewSwitcher)view.findViewById(R.id.merchantPanel);
		m_merchantSpinner = (Spinner)m_merchantPanel.findViewById(R.id.merchantSpinner);

		m_amountIL = (TextInputLayout)view.findViewById(R.id.amountHolder);
		// Any edit resets the error state to SUCCEED, so an error from setAmountValidity stays
		// shown only until the user types.
		m_amountIL.getEditText().addTextChangedListener(new TextWatcherAdapter() {

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				setEditTextErrorState(m_amountIL, ValidationResult.SUCCEED);
			}
		});

		m_currencySpinner = (Spinner)view.findViewById(R.id.currencySpinner);

		ArrayAdapter<Currency> currencyAdapter = new ArrayAdapter<>(
			getContext(), R.layout.support_simple_spinner_dropdown_item, CURRENCIES);

		m_currencySpinner.setAdapter(currencyAdapter);

		// Hides the soft keyboard when a spinner is pressed. Returning false lets the spinner
		// still handle the touch and open.
		View.OnTouchListener onTouchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					BaseUIUtil.hideSoftKeyboard(view);
				}

				return false;
			}
		};

		m_merchantSpinner.setOnTouchListener(onTouchListener);
		m_currencySpinner.setOnTouchListener(onTouchListener);

		m_actionBtn = view.findViewById(R.id.actionButton);
		m_actionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onNextClicked();
			}
		});

		// Runs last because it uses m_descriptionPanel, m_merchantPanel and m_actionBtn, which are
		// all assigned above.
		initMerchantPanel();

		return view;
	}

	@Override
	public void onSaveInstanceGuarded(final Bundle outState) {
		outState.putParcelableArrayList(MERCHANTS, m_merchants);
		outState.putInt(MERCHANT_POSITION_SELECTED, m_merchantPositionSelected);

		super.onSaveInstanceGuarded(outState);
	}

	private void initMerchantSpinner() {
		MerchantAdapter adapter = new MerchantAdapter(getContext(), m_merchants);

		m_merchantSpinner.setAdapter(adapter);

		// The spinner also reports its first selection after the adapter is set, so the info text
		// is filled without user action. General merchants show only the period, and other
		// merchants show the name and the period.
		m_merchantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView parent, final View view, final int position, final long id) {
				m_merchantPositionSelected = position;

				Merchant merchant = (Merchant)parent.getSelectedItem();

				if (merchant.isGeneral()) {
					m_infoTV.setText(L.getString(R.string.IBKEY_DEBITCARD_SELECTAMOUNT_INFO_STANDARD, merchant.getDisplayPeriod()));
				}
				else {
					m_infoTV.setText(L.getString(R.string.IBKEY_DEBITCARD_SELECTAMOUNT_INFO_MERCHANT, merchant.getDisplayName(), merchant.getDisplayPeriod()));
				}
			}

			@Override
			public void onNothingSelected(final AdapterView parent) {
			}
		});
	}

	private void initMerchantPanel() {
		// Before onCreateViewGuarded the views are null, so setMerchants only stores the list, and
		// the panel is built later when the view is created.
		if (m_merchantPanel == null) {
			return;
		}

		// Without merchants the action button stays disabled, so onNextClicked cannot run with an
		// empty merchant spinner.
		if (m_merchants == null) {
			m_descriptionPanel.setVisibility(View.GONE);

			m_merchantPanel.setDisplayedChild(0);

			m_actionBtn.setEnabled(false);
		}
		else {
			m_descriptionPanel.setVisibility(View.VISIBLE);

			m_merchantPanel.setDisplayedChild(1);

			initMerchantSpinner();

			m_actionBtn.setEnabled(true);
		}
	}

	private void onNextClicked() {
		if (m_listener != null) {
			int amount = 0;

			Object merchantItem = m_merchantSpinner.getSelectedItem();
			// The listener receives the selected currency item's toString() as the currency code.
			String currencyCode = m_currencySpinner.getSelectedItem().toString();

			// An empty field gives 0, and "12" gives 12. Text that is not an int, such as "12.5"
			// or a value above Integer.MAX_VALUE, throws NumberFormatException, and then 0 is sent
			// and a warning is logged.
			String amountNumeralString = m_amountIL.getEditText().getText().toString();
			if (!amountNumeralString.isEmpty()) {
				try {
					amount = Integer.parseInt(amountNumeralString);
				}
				catch (NumberFormatException e) {
					amount = 0;
					S.warning("Unexpected input text arrived for amount at IB Key/Debit Card/Pre-Auth/Select Amount screen. text=" + amountNumeralString);
				}
			}
			m_listener.onSelected((Merchant)merchantItem, amount, currencyCode);
		}
	}

	//region Public setter methods
	//========================================
	public void setMerchants(final ArrayList<Merchant> merchants) {
		// Each call replaces the list and rebuilds the panel, which gives the spinner a new
		// adapter.
		m_merchants = merchants;

		initMerchantPanel();
	}

	public void setAmountValidity(final IValidationResult result) {
		setEditTextErrorState(m_amountIL, result);
	}
	//endregion

	//region [Override] IbKeyBaseFragment methods
	//========================================
	@Override
	public int getTitleTextResId() {
		return R.string.IBKEY_DEBITCARD_PRE_AUTHORIZE;
	}

	@Override
	public int getSoftInputMode() {
		// Asks for the soft keyboard to be shown when the screen appears, ready for typing the
		// amount.
		return WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE;
	}
	//endregion

	//region Public listener registration methods
	//========================================
	public void setOnIbKeyCardPreAuthSelectAmountFragmentListener(final OnIbKeyCardPreAuthSelectAmountFragmentListener listener) {
		m_listener = listener;
	}

	//region Public Listener interface declaration - OnIbKeyCardPreAuthSelectAmountFragmentListener
	//========================================
	public interface OnIbKeyCardPreAuthSelectAmountFragmentListener {
		/**
		 * amount is 0 when the field was empty or unparseable, so the receiver has to handle 0.
		 */
		void onSelected(Merchant merchant, int amount, String currency);
	}
	//endregion
	//endregion
}
