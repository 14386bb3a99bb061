/*
 * Shows the scanners list page and hands nearly all list behaviour to one ScannersListActLogic it
 * owns: the layout is inflated here, then the logic is initialised with that view. Dialogs,
 * context-menu removal, activity results and instance state all pass through the logic. Its
 * ScannersListSubscription calls bindTable and unbindTable around binding. The page config menu
 * offers creating, managing and removing scanners, and onPrepareDialog enables or disables those
 * entries from the current selection and scanner count.
 */
package com.lannelor.activity.scanners;

import amc.table.BaseTableRow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.configmenu.IPageConfigDialog;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.scanners.IScannersListProvider;
import com.lannelor.shared.activity.scanners.IScannersListSubscription;
import com.lannelor.shared.activity.scanners.ScannerRow;
import com.lannelor.shared.activity.scanners.ScannersListActLogic;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.util.ActivityRequestCodes;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ScannersListFragment extends BaseFragment<ScannersListSubscription>
                                  implements IScannersListProvider, RootContainerActivity.IRootContainerFragment {
	/**
	 * Created with the fragment, but usable only after init in onViewCreatedGuarded; adapter(),
	 * listView() and mgr() are read through it in the handlers below.
	 */
	private final ScannersListActLogic m_logic = new ScannersListActLogic();

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container,
									Bundle savedInstanceState) {
		// attachToRoot is false because the fragment machinery adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.scanners_list, container, false);
	}

	@Override
	public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
		super.onViewCreatedGuarded(view, savedInstanceState);
		// Base setup runs first, then the logic receives the inflated view it works on.
		m_logic.init(this, view);
	}

	@Override
	public String getTitle() {
		return L.getString(R.string.SCANNERS);
	}

	@Override
	public void showDialog(int i) {
		// The dialog is hosted by the activity, which calls back into onCreateDialog and
		// onPrepareDialog below with the same id.
		getActivity().showDialog(i);
	}

	@Override
    public boolean isPrivacyModeToggleEnabled(){
        return false;
    }

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data) {
		// Only successful results that carry data reach the logic; cancelled or data-less results,
		// including a return from the manage screen without data, are dropped.
		if ((resultCode == Activity.RESULT_OK) && (data != null)){
            m_logic.onActivityResult(requestCode, resultCode, data);
        }
	}


	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position indexes the displayed rows, so it is looked up in getRowsForDisplay rather
		// than in the full scanner list.
		ScannerRow row =
			(ScannerRow) m_logic.adapter().getRowsForDisplay().gett(info.position);
		// The remove menu is added only for rows that are neither auxiliary nor from the cloud;
		// for other rows this fragment adds nothing to the menu.
		if((row.auxiliary() == false) && (row.scanner().fromCloud() == false)){
			MenuInflater mi =
				getActivity().getMenuInflater();
			mi.inflate(R.menu.scanners_list_context_menu, menu);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		// Only remove_scanner is handled and consumed here; any other item id goes to the base
		// class.
		switch(item.getItemId()){
			case R.id.remove_scanner:
				m_logic.onRemoveScanner(info.position);
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}


	@Override
	public Dialog onCreateDialog(int id, Bundle args, Activity activity) {
		Dialog result = null;

		// The logic gets the first chance to build the dialog; a null result falls back to the
		// base implementation.
		if ((result = m_logic.onCreateDialog(id)) == null){
			result = super.onCreateDialog(id, args, activity);
		}
		return result;
	}

    @Override
	public boolean onPrepareDialog(int id, Dialog dialog, Bundle args) {
		// 82 is the page config items dialog id
		if ((id == 82) && (dialog instanceof IPageConfigDialog)) {
			int selectedItemPosition = m_logic.listView().getSelectedItemPosition();
			// getSelectedItemPosition is negative when nothing is selected, e.g. -1, which makes
			// selected null and disables the remove entry.
			BaseTableRow selected = (selectedItemPosition >= 0) ?
				m_logic.adapter().getRowsForDisplay().gett(selectedItemPosition) : null;
			IPageConfigDialog configDialog = (IPageConfigDialog) dialog;
            List<Pair<String, Boolean>> enabled = new ArrayList<>();
            // Each pair is an entry label and its enabled flag: remove needs a selected
            // non-auxiliary row, manage needs at least one scanner in the manager.
            enabled.add(new Pair<>(L.getString(R.string.REMOVE_SCANNER),
						(selected != null) && (selected.auxiliary() == false)));
            enabled.add(new Pair<>(L.getString(R.string.MANAGE_SCANNERS),
						(m_logic.mgr().scanners().size() > 0)));
			configDialog.showConfigItems(enabled);
			// Returning true marks the dialog as prepared here, skipping the base preparation.
			return true;
		}
		return super.onPrepareDialog(id, dialog, args);
	}

	@Override
	public void onSaveInstanceGuarded(Bundle instanceBundle){
	    m_logic.onSaveInstanceStateGuarded(instanceBundle);
    }

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) { }

	@Override
	public void onViewStateRestoredGuarded(Bundle savedInstanceState) {
		m_logic.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public ScannersListSubscription createSubscription(BaseSubscription.SubscriptionKey key,
													   Object... args) {
		// The model starts as null and is supplied later through the subscription's model setter.
		return new ScannersListSubscription(null, key);
	}

	@Override
	public IScannersListSubscription subscription() {
	    // Goes through getOrCreateSubscription, which can call createSubscription above when no
	    // subscription exists yet.
	    return (this.getOrCreateSubscription());
    }

    public void unbindTable(){
		m_logic.unbindTable();
    }

    public void bindTable(){
		m_logic.bindTable();
    }

    @Override
    public List<PageConfigContext> configItemsList() {
        List<PageConfigContext> result = new ArrayList<>();
        // Each entry is a label, the ACTION type, the runnable to run when chosen, null, and a
        // string key.
        result.add(new PageConfigContext(L.getString(R.string.NEW_ADVANCED_SCANNER),
                PageConfigContext.PageConfigType.ACTION, m_logic::onCreateScanner, null, "CreateScanner"));
        result.add(new PageConfigContext(L.getString(R.string.MANAGE_SCANNERS),
                PageConfigContext.PageConfigType.ACTION, () -> {
            Intent sampleEditActivity = new Intent(getContext(), ScannerListEditActivity.class);
            // The result comes back through onActivityResultGuarded under
            // REQUEST_EDIT_SCANNER_PAGE.
            startActivityForResult(sampleEditActivity, ActivityRequestCodes.REQUEST_EDIT_SCANNER_PAGE);
        }, null, "ManageScanner"));
        // The selected position is read when the action runs, not when this list is built.
        result.add(new PageConfigContext(L.getString(R.string.REMOVE_SCANNER),
                PageConfigContext.PageConfigType.ACTION,
                ()->m_logic.onRemoveScanner(m_logic.listView().getSelectedItemPosition()),
                null, "RemoveScanner"));

        return result;
    }

    @Override
    public IBaseFragment fragment() {
        return this;
    }
}
