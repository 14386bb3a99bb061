/*
 * Fragment that shows the fundamentals web app as a REST SSO web app, backed by a
 * FundamentalsWebAppSubscription. Back presses on a loaded page go through WebView history.
 * historyGoBackImpl steps back unless the current entry's original URL equals the one the
 * subscription last recorded in onPageLoaded. In that case it returns false, leaving the back
 * press to the caller.
 */
package com.lannelor.activity.melneno.restapiwebapp.fundamentals;

import android.webkit.WebHistoryItem;
import android.webkit.WebView;

import com.lannelor.activity.base.BackPressAction;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import melneno.WebAppType;

public class FundamentalsWebAppFragment extends RestWebAppFragment<FundamentalsWebAppSubscription>
{
	@Override
	public WebAppType webappType()
	{
		return WebAppType.RestApi_SSO;
	}

	@Override
	public BackPressAction backPressActionForLoadedWebApp()
	{
		return BackPressAction.HISTORY_BACK;
	}

	@Override
	public FundamentalsWebAppSubscription newSubscriptionInstance(BaseSubscription.SubscriptionKey key, RestWebAppDataHolder webAppInitData)
	{
		return new FundamentalsWebAppSubscription(key, webAppInitData);
	}

	@Override
	public boolean historyGoBackImpl(WebView webView)
	{
		if (webView.canGoBack())
		{
			final WebHistoryItem item = webView.copyBackForwardList().getCurrentItem();
			final String originalUrl = item.getOriginalUrl();
			// Example: history exists, but the current entry's original URL equals
			// subscription().originalURL(); goBack is skipped and false is returned, just as when
			// there is no history.
			if (BaseUtils.equals(subscription().originalURL(), originalUrl))
				return false;
			webView.goBack();
			return true;
		}
		else
		{
			return false;
		}
	}

	@Override
	public boolean allowGlobalSearch()
	{
		return false;
	}

	@Override
	public boolean closeOnNavMenuClick()
	{
		return true;
	}

	@Override
	public String loggerName()
	{
		return "FundamentalsWebAppFragment";
	}
}
