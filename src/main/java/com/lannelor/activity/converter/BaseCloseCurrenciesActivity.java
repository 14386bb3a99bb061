/*
 * Base activity hosting one close-currencies fragment. A submitted order returns its message as an
 * OK result before the activity finishes, and the navigation button behaves like back.
 */
package com.lannelor.activity.converter;

import android.content.Intent;
import android.view.View;

import com.lannelor.activity.base.BaseSingleFragmentActivity;

public abstract class BaseCloseCurrenciesActivity<T extends BaseCloseCurrenciesFragment> extends BaseSingleFragmentActivity<T>
{
	@Override
	public boolean supportsTheming(){ return true; }

	@Override
	public void notifyOrderSubmit(String orderMsg)
	{
		Intent intent = new Intent();
		// Callers read the message from the "order_submit_extra" extra of the OK result.
		intent.putExtra("order_submit_extra", orderMsg);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onNavMenuClick(View v)
	{
		super.onBackPressed();
	}
}
