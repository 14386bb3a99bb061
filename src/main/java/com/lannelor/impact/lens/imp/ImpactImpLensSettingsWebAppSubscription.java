/*
 * Intercepts data the web app sends on this settings subscription. For the top-ESG explore action
 * only, it first sends an industry-specific explore request through the shared Control. The reply
 * is routed back to this subscription by an ExploreJSONCommand keyed on the message's request id.
 * Every action, including the intercepted one, still goes on to the superclass handling.
 */
package com.lannelor.impact.lens.imp;

import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensSettingsWebAppSubscription;
import com.lannelor.impact.explore.ExploreJSONCommand;
import com.lannelor.impact.explore.ExploreTopDialects;
import com.lannelor.impact.explore.IndustrySupportExploreTopMessage;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

import control.Control;

import messages.BaseMessage;

import org.json.JSONException;
import org.json.JSONObject;

//==============================================================================
public class ImpactImpLensSettingsWebAppSubscription extends ImpLensSettingsWebAppSubscription {

    //------------------------------------------------------------------------------
    public ImpactImpLensSettingsWebAppSubscription(BaseSubscription.SubscriptionKey subscriptionKey,
                                                   RestWebAppDataHolder webAppDataHolder) {
        super(subscriptionKey, webAppDataHolder);

    }

    @Override
    public String preProcessCustomSentData(JSONObject data, String action) {
        ExploreTopDialects exploreTop = ExploreTopDialects.TOP_ESG;
        // Actions are matched by the dialect's action name; any other action goes straight to the
        // superclass call.
        if (exploreTop.actionName().equals(action)) {
            if (contextProvider() != null) {
                try {
                    JSONObject dataObject = data.getJSONObject("data");
                    // optString does not throw when "industry" is absent, so the catch is reached
                    // only when getJSONObject finds "data" missing or not an object.
                    final String industry = dataObject.optString("industry");
                    BaseMessage msg = new IndustrySupportExploreTopMessage(industry, exploreTop);
                    Control.instance().sendMessage(msg, new ExploreJSONCommand(this, msg.requestId(), exploreTop));
                } catch (JSONException e) {
                    logger().err(".preProcessCustomSentData() action " + action
                            + " was not processed due JSON exception: " + e.getMessage());
                }
            } else {
                logger().err(".preProcessCustomSentData() action " + action
                        + " was not processed due consumer is not available");
            }
        }

        // This is reached whether or not the explore request was sent, so a JSON error or a
        // missing consumer only skips the extra request.
        return super.preProcessCustomSentData(data, action);
    }
}
