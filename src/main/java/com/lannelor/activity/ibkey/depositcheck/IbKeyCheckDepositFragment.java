/*
 * Shows a check deposit screen with an account chooser, a default-account checkbox, a
 * deposit-limit button, an amount field and front and back check photos, and hands each user
 * action to a listener set by the host. createFragment packs the accounts and the index of the
 * default account into arguments, and onCreateGuarded unpacks them into small view models. Those
 * models keep their state in fields across view recreation and push it onto views only while they
 * hold view references, which onCreateViewGuarded sets and onDestroyViewGuarded drops. The host
 * reports results back through setCheckFront, setCheckBack and the validity setters, and submit
 * parses the amount and reports the selected account together with the default account's id.
 */
package com.lannelor.activity.ibkey.depositcheck;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.content.res.AppCompatResources;

import com.lannelor.activity.ibkey.IbKeyBaseFragment;
import com.lannelor.handydsa.R;
import com.lannelor.ibkey.model.directdebit.IbKeyDdAccount;
import com.lannelor.shared.i18n.L;
import com.google.android.material.textfield.TextInputLayout;
import com.ib.ibkey.IValidationResult;

import java.text.NumberFormat;
import java.text.ParseException;

import utils.NumberUtils;

/**
 * onCreateGuarded must run before onCreateViewGuarded, since the view models it seeds supply the
 * account array and the positions that the views are bound from.
 */
public class IbKeyCheckDepositFragment extends IbKeyBaseFragment
{
	/**
	 * The fragment does no camera, limit or submission work itself; each click is passed on only
	 * when a listener has been set.
	 */
	public interface OnIbKeyCheckDepositFragmentListener
	{
		void onCheckFrontClicked();
		
		void onCheckBackClicked();

		void onDepositLimitClicked(IbKeyDdAccount account);
		
		/**
		 * accountId carries the id of the account marked default, or null when none is, so it need
		 * not match account.
		 */
		void onSubmitClicked(IbKeyDdAccount account, double amount, String accountId);
	}

	/**
	 * ACCOUNT_DEFAULT serves both as the createFragment argument and as the saved default
	 * position.
	 */
	private static final String SHOW_INFO = "showInfo";
	private static final String ACCOUNTS = "IbKeyCheckDepositFragment.accounts";
	private static final String ACCOUNT_DEFAULT = "IbKeyCheckDepositFragment.accountDefault";
	private static final String ACCOUNT_SELECTED = "IbKeyCheckDepositFragment.accountSelected";
	private static final String CHECK_FRONT_VALIDITY = "IbKeyCheckDepositFragment.checkFrontValidity";
	private static final String CHECK_BACK_VALIDITY = "IbKeyCheckDepositFragment.checkBackValidity";

	private final DefaultAccountViewModel m_defaultAccount = new DefaultAccountViewModel();
	private final DepositLimitViewModel m_depositLimit = new DepositLimitViewModel();
	private final AccountSelectorViewModel m_accountSelector = new AccountSelectorViewModel();
	private TextInputLayout m_amountIL;
	private final CheckImageViewModel m_checkFront = new CheckImageViewModel();
	private final CheckImageViewModel m_checkBack = new CheckImageViewModel();
	/**
	 * The amount is parsed with NumberUtils.DEFAULT_LOCALE rather than the device locale, so that
	 * locale's grouping and decimal separators apply.
	 */
	private final NumberFormat m_numberFormat = NumberFormat.getInstance(NumberUtils.DEFAULT_LOCALE);

	private OnIbKeyCheckDepositFragmentListener m_listener;

	/**
	 * The scan runs from the last account down to index 1, and index 0 is never compared because
	 * ending there is the fallback anyway. For example, with ids A, B, C a default of B stops at 1
	 * and a default of Z stops at 0. With a null default no index is stored at all.
	 */
	public static IbKeyCheckDepositFragment createFragment(IbKeyDdAccount[] accounts, String defaultAccount, boolean showInfo)
	{
		IbKeyCheckDepositFragment fragment = new IbKeyCheckDepositFragment();
		Bundle args = IbKeyBaseFragment.createBundle(0);
		args.putParcelableArray(ACCOUNTS, accounts);
		if (defaultAccount != null && accounts.length > 0)
		{
			// Falls back to the first account when no id matches
			int position = accounts.length - 1;
			while (position > 0)
			{
				if (accounts[position].getId().equals(defaultAccount))
				{
					break;
				}

				-- position;
			}

			// Stores an index into the accounts array rather than the id. onCreateGuarded reads it
			// with -1, no default, as the fallback when no default id was given.
			args.putInt(ACCOUNT_DEFAULT, position);
		}
		args.putBoolean(SHOW_INFO, showInfo);

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState)
	{
		super.onCreateGuarded(savedInstanceState);

		Bundle args = getArguments();
		// The Bundle returns a plain Parcelable[], so its elements are copied into a typed
		// IbKeyDdAccount array, because casting the array object itself would throw at runtime.
		Parcelable[] parcelables = args.getParcelableArray(ACCOUNTS);
		IbKeyDdAccount[] accounts = IbKeyDdAccount.CREATOR.newArray(parcelables.length);
		System.arraycopy(parcelables, 0, accounts, 0, parcelables.length);
		
		// Both sides share the camera drawable as their empty image and differ only in their
		// button texts.
		Drawable emptyDrawable = AppCompatResources.getDrawable(requireContext(), R.drawable.tws_camera);
		CharSequence emptyText = getResources().getText(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_CHECK_FRONT);
		CharSequence filledText= getResources().getText(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_CHECK_FRONT_RETAKE);
		m_checkFront.onCreate(emptyDrawable, emptyText, filledText);

		emptyText = getResources().getText(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_CHECK_BACK);
		filledText= getResources().getText(R.string.IBKEY_DEPOSITCHECK_DEPOSIT_CHECK_BACK_RETAKE);
		m_checkBack.onCreate(emptyDrawable, emptyText, filledText);

		// On first creation the default account, if any, also starts out selected, so the default
		// checkbox begins checked; without one the first account is selected and it is unchecked.
		if (savedInstanceState == null)
		{
			// For example, a stored default of 2 selects account 2 and makes it the default, while
			// no stored default gives -1, which selects account 0 and leaves no default.
			int defaultPosition = args.getInt(ACCOUNT_DEFAULT, -1);
			int position = Math.max(defaultPosition, 0);
			m_defaultAccount.onCreate(defaultPosition, position);
			m_depositLimit.setDepositLimit(accounts[position].getDepositCheckLimit());
			m_accountSelector.onCreate(accounts, position);
		}
		else
		{
			// Saved state replaces the arguments, so the user's last selection and default apply,
			// and the default may be -1 after an uncheck. The selector clamps -1 to 0, which is
			// why the limit is read through m_selectedPosition rather than position.
			int position = savedInstanceState.getInt(ACCOUNT_SELECTED, -1);
			m_defaultAccount.onCreate(savedInstanceState.getInt(ACCOUNT_DEFAULT, -1), position);
			m_accountSelector.onCreate(accounts, position);
			m_depositLimit.setDepositLimit(m_accountSelector.getItem(m_accountSelector.m_selectedPosition).getDepositCheckLimit());
			// Missing flags count as true, meaning the side is not marked invalid.
			m_checkFront.isCheckValid(savedInstanceState.getBoolean(CHECK_FRONT_VALIDITY, true));
			m_checkBack.isCheckValid(savedInstanceState.getBoolean(CHECK_BACK_VALIDITY, true));
		}
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.ibkey_check_deposit_fragment, container, false);

		InfoBannerViewModel.setup((TextView) rootView.requireViewById(R.id.infoTextView), R.string.IBKEY_DEPOSITCHECK_DEPOSIT_INFO, requireArguments().getBoolean(SHOW_INFO));

		CheckBox defaultCheckBox = rootView.findViewById(R.id.defaultCheckbox);
		m_defaultAccount.onCreateView(defaultCheckBox);

		TextView limitButton = rootView.findViewById(R.id.limitButton);
		// The account handed to the listener is the one selected at click time, not at view
		// creation.
		m_depositLimit.onCreateView(limitButton, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_listener != null)
				{
					IbKeyDdAccount account = m_accountSelector.getSelected();
					m_listener.onDepositLimitClicked(account);
				}
			}
		});

		ViewSwitcher accountPanel = rootView.findViewById(R.id.accountPanel);
		// This decides between the spinner and the single-account text, and shows or hides the
		// default checkbox to match.
		m_accountSelector.onCreateView(accountPanel, m_defaultAccount, m_depositLimit);
		
		m_amountIL = rootView.findViewById(R.id.amountHolder);
		
		ImageButton checkFrontImg = rootView.findViewById(R.id.checkFrontImage);
		Button checkFrontBtn = rootView.findViewById(R.id.checkFrontButton);
		m_checkFront.onCreateView(checkFrontImg, checkFrontBtn, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_listener != null)
				{
					m_listener.onCheckFrontClicked();
				}
			}
		});
		
		ImageButton checkBackImg = (ImageButton)rootView.findViewById(R.id.checkBackImage);
		Button checkBackBtn = rootView.findViewById(R.id.checkBackButton);
		m_checkBack.onCreateView(checkBackImg, checkBackBtn, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (m_listener != null)
				{
					m_listener.onCheckBackClicked();
				}
			}
		});
		
		View submitButton = rootView.requireViewById(R.id.actionButton);
		submitButton.setOnClickListener(v -> onSubmitClicked());
		return rootView;
	}

	@Override
	public void onSaveInstanceGuarded(Bundle outState)
	{
		super.onSaveInstanceGuarded(outState);

		// getSelectedPosition reads the spinner while views exist and otherwise falls back to the
		// last recorded position.
		outState.putInt(ACCOUNT_DEFAULT, m_defaultAccount.getDefaultAccountPosition());
		outState.putInt(ACCOUNT_SELECTED, m_accountSelector.getSelectedPosition());
		outState.putBoolean(CHECK_FRONT_VALIDITY, m_checkFront.isCheckValid());
		outState.putBoolean(CHECK_BACK_VALIDITY, m_checkBack.isCheckValid());
	}

	@Override
	public void onDestroyViewGuarded()
	{
		super.onDestroyViewGuarded();

		// Only view references are dropped here, while bitmaps, texts and positions stay in the
		// view models so that a recreated view is refilled from them.
		m_checkFront.onDestroyView();
		m_checkBack.onDestroyView();
		m_defaultAccount.onDestroyView();
		m_depositLimit.onDestroyView();
		m_accountSelector.onDestroyView();
	}

	@Override
	public void onDestroyGuarded()
	{
		super.onDestroyGuarded();

		// The check models lose their drawable, texts and bitmap only here, when the fragment
		// itself goes away.
		m_checkFront.onDestroy();
		m_checkBack.onDestroy();
	}
	
	private void onSubmitClicked()
	{
		if (m_listener != null)
		{
			IbKeyDdAccount account = m_accountSelector.getSelected();
			double amount;
			try
			{
				// NumberFormat.parse reads the longest valid prefix, so "12x" gives 12, while
				// empty or non-numeric text throws ParseException. A missing EditText makes
				// getEditText() return null, which is caught as a NullPointerException.
				amount = m_numberFormat.parse(m_amountIL.getEditText().getText().toString()).doubleValue();
			}
			catch (ParseException|NullPointerException e)
			{
				logger().err(e.getMessage());
				// NaN is passed on instead of returning early, so the listener decides what to do
				// with an unreadable amount.
				amount = Double.NaN;
			}

			int defaultPosition = m_defaultAccount.getDefaultAccountPosition();
			// The stored default index is turned into an id through the same account array, and
			// -1, meaning no default, yields null.
			String defaultId = defaultPosition >= 0 ? m_accountSelector.getItem(defaultPosition).getId() : null;
			m_listener.onSubmitClicked(account, amount, defaultId);
		}
	}

	public void setOnIbKeyCheckDepositFragmentListener(OnIbKeyCheckDepositFragmentListener listener)
	{
		m_listener = listener;
	}

	public void isAmountValid(IValidationResult isValid)
	{
		setEditTextErrorState(m_amountIL, isValid);
	}

	/**
	 * The host supplies the photo once it is taken, and a null bitmap resets that side to its
	 * empty state.
	 */
	public void setCheckFront(Bitmap bitmap)
	{
		m_checkFront.setCheckBitmap(bitmap);
	}
	
	/**
	 * Passing false marks the front side invalid by activating its image button.
	 */
	public void isCheckFrontValid(boolean isValid)
	{
		m_checkFront.isCheckValid(isValid);
	}

	public void setCheckBack(Bitmap bitmap)
	{
		m_checkBack.setCheckBitmap(bitmap);
	}
	
	public void isCheckBackValid(boolean isValid)
	{
		m_checkBack.isCheckValid(isValid);
	}

	public static abstract class InfoBannerViewModel
	{
		/**
		 * The text is looked up through L.getWhiteLabeledString with the "${keyApp}" token and
		 * then handed to the CharSequence overload.
		 */
		public static TextView setup(TextView text, int resId, boolean show)
		{
			return setup(text, L.getWhiteLabeledString(resId, "${keyApp}"), show);
		}

		/**
		 * The text is set even when the view is hidden. The view is returned only when it ends up
		 * visible and null when it is gone, so callers can test the result.
		 */
		public static TextView setup(TextView text, CharSequence charSequence, boolean show)
		{
			text.setText(charSequence);
			if (show)
			{
				text.setVisibility(View.VISIBLE);
				return text;
			}

			text.setVisibility(View.GONE);
			return null;
		}
	}

	@Override
	public int getTitleTextResId()
	{
		return R.string.IBKEY_DEPOSITCHECK_DEPOSIT_TITLE;
	}

	/**
	 * Tracks which account index is the default, with -1 meaning none, and which is selected; the
	 * checkbox is checked exactly when the two are equal.
	 */
	public static class DefaultAccountViewModel
	{
		public int m_defaultPosition = -1;
		public int m_selectedPosition = 0;
		/**
		 * Visibility is stored so that a show or hide made before a checkbox is bound still
		 * applies in onCreateView.
		 */
		public int m_visibility = View.VISIBLE;
		public CheckBox m_checkBox;

		public void onCreateView(CheckBox checkBox)
		{
			m_checkBox = checkBox;
			m_checkBox.setVisibility(m_visibility);
			m_checkBox.setChecked(m_defaultPosition == m_selectedPosition);
			// Checking makes the current selection the default. Unchecking clears the default only
			// if it was the current selection, so the programmatic uncheck from setSelectedAccount
			// leaves another account's default alone. For example, with default 1, selecting 2
			// unchecks the box and the default stays 1.
			m_checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked)
					{
						m_defaultPosition = m_selectedPosition;
					}
					else if (m_defaultPosition == m_selectedPosition)
					{
						m_defaultPosition = -1;
					}
				}
			});
		}

		/**
		 * setChecked fires the listener above. With equal positions it reassigns the same default,
		 * and with unequal ones the unchecked branch does nothing, so this call never changes the
		 * default.
		 */
		public void setSelectedAccount(int selectedPosition)
		{
			m_selectedPosition = selectedPosition;
			if (m_checkBox != null)
			{
				m_checkBox.setChecked(m_defaultPosition == selectedPosition);
			}
		}

		public void show()
		{
			m_visibility = View.VISIBLE;
			if (m_checkBox != null)
			{
				m_checkBox.setVisibility(View.VISIBLE);
			}
		}

		public void hide()
		{
			m_visibility = View.GONE;
			if (m_checkBox != null)
			{
				m_checkBox.setVisibility(View.GONE);
			}
		}

		public int getDefaultAccountPosition()
		{
			return m_defaultPosition;
		}

		public void onCreate(int defaultPosition, int selectedPosition)
		{
			m_defaultPosition = defaultPosition;
			m_selectedPosition = selectedPosition;
		}

		public void onDestroyView()
		{
			m_checkBox = null;
		}
	}

	/**
	 * The limit button is shown only while the selected account has a deposit limit; the limit
	 * text is not displayed here, and clicks go through the fragment's listener.
	 */
	public static class DepositLimitViewModel
	{
		public int m_visibility = View.VISIBLE;
		public TextView m_button;

		public void onCreateView(TextView button, View.OnClickListener onClick)
		{
			m_button = button;
			m_button.setVisibility(m_visibility);
			m_button.setOnClickListener(onClick);
		}

		public void setDepositLimit(String limit)
		{
			// 8 and 0 are the values of View.GONE and View.VISIBLE, so a null limit hides the
			// button.
			m_visibility = limit == null ? 8 : 0;
			if (m_button != null)
			{
				m_button.setVisibility(m_visibility);
			}
		}

		public void onDestroyView()
		{
			m_button = null;
		}
	}
	
	/**
	 * Lists the accounts by getIdText for the spinner, and each item id is simply its position.
	 */
	public static class AccountAdapter extends BaseAdapter
	{
		public final LayoutInflater m_inflater;
		public final IbKeyDdAccount[] m_accounts;
		
		public AccountAdapter(Context context, IbKeyDdAccount[] accounts)
		{
			m_inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			m_accounts = accounts;
		}

		@Override
		public int getCount()
		{
			return m_accounts.length;
		}

		@Override
		public IbKeyDdAccount getItem(int position)
		{
			return m_accounts[position];
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			TextView view;
			// Recycled rows can be cast because every row this adapter creates is a TextView.
			if (convertView != null)
			{
				view = (TextView) convertView;
			}
			else
			{
				int resId = R.layout.support_simple_spinner_dropdown_item;
				view = (TextView) m_inflater.inflate(resId, parent, false);
			}

			IbKeyDdAccount account = getItem(position);
			view.setText(account.getIdText());
			return view;
		}
	}

	/**
	 * Chooses between a spinner for several accounts and a fixed text for one account, and keeps
	 * the selected index, which onCreate clamps to at least 0.
	 */
	public static class AccountSelectorViewModel
	{
		public IbKeyDdAccount[] m_accounts;
		public IbKeyDdAccount m_singleAccount;
		public Spinner m_accountSpinner;
		public int m_selectedPosition;

		public void onCreate(IbKeyDdAccount[] accounts, int selectedPosition)
		{
			m_accounts = accounts;
			m_selectedPosition = Math.max(selectedPosition, 0);
		}

		public void onCreateView(ViewSwitcher switcher, DefaultAccountViewModel defaultAccount, DepositLimitViewModel depositLimit)
		{
			// Child 0 of the switcher must be a Spinner and child 1 a TextView, because the casts
			// in both branches rely on that order.
			if (m_accounts.length > 1)
			{
				defaultAccount.show();
				m_singleAccount = null;
				switcher.setDisplayedChild(0);
				m_accountSpinner = (Spinner) switcher.getChildAt(0);
				AccountAdapter adapter = new AccountAdapter(switcher.getContext(), m_accounts);
				// Each selection the spinner reports updates the stored index, the default
				// checkbox and the visibility of the limit button.
				m_accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView parent, View view, int position, long id)
					{
						m_selectedPosition = position;
						defaultAccount.setSelectedAccount(position);
						depositLimit.setDepositLimit(getItem(position).getDepositCheckLimit());
					}

					@Override
					public void onNothingSelected(AdapterView parent)
					{

					}
				});
				m_accountSpinner.setAdapter(adapter);
				m_accountSpinner.setSelection(m_selectedPosition);
			}
			else
			{
				defaultAccount.hide();
				// With a single account the default checkbox is hidden and that account is always
				// the selected one.
				m_singleAccount = m_accounts[0];
				m_accountSpinner = null;
				switcher.setDisplayedChild(1);
				TextView accountText = (TextView) switcher.getChildAt(1);
				accountText.setText(m_singleAccount.getIdText());
			}
		}

		public IbKeyDdAccount getItem(int index)
		{
			return m_accounts[index];
		}

		public int getSelectedPosition()
		{
			// The spinner's live position is preferred, and once the view is gone the index last
			// stored by the listener is used.
			return m_accountSpinner != null ? m_accountSpinner.getSelectedItemPosition() : m_selectedPosition;
		}

		public IbKeyDdAccount getSelected()
		{
			// Spinner items come from AccountAdapter.getItem, so the cast to IbKeyDdAccount holds.
			return m_accountSpinner != null ? (IbKeyDdAccount) m_accountSpinner.getSelectedItem() : m_singleAccount;
		}

		public void onDestroyView()
		{
			m_accountSpinner = null;
		}
	}
	
	/**
	 * Holds one side's photo and texts, showing the empty drawable and prompt without a bitmap and
	 * the photo with the retake text once one is set. m_activated is true while the side is marked
	 * invalid.
	 */
	public static class CheckImageViewModel
	{
		public Drawable m_emptyDrawable;
		public CharSequence m_emptyText;
		public CharSequence m_filledText;
		public Bitmap m_checkBitmap;

		public ImageButton m_imageBtn;
		public Button m_textBtn;
		public boolean m_activated;
		
		public void onCreate(Drawable emptyDrawable, CharSequence emptyText, CharSequence filledText)
		{
			m_emptyDrawable = emptyDrawable;
			m_emptyText = emptyText;
			m_filledText = filledText;
		}

		public void onCreateView(ImageButton imageBtn, Button textBtn, View.OnClickListener onClick)
		{
			m_imageBtn = imageBtn;
			m_imageBtn.setOnClickListener(onClick);
			m_imageBtn.setActivated(m_activated);
			m_textBtn = textBtn;
			m_textBtn.setOnClickListener(onClick);

			// The view is rebound from stored state, so a recreated view shows a photo taken
			// earlier.
			if (m_checkBitmap == null)
			{
				clear();
			}
			else
			{
				fill();
			}
		}

		public void onDestroyView()
		{
			m_imageBtn = null;
			m_textBtn = null;
		}

		public void onDestroy()
		{
			m_emptyDrawable = null;
			m_emptyText = null;
			m_filledText = null;
			m_checkBitmap = null;
		}

		/**
		 * The flag is inverted so that an invalid check sets the image button's activated state.
		 * It is stored so that onCreateView can reapply it.
		 */
		public void isCheckValid(boolean isValid)
		{
			m_activated = !isValid;
			if(m_imageBtn != null)
			{
				m_imageBtn.setActivated(m_activated);
			}
		}
		
		public void setCheckBitmap(Bitmap checkBitmap)
		{
			// A null bitmap resets the view only when a photo was shown before, so redundant
			// clears are skipped.
			if(checkBitmap == null)
			{
				if(m_checkBitmap != null)
				{
					m_checkBitmap = null;
					if(m_imageBtn != null)
					{
						clear();
					}
				}
			}
			else
			{
				m_checkBitmap = checkBitmap;
				// Views are updated only while they are bound; otherwise onCreateView fills them
				// in later.
				if(m_imageBtn != null)
				{
					fill();
				}
			}
		}

		/**
		 * fill and clear need both buttons bound, and their callers check this through m_imageBtn.
		 */
		public final void fill()
		{
			m_imageBtn.setImageBitmap(m_checkBitmap);
			m_textBtn.setText(m_filledText);
		}

		public final void clear()
		{
			m_imageBtn.setImageDrawable(m_emptyDrawable);
			m_textBtn.setText(m_emptyText);
		}
		
		public boolean isCheckValid()
		{
			return !m_activated;
		}
	}
}
