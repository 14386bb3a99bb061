/*
 * Subscription behind the fundamentals fragment. It creates a WebAppURLLogic to build the page URL
 * and records the original URL of each loaded page for the fragment's back handling. It is
 * unsubscribed on disconnect. WebAppURLLogic adds the requested widgets list to the URL, either
 * replacing an existing widgets= value or appending a new parameter. It passes the caller's from
 * value only when one is set.
 */
package com.lannelor.activity.melneno.restapiwebapp.fundamentals;

import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.activity.melneno.restapiwebapp.lens.LensWebAppCommonSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BaseDeviceInfo;
import utils.BaseUrlLogic;
import utils.S;

public class FundamentalsWebAppSubscription extends LensWebAppCommonSubscription
{
	/**
	 * Stays null until the first onPageLoaded call.
	 */
	public String m_originalURL;

	@Override
	public RestWebAppUrlLogic newLogicInstance()
	{
		return new FundamentalsWebAppSubscription.WebAppURLLogic(m_webAppInitData, this);
	}

	public FundamentalsWebAppSubscription(BaseSubscription.SubscriptionKey subscriptionKey, RestWebAppDataHolder webAppInitData)
	{
		super(subscriptionKey, webAppInitData);
	}

	@Override
	public BaseSubscription.SurvivalLevel survivalLevel()
	{
		return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
	}

	@Override
	public void onPageLoaded(final String originalUrl, final Integer orderId)
	{
		// Each page load overwrites the stored URL, so originalURL() reports the last page passed
		// here.
		m_originalURL = originalUrl;
		super.onPageLoaded(originalUrl, orderId);
	}

	@Override
	public WebDrivenSubscription.OpenUrlState createOpenUrlState()
	{
		return new WebDrivenSubscription.ExternalNewsOpenState();
	}

	public String originalURL()
	{
		return m_originalURL;
	}

	public static class WebAppURLLogic extends FundamentalWebAppBaseUrlLogic
	{

		public WebAppURLLogic(RestWebAppDataHolder webappInitData, RestWebAppUrlLogic.IRestWebappProvider webappProvider)
		{
			super(webappInitData, webappProvider);
		}

		@Override
		public RestWebAppUrlLogic.UrlParamInjectMethod injectConidMethod()
		{
			return RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE;
		}

		@Override
		public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoResponseParamsHolder ssoParams) throws RestWebAppUrlLogic.URLComposeException
		{
			final StringBuilder sbCombinedURL = super.composeURL(ssoParams);
			// Append "&widgets=a,b,c" parameter if list of widgets or groups of widgets is requested to be opened
			final String widgetsCodes = m_webAppInitData.widgetsList();
			// A null widgets list leaves the parent's URL unchanged.
			if (!BaseUtils.isNull(widgetsCodes))
			{
				// If the URL already contains "widgets=" parameter
				// then we need to replace "widgets=" parameter
				// else
				// we need to add "widgets=" parameter
				if (BaseUrlLogic.containsString(sbCombinedURL, "widgets="))
					return replaceWidgetsParamValue(sbCombinedURL, widgetsCodes);
				else
					return BaseUrlLogic.appendParam(sbCombinedURL, "widgets", widgetsCodes);
			}
			return sbCombinedURL;
		}

		@Override
		public boolean addFrom()
		{
			// from is added only when the init data carries a non-null value, which from() then
			// returns.
			return BaseUtils.isNotNull(m_webAppInitData.from());
		}

		@Override
		public String from()
		{
			return m_webAppInitData.from();
		}

		public static StringBuilder replaceWidgetsParamValue(StringBuilder sbCombinedURL, final String widgetsCodes)
		{
			// detect widgets parameter
			int startIdx = sbCombinedURL.indexOf("widgets=");
			// Example: "...?a=1&widgets=x,y&b=2" with codes "z" gives "...?a=1&widgets=z&b=2". If
			// there is no widgets= or the codes are null, the input builder is returned as is.
			if (startIdx > -1 && BaseUtils.isNotNull(widgetsCodes))
			{
				// detect end of widgets parameter value
				int endIdx = sbCombinedURL.indexOf("&", startIdx);
				StringBuilder newSbURL = new StringBuilder();
				newSbURL.append(sbCombinedURL.substring(0, startIdx + "widgets=".length()));
				newSbURL.append(widgetsCodes);
				// endIdx is -1 when the old value runs to the end of the URL, so nothing after it
				// is copied back.
				if(endIdx > 0)
					newSbURL.append(sbCombinedURL.substring(endIdx));
				sbCombinedURL = newSbURL;
			}

			// The resulting URL is logged only on daily or dev builds.
			if (BaseDeviceInfo.instance() != null &&
					BaseDeviceInfo.instance().isDailyOrDevBuild())
				S.debug("WebAppURLLogic.replaceWidgetsParamValue new URI: " + sbCombinedURL);

			return sbCombinedURL;
		}

		@Override
		public boolean addShowFinLens()
		{
			return true;
		}
	}
}
