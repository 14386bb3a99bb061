package com.lannelor.shared.fyi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.ui.table.ScrollControlListView;
import com.lannelor.shared.util.IBaseCallBack;

/** The FYI list screen as its logic sees it */
public interface IFyiListViewProvider {
	FyiListSubscription subscription();

	BaseSubscription getSubscription();

	Activity activity();

	View contentView();

	ScrollControlListView listView();

	int listId();

	/** The id of the FYI to open, or null */
	String fyiIdToExpand();

	void updateArrived(Bundle extraParameters);

	void startFullAuthenticationIfNeeded(IBaseCallBack cb);
}
