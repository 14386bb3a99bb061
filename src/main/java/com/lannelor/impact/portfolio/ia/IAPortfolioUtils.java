/*
 * Static helpers that open the IA web app through SSO in OpenIAActivity. openIA starts the action
 * straight from the given context. openInvest adds a TARGET extra naming the model. It also needs
 * the top-most activity to be a FragmentActivity, because the action is built only in the
 * selector's onProdUser callback.
 */
package com.lannelor.impact.portfolio.ia;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import com.lannelor.shared.interfaces.SharedBaseActivityLogic;
import com.lannelor.shared.ssoserver.AssoAuthenticator;
import com.lannelor.shared.ssoserver.SsoProdUserSelector;

import java.util.HashMap;
import java.util.Map;

import ssoserver.SsoAction;

import utils.S;

public abstract class IAPortfolioUtils {

    public static boolean s_simulateIaPartitions = false;

    /**
     * Opens IA via SSO.
     *
     * @param activity any activity
     */
    public static void openIA(Context activity) {
        SsoAction action = SsoAction.IMPACT_IB_TO_IA.copy().activityToStartClass(OpenIAActivity.class);
        AssoAuthenticator.openBrowser(activity, action);
    }

    /**
     * Opens IA via SSO targeting the given model.
     */
    public static void openInvest(String modelId) {
        Activity topMostActivity = SharedBaseActivityLogic.topMostActivity();
        if (topMostActivity instanceof FragmentActivity) {
            // The action is built and opened only when the selector reports a production user.
            new SsoProdUserSelector(((FragmentActivity) topMostActivity).getSupportFragmentManager()) {
                @Override
                public void onProdUser() {
                    Map<String, String> extras = new HashMap<>();
                    // For model id "m1" the extra is TARGET=model:m1.
                    extras.put("TARGET", "model:" + modelId);
                    SsoAction action = SsoAction.IMPACT_IB_TO_IA.copy().activityToStartClass(OpenIAActivity.class)
                            .extraParams(extras);
                    AssoAuthenticator.openBrowser(topMostActivity, action);
                }
            }.select();
        } else {
            // Any other top-most activity, including none, is logged and nothing is opened.
            S.err("IAPortfolioUtils.openInvest(...) is triggered, but topMostActivity is not a FragmentActivity" + topMostActivity);
        }
    }
}
