/*
 * Drives an alerts list screen for a provider that supplies the fragment, ListView, table model
 * and subscription. init must run first, because it creates the adapter and subscription used by
 * every later method, adds an account chooser for paid users and registers the list for a context
 * menu. Row clicks open the alert edit activity with the record key, while add passes the names of
 * existing alerts. Context-menu choices activate, deactivate or delete an alert through the
 * subscription. onResumeGuarded and onPause forward to the account chooser when one exists.
 */
package com.lannelor.shared.activity.alerts;

import alerts.AlertsDataRecord;

import amc.datamodel.orders.AlertRow;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.shared.R;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.ui.component.AccountChooserAdapter;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.shared.util.BaseUIUtil;

import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

import utils.BaseDataRecord;
import utils.S;

public class AlertsListActLogic {

    public final IAlertsListProvider m_provider;
    /**
     * Null until init; adapter(), clicks and context-menu handling all dereference it.
     */
    public AlertsListAdapter m_adapter;
    /**
     * Stays null for non-paid users, which is why the lifecycle methods check it.
     */
    public AccountChooserAdapter m_accountChooser;
    /**
     * Set at the end of init; activate and delete go through it.
     */
    public IAlertsSubscription m_subscription;

    public AlertsListActLogic(IAlertsListProvider provider) {
        m_provider = provider;
    }

    public void init(View rootView) {
        if (SharedFactory.getClient().isPaidUser()) {
            m_accountChooser = AccountChooserAdapter.createGeneralAccountChooserAdapter(getFragment().getActivity());
            m_accountChooser.accountChooser().showAllocations(0x0004L);
            m_accountChooser.accountChooser().updateAdapter();

            // Find view container for account list and inject account selector view in it
            ViewGroup accountListGroup = (ViewGroup) rootView.findViewById(R.id.account_selector_container);
            m_accountChooser.addIntoContainer(accountListGroup);
        }

        final AlertsTableModel model = m_provider.getModel();
        ListView lv = m_provider.getList();
        m_adapter = new AlertsListAdapter(getFragment(), model);
        lv.setAdapter(m_adapter);
        lv.setOnItemClickListener(m_listItemClick);
        // Registering lets a long-press open a context menu, which onCreateContextMenu fills.
        getFragment().getFragment().registerForContextMenu(lv);
        BaseUIUtil.bindEmptyView(rootView, lv, m_adapter);


        // Subscribes with the model as returned by the adapter, so updates target the instance the
        // list displays.
        final AlertsTableModel adapterModel = m_adapter.alertsModel();
        m_subscription = m_provider.subscription(adapterModel);
    }

    public final AdapterView.OnItemClickListener m_listItemClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Auxiliary rows are only logged; other rows open the edit activity.
            final AlertRow item = (AlertRow) m_adapter.getItem(position);
            if (item.auxiliary()) {
                S.err("Auxiliary (fake) row is clicked in Alerts list, but there should not be any auxiliary row.");
            } else {
                final BaseDataRecord r = item.record();
                Intent intent = new Intent(getFragment().getActivity(), SharedFactory.getClassProvider().getAlertEditActivity());
                // The key is cast to Serializable, so a non-serializable key type throws
                // ClassCastException here.
                intent.putExtra("com.lannelor.act.order.orderId", (Serializable) r.key());
                getFragment().getFragment().startActivity(intent);
            }
        }
    };

    public int listId() {
        return R.id.live_orders_list;
    }

    public BaseTableModelAdapter adapter() {
        return m_adapter;
    }

    /**
     * Collects the names of real rows only. For example, rows A, auxiliary, B produce ["A", "B"],
     * which are passed as a string list extra.
     */
    public void openAddAlertActivity() {
        final AbstractCollection rows = m_adapter.alertsModel().rows();
        ArrayList<String> m_curAlertNames = new ArrayList<>();
        for (Iterator it = rows.iterator(); it.hasNext(); ) {
            AlertRow r = (AlertRow) it.next();
            if (!r.auxiliary()) {
                m_curAlertNames.add(r.name());
            }

        }
        Intent i = new Intent(getFragment().getActivity(),
                SharedFactory.getClassProvider().getAlertEditActivity());
        i.putStringArrayListExtra("com.lannelor.activity.alerts.AlertNames", m_curAlertNames);
        getFragment().getFragment().startActivity(i);
    }

    public void onResumeGuarded() {
        if (m_accountChooser != null) {
            m_accountChooser.onResume();
        }
    }

    public void onPause() {
        if (m_accountChooser != null) {
            m_accountChooser.onPause();
        }
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // Looks up the row in getRowsForDisplay by the menu position, the same list the adapter
        // shows.
        final AlertRow row = (AlertRow) m_adapter.getRowsForDisplay().gett(info.position);
        if (row.auxiliary()) {
            return;
        }
        final MenuInflater inflater = getFragment().getActivity().getMenuInflater();
        inflater.inflate(R.menu.alerts_list_context_menu, menu);

        final AlertsDataRecord r = row.data();
        // Done alerts get neither item. Otherwise exactly one is made visible: deactivate for an
        // active alert, activate for an inactive one.
        if (!isAlertDone(r)) {
            final int menuItemId = r.active() ? R.id.deactivate_alert : R.id.activate_alert;
            final MenuItem item = menu.findItem(menuItemId);
            item.setVisible(true);
        }
    }

    /**
     * A null record is never done. A repeatable alert is never done, while a non-repeatable one is
     * done once triggered; a null Boolean counts as false. For example, repeatable=null with
     * triggered=true gives true, and repeatable=true with triggered=true gives false.
     */
    public static boolean isAlertDone(final AlertsDataRecord r) {
        if (r == null) {
            return false;
        }
        return r.repeatable() != null && r.repeatable() ? false : r.triggered() != null && r.triggered();
    }

    public boolean onContextItemSelected(final MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final AlertRow row = (AlertRow) m_adapter.getRowsForDisplay().gett(info.position);
        final Long alertId = row.id();

        // One branch serves both items; activate is true only for the activate item.
        if (item.getItemId() == R.id.activate_alert || item.getItemId() == R.id.deactivate_alert) {
            activateDeactivateAlert(alertId, item.getItemId() == R.id.activate_alert);
            return true;
        } else if (item.getItemId() == R.id.delete_alert) {
            deleteAlert(alertId);
            return true;
        }
        return false;
    }

    public void activateDeactivateAlert(Long id, Boolean activate) {
        m_subscription.activateDeactivateAlert(id, activate, false);
    }


    public void deleteAlert(Long id) {
        // Deletion goes through the subscription's confirm-delete state rather than deleting
        // directly.
        m_subscription.confirmDeleteState().confirmDelete(id, false);
    }

    public final IBaseFragment getFragment() {
        return m_provider.fragment();
    }

}
