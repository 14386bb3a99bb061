/*
 * Web-driven fragment that reads its web-app init data from the fragment arguments and hands it to
 * the subscription it creates. init is called from both onCreateGuarded and createSubscription, so
 * the data is read once, by whichever of them runs first. Once the view exists, keyboard handling
 * is bound to the view and the subscription. Page-ready events are forwarded to the subscription
 * after the base handling.
 */
package com.lannelor.activity.melneno.restapiwebapp;

import android.os.Bundle;
import android.view.View;

import com.lannelor.activity.melneno.WebDrivenFragment;
import com.lannelor.activity.melneno.WebKeyboardLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.util.WebHtmlUtil;
import com.lannelor.shared.web.RestWebAppDataHolder;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class RestWebAppFragment<T extends RestWebAppSubscription> extends WebDrivenFragment<T> {

    private RestWebAppDataHolder m_webappInitData;

    private WebKeyboardLogic m_webKeyboardLogic;

    private void init() {
        if (m_webappInitData == null)
            m_webappInitData = WebHtmlUtil.webAppInitDataFromBundle(getArguments());
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) throws JSONException {
        super.onCreateGuarded(savedInstanceState);

        init();
    }

    @Override
    public void onViewCreatedGuarded(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewCreatedGuarded(view, savedInstanceState);

        // The keyboard logic exists only from this point on, so initializeUserInput must not be
        // called before the view has been created.
        m_webKeyboardLogic = new WebKeyboardLogic(view, (RestWebAppSubscription) subscription());
    }

    @Override
    public T createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... varargs) {
        init();

        return newSubscriptionInstance(subscriptionKey, m_webappInitData);
    }

    @Override
    public void onWebappReady(String sessionId, Integer frameId) {
        super.onWebappReady(sessionId, frameId);

        ((RestWebAppSubscription) subscription()).onPageLoaded(sessionId, frameId);
    }

    abstract
    public T newSubscriptionInstance(BaseSubscription.SubscriptionKey subscriptionKey, RestWebAppDataHolder initData);

    public List<String> displayRules() {
        // Returns null when there is no init data or it has no rules. Otherwise it returns a
        // read-only view of the rules list.
        final List<String> rulesList = null != m_webappInitData ? m_webappInitData.displayRules() : null;

        return null != rulesList ? Collections.unmodifiableList(rulesList) : null;

    }

    public void initializeUserInput(boolean enable, String accountId, JSONArray restrictions) {
        m_webKeyboardLogic.updateKeyboard(enable, accountId, restrictions);
    }

    public RestWebAppDataHolder webappInitData() {
        return m_webappInitData;
    }
}
