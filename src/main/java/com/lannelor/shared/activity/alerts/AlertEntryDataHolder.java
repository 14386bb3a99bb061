/*
 * Keeps the alert entry form's parameter items as an ordered list, which is this holder itself. It
 * fills the items from an AlertInfo and reads them back into a new one. Construction creates the
 * items, applies defaults in postInit and then adds them in a fixed order; getAlertFlags and
 * restore depend on that order because they save and reapply changed-by-user flags by index. A
 * shared change callback marks items as user-changed unless m_muteChangedByUser is set, queues a
 * visibility check on the scroll view's handler and asks the provider to recheck its buttons. An
 * account-list listener registered in the constructor resyncs the account item on the UI thread,
 * and destroy removes it.
 */
package com.lannelor.shared.activity.alerts;

import account.Account;
import account.AccountsListListener;
import account.AllocationDataHolder;

import alerts.AlertInfo;
import alerts.ConditionType;

import amc.util.TwsColor;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lannelor.shared.R;
import com.lannelor.shared.activity.orders.AOrderParamItem;
import com.lannelor.shared.activity.orders.AccountOrderParamItem;
import com.lannelor.shared.activity.orders.IBaseEditProvider;
import com.lannelor.shared.activity.orders.OrderParamItemLabel;
import com.lannelor.shared.activity.orders.OrderParameterSwitch;
import com.lannelor.shared.app.BaseTwsPlatform;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.util.BaseUIUtil;
import com.connection.util.BaseUtils;

import control.Control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import orders.TimeInForceToken;

import utils.S;

/**
 * Holds the parameter items of the alert entry form and converts them to and from AlertInfo objects.
 */
public abstract class AlertEntryDataHolder extends ArrayList
{
	public final Activity m_activity;
	public final IAlertEditProvider m_provider;
	/**
	 * Scroll view of the whole form: its handler queues visibility checks and the delayed scroll,
	 * and setVisible toggles it.
	 */
	public final ScrollView m_root;
	//order form items
	public AlertParamItemEditText m_name;
	public AccountOrderParamItem m_account;
	public OrderParamItemLabel m_statusBar;
	public AlertParamItemConditionsList m_conditionList;
	public AlertNewConditionParamItem m_newCondition;
	public AOrderParamItem m_outsideRth;
	public AOrderParamItem m_expires;
	public AlertDateTimeParamItem m_expiry;
	public AOrderParamItem m_repeatable;

	/**
	 * Set only by setAlertEditMode; while true, syncAccountParam shows the account as a fixed
	 * label instead of offering the chooser.
	 */
	public boolean m_alertEditingMode;


	/**
	 * While true, the callback still invalidates changed items but leaves their changed-by-user
	 * flag as it is; updateFormAlertInfo sets it for the length of its fill loop.
	 */
	public boolean m_muteChangedByUser;   // Use for mute callbacks when setting AOrderParamItem values.


	/**
	 * Given to every item built with m_callback, so one change runs these steps in order: mark and
	 * redraw the item, then default name and email dialog for the condition list, then the
	 * visibility recheck, then the extras for Expires, then the provider's button check.
	 */
	public final AOrderParamItem.OrderChangeCallback m_callback = new AOrderParamItem.OrderChangeCallback()
	{
		@Override
		public void onValueChanged(Object paramItem, Object oldValue)
		{
			if (paramItem instanceof AOrderParamItem)
			{
				AOrderParamItem item = (AOrderParamItem) paramItem;
				// Other items are marked only on their first change, but the condition list takes
				// this branch on every change.
				if (!item.changedByUser() || paramItem instanceof AlertParamItemConditionsList)
				{
					if (!m_muteChangedByUser)
						item.changedByUser(true);
					item.invalidate();
				}
			}
			if (paramItem == m_conditionList)
			{
				// For the condition list, oldValue is cast to Integer and passed on as the
				// condition count before the change; an empty, editable name takes the first
				// condition's name.
				if (BaseUtils.isNull(m_name.getValue()) && !m_name.isLabel())
					m_name.setValue(getDefaultAlertName());
				showAlertEmailDlgIfNeeded((Integer) oldValue);
			}

			//on/off switch
			if (paramItem == m_expires || paramItem == m_conditionList)
				checkVisibility();

			if (paramItem == m_expires)
			{
				//specific behaviour for expires
				if ((Boolean) m_expires.getValue() && m_expires.changedByUser())
				{
					// scroll down after a short delay
					final Handler h = m_root.getHandler();
					final Runnable runnable = new Runnable()
					{
						@Override
						public void run()
						{
							m_root.smoothScrollTo(0, 10000);
						}
					};
					// View.getHandler is null while the view is detached, so the scroll then runs
					// at once instead of after one second.
					if (h != null)
						h.postDelayed(runnable, 1000);
					else
						runnable.run();
				}

				if (m_expires.changedByUser())
				{
					// A user change to Expires marks the expiry date as user-changed as well, so
					// updateFormAlertInfo will not overwrite it with the alert's value.
					m_expiry.changedByUser(true);
					m_expiry.invalidate();
				}
			}

			m_provider.checkButtons();
		}
	};

	/**
	 * Does nothing here; the callback passes the condition count from before the change, so
	 * overriding subclasses can compare it with the current count.
	 */
	public void showAlertEmailDlgIfNeeded(Integer oldConditionsCount)
	{
	}

	/**
	 * Delayed visibility checker, run on the next message loop.
	 */
	public final Runnable m_visibilityChecker = new Runnable()
	{
		@Override
		public void run()
		{
			for (final AOrderParamItem item : (Iterable<AOrderParamItem>) AlertEntryDataHolder.this)
				item.checkVisibility();
			m_root.invalidate();
		}
	};

	public final AccountsListListener m_accountsListListener = new AccountsListListener()
	{
		@Override
		public void onAccountListChanged()
		{
			// The resync changes views, so it is posted to the UI thread instead of running in the
			// listener's own call.
			BaseTwsPlatform.invokeInUIThread(new Runnable()
			{
				@Override
				public void run()
				{
					syncAccountParam();
				}
			});
		}
	};

	/**
	 * m_activity and m_root are assigned before init because item creation uses the activity; the
	 * account listener added last must be released with destroy.
	 */
	public AlertEntryDataHolder(IAlertEditProvider provider)
	{
		m_provider = provider;
		m_activity = m_provider.getActivity();
		m_root = (ScrollView) m_provider.findViewById(R.id.ae_scroll);
		init(provider);
		Control.instance().addAccountListener(m_accountsListListener);
	}

	public void setAccount(Account account)
	{
		m_account.setValue(account);
	}

	public void init(IAlertEditProvider provider)
	{
		// Items must exist before postInit sets defaults and syncs the account, and only then does
		// addParamItems fix their list indices.
		createParamItems(provider, m_activity);
		postInit();
		addParamItems();
		conditionSectionHeader().setText(L.getString(R.string.CONDITIONS));
		settingsSectionHeader().setText(L.getString(R.string.SETTINGS));
	}


	public abstract TextView conditionSectionHeader();

	public abstract TextView settingsSectionHeader();




	/**
	 * The name and new-condition items come from abstract factories; the expiry item overrides
	 * checkVisibility so that it switches between a date editor and a label.
	 */
	public void createParamItems(IAlertEditProvider provider, Activity activity)
	{
		//in order(!) of loading data
		m_name = createNameItem(provider);

		m_account = AccountOrderParamItem.createAccountOrderParamItemForEditAlertScreen(activity, new ArrayList(),
			(LinearLayout) provider.findViewById(R.id.acc_holder));

		m_statusBar = new OrderParamItemLabel(activity, provider.findViewById(R.id.status_value), R.id.status_value)
		{
			@Override
			public void update(Object value)
			{
				AlertInfo alertInfo = (AlertInfo) value;
				// Colours are applied only when present; the text goes by priority: Cancelled or
				// PendingCancel first, then triggered, then active or inactive, and it stays
				// unchanged when active is null.
				if (alertInfo.fgColor() != null)
					label().setTextColor(TwsColor.parseColor(alertInfo.fgColor()));
				if (alertInfo.bgColor() != null)
					label().setBackgroundColor(TwsColor.parseColor(alertInfo.bgColor()));
				if (alertInfo.status() != null && (alertInfo.status().equals("Cancelled") ||
					alertInfo.status().equals("PendingCancel")))
					label().setText(L.getString(R.string.CANCELED));
				else if (alertInfo.isTriggered())
					label().setText(L.getString(R.string.TRIGGERED));
				else if (alertInfo.active() != null)
					label().setText(L.getString(alertInfo.active() ? R.string.ACTIVE : R.string.INACTIVE));
			}
		};

		m_conditionList = createConditionsList(activity);

		m_newCondition = newCondition(provider);

		m_outsideRth = createOutsideRth(provider);
		m_repeatable = createRepeatable(provider);
		m_expires = createExpires(provider);

		m_expiry = new AlertDateTimeParamItem(activity, provider.findViewById(R.id.expiry_holder),
			R.id.button_expiry_date, R.id.button_expiry_time, R.id.expiry_value, m_callback)
		{
			@Override
			public void checkVisibility()
			{
				AlertEntryDataHolder.this.checkExpiryVisibility();
			}
		};
	}

	/**
	 * Can be overriden in subclasses to create some other kind of parameter item.
	 */
	public AlertParamItemConditionsList createConditionsList(Activity activity)
	{
		return new AlertParamItemConditionsList(activity, new ArrayList(),
			activity.findViewById(R.id.condition_holder), R.id.condition_holder, m_callback, this);
	}

	public void checkExpiryVisibility()
	{
		// The unboxing needs m_expires to hold a Boolean; postInit sets it to false.
		final boolean neverExpires = !(Boolean) m_expires.getValue();
		// With Expires off, the expiry item becomes a label showing the 'does not expire' text;
		// with it on, setLabel(false) turns it back.
		m_expiry.setLabel(neverExpires);
		if (neverExpires)
			m_expiry.setLabelValueStr(L.getString(R.string.DOES_NOT_EXPIRE));
	}

	public AOrderParamItem createExpires(IAlertEditProvider provider)
	{
		// The last argument is false, so this switch hides its separator row, unlike Outside RTH
		// and Repeatable.
		return new AlertSwitch(R.string.EXPIRES, provider, R.id.expires_holder, false)
		{
			@Override
			public void update(Object value)
			{
				applyExpires((AlertInfo) value, this);
			}
		};
	}

	/**
	 * Expires is on exactly when the alert's tif key equals GTD's key; getAlertInfo maps it back,
	 * to GTD when on and GTC when off.
	 */
	public void applyExpires(AlertInfo alert, AOrderParamItem item)
	{
		item.setValue(alert.tif().equals(TimeInForceToken.GTD.key()));
	}



	public AOrderParamItem createRepeatable(IAlertEditProvider provider)
	{
		return new AlertSwitch(R.string.REPEATABLE, provider, R.id.repeatable_holder, true)
		{
			@Override
			public void update(Object value)
			{
				applyRepeatable((AlertInfo) value, this);
			}

			@Override
			public void checkVisibility()
			{
				// Shown only while the condition list allows repeating; getAlertInfo sends
				// repeatable false whenever this switch is hidden.
				setContainerVisible(m_conditionList.allowRepeatable());
			}
		};
	}

	public void applyRepeatable(AlertInfo alert, AOrderParamItem item)
	{
		item.setValue(alert.repeatable());
	}


	public AOrderParamItem createOutsideRth(IAlertEditProvider provider)
	{
		return new AlertSwitch(R.string.OUTSIDE_RTH, provider, R.id.orth_holder, true)
		{
			@Override
			public void update(Object value)
			{
				applyOutsideRTH((AlertInfo) value, this);
			}
		};
	}

	public static void applyOutsideRTH(AlertInfo alert, AOrderParamItem item)
	{
		item.setValue(alert.outsideRTH());
	}

	/**
	 * Picks the account shown: the item's current one, or the control's account when none or a
	 * select hint is set. With the chooser offered outside edit mode, the allowed accounts replace
	 * the item's data. An account missing from them is first matched by display name and otherwise
	 * replaced by the first allowed one, with a log line. For example, account X with allowed [A,
	 * B] and no name match becomes A.
	 */
	public final void syncAccountParam()
	{
		Account account = (Account) m_account.getValue();
		if (account == null || Account.isSelectHint(account))
			account = Control.instance().account();
		if (Control.instance().showAccountChooser() && !m_alertEditingMode)
		{
			m_account.setLabel(false);
			List accounts = AllocationDataHolder.generateAccountList(20L);
			m_account.setData(new ArrayList(accounts));
			// the selected account may be another instance with the same display name
			if (!S.isNull(accounts) && !accounts.contains(account) && account != null)
			{
				for (Object candidate : accounts)
				{
					Account other = (Account) candidate;
					if (BaseUtils.equals(other.displayName(), account.displayName()))
					{
						account = other;
						break;
					}
				}
			}
			// Also runs when the name match found nothing; it is skipped whenever
			// S.isNull(accounts) holds, and the account is then kept.
			if (!S.isNull(accounts) && !accounts.contains(account))
			{
				Account notAllowed = account;
				account = (Account) accounts.get(0);
				S.log(String.format("AlertEntryDataHolder: selected account '%s' isn't allowed for Alerts, using '%s' as selected.",
					notAllowed, account), true);
			}
		}
		else
			m_account.setLabel(true);
		// Without the chooser, or in edit mode, the account is shown as a fixed label.
		m_account.setValue(account);
	}

	public void postInit()
	{
		// Defaults for a new alert: account synced and hidden for free users, status bar hidden,
		// all switches off, the add button shown instead of And and Or.
		syncAccountParam();
		m_account.setContainerVisible(!SharedFactory.getClient().isFreeUser());
		m_newCondition.setData(new ArrayList(Arrays.asList(ConditionType.getAllSupportedTypes())));
		m_newCondition.firstCondition(true);
		m_statusBar.setContainerVisible(false);
		m_expires.setValue(false);
		m_outsideRth.setValue(false);
		m_repeatable.setValue(false);
		// Calendar.getInstance is the current moment, so the default expiry is the same clock time
		// one day later.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		m_expiry.setValue(tomorrow);
	}

	public void addParamItems()
	{
		//in order(!!!) of loading data
		add(m_name);
		add(m_account);
		add(m_statusBar);
		add(m_conditionList);
		add(m_newCondition);
		add(m_outsideRth);
		add(m_repeatable);
		add(m_expires);
		add(m_expiry);
	}


	/*
	 * methods for obtaining/managing data
	 */
	public void addCondition(ConditionInfoParcelableWrapper condition, String previousRowLogicBind)
	{
		m_conditionList.addRow(condition, previousRowLogicBind);
	}

	public void changeCondition(int index, ConditionInfoParcelableWrapper newCondition)
	{
		m_conditionList.changeRow(index, newCondition);
	}

	/**
	 * @param alertInfo alert whose values fill the form.
	 */
	public void updateFormAlertInfo(AlertInfo alertInfo)
	{
		if (alertInfo != null)
		{
			m_muteChangedByUser = true;
			for (AOrderParamItem item : (Iterable<AOrderParamItem>) this)
			{
				if (!item.changedByUser() || item == m_conditionList)
					item.update(alertInfo);
			}
			m_muteChangedByUser = false;
		}
		setVisible(true);
	}


	/**
	 * @return fields of form represented as AlertInfo object.
	 */
	public AlertInfo getAlertInfo()
	{
		AlertInfo alertInfo = new AlertInfo();

		// data from paramItems
		alertInfo.account(m_account.getStringValue());
		alertInfo.conditions(m_conditionList.conditions());
		String email = getEmail();
		alertInfo.email(email);
		alertInfo.sendmessage(BaseUtils.isNotNull(email));
		alertInfo.expire(m_expiry.getStringValue());
		String message = getMessage();
		alertInfo.message(BaseUtils.isNull(message) ? "$MESSAGE$" : message);
		alertInfo.name(m_name.getStringValue());
		alertInfo.outsideRTH((Boolean) m_outsideRth.getValue());
		alertInfo.repeatable(Boolean.valueOf(m_repeatable.isVisible() && (Boolean) m_repeatable.getValue()));
		alertInfo.tif((((Boolean) m_expires.getValue()) ? TimeInForceToken.GTD : TimeInForceToken.GTC).key());
		alertInfo.showPopup(false);   // If this needs to be true then we need to add field in form
		alertInfo.playAudio("");      // If this needs to be set then we need to add field in form
		alertInfo.nonEditable(false);

		return alertInfo;
	}

	/**
	 * One flag per list position, in addParamItems order; restore reads them back by the same
	 * index.
	 */
	public boolean[] getAlertFlags()
	{
		boolean[] flags = new boolean[size()];
		for (int i = 0; i < size(); i++)
		{
			final AOrderParamItem item = (AOrderParamItem) get(i);
			flags[i] = item.changedByUser();
		}
		return flags;
	}

	public List getConditionFlags()
	{
		return m_conditionList.changedConditions();
	}


	/**
	 * A row can be removed in alert edit (condition removal).
	 * @param index of removed row in a table
	 */
	public void removeCondition(int index)
	{
		m_conditionList.removeCondition(index);
	}

	/**
	 * Some order param items become available or not, depending on alert's content, so we need to check
	 * their visibility and other state-related things.
	 */
	public void checkStates()
	{
		// The add button shows only while the list has no conditions; otherwise And and Or are
		// shown.
		m_newCondition.firstCondition(m_conditionList.conditionsCount() == 0);
		checkVisibility();
	}

	public abstract AlertNewConditionParamItem newCondition(IAlertEditProvider provider);


	/**
	 * For an existing alert: every item enters edit mode, and name, account, outside RTH and
	 * repeatable become labels. The status bar appears and the new-condition buttons are hidden,
	 * while Expires and the expiry stay as they were.
	 */
	public void setAlertEditMode()
	{
		m_alertEditingMode = true;
		for (AOrderParamItem item : (Iterable<AOrderParamItem>) this)
			item.inEditMode(true);
		m_name.setLabel(true);
		m_account.setLabel(true);
		m_statusBar.setContainerVisible(true);
		m_newCondition.setContainerVisible(false);
		m_outsideRth.setLabel(true);
		m_repeatable.setLabel(true);
	}

	/**
	 * Dismisses the expiry picker dialog if the item exists and unregisters the account listener
	 * added in the constructor.
	 */
	public void destroy()
	{
		if (m_expiry != null)
			m_expiry.dismissDialog();
		Control.instance().removeAccountListener(m_accountsListListener);
	}

	/**
	 * Checks the items' visibility on the next message loop of the root view, or at once if it has no handler.
	 */
	public void checkVisibility()
	{
		final Handler h = m_root.getHandler();
		if (h != null)
			h.post(m_visibilityChecker);
		else
			m_visibilityChecker.run();
	}


	/**
	 * Each condition is added with its own stored logic bind as previousRowLogicBind, and the last
	 * one's bind is cleared after being read. For example, [c1 'a', c2 'o'] adds c1 with 'a' and
	 * c2 with 'o', then c2 keeps "". A present expiry switches Expires on and is parsed by
	 * m_expiry.getObject; otherwise Expires is off and the default expiry stays.
	 */
	public void restoreFromParcelable(AlertParamsParcelable alertParamsParcelable)
	{
		m_name.setValue(alertParamsParcelable.name());
		List conditions = alertParamsParcelable.conditions();
		for (int i = 0; i < conditions.size(); i++)
		{
			final ConditionInfoParcelableWrapper condWrapper = (ConditionInfoParcelableWrapper) conditions.get(i);
			final String prevLogicBind = condWrapper.conditionInfo().logicBind();
			if (i == conditions.size() - 1)
				condWrapper.conditionInfo().logicBind("");
			m_conditionList.addRow(condWrapper, prevLogicBind);
		}
		m_outsideRth.setValue(alertParamsParcelable.outsideRth());
		if (alertParamsParcelable.expiry() != null)
		{
			m_expires.setValue(true);
			m_expiry.setValue(m_expiry.getObject(alertParamsParcelable.expiry()));
		} else
			m_expires.setValue(false);
		m_repeatable.setValue(alertParamsParcelable.repeatable());
	}

	public void restore(IAlertEditorSubscription alertEditSubscr)
	{
		// The saved alert is filled in first, while the flags are still those of the current
		// items. The saved per-item flags are then applied by index and need at least size()
		// entries. The saved data is cleared at the end, so it is applied only once.
		updateFormAlertInfo(alertEditSubscr.savedInstance());
		boolean[] changedFlags = alertEditSubscr.alertChangedFlags();
		if (changedFlags != null)
		{
			for (int i = 0; i < size(); i++)
			{
				AOrderParamItem item = (AOrderParamItem) get(i);
				item.changedByUser(changedFlags[i]);
				item.invalidate();
			}
		}
		List condChangedFlags = alertEditSubscr.conditionChangedFlags();
		if (condChangedFlags != null)
		{
			m_conditionList.changedConditions(condChangedFlags);
			m_conditionList.invalidate();
		}
		alertEditSubscr.clearSavedData();
	}

	public void resetChangedByUser()
	{
		for (AOrderParamItem item : (Iterable<AOrderParamItem>) this)
		{
			item.changedByUser(false);
			item.invalidate();
		}
	}

	/**
	 * Items become labels and their user flags are cleared before the refill, so every item takes
	 * the alert's values.
	 */
	public void setAlertDone(AlertInfo alert)
	{
		for (AOrderParamItem item : (Iterable<AOrderParamItem>) this)
			item.setLabel(true);
		resetChangedByUser();
		updateFormAlertInfo(alert);
	}


	/**
	 * @return root ScrollView of this form
	 */
	public View root()
	{
		return m_root;
	}

	public void setVisible(boolean b)
	{
		m_root.setVisibility(b ? View.VISIBLE : View.GONE);
	}

	public boolean isChangedByUser()
	{
		for (AOrderParamItem item : (Iterable<AOrderParamItem>) this)
			if (item.changedByUser())
				return true;
		return false;
	}


	public final String getDefaultAlertName()
	{
		final utils.ArrayList condList = m_conditionList.conditions();
		// Empty when there are no conditions; otherwise the name AlertInfo derives from the first
		// condition.
		return (condList == null || condList.isEmpty()) ? "" : AlertInfo.getConditionName((AlertInfo.ConditionInfo) condList.get(0), true);
	}

	/*
	 * Methods implemented by subclasses in order to provide specific UI.
	 */
	public abstract AlertParamItemEditText createNameItem(IAlertEditProvider provider);
	public abstract String getMessage();
	public abstract void setMessage(String message, String sms, boolean forceUpdate);
	public abstract String getEmail();





	/**
	 * Switch wired to the holder's shared callback; the label is a string resource, and
	 * showSeparator shows or hides the separator row inside the container.
	 */
	public abstract class AlertSwitch extends OrderParameterSwitch
	{

		public AlertSwitch(int aLabelId, IBaseEditProvider aProvider, int aContainerId, boolean showSeparator)
		{
			super(aProvider, aContainerId, R.id.holder, R.id.SwitchOnOff, R.id.TextViewOnOffLabel, AlertEntryDataHolder.this.m_callback);
			label().setText(aLabelId);
			BaseUIUtil.visibleOrGone(container().findViewById(R.id.separator), showSeparator);
		}

		@Override
		public int hiddenFocusRequesterId()
		{
			return Integer.MAX_VALUE;
		}

		@Override
		public void setLabelValue(Boolean aBool)
		{}
	}

	/**
	 * Lets callers mute marking around their own setValue calls; they must set it back to false,
	 * or later user edits stay unmarked.
	 */
	public void muteChangedByUser(boolean val)
	{
		m_muteChangedByUser = val;
	}
}
