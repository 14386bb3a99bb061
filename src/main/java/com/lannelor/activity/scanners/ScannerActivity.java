/*
 * Shows a scanner's quote rows in a list screen. Most of the work goes to a PhoneScannerActLogic,
 * which onCreateGuarded creates and each resume re-initialises, and which supplies the adapter,
 * the subscription and the scanner. A ViewPortRestoreLogic keeps the list's scroll position,
 * saving it both to the state bundle and to the launching intent. It restores that position after
 * create, after resume and after an expanded row is filled. ScannerQuoteSubscription calls back
 * into requestFail and resubscribed, and a local scanner gets an edit action whose result goes
 * back to the logic object.
 */
package com.lannelor.activity.scanners;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.base.IRootActivity;
import com.lannelor.handydsa.R;
import com.lannelor.handydsa.SubscriptionMgr;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.base.ExpandedRowSubscription;
import com.lannelor.shared.activity.configmenu.PageConfigContext;
import com.lannelor.shared.activity.scanners.AScannersManager;
import com.lannelor.shared.activity.scanners.IScannerProvider;
import com.lannelor.shared.activity.scanners.IScannerQuoteSubscription;
import com.lannelor.shared.activity.scanners.ScannerQuoteTableModel;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.shared.ui.table.CtExpanderDataProvider;
import com.lannelor.shared.ui.table.ScrollControlListView;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.util.ViewPortRestoreLogic;
import com.lannelor.ui.table.TableListActivity;
import com.lannelor.util.RootActivityDescription;


import java.util.ArrayList;
import java.util.List;

import scanner.CodeText;
import scanner.LocalScanner;
import ui.table.IExpanderDataProvider;

public class ScannerActivity extends TableListActivity<ScannerQuoteSubscription, IBaseFragment> implements IRootActivity, IScannerProvider, ExpandedRowSubscription.IExpandedRowDataReceiver
{
	@Override
	public BaseTableModelAdapter adapter()
	{
		return m_logic.adapter();
	}

	@Override
	public boolean supportsTheming()
	{
		return true;
	}

	@Override
	public BaseSubscription.SubscriptionKey createSubscriptionKey()
	{
		return SubscriptionMgr.SCANNER_QUOTE;
	}

	/**
	 * The layout is set first because m_logic.init receives the decor view and the list must
	 * already exist when the view-port logic wraps it.
	 */
	@Override
	public void onCreateGuarded(Bundle savedInstanceState)
	{
		setContentView(R.layout.scanner_new);

		m_logic = new PhoneScannerActLogic();
		m_logic.init(this, getWindow().getDecorView());

		m_viewPortRestoreLogic = new ViewPortRestoreLogic((ScrollControlListView)getList());
		m_viewPortRestoreLogic.restore(savedInstanceState);

		((PhoneScannerQuoteAdapter) m_logic.adapter()).expandRowCallback(new Runnable(){

			@Override
			public void run()
			{
				ExpandedRowSubscription erSub = null;
				IScannerQuoteSubscription sub = m_logic.subscription();
				if (sub != null) {
					erSub = sub.expandedRowSubscription();
				}

				if (erSub != null) {
					erSub.forceUpdate(erSub.key());
				}
				if (m_viewPortRestoreLogic != null) {
					m_viewPortRestoreLogic.restore(getIntent().getExtras());
				}
			}
		});
	}

	@Override
	public void onNavMenuClick(View view)
	{
		onBackPressed();
	}

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data)
	{
		// Only a successful edit-scanner result reaches the logic object, but every result still
		// goes to the base class.
		if (requestCode == ActivityRequestCodes.EDIT_SCANNER_REQUEST) {
			if (resultCode == RESULT_OK) {
				m_logic.onActivityResult(requestCode, data);
			}
		}
		super.onActivityResultGuarded(requestCode, resultCode, data);
	}
	
	@Override
	public BaseSubscription getSubscription()
	{
		// Before onCreateGuarded has run there is no logic object, so null is returned; the cast
		// relies on createScannerQuoteSubscription having built the subscription.
		return m_logic != null ? (ScannerQuoteSubscription) m_logic.subscription() : null ;
	}
	
	@Override
	public boolean needMarketDataAvailabilityUpdates()
	{
		return false;
	}
	
	@Override
	public IBaseFragment createFragment()
	{
		return null;
	}
	
	@Override
	public boolean supportsWideScreen()
	{
		return true;
	}
	
	@Override
	public int customTitleLayoutId()
	{
		return R.layout.window_title_default_back_3dot;
	}
	
	@Override
	public int listId()
	{
		return R.id.quotes_list;
	}
	
	@Override
	public IScannerQuoteSubscription createScannerQuoteSubscription(ScannerQuoteTableModel model)
	{
		// The key is the same SCANNER_QUOTE key returned by createSubscriptionKey.
		return new ScannerQuoteSubscription(model, createSubscriptionKey());
	}
	
	@Override
	public void showDataAvailabilityDialog(String message, CodeText jsonMessage)
	{
		
	}
	
	@Override
	public ListView getListView()
	{
		return getList();
	}
	
	@Override
	public void onSaveInstanceStateGuarded(Bundle state)
	{
		// The position is saved twice: to the bundle for recreation, and to the intent because
		// onResumeGuarded and the expand callback restore from getIntent().getExtras().
		m_viewPortRestoreLogic.save(state);
		m_viewPortRestoreLogic.save(getIntent());

		super.onSaveInstanceStateGuarded(state);
	}
	
	private PhoneScannerActLogic m_logic;
	private ViewPortRestoreLogic m_viewPortRestoreLogic;

	@Override
	public IScannerQuoteSubscription locateScannerQuoteSubscription()
	{
		return (IScannerQuoteSubscription) locateSubscription();
	}
	
	@Override
	public void onResumeGuarded()
	{
		// The logic is re-initialised against the current decor view before the base class
		// resumes, and the adapter is cleaned afterwards.
		m_logic.init(this, getWindow().getDecorView());
		super.onResumeGuarded();

		((PhoneScannerQuoteAdapter)m_logic.adapter()).cleanup();

		if (m_viewPortRestoreLogic != null) {
			m_viewPortRestoreLogic.restore(getIntent().getExtras());
		}
	}
	
	/**
	 * Called by ScannerQuoteSubscription.resubscribe; it stores the current scroll position in the
	 * intent so that later restores return there, then cleans the adapter.
	 */
	public void resubscribed()
	{
		if (m_viewPortRestoreLogic != null) {
			m_viewPortRestoreLogic.save(getIntent());
		}

		((PhoneScannerQuoteAdapter)m_logic.adapter()).cleanup();
	}
	
	/**
	 * This may be called from the subscription outside the UI thread, so the background switches
	 * to the error drawable and the reasons reach the logic object on the UI thread.
	 */
	public void requestFail(final String[] reason)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				getWindow().setBackgroundDrawableResource(R.drawable.error_bg);
				m_logic.requestFail(reason);
			}
		});
	}
	
	@Override
	public RootActivityDescription description()
	{
		return new RootActivityDescription(ScannerActivity.class);
	}

	/**
	 * Casts assume the adapter is a PhoneScannerQuoteAdapter and the provider is a
	 * CtExpanderDataProvider.
	 */
	@Override
	public void onExpandedRowDataUpdate(IExpanderDataProvider api)
	{
		((PhoneScannerQuoteAdapter)m_logic.adapter()).onExpandedRowDataUpdate((CtExpanderDataProvider) api);
	}

	@Override
	public List<PageConfigContext> configItemsList()
	{
		List<PageConfigContext> itemList = new ArrayList<>();

		// Only a LocalScanner gets the edit-scanner action; for any other scanner the list is
		// empty. The action's result returns under EDIT_SCANNER_REQUEST to
		// onActivityResultGuarded.
		if (m_logic.scanner() instanceof LocalScanner) {
			Runnable run = () -> {
				Intent intent = AScannersManager.createEditScannerIntent(this, (LocalScanner)m_logic.scanner());
				startActivityForResult(intent, ActivityRequestCodes.EDIT_SCANNER_REQUEST);
			};
			PageConfigContext item = new PageConfigContext(L.getString(R.string.EDIT_SCANNER), PageConfigContext.PageConfigType.ACTION, run, null, "EditScanner");
			itemList.add(item);
		}

		return itemList;
	}
}
