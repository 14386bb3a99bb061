package com.lannelor.shared.fyi;

import com.lannelor.activity.base.IBaseFragment;

/** The notification screen that holds the FYI list tab */
public interface IBaseNotificationFragmentProvider {
	IBaseFragment fyiFragment();
}
