/*
 * Builds the fundamentals web app URL on top of the REST web app URL logic. The constructor keeps
 * the contract id and joins any trading-ineligibility reasons into one string. composeURL lets the
 * parent build the URL first, then appends that string as an encoded "nt" parameter.
 */
package com.lannelor.activity.melneno.restapiwebapp.fundamentals;

import android.text.TextUtils;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.fix.FixUtils;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.BaseUrlLogic;

public abstract class FundamentalWebAppBaseUrlLogic extends RestWebAppUrlLogic
{
	public final String m_tradingIneligibilityReasons;
	public final Integer m_conid;

	public FundamentalWebAppBaseUrlLogic(RestWebAppDataHolder webAppInitData, RestWebAppUrlLogic.IRestWebappProvider webappProvider)
	{
		super(webAppInitData, webappProvider);
		final String tradingIneligibilityReasons[] = webAppInitData.tradingIneligibilityReasons();
		// Joins with FixUtils.FLD_SEP, so {"a","b"} becomes "a", the separator, "b"; a null array
		// leaves the field null and composeURL adds no "nt"; an empty array gives an empty string,
		// which is still appended.
		m_tradingIneligibilityReasons = tradingIneligibilityReasons == null ? null : TextUtils.join(FixUtils.FLD_SEP, tradingIneligibilityReasons);
		m_conid = webAppInitData.conid();
	}

	@Override
	public StringBuilder composeURL(RestWebAppSsoParamsMgr.SsoResponseParamsHolder ssoParams) throws RestWebAppUrlLogic.URLComposeException
	{
		final StringBuilder sbCombinedURL = super.composeURL(ssoParams);
		if (m_tradingIneligibilityReasons != null)
			BaseUrlLogic.appendParamWithEncodeValue(sbCombinedURL, "nt", m_tradingIneligibilityReasons);
		return sbCombinedURL;
	}

	@Override
	public boolean addOriginator()
	{
		return true;
	}

	@Override
	public Integer conid()
	{
		return m_conid;
	}
}
