/*
 * Shared subscription base for lens web apps that intercepts messages from the page before the
 * generic REST web app handling. An "ia-url-open" message with data.url opens that URL in
 * IAPortfolioActivity and goes no further. A "manage_ia_model" message with data.model opens the
 * invest flow for that model and still reaches the parent handler. Any other action goes straight
 * to the parent.
 */
package com.lannelor.activity.melneno.restapiwebapp.lens;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription;
import com.lannelor.impact.explore.iaportfolio.IAPortfolioActivity;
import com.lannelor.impact.portfolio.ia.IAPortfolioUtils;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LensWebAppCommonSubscription extends RestWebAppSubscription
{
	public LensWebAppCommonSubscription(BaseSubscription.SubscriptionKey subscriptionKey, RestWebAppDataHolder webAppInitData)
	{
		super(subscriptionKey, webAppInitData);
	}

	@Override
	public String preProcessCustomSentData(final JSONObject response, final String action) throws JSONException
	{
		// An SSO validation failure handled here stops processing at once and returns null.
		if (handleSsoValidationFailed(action))
			return null;
		if ("ia-url-open".equals(action))
		{
			final JSONObject data = response.optJSONObject("data");
			if (data == null)
			{
				logger().err(".preProcessCustomSentData can't process action ia-url-open. No data found in JSON");
				return null;
			}
			final String url = data.optString("url");
			if (BaseUtils.isNull(url))
			{
				logger().err(".preProcessCustomSentData can't process action ia-url-open. URL was not found");
				return null;
			}
			final Activity activity = activity();
			if (activity == null)
			{
				logger().err(".preProcessCustomSentData can't process action ia-url-open. Activity was not found");
				return null;
			}
			final Intent intent = new Intent(activity, IAPortfolioActivity.class);
			// A fresh holder is used, with only the base URL set, not this subscription's init
			// data.
			intent.putExtra("com.lannelor.activity.webapp.url.data", new RestWebAppDataHolder().baseUrl(url));
			activity.startActivity(intent);
			// ia-url-open never reaches the parent, whether it opens the activity or fails a
			// check.
			return null;
		}
		else if ("manage_ia_model".equals(action))
		{
			final JSONObject data = response.optJSONObject("data");
			if (data == null)
			{
				logger().err(".preProcessCustomSentData can't process action manage_ia_model. No data found in JSON");
				return null;
			}
			final String modelId = data.optString("model");
			if (BaseUtils.isNull(modelId))
			{
				logger().err(".preProcessCustomSentData can't process action manage_ia_model. Model id was not found");
				return null;
			}
			// Unlike ia-url-open, a handled manage_ia_model falls through to the parent call
			// below; a missing data object or model id returns null before that.
			IAPortfolioUtils.openInvest(modelId);
		}
		return super.preProcessCustomSentData(response, action);
	}
}
