/*
 * Hosts the fundamentals web app in an activity. createIntent fills a clone of the FUNDAMENTALS
 * descriptor's holder with the launch values and stores it in the intent extras. createFragment
 * hands all of those extras to a new FundamentalsWebAppFragment. A result for the LENS_SETTING
 * request makes the loaded web app refresh and reports ACTIVITY_RESULT_ESG_SETTING_CHANGED to this
 * activity's caller; any other result goes to the parent.
 */
package com.lannelor.activity.melneno.restapiwebapp.fundamentals;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppActivity;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.web.RestWebAppDataHolder;

import utils.S;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;

public class FundamentalsWebAppActivity extends RestWebAppActivity<FundamentalsWebAppFragment>
{
	public static int ACTIVITY_RESULT_ESG_SETTING_CHANGED = 10;

	@Override
	public FundamentalsWebAppFragment createFragment()
	{
		final FundamentalsWebAppFragment fragment = new FundamentalsWebAppFragment();
		final Bundle args = getIntent().getExtras(); // pass all arguments to the webapp container fragment
		fragment.setArguments(args);
		return fragment;
	}

	public static Intent createIntent(Context context, String relUrl, Integer conid, String widgets, String[] tradingIneligibilityReasons, String title, String from, String extraParamsFormatted)
	{
		final RestWebAppDescriptor webAppDescriptor = RestWebAppDescriptor.byType(RestWebAppType.FUNDAMENTALS);
		// Callers must handle a null intent, which is returned when no descriptor is registered
		// for FUNDAMENTALS.
		if (webAppDescriptor == null)
			return null;
		// The launch arguments are chained onto the clone, and that clone is what goes into the
		// intent under the url data key.
		final RestWebAppDataHolder webAppInitData = webAppDescriptor.restWebAppDataHolder().clone()
				.relUrl(relUrl)
				.conid(conid)
				.title(title)
				.from(from)
				.widgetsList(widgets)
				.tradingIneligibilityReasons(tradingIneligibilityReasons)
				.extraParamsFormatted(extraParamsFormatted);
		final Intent intent = new Intent(context, FundamentalsWebAppActivity.class);
		intent.putExtra("com.lannelor.activity.webapp.url.data", webAppInitData);
		intent.putExtra("com.lannelor.activity.transparent", true);
		return intent;
	}

	@Override
	public void onActivityResultGuarded(int requestCode, int resultCode, Intent data)
	{
		// Only the lens settings screen's result is handled here, whatever its resultCode.
		if (requestCode == ActivityRequestCodes.LENS_SETTING)
		{
			WebDrivenFragment fragment = fragment();
			if (fragment != null)
			{
				fragment.sendToWebApp("{\"action\":\"refresh\"}");
				// The result code is set only when a fragment existed to refresh; otherwise a
				// result set earlier is left in place.
				setResult(ACTIVITY_RESULT_ESG_SETTING_CHANGED);
			}
			else
			{
				S.err("FundamentalsWebAppActivity.onActivityResultGuarded fragment not found. Can't refresh webapp");
			}
		}
		else
		{
			super.onActivityResultGuarded(requestCode, resultCode, data);
		}
	}

    @Override
    public boolean enableImpactTradeLaunchpad() {
        return false;
    }
}
