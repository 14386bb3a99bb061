/*
 * Shows a list of FYI notifications for a subscription of type T and hands table work to a list
 * logic object that the subclass builds. The arguments can carry an FYI log id to open and a flag
 * to expand the latest unread entry. These are read when the view is created, used once on resume
 * or when an update arrives, and then cleared. The list view, viewport restorer and logic are set
 * up in onViewCreatedGuarded, so adapter() and onResumeGuarded need that step to have run first.
 * Saving state marks the bundle so that a recreated fragment does not read the arguments again.
 */
package com.lannelor.activity.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.RoRwSwitchLogic;
import com.lannelor.shared.fyi.BaseFyiListLogic;
import com.lannelor.shared.fyi.IFyiListViewProvider;
import com.lannelor.shared.ui.table.BaseTableModelAdapter;
import com.lannelor.shared.ui.table.ScrollControlListView;
import com.lannelor.shared.util.IBaseCallBack;
import com.lannelor.shared.util.ViewPortRestoreLogic;
import com.lannelor.ui.table.TableListFragment;
import com.connection.util.BaseUtils;

import utils.S;

public abstract class BaseFyiFragment<T extends BaseFyiSubscription> extends TableListFragment<T> implements	IFyiListViewProvider
{
	private String m_fyiLogIdToOpen;
	private boolean	m_expandLatestUnreadFyi;
	private BaseFyiListLogic m_logic;
	private ScrollControlListView m_listView;
	private ViewPortRestoreLogic m_viewPortRestoreLogic;
	private View	m_contentView;

	@Override
	public BaseTableModelAdapter adapter() {
	  // m_logic is assigned only in onViewCreatedGuarded, so this must not be called before the
	  // view has been created.
	  return m_logic.adapter();
	}

	@Override
	public View onCreateViewGuarded(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState)
    {
		// A list from an earlier view creation is still held here, so its table binding is
		// released before a new layout is inflated.
		if(m_listView  != null) {
			unbindTable();
		}

		m_contentView = inflater.inflate(R.layout.fyi_list, container, false);

		// onSaveInstanceGuarded sets CLEAR_INPUT_INTENT. When the flag is present, the requested
		// id and expand flag were already used, and reading them again after recreation would open
		// or expand the same FYI a second time.
		if(
			savedInstanceState == null ||
			!savedInstanceState.getBoolean(NotificationFragment.CLEAR_INPUT_INTENT, false)
		)
		{
			extractRequestedFyiId(getArguments());
			// The flag is false when the key is missing.
			m_expandLatestUnreadFyi	= getArguments().getBoolean("com.lannelor.fyi.expand_latest_unread", false);
		}

		return m_contentView;
    }

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) { }

	@Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState)
    {
		// The layout must supply a ScrollControlListView as the fragment's list, or this cast
		// fails.
		m_listView = (ScrollControlListView)getList();

		m_viewPortRestoreLogic = new ViewPortRestoreLogic(m_listView);
		// On first creation there is no saved state to restore.
		m_viewPortRestoreLogic.restore(savedInstanceState);

		getOrCreateSubscription(); //ensure subscription is there as early as possible
		m_logic = createListLogic();
    }

	private void extractRequestedFyiId(Bundle args)
	{
		// With null arguments or no log_id key the requested id becomes null, and only a non-null
		// id is logged.
		m_fyiLogIdToOpen = args!=null ? args.getString("com.lannelor.fyi.log_id") : null;
		if(BaseUtils.isNotNull(m_fyiLogIdToOpen))
		{
		  S.log("FyiActivity: requested to load FYI #" + m_fyiLogIdToOpen, true);
		}
									 
	}

	public abstract BaseFyiListLogic createListLogic();


	@Override
	public void onResumeGuarded()
	{
		m_logic.adapter().expandLatestUnreadFyi(m_expandLatestUnreadFyi);
		super.onResumeGuarded();

		m_logic.adapter().cleanup();
		// The restore is posted to the list view's queue, so it runs after the resume work rather
		// than during it, and it reads the position from the arguments.
		m_listView.post(new Runnable() { public void run() {  m_viewPortRestoreLogic.restore(getArguments());} } );

		if (m_logic != null) {
			m_logic.expandRowIfNeeded();
		}
		// Clearing the requested id and flag keeps a later resume from expanding the same row
		// again.
		clearInitialVariables();
	}

	@Override
	public void onSaveInstanceGuarded(Bundle outState) {
		super.onSaveInstanceGuarded(outState);
		if(m_viewPortRestoreLogic!=null) {
			m_viewPortRestoreLogic.save(outState);
			// The viewport is written to the activity intent as well as the outgoing bundle.
			m_viewPortRestoreLogic.save(getActivity().getIntent());
		}
		// onCreateViewGuarded checks this flag to skip the arguments on recreation.
		outState.putBoolean(NotificationFragment.CLEAR_INPUT_INTENT, true);
	}

	
	/**
	 * Informs the list view that a fyi update came in and we need to refresh
	 * @param extraParameters
	 */
	@Override
	public void updateArrived(final Bundle extraParameters)
	{
		// The Runnable is run at once on the calling thread, not posted. Null extras leave the
		// requested id null, so no particular FYI is targeted.
		new Runnable(){ @Override public void run() {
			extractRequestedFyiId(extraParameters);

			if (m_logic != null) {
				m_logic.expandRowIfNeeded();
			}
			clearInitialVariables();
		} }.run();
	}

	private void clearInitialVariables() {
		m_fyiLogIdToOpen = null;
		m_expandLatestUnreadFyi = false;
	}

	@Override
	public BaseFyiSubscription subscription() {
		// The fragment's subscription must be a BaseFyiSubscription, or this cast fails.
		return (BaseFyiSubscription) getSubscription();
	}

	@Override
	public void startFullAuthenticationIfNeeded(IBaseCallBack cb) {
		RoRwSwitchLogic.startFullAuthIfNeeded(getActivity(), cb);
	}

	@Override
	public Activity activity() {
		return getActivity();
	}

	@Override
	public String fyiIdToExpand() {
		return m_fyiLogIdToOpen;
	}

	@Override
	public int listId() {
		return R.id.fyi_list_view;
	}

	@Override
	public View contentView() {
		return m_contentView;
	}

    @Override
    public ScrollControlListView listView() {
        return m_listView;
    }
}
