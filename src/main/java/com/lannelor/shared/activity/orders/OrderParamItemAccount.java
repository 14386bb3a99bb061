/*
 * Drives the account field of an order-entry form: a dropdown of allowed accounts, or a read-only
 * label when the chooser must stay hidden. Values come in through update, orderRules and postInit,
 * which check the default account against the allowed allocations and push it into the spinner.
 * setValue notifies the account-value provider and toggles the chooser header. When accounts load
 * on demand, allocation-data listeners re-run the adjustment once data arrives, and a Handler
 * retries it while the current account is still missing from the list. Tapping the field opens an
 * allocation dialog, which can also let the user star and save a default trading account;
 * dismissDialog releases all listeners.
 */
package com.lannelor.shared.activity.orders;

import static account.AllocationDataRequestManager.RequestType.SUB_ACCOUNTS;
import static account.AllocationDataRequestManager.RequestType.SUB_MODELS;
import static com.lannelor.shared.account.AccountOperationMode.SELECT_ACCOUNT;
import static com.lannelor.shared.account.AccountOperationMode.SET_DEFAULT_ACCOUNT;
import static com.lannelor.shared.account.ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT;

import account.Account;
import account.AllocationDataGlobalModelsProfileListener;
import account.AllocationDataHolder;
import account.AllocationDetailsHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.account.AccountOperationMode;
import com.lannelor.shared.account.ExpandableAllocationChildItem;
import com.lannelor.shared.account.ExpandableAllocationDialog;
import com.lannelor.shared.account.ExpandableAllocationItem;
import com.lannelor.shared.account.ExpandableAllocationListAdapter;
import com.lannelor.shared.account.IExpandableAllocationDialogCallback;
import com.lannelor.shared.app.AppCompatBaseDialog;
import com.lannelor.shared.app.DefaultTradeAccountManager;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.component.AccountChoicerAdapterHelper;
import com.lannelor.shared.util.BaseUIUtil;
import com.lannelor.shared.util.CompositeTouchDelegate;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import orders.AbstractOrderData;
import orders.OrderRulesResponse;

import utils.ICallback;
import utils.Optional;
import utils.S;

public class OrderParamItemAccount extends OrderParamItemDropDown<Account> {
	/**
	 * Section header that is visible only while showAccountChooser() is true; the constructor, the
	 * allocation listener and every setValue call toggle it.
	 */
	private final View m_accrContainer;
	/**
	 * Captured from the provider at construction; postInit passes these three values to
	 * OrderUtils.correctAccountOutOfRange.
	 */
	private final boolean m_closePosition;
	private final boolean m_closeSide;
	private final String m_orderOrigin;

	/**
	 * Non-null only with account-on-demand; when all allocations arrive it resets the retry
	 * counter and re-validates the current account, unless no activity is available.
	 */
	private final AllocationDataGlobalModelsProfileListener m_allocListListener;
	/**
	 * Created lazily by update the first time a name can't be resolved, then reused for later
	 * unresolved names.
	 */
	private AllocationDataGlobalModelsProfileListener m_allocListenerValueRestore;
	/**
	 * Read at notification time, so if several names fail before allocations arrive, only the last
	 * one is restored.
	 */
	private String m_pendingAccountName;

	private final OrderEntryDataHolder m_dataHolder;
	private boolean m_globalLabelMode = false;
	/**
	 * A no-argument Handler binds to the looper of the constructing thread, so ADJUST_VALUE
	 * retries run on that thread.
	 */
	private Handler m_handler;

	public OrderParamItemAccount(final OrderEntryDataHolder dataHolder, final IOrderEditProvider p, final AOrderParamItem.OrderChangeCallback adjustCallback) {
		super(p, new ArrayList<>(), p.findViewById(R.id.LinearLayoutAccHolder), R.id.SpinnerAccount, R.id.TextViewAccountValue, R.id.SpinnerAccountLabel, adjustCallback);
		m_dataHolder = dataHolder;

		m_accrContainer = p.findViewById(R.id.account_selector_section_header);
		m_accrContainer.setVisibility(showAccountChooser() ? View.VISIBLE : View.GONE);

		// The label inside the header is always hidden here; the header itself is shown or hidden
		// separately.
		final View labelView = BaseUIUtil.findDeepView(m_accrContainer, R.id.acc_label);
		if (null != labelView) {
			labelView.setVisibility(View.GONE);
		}

		m_allocListListener = control().allowedFeatures().allowAccountOnDemand() ? new AllocationDataGlobalModelsProfileListener("OrderParamItemAccount") {
			@Override
			public void notifyAllAllocationsReceived() {
				if (null != m_dataHolder.provider().getActivityIfSafe()) {
					m_adjustCounter = 0;
					adjustCurrentValue(true);
					m_accrContainer.setVisibility(showAccountChooser() ? View.VISIBLE : View.GONE);
					m_dataHolder.showAccountDataIfNeeded();
				}
			}
		} : null;
		// onResume subscribes again and dismissDialog unsubscribes, so the listener follows the
		// screen's lifecycle.
		if (m_allocListListener != null) {
			m_allocListListener.subscribe();
		}

		m_handler = new Handler();
		m_closePosition = p.isClosePosition();
		m_closeSide = p.isCloseSide();
		m_orderOrigin = p.orderOrigin();
	}

	public void onResume() {
		if (m_allocListListener != null) {
			m_allocListListener.subscribe();
		}
	}

	@Override
	public boolean isValidValue(final Account value) {
		return true;
	}

	@Override
	public Account createInvalid(final String text) {
		return Account.SELECT;
	}

	@Override
	public Account getObject(final String accountName) {
		final AllowedFeatures allowedFeatures = control().allowedFeatures();
		return allowedFeatures.allowFa() || allowedFeatures.allowAccountOnDemand() ?
				AllocationDataHolder.findAccountByAllocId(accountName) :
				AllocationDataHolder.findAccountByName(accountName);
	}

	@Override
	public void update(final Object value) {
		final Object accountOrName = value instanceof AbstractOrderData ? ((AbstractOrderData) value).getAccount() : value;
		if (accountOrName instanceof Account) {
			setValue((Account) accountOrName);
		} else if (accountOrName != null && null == parseAndSetAccount(accountOrName.toString()) && control().allowedFeatures().allowAccountOnDemand()) {
			m_pendingAccountName = accountOrName.toString();
			if (m_allocListenerValueRestore != null) {
				// The existing listener is unsubscribed before subscribing again, so it registers
				// afresh for the new pending name.
				m_allocListenerValueRestore.unSubscribe();
				m_allocListenerValueRestore.subscribe();
			} else {
				m_allocListenerValueRestore = new AllocationDataGlobalModelsProfileListener("OrderParamItemAccount#update") {
					@Override
					public void notifyAllAllocationsReceived() {
						parseAndSetAccount(m_pendingAccountName);
					}
				};
				m_allocListenerValueRestore.subscribe();
			}
		}
		m_dataHolder.provider().showManualOrderTimeWarningDialog(getValue());
	}

	/**
	 * Sets both the item value and the spinner selection; when the name can't be resolved it
	 * returns null and leaves the current value unchanged.
	 */
	private Account parseAndSetAccount(String accountName) {
		final Account account = getObject(accountName);
		if (null != account) {
			setValue(account);
			spinnerEditor().setSelectedItem(account);
		}
		return account;
	}

	public String getString(Account value) {
		return null != value ? value.name() : "";
	}

	@Override
	public void orderRules(final OrderRulesResponse response) {
		super.orderRules(response);
		final List<String> allowedAccountIds = response != null ? response.allowedAllocationIds() : Collections.emptyList();
		final Control cnt = control();
		final AllocationDataHolder dataHolder = cnt.allocatDataHolder();
		if (dataHolder.showAccountChooser(PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, allowedAccountIds)) {
			postInit();
		} else if (cnt.allowedFeatures().allowAccountOnDemand()) {
			final Account acc = getValue();
			final boolean accountExist = acc != null && !Account.isSelectHint(acc);
			if (accountExist) {
				if (dataHolder.singleAccountWithoutSubAccWithSubAllocMarker()) {
					dataHolder.allocDataReqManager().request(SUB_ACCOUNTS, acc, m_subAllocationsListener);
				}
				if (!dataHolder.singleAccountHasSubModels()) {
					dataHolder.allocDataReqManager().request(SUB_MODELS, acc, m_subAllocationsListener);
				}
			}
		}
	}

	/**
	 * Counts delayed retries of ADJUST_VALUE; it is reset to 0 before each new adjustment chain.
	 */
	private int m_adjustCounter = 0;

	/**
	 * Passes notifyListener=true while fewer than five retries have run. Trace: the first call
	 * posts a retry, runs with counter 0 to 4 can post again, and the sixth delayed run gets false
	 * and applies the value even if the account is still missing.
	 */
	private final Runnable ADJUST_VALUE = new Runnable() {
		public void run() {
			adjustCurrentValue(m_adjustCounter < 5);
			m_adjustCounter++;
		}
	};

	/**
	 * Non-forced: an existing current value is kept as is and only checked when there is none.
	 */
	public void postInit() {
		postInit(false);
	}

	/**
	 * The start account is the current value, or the control's default account when there is none.
	 * In chooser mode the list is rebuilt from the rules, and the account is corrected only when
	 * force is set or there is no current value; a change is logged. Example: no current value,
	 * and the default A is outside the allowed list, so the corrected account is selected instead.
	 * In label mode the account is kept and the list is left untouched.
	 */
	public void postInit(boolean force) {
		final Account acc = getValue();
		final Account _account = null != acc ? acc : control().account();
		final OrderRulesResponse rules = orderRules();
		final Account account;
		if (!labelOrNot()) {
			setLabel(false);
			final List<Account> allowedAccounts = OrderSubscriptionLogic.generateAccountsList(rules);
			final Account corrected = acc != null && !force ? _account : OrderUtils.correctAccountOutOfRange(_account, rules, m_closePosition, m_closeSide, m_orderOrigin);
			if (!BaseUtils.equals(_account, corrected)) {
				S.warning(String.format("OrderParamItemAccount.postInit: ignoring default account %s since is out of range %s, selecting %s", _account, allowedAccounts, corrected));
			}
			account = corrected;
			setData(allowedAccounts);
		} else {
			setLabel(true);
			account = _account;
		}
		setValue(account);
		if (account != null) {
			spinnerEditor().setSelectedItem(account);
		}
	}

	/**
	 * Works only with a current account and account-on-demand. Pending retries are removed first
	 * so that at most one stays queued. Membership is checked by allocation id when the account
	 * has one, otherwise by equals. When the account is found, or retrying is off, chooser mode
	 * re-runs postInit(true) against the rules, while label mode swaps in the list's matching
	 * instance if one was found.
	 */
	private void adjustCurrentValue(boolean notifyListener) {
		final Account account = getValue();
		if (account != null && control().allowedFeatures().allowAccountOnDemand()) {
			final OrderRulesResponse response = orderRules();
			final List<String> allowedAccountIds = response != null ? response.allowedAllocationIds() : Collections.emptyList();
			m_handler.removeCallbacks(ADJUST_VALUE);
			final List<Account> accounts = OrderSubscriptionLogic.generateAccountsList(response);
			boolean contains;
			Account findAccount = null;
			if (account.allocationId() != null) {
				contains = false;
				for (Account acc : accounts) {
					// No break, so if several entries share the allocation id, the last match
					// becomes findAccount.
					if (account.allocationId().equals(acc.allocationId())) {
						contains = true;
						findAccount = acc;
					}
				}
			} else {
				contains = accounts.contains(account);
			}
			if (!contains && notifyListener) {
				m_handler.postDelayed(ADJUST_VALUE, 800);
			} else {
				if (!labelOrNot()) {
					postInit(true);
				} else {
					setValue(findAccount != null ? findAccount : account);
				}
			}
		}
	}

	@Override
	public void setValue(Account value) {
		final Account oldValue = getValue();
		super.setValue(value);
		if (!BaseUtils.equals(oldValue, value)) {
			acvProvider().notifyAccountChanged(value);
		}
		BaseUIUtil.visibleOrGone(m_accrContainer, showAccountChooser());
		m_dataHolder.showAccountDataIfNeeded();
	}

	@Override
	public void setData(List<Account> data) {
		// Notification is turned off only after clear, so addAll of many accounts doesn't notify
		// once per item; the explicit notifyDataSetChanged then refreshes the list once, and in
		// ArrayAdapter it turns auto-notify back on.
		applyData(data);
		final ArrayAdapter<Account> adapter = adapter();
		adapter.clear();
		adapter.setNotifyOnChange(false);
		adapter.addAll(data);
		adapter.notifyDataSetChanged();
	}

	@Override
	public Account getValue() {
		return currentValue();
	}

	@Override
	public void onSelected(Account oldValue, Account acc) {
		// User input is confirmed before the base class handles the selection; afterwards the
		// SELECT placeholder is dropped from the adapter so it can't be picked again.
		m_dataHolder.confirmUserInput();
		super.onSelected(oldValue, acc);

		adapter().remove(Account.SELECT);
		adapter().notifyDataSetChanged();

	}

	public void dismissDialog() {
		// Unsubscribes the sub-allocation runnable and both listeners; onResume re-subscribes only
		// m_allocListListener.
		super.dismissDialog();
		control().allocatDataHolder().allocDataReqManager().unSubscribe(m_subAllocationsListener);

		if (m_allocListListener != null) {
			m_allocListListener.unSubscribe();
		}

		if (m_allocListenerValueRestore != null) {
			m_allocListenerValueRestore.unSubscribe();
		}
	}

	@Override
	public boolean isSingleValueControl() {
		final boolean baseSingle = super.isSingleValueControl();

		if (!baseSingle) {
			//quick return
			return false;
		}

		final OrderRulesResponse response = orderRules();
		final List<String> allowedAccountIds = response != null ? response.allowedAllocationIds() : Collections.emptyList();
		final boolean show = control().allocatDataHolder().showAccountChooser(PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, allowedAccountIds);
		return !show;
	}

	/**
	 * Passed with each SUB_ACCOUNTS and SUB_MODELS request and unsubscribed in dismissDialog;
	 * toString gives it a fixed identifying name.
	 */
	private final Runnable m_subAllocationsListener = new Runnable() {
		@Override
		public void run() {
			postInit();
		}

		@Override
		public String toString() {
			return "OrderParamItemAccount.subAllocationsListener";
		}
	};

	@Override
	public ButtonBaseSpinner.DropDownAdapter createDropDownAdapter(
			Activity act,
			List<Account> alloc,
			ButtonBaseSpinner<Account> target) {
		final Control control = control();
		if (!control.hasPendingAccounts()) {
			return super.createDropDownAdapter(act, alloc, target);
		}
		return new OrderParamAccountAdapter(act, R.layout.order_entry_account_drop_down_item, R.id.custom_combo_text, data(), target);
	}

	static class OrderParamAccountAdapter extends ButtonBaseSpinner.DropDownAdapter {
		private final AccountChoicerAdapterHelper m_accAdapterHelper;

		public OrderParamAccountAdapter(Context context, int resource, int textViewResourceId, List<Account> objects, ButtonBaseSpinner target) {
			super(context, resource, textViewResourceId, objects, target);
			m_accAdapterHelper = new AccountChoicerAdapterHelper(context);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Rows are painted by the helper; paintSelection gets true for null or non-pending
			// accounts and false for pending ones.
			final View view = super.getView(position, convertView, parent);
			final Account account = (Account) getItem(position);
			m_accAdapterHelper.paintDropDownView(view, account);
			paintSelection(position, view, account == null || !account.isPending());
			return view;
		}
	}

	@Override
	public ButtonBaseSpinner createButtonSpinner(InlineDropDownController controller) {
		return new ButtonBaseSpinner<Account>(controller) {
			@Override
			public void onSpinnerSelected(Account oldValue, Account newValue) {
				onAccountSelected(newValue);
			}

			@Override
			public int calcWindowWidthText() {
				int w = super.calcWindowWidthText();
				if (control().hasPendingAccounts()) {
					String pending = L.getString(R.string.PENDING);
					w += textPaint().measureText(pending) * 0.8;
				}
				return w;
			}

			@Override
			public void showDropDownDialog(Activity activity, View container) {
				Bundle args = new Bundle();
				args.putBoolean(ExpandableAllocationDialog.SEND_ACCOUNT_CHANGE_REQUEST, false);
				args.putBoolean(ExpandableAllocationDialog.CHANGE_ACCOUNT, false);
				args.putString("expandable_allocation_display_mode", PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT.name());
				args.putBoolean(ExpandableAllocationDialog.RESPECT_PRIVACY_MODE, false);
				final IExpandableAllocationDialogCallback callback = new IExpandableAllocationDialogCallback() {
					@Override
					public void onAllocationSelected(Account acc) {
						// Only accounts that are already in the spinner's adapter are accepted;
						// any other choice is logged and ignored.
						if (acc == null || adapter().getPosition(acc) < 0) {
							S.err(String.format("OrderParamItemAccount: failed to select %s sine not found in spinner model ", acc));
							return;
						}
						onAccountSelected(acc);
					}

					@Override
					public List<String> allowedAllocationIds() {
						return OrderUtils.generateAllowedAllocationIds(orderRules());
					}

					@Override
					public void onDismissed() {
						//noop
					}

					@Override
					public boolean showWarningDialogOnDefAccChange() {
						// Taken from DefaultTradeAccountManager when it is present, otherwise from
						// the interface default; the same fallback applies to
						// defaultAccountForInstrument.
						return tradeAccountDataOpt()
								.map(DefaultTradeAccountManager.DefaultTradeAccountData::differentAccounts)
								.orElse(IExpandableAllocationDialogCallback.super.showWarningDialogOnDefAccChange());
					}

					@Override
					public Account defaultAccountForInstrument() {
						return tradeAccountDataOpt()
								.map(DefaultTradeAccountManager.DefaultTradeAccountData::account)
								.orElse(IExpandableAllocationDialogCallback.super.defaultAccountForInstrument());
					}

					private Optional<DefaultTradeAccountManager.DefaultTradeAccountData> tradeAccountDataOpt() {
						return DefaultTradeAccountManager.instance()
								.map(p -> p.getDefaultAccountData(Optional.ofNullable(m_dataHolder.provider().orderRules())));
					}
				};
				AppCompatBaseDialog expandableAllocationDialog;
				// The preferred-account feature selects the dialog that also supports starring a
				// default account.
				if (AllowedFeatures.allowPreferredAccount()) {
					expandableAllocationDialog = new DefaultAccountAllocationDialog(activity, args, callback);
				} else {
					expandableAllocationDialog = new OeAllocationDialog(activity, args, callback);
				}
				// Registered as the displaying dialog before it is shown.
				setDisplayingDialog(expandableAllocationDialog);
				expandableAllocationDialog.show();
			}

			private void onAccountSelected(final Account newAcc) {
				// The old value is read before setValue so that onSelected receives the real
				// previous account.
				final Account oldValue = getValue();
				spinnerEditor().setSelectedItem(newAcc);
				setValue(newAcc);
				onSelected(oldValue, newAcc);
				S.log("OrderParamItemAccount.onAccountSelected " + newAcc);
			}

			@Override
			public CompositeTouchDelegate configureCompositeDelegateIfNeeded() {
				// No need to configure touch delegate here since we need to handle clicks on whole container in order entry
				return null;
			}
		};
	}

	@Override
	public void init() {
		super.init();
		inlineControl().registerForClick(container());
	}

	@Override
	public void applyEditorAndLabelVisibility(boolean isLabelOnly) {
		super.applyEditorAndLabelVisibility(isLabelOnly);
		// In label-only mode the container is disabled and ignores clicks.
		container().setEnabled(!isLabelOnly);
	}

	/**
	 * Re-validation runs only under account-on-demand; otherwise the flag takes effect the next
	 * time labelOrNot is called, for example in postInit.
	 */
	public void globalLabelMode(boolean globalLabelMode) {
		m_globalLabelMode = globalLabelMode;
		m_adjustCounter = 0;
		adjustCurrentValue(true);
	}

	/**
	 * Label mode applies when the global flag is set, the chooser would be hidden for the allowed
	 * ids, or inEditMode() is true; null rules count as an empty id list.
	 */
	private boolean labelOrNot() {
		final OrderRulesResponse response = orderRules();
		final List<String> allowedAccountIds = response != null ? response.allowedAllocationIds() : Collections.emptyList();
		return m_globalLabelMode
				|| !control().allocatDataHolder().showAccountChooser(PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, allowedAccountIds)
				|| inEditMode();
	}

	/**
	 * Unlike labelOrNot, null rules give false right away without asking the data holder.
	 */
	private boolean showAccountChooser() {
		final OrderRulesResponse rules = orderRules();
		if (rules == null) {
			return false;
		}
		final List<String> allowedAccountIds = rules.allowedAllocationIds();
		return control().allocatDataHolder().showAccountChooser(PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT, allowedAccountIds);
	}

	static Control control() {
		return Control.instance();
	}

	private class OeAllocationDialog extends ExpandableAllocationDialog {
		public OeAllocationDialog(final Context context, final Bundle args, final IExpandableAllocationDialogCallback callback) {
			super(context, args, callback);
		}

		@Override
		public void processSelection(final Account acc) {
			dismiss();
		}

		@Override
		public Account selectedAccount() {
			return getValue();
		}
	}

	private class DefaultAccountAllocationDialog extends OeAllocationDialog {
		private final TextView m_defaultAccountValueText;
		private final ViewGroup m_defAccContainer;
		private final ViewGroup m_defAccEditHeaderContainer;
		/**
		 * SELECT_ACCOUNT is the normal picking mode; SET_DEFAULT_ACCOUNT lets the user star an
		 * account as the default.
		 */
		private AccountOperationMode m_accountOperationMode = SELECT_ACCOUNT;
		/**
		 * The last default confirmed by the manager or set at construction; on exit from edit mode
		 * it decides whether a save request is sent.
		 */
		private Account m_lastSavedAccount;

		private DefaultAccountAllocationDialog(
				Context context,
				Bundle args,
				IExpandableAllocationDialogCallback callback) {
			super(context, args, callback);

			// Each view may be null when the content view or id is missing, so every listener and
			// update is guarded. The default-account row enters edit mode, back keeps the starred
			// choice, and reset clears it.
			View cv = contentView();
			m_defAccContainer = cv != null ? cv.findViewById(R.id.default_account_container) : null;
			if (m_defAccContainer != null) {
				m_defAccContainer.setOnClickListener(v -> switchMode(SET_DEFAULT_ACCOUNT));
			}
			m_defAccEditHeaderContainer = cv != null ? cv.findViewById(R.id.default_account_edit_header_container) : null;
			m_defaultAccountValueText = cv != null ? cv.findViewById(R.id.default_account_value) : null;
			setDefaultAccount(callback.defaultAccountForInstrument());

			View backButton = cv != null ? cv.findViewById(R.id.back_button) : null;
			if (backButton != null) {
				backButton.setOnClickListener(v -> saveSelectionOnExitFromEditMode(true));
			}
			View removeDefAccount = cv != null ? cv.findViewById(R.id.reset_default_acc) : null;
			if (removeDefAccount != null) {
				removeDefAccount.setOnClickListener(v -> saveSelectionOnExitFromEditMode(false));
			}

			updateUI();
		}

		private void setDefaultAccount(Account account) {
			// m_lastSavedAccount is always updated, but the adapter and label change only when the
			// adapter exists; a null account is shown as NONE.
			m_lastSavedAccount = account;
			DefaultAccountSupportAdapter supportAdapter = (DefaultAccountSupportAdapter) allocationListAdapter();
			if (supportAdapter != null) {
				supportAdapter.defaultAccount(account);

				if (m_defaultAccountValueText != null) {
					m_defaultAccountValueText.setText(account != null ? account.displayName() : L.getString(R.string.NONE));
				}
			}
		}

		private void setLoadingIntoIU() {
			if (m_defaultAccountValueText != null) {
				m_defaultAccountValueText.setText(R.string.LOADING);
			}
		}

		/**
		 * Always returns to select mode first. The new default is the starred account when changes
		 * are accepted, or null on reset. Example: saved A, user stars B, back gives B, which
		 * differs from A, so LOADING is shown and the manager is asked to save B; done then
		 * applies the result. Reset with A saved requests null.
		 */
		private void saveSelectionOnExitFromEditMode(boolean acceptChanges) {
			switchMode(SELECT_ACCOUNT);
			DefaultAccountAllocationDialog.DefaultAccountSupportAdapter supportAdapter = (DefaultAccountAllocationDialog.DefaultAccountSupportAdapter) allocationListAdapter();
			if (supportAdapter != null) {
				Account account = supportAdapter.defaultAccount();
				Account newDefaultAccount = acceptChanges ? account : null;
				if (!BaseUtils.equals(newDefaultAccount, account)) {
					supportAdapter.defaultAccount(newDefaultAccount);
				}
				if (!BaseUtils.equals(newDefaultAccount, m_lastSavedAccount)) {
					setLoadingIntoIU();
					DefaultTradeAccountManager.instance().ifPresent(p -> p.setDefaultAccount(Optional.ofNullable(newDefaultAccount), Optional.of(m_setAccountCallBack)));
				}
			}
		}

		/**
		 * done expects an Optional of Account and applies it as the saved default; fail only
		 * clears the label text, leaving m_lastSavedAccount and the starred state as they were.
		 */
		private final ICallback m_setAccountCallBack = new ICallback() {
			@Override
			public void done(Object accObj) {
				Optional<Account> acc = (Optional<Account>) accObj;
				setDefaultAccount(acc.orElse(null));
			}

			@Override
			public void fail(String reason) {
				if (m_defaultAccountValueText != null) {
					m_defaultAccountValueText.setText("");
				}
				S.err("DefaultAccountAllocationDialog.m_defaultAccountProcessor.fail: " + reason);
			}
		};

		/**
		 * The default-account row is shown only in select mode and the edit header only in edit
		 * mode.
		 */
		private void updateUI() {
			BaseUIUtil.visibleOrGone(m_defAccContainer, m_accountOperationMode == SELECT_ACCOUNT);
			BaseUIUtil.visibleOrGone(m_defAccEditHeaderContainer, m_accountOperationMode == SET_DEFAULT_ACCOUNT);
		}

		/**
		 * Does nothing when the mode is unchanged; otherwise the views and the adapter's data set
		 * switch together.
		 */
		private void switchMode(AccountOperationMode newAccountOperationMode) {
			if (m_accountOperationMode != newAccountOperationMode) {
				m_accountOperationMode = newAccountOperationMode;
				updateUI();
				DefaultAccountSupportAdapter defaultAccountSupportAdapter = (DefaultAccountSupportAdapter) allocationListAdapter();
				if (defaultAccountSupportAdapter != null) {
					defaultAccountSupportAdapter.switchMode(m_accountOperationMode);
				} else {
					S.err("DefaultAccountAllocationDialog.switchMode can't switch mode of adapter to: " + m_accountOperationMode + " Adapter was not found");
				}
			}
		}

		@Override
		public DefaultAccountSupportAdapter createAdapter(List data,
														  Account selectedAcc,
														  IExpandableAllocationDialogCallback callback,
														  Runnable autoCollapser,
														  boolean showAccountIds) {
			return new DefaultAccountSupportAdapter(
					data,
					selectedAcc,
					autoCollapser,
					callback.allowedAllocationIds(),
					showAccountIds,
					callback.showWarningDialogOnDefAccChange());
		}

		@Override
		public void cancel() {
			if (m_accountOperationMode == SELECT_ACCOUNT) {
				super.cancel();
			} else {
				saveSelectionOnExitFromEditMode(true);
			}
		}

		public AccountOperationMode accountOperationMode() {
			return m_accountOperationMode;
		}

		private class DefaultAccountSupportAdapter extends ExpandableAllocationListAdapter {

			/**
			 * Select mode shows the full copied list; set-default mode shows only items whose
			 * allocation type is not MODEL.
			 */
			private final Map<AccountOperationMode, List<ExpandableAllocationItem>> m_modesDataSets;
			private final List<ExpandableAllocationItem> m_fullDataSet;
			/**
			 * The starred account inside the adapter; it can differ from the saved default until
			 * edit mode is left.
			 */
			private Account m_defaultAccount;
			/**
			 * Cleared after the user confirms the override once, so the warning appears at most
			 * once per adapter.
			 */
			private boolean m_showWarning;

			public void defaultAccount(Account defaultAccount) {
				// Rows are refreshed only when the default actually changes.
				if (!BaseUtils.equals(defaultAccount, m_defaultAccount)) {
					m_defaultAccount = defaultAccount;
					updateListItems();
				}
			}

			void updateListItems() {
				// Each position is notified on its own, so every visible row rebinds and redraws
				// its star.
				IntStream.range(0, getItemCount()).forEach(this::notifyItemChanged);
			}

			public DefaultAccountSupportAdapter(List<ExpandableAllocationItem> data,
												Account selected,
												Runnable autoCollapser,
												List<String> allowedAccountIds,
												boolean showAccountIds,
												boolean showWarning) {
				super(data, selected, autoCollapser, allowedAccountIds, showAccountIds);
				m_fullDataSet = new ArrayList<>(data);

				Map<AccountOperationMode, List<ExpandableAllocationItem>> modesDataSets = new HashMap<>(AccountOperationMode.values().length);
				modesDataSets.put(SELECT_ACCOUNT, m_fullDataSet);
				List<ExpandableAllocationItem> accOnlyList = m_fullDataSet.stream()
						.filter(p-> p.allocHolder().type() != AllocationDetailsHolder.AllocationType.MODEL)
						.collect(Collectors.toList());
				modesDataSets.put(SET_DEFAULT_ACCOUNT, accOnlyList);
				m_modesDataSets = Collections.unmodifiableMap(modesDataSets);

				m_showWarning = showWarning;
			}

			@Override
			public ExpandableAllocationListAdapter.ChildViewHolder createChildViewHolder(View view) {
				return new StarChildViewHolder(view);
			}

			void switchMode(AccountOperationMode accountOperationMode) {
				// A mode with no entry in the map falls back to the full data set.
				List<ExpandableAllocationItem> data = m_modesDataSets.get(accountOperationMode);
				data = data != null ? data : m_fullDataSet;
				updateDataSet(data);
			}

			Account defaultAccount() {
				return m_defaultAccount;
			}

			boolean showWarning() {
				return m_showWarning;
			}

			private class StarChildViewHolder extends ChildViewHolder {

				private final ImageView m_starView;
				private final ImageView m_chooserStarView;

				public StarChildViewHolder(View view) {
					super(view);
					m_starView = view.findViewById(R.id.account_star);
					m_chooserStarView = view.findViewById(R.id.chooser_account_star);
				}

				@Override
				public void update(ExpandableAllocationChildItem item, boolean select) {
					boolean selectMode = accountOperationMode() == SELECT_ACCOUNT;
					super.update(item, selectMode && select);
					Account account = item.account();
					if (m_starView != null) {
						m_starView.setVisibility(selectMode && BaseUtils.equals(account, defaultAccount()) ? View.VISIBLE : View.INVISIBLE);
					}
					if (m_chooserStarView != null) {
						m_chooserStarView.setVisibility(selectMode ? View.GONE : View.VISIBLE);
						m_chooserStarView.setImageResource(!selectMode && BaseUtils.equals(m_defaultAccount, account) ? R.drawable.ic_star_filled : R.drawable.ic_star_outlined);
					}
				}

				@Override
				public void onRowClick(View root, ExpandableAllocationChildItem item) {
					if (accountOperationMode() == SELECT_ACCOUNT) {
						super.onRowClick(root, item);
					} else {
						if (showWarning()) {
							new AlertDialog.Builder(root.getContext())
									.setTitle(R.string.DEFAULT_ACCOUNT_SET_WARNING_TITLE)
									.setMessage(R.string.DEFAULT_ACCOUNT_SET_WARNING)
									.setPositiveButton(R.string.DEFAULT_ACCOUNT_OVERRIDE_PRESETS, (di, i) -> {
										setStar(item);
										m_showWarning = false;
									})
									.setNegativeButton(R.string.CANCEL, (di, i) -> {
									})
									.create()
									.show();
						} else {
							setStar(item);
						}
					}
				}

				private void setStar(ExpandableAllocationChildItem item) {
					// Toggles the star: clicking the starred account clears it, and clicking any
					// other account moves it there. Example: with A starred, clicking A gives null
					// and clicking B gives B. Only adapter state changes; it is saved when edit
					// mode is left.
					Account acc = item.account();
					if (m_defaultAccount == null) {
						m_defaultAccount = acc;
					} else {
						m_defaultAccount = BaseUtils.equals(acc, m_defaultAccount) ? null : acc;
					}
					updateListItems();
				}
			}
		}
	}
}
