/*
 * Shows the alerts list page and lets the user create, activate, deactivate or delete alerts. The
 * fragment owns no table data: its AlertsTableModel lives in an AlertsSubscription that it finds
 * or creates through the subscription base class. List behaviour goes to an AlertsListActLogic
 * built in onViewCreatedGuarded, so calls made before the view exists return fallback values. The
 * page-config actions and the config dialog both act on the list row that is currently selected.
 */
package com.lannelor.activity.alerts;

import alerts.AlertsDataRecord;

import amc.datamodel.orders.AlertRow;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.alerts.AlertsListActLogic;
import com.lannelor.shared.activity.alerts.AlertsTableModel;
import com.lannelor.shared.activity.alerts.IAlertsListProvider;
import com.lannelor.shared.activity.alerts.IAlertsSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigDialog;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.ui.table.TableListFragment;

import java.util.ArrayList;
import java.util.List;

import utils.S;

public class AlertsListFragment extends TableListFragment<AlertsSubscription> implements IAlertsListProvider
                                                                            ,RootContainerActivity.IRootContainerFragment
{
	@Override
	public int listId()
	{
		// Gives -1 until onViewCreatedGuarded has created the logic.
		return m_logic != null ? m_logic.listId() : -1;
	}

	@Override
	public BaseTableModelAdapter adapter()
	{
		return m_logic != null ? m_logic.adapter() : null;
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstanceState)
	{
		return _inflater.inflate(R.layout.alerts, _container,false);
	}

	@Override
	public void onViewCreatedGuarded(View _view, Bundle _savedInstanceState)
	{
		// The logic is created here, not in onCreateGuarded, so every earlier lifecycle call sees
		// m_logic as null.
		m_logic = new AlertsListActLogic(this);
		_view.findViewById(R.id.addFAB).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				m_logic.openAddAlertActivity();
			}
		});
		// Runs after the button listener is set, once the logic and the inflated view both exist.
		m_logic.init(_view);
	}

	@Override
	public void onResumeGuarded()
	{
		// The logic resumes before the base class does, and pauses before it in onPauseGuarded.
		if ( m_logic != null )
			m_logic.onResumeGuarded();

		super.onResumeGuarded();
	}

	@Override
	public String getTitle()
	{
		return L.getString(R.string.ALERTS);
	}

	@Override
	public void onPauseGuarded()
	{
		if ( m_logic != null )
			m_logic.onPause();

		super.onPauseGuarded();
	}

	@Override
	public AlertsTableModel getModel()
	{
		// Null when no subscription is registered for this fragment yet.
		AlertsSubscription subscription = locateSubscription();
		return subscription != null ? subscription.model() : null;
	}

	@Override
	public AlertsSubscription createSubscription(BaseSubscription.SubscriptionKey _key, Object... _data)
	{
		// The first data item must be the AlertsTableModel: other types fail the cast, and empty
		// data fails the array access.
		return new AlertsSubscription((AlertsTableModel)_data[0], _key);
	}

	@Override
	public IAlertsSubscription subscription(AlertsTableModel _model)
	{
		// Reuses a registered subscription, or builds one through createSubscription with _model
		// as its only data item.
		return getOrCreateSubscription(_model);
	}

	@Override
	public void onCreateContextMenu(ContextMenu _menu, View _v, ContextMenu.ContextMenuInfo _menuInfo)
	{
		m_logic.onCreateContextMenu(_menu, _v, _menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem _item)
	{
		// The base class handles the item when there is no logic yet or the logic did not consume
		// it.
		boolean res = m_logic != null ? m_logic.onContextItemSelected(_item) : false;
		return !res ? super.onContextItemSelected(_item) : res;
	}

	@Override
	public boolean onPrepareDialog(int _id, Dialog _d, Bundle _args)
	{
		// Only dialog id 82 is filled, and only when it is an IPageConfigDialog; any other dialog
		// returns false.
		if ( _id == 82 && _d instanceof IPageConfigDialog )
		{
			boolean done = false;
			// The list reports a negative position when nothing is selected, which leaves alertRow
			// and ad null.
			int pos = getList().getSelectedItemPosition();
			AlertRow alertRow = pos >= 0 ? (AlertRow)m_logic.adapter().getRowsForDisplay().gett(pos) : null;
			AlertsDataRecord ad = alertRow != null ? alertRow.data() : null;
			IPageConfigDialog d = (IPageConfigDialog)_d;

			// One flag enables all three items: it needs a real, non-auxiliary row with data whose
			// alert isAlertDone rejects. Because it is false whenever ad is null, ad is never read
			// below when null.
			done = alertRow != null && !alertRow.auxiliary() && ad != null && !AlertsListActLogic.isAlertDone(ad);
			ArrayList<Pair<String, Boolean>> items = new ArrayList<Pair<String, Boolean>>();

			// Each pair is a label and an enabled flag. For an active, editable alert this gives
			// Activate=false, Deactivate=true and Delete=true.
			items.add(new Pair<String, Boolean>(L.getString(R.string.ACTIVATE),
					done && !ad.active()));
			items.add(new Pair<String, Boolean>(L.getString(R.string.DEACTIVATE),
					done && ad.active()));
			items.add(new Pair<String, Boolean>(L.getString(R.string.DELETE),
					done));

			d.showConfigItems(items);

			return true;
		}
		return false;
	}

	@Override
	public List<PageConfigContext> configItemsList()
	{
		List<PageConfigContext> list = new ArrayList<PageConfigContext>();

		// Creating an alert is always offered, whatever the selection.
		list.add( new PageConfigContext(L.getString(R.string.CREATE_ALERT),
				PageConfigContext.PageConfigType.ACTION,
				m_logic::openAddAlertActivity,
				null,"CreateAlert"));

		// Toggles the selected alert: an active alert is deactivated and an inactive one is
		// activated.
		Runnable onActivateDeactivateClick = () -> {
			int pos = getList().getSelectedItemPosition();
			AlertRow alertRow = pos >= 0 ? (AlertRow)m_logic.adapter().getRowsForDisplay().gett(pos) : null;

			if ( alertRow != null )
			{
				AlertsDataRecord ad = alertRow.data();
				m_logic.activateDeactivateAlert(alertRow.id(), !ad.active());
			}
			else
				S.err("Failed to activate/deactivate alert since to found alert for position=" + pos);
		};

		// Deactivate and Activate share one runnable, so the alert's current state decides the
		// result, not which entry was tapped.
		list.add( new PageConfigContext(L.getString(R.string.DEACTIVATE),
				PageConfigContext.PageConfigType.ACTION,
				onActivateDeactivateClick,
				null,"Deactivate"));
		list.add( new PageConfigContext(L.getString(R.string.ACTIVATE),
				PageConfigContext.PageConfigType.ACTION,
				onActivateDeactivateClick,
				null,"Activate"));

		// Deletes the selected row's alert by its id; a missing selection is only logged.
		Runnable onDeleteClick = () -> {
			int pos = getList().getSelectedItemPosition();
			AlertRow alertRow = pos >= 0 ? (AlertRow)m_logic.adapter().getRowsForDisplay().gett(pos) : null;

			if ( alertRow != null )
			{
				m_logic.deleteAlert(alertRow.id());
			}
			else
				S.err("Failed to delete alert since to found alert for position=" + pos);
		};

		list.add( new PageConfigContext(L.getString(R.string.DELETE),
				PageConfigContext.PageConfigType.ACTION,
				onDeleteClick,
				null,"Delete"));

		// Entries come in this order: Create, Deactivate, Activate, Delete.
		return list;
	}

	@Override
	public IBaseFragment fragment()
	{
		return this;
	}

	@Override
	public void onCreateGuarded(Bundle _savedInstanceState)
	{
	}

	@Override
	public boolean supportsWideScreen()
	{
		return false;
	}

	private AlertsListActLogic m_logic;
}
