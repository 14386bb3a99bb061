/*
 * A single-fragment activity that hosts a notification fragment. It sends startup failures and new
 * intents to that fragment and refreshes the toolbar navigation when FYIs change.
 */
package com.lannelor.activity.fyi;

import android.content.Intent;

import com.lannelor.activity.base.BaseActivity;
import com.lannelor.activity.base.BaseSingleFragmentActivity;

public abstract class BaseNotificationActivity<T extends BaseNotificationFragment> extends
	BaseSingleFragmentActivity<T> {

    @Override
    public void finishedOnIncorrectStartup() {
		// When no fragment exists yet, the static fallback uses this activity's own intent.
		BaseNotificationFragment f = (BaseNotificationFragment) fragment();
		if (f != null) {
			f.finishedOnIncorrectStartup();
		} else {
			BaseNotificationFragment.finishedOnIncorrectStartup(this);
		}
    }
	
	@Override
	public void onNewIntentGuarded(Intent intent)
	{
		BaseNotificationFragment f =(BaseNotificationFragment) fragment();
		// A new intent that arrives before the fragment exists is dropped.
		if (f == null)
			return;
		f.fyiUpdateArrived(intent.getExtras());
	}

    @Override
    public void onFyisUpdated() {
		BaseActivity.updateToolbarNavigationView(this);
    }

	@Override
	public void dismissPageConfigurationDialog() {
	}

	@Override
	public abstract T createFragment();

	@Override
	public boolean supportsTheming() {
		return true;
	}

	@Override
	public boolean supportsWideScreen() {
		return true;
	}

	@Override
	public boolean showHeaderFyiButton() {
		return false;
	}
}
