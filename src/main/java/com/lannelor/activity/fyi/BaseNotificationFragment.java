/*
 * Hosts the notification tabs in a ViewPager2 whose adapter the subclass builds. Before creation,
 * the FYI id from the activity intent is passed to Control unless the saved state marks it as
 * already used. On view creation, a missing session id leads the user away. Otherwise the tab
 * named in the arguments is selected, defaulting to FYI, and each later selection is written back
 * into the arguments. The fragment's own subscription is NULL_SUBSCRIPTION, so FYI updates and
 * subscription lookups go to the child list provider, which is found among the restored child
 * fragments.
 */
package com.lannelor.activity.fyi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.lannelor.activity.base.BaseFragment;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.activity.base.ITwsToolbarAccessor;
import com.lannelor.activity.main.RootContainerActivity;
import com.lannelor.handydsa.R;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.activity.root.IRootContainer;
import com.lannelor.shared.app.TwsUncaughtExceptionHandler;
import com.lannelor.shared.fyi.BaseFyiListLogic;
import com.lannelor.shared.fyi.BaseNotificationPagerAdapter;
import com.lannelor.shared.fyi.IBaseNotificationFragmentProvider;
import com.lannelor.shared.fyi.IFyiListViewProvider;
import com.lannelor.shared.fyi.NotificationMode;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.interfaces.SharedFactory;

import control.Control;

import java.util.List;

public abstract class BaseNotificationFragment extends BaseFragment implements 
		IBaseNotificationFragmentProvider, RootContainerActivity.IRootContainerFragment {
	/**
	 * The flag is written by BaseFyiFragment when it saves state and is checked here and there
	 * before reusing incoming intent data.
	 */
	public static final String CLEAR_INPUT_INTENT = "clear_input_intent";
	protected BaseNotificationPagerAdapter m_adapter;

	/**
	 * Processes the incoming intent only when the fragment is not restored from a saved state.
	 */
	@Override
	public void preOnCreateGuarded(Bundle savedInstanceState) {
		// The intent is processed on a fresh start, or when the saved state lacks the flag or
		// holds it as false.
		boolean processIntent = savedInstanceState == null
                || !savedInstanceState.getBoolean(CLEAR_INPUT_INTENT, false);
		FragmentActivity activity = getActivity();
		if (processIntent && activity != null) {
			  Control.instance().fyiIdToOpen(BaseFyiListLogic.extractFyiIdToOpen(activity));
		}
	}

	@Override
	public void onViewCreatedGuarded(View view, Bundle savedInstanceState) {
		// On leaving, no pager is built, and m_adapter stays null.
		if(finishForInvalidState()) {
			return;
		}
		ViewPager2 mViewPager = (ViewPager2)view.findViewById(R.id.viewpager);
		BaseNotificationPagerAdapter adapter = createPagerAdapter();
		m_adapter = adapter;
		mViewPager.setAdapter(adapter);
		setupTabLayoutMediator(mViewPager);
		mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {

			@Override
			public void onPageSelected(int position) {
				onPageSelectedInt(position);
			}

			@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
			@Override public void onPageScrollStateChanged(int state) { }
		});
		

		// handle the intent if it was passed
		Bundle arguments = getArguments();
		String openedMode = arguments != null ? arguments.getString("com.lannelor.fyi.notification_mode") : null;
		NotificationMode notificationMode = NotificationMode.getByCodeName(openedMode); 
		// When the mode resolves to null, FYI is used. A result of -1 means the adapter has no
		// page for that mode, so the error is logged and the pager keeps its default page.
		int pageAt = adapter.getIndexByNotificationMode(notificationMode != null ? notificationMode
				: NotificationMode.FYI);
		if (pageAt != -1) {
			// Passing false jumps straight to the page without a smooth scroll.
			mViewPager.setCurrentItem(pageAt, false);
		} else {
			logger().err(String.format("NotificationFragment: Failed to select %s",	notificationMode));
		}
		
		// initialize all current existing children fragments
		if (savedInstanceState != null) {
			// The fragments restored by the child fragment manager are scanned so m_fyiProvider
			// points at the restored list. On a fresh start this scan is skipped.
			List<Fragment> fragments = getChildFragmentManager().getFragments();
			if(Control.logAll()) {
				logger().debug(" fragments: " + fragments);
			}
			for (Fragment f : fragments) {
				initFragments(f);
			}
		}
		
		addConfigureToToolbar();
	}

	public void onPageSelectedInt(int position) {
		// The chosen mode is written into the arguments so a recreated fragment reopens the same
		// tab. Nothing is stored when there are no arguments or no adapter yet.
		Bundle arguments = getArguments();
		if (arguments != null) {
			BaseNotificationPagerAdapter adapter = m_adapter;
			if (adapter != null) {
				NotificationMode notMode = adapter.getNotificationModeByIndex(position);
				// An index with no mode stores a null code name, which falls back to FYI on the
				// next view creation.
				arguments.putString("com.lannelor.fyi.notification_mode", notMode != null ? notMode.codeName()
						: null);
			}
		}
	}

	public void setupTabLayoutMediator(ViewPager2 mViewPager) { }

	public void initFragments(Fragment f) {
		if (f instanceof IFyiListViewProvider) {
			// If several children are providers, the last one scanned is kept.
			m_fyiProvider = (IFyiListViewProvider) f;
		} else {
			logger().err("NotificationFragment: unknown fragment type" + f);
		}
		
	}

	private void addConfigureToToolbar() {
		// Without a toolbar accessor, no configuration icons are added.
		if (accessor()  == null) {
			return;
		}
		
		List<View> addConfigurationIcon = addConfigurationIcon(accessor());

		for(View v: addConfigurationIcon) {
			v.setOnClickListener(view -> {
				// Clicks are ignored unless this fragment is visible.
				if(isVisible()) {
					onConfigureClicked();
				}
			});
		}
	}

	public abstract List<View> addConfigurationIcon(ITwsToolbarAccessor accessor);
	
	public abstract void onConfigureClicked();

	/* 
	 * delegate to child, because this activity does not have fyi subscription of its own
	 */
	protected IFyiListViewProvider m_fyiProvider;
	public void fyiUpdateArrived(Bundle extraParameters)
	{
		// Updates arriving before any provider is known are dropped.
		if (m_fyiProvider != null) {
			m_fyiProvider.updateArrived(extraParameters);
		}
	}
	
	public BaseSubscription subscription() {
		// Without a child provider, this falls back to the base subscription.
		return m_fyiProvider != null ? m_fyiProvider.getSubscription() : super.getSubscription();
	}

	@Override
	public boolean isPrivacyModeToggleEnabled() {
		return false;
	}

	@Override
	public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
		return BaseSubscription.NULL_SUBSCRIPTION;
	}

	@Override
	public String loggerName() {	return "BaseNotificationFragment"; }

	@Override
	public String getTitle() {
		return L.getString(R.string.NOTIFICATIONS);
	}

	private boolean finishForInvalidState() {
		Activity a = getActivity();
		// With no session id, the login-required message is shown, and true tells the caller to
		// stop its view setup.
		if(Control.instance().ccpSessionId() == null && a != null) {
			Toast.makeText(a, L.getString(R.string.PLEASE_LOGIN_FOR_ACCESS_FYI_NOTIFICATIONS),
					Toast.LENGTH_LONG).show();
			// A root container switches to the quotes page, and any other activity is finished.
			if(a instanceof IRootContainer) {
				((IRootContainer)a).switchPage(SharedFactory.getClassProvider().getQuotesFragment(), null);
			} else {
				a.finish();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean allowNotificationsOnToolbar() {
		return false;
	}

	public abstract BaseNotificationPagerAdapter createPagerAdapter();

	@Override
	public void finishedOnIncorrectStartup() {
		finishedOnIncorrectStartup(getActivity());
		
	}

	public static void finishedOnIncorrectStartup(FragmentActivity activity) {
		if (activity != null) {
			Intent intent = activity.getIntent();
			// The app is restarted with the intent data only when the intent came from a system
			// notification. In any other case nothing happens.
			if (BaseFyiListLogic.isFromSystemNotification(intent.getExtras())) {
				TwsUncaughtExceptionHandler.restartApp(true, intent.getData());
				Log.i("aTws", "FyiActivity finished to start LauncherActivity with FYI intent" + intent.getExtras());
			}
		}
		
	}

	@Override
	public abstract IBaseFragment fyiFragment();

	public BaseNotificationPagerAdapter getAdapter() {
		return m_adapter;
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState) { }
}
