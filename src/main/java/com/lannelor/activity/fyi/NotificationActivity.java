/*
 * Concrete notifications activity. It uses the FYI title layout, passes the intent extras to the
 * fragment as its arguments, goes back from the navigation menu, and refreshes the tabs when FYIs
 * are updated.
 */
package com.lannelor.activity.fyi;

import android.view.View;

import com.lannelor.handydsa.R;

public final class NotificationActivity extends BaseNotificationActivity<NotificationFragment> {

	@Override
	public int customTitleLayoutId() {
		return R.layout.window_title_fyi;
	}
	
	@Override
	public void onNavMenuClick(View view) {
		onBackPressed();		
	}

	@Override
	public NotificationFragment createFragment() {
		NotificationFragment f = new NotificationFragment();
		// When the intent has no extras, the arguments are null, and the fragment then falls back
		// to the FYI tab.
		f.setArguments(getIntent().getExtras());
		return  f;
	}
	
	@Override
	public void onFyisUpdated() {
		super.onFyisUpdated();
		updateTabs();
	}

	private final void updateTabs() {
		NotificationFragment f = fragment();
		// Tab updates are skipped until the fragment exists.
		if (f != null) {
			f.updateTabs();
		}
	}
}
