package com.lannelor.shared.fyi;

import com.lannelor.activity.base.IBaseFragment;

/** The notification screen that also holds the bulletin and TWS push tabs */
public interface INotificationFragmentProvider extends IBaseNotificationFragmentProvider {
	IBaseFragment bulletinFragment();

	IBaseFragment twsPushFragment();
}
