/*
 * Hosts a single FilterResultFragment in a themed activity whose title bar has a back button and
 * no navigation menu. The toolbar's navigation view is wired, after the base onCreateGuarded runs,
 * to act the same as the system back action.
 */
package com.lannelor.activity.selectcontract;

import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;
import com.lannelor.activity.base.IBaseFragment;
import com.lannelor.handydsa.R;

public class FilterResultActivity extends BaseSingleFragmentActivity
{
	@Override
	public IBaseFragment createFragment()
	{
		return new FilterResultFragment();
	}

	@Override
	public void onCreateGuarded(Bundle savedInstanceState)
	{
		super.onCreateGuarded(savedInstanceState);

		getTwsToolbar().getNavigationView().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FilterResultActivity.this.onBackPressed();
			}
		});
	}

	@Override
	public int customTitleLayoutId()
	{
		return R.layout.window_title_nofeedback_back;
	}

	@Override
	public boolean supportsTheming()
	{
		return true;
	}

	@Override
	public boolean allowShowNavMenu()
	{
		return false;
	}
}
