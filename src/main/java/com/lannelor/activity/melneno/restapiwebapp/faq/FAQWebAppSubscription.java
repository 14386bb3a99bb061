/*
 * Builds the URL logic for the FAQ web app and ties SSO use to whether it may be requested. Before
 * the logic is created, the init data's query gets a client label and, in some setups, an embedded
 * flag, and SSO authentication is skipped when it cannot be requested. FAQURLLogic then turns the
 * FAQ preference, service and platform parameters on or off.
 */
package com.lannelor.activity.melneno.restapiwebapp.faq;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription;
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import control.AllowedFeatures;
import control.Control;

import java.util.HashMap;
import java.util.Map;

/**
 * Subscription that builds the URL logic for the FAQ web app.
 */
public class FAQWebAppSubscription extends RestWebAppSubscription
{
    public FAQWebAppSubscription(BaseSubscription.SubscriptionKey key,
                                 RestWebAppDataHolder initData)
    {
        super(key, initData);
    }

    @Override
    public RestWebAppUrlLogic newLogicInstance()
    {
        // Without init data the logic is still created, with no query changes.
        if (m_webAppInitData != null) {
            m_webAppInitData.skipSsoAuthentication(!AllowedFeatures.canRequestSSO());

            // An existing query is extended in place, keeping its entries, and then set back.
            Map<String, String> query = m_webAppInitData.uriQuery();
            if (query == null) {
                query = new HashMap<>();
            }
            String id = Control.instance().whiteLabeledId();
            boolean useHsbcUi = AllowedFeatures.useHsbcUi();
            boolean embedded = !useHsbcUi;
            // A white-labeled id becomes the client label; a white-labeled app without one gets a
            // fixed label chosen by useHsbcUi; otherwise a third fixed label is used. The embedded
            // flag is added in the first two cases only when useHsbcUi is false.
            if (BaseUtils.isNotNull(id)) {
                query.put(FAQURLLogic.QUERY_Client_LABEL, id);
                if (embedded) {
                    query.put(FAQURLLogic.QUERY_EMBEDDED, FAQURLLogic.EMBEDDED);
                }
            }
            else if (Control.whiteLabeled()) {
                query.put(FAQURLLogic.QUERY_Client_LABEL, useHsbcUi ? "hsbc" : "wb");
                if (embedded) {
                    query.put(FAQURLLogic.QUERY_EMBEDDED, FAQURLLogic.EMBEDDED);
                }
            }
            else {
                query.put(FAQURLLogic.QUERY_Client_LABEL, "IB");
            }
            m_webAppInitData.uriQuery(query);
        }
        return new FAQURLLogic(m_webAppInitData, this);
    }

    @Override
    public boolean errorHandle(int errCode, String errReasPhrase)
    {
        // Errors go to the base handler only when SSO for FAQ is enabled and SSO can be requested;
        // otherwise false is returned.
        return AllowedFeatures.s_allowSSOforFAQ.get() && AllowedFeatures.canRequestSSO()
               ? super.errorHandle(errCode, errReasPhrase) : false;
    }

    @Override
    public boolean subscribeWhenNotLoggedin()
    {
        // Subscribes without login exactly when SSO cannot be requested, matching the skipped SSO
        // authentication above.
        return !AllowedFeatures.canRequestSSO();
    }

    public static class FAQURLLogic extends RestWebAppUrlLogic
    {
        private static final String QUERY_Client_LABEL = "clientLabel";
        private static final String QUERY_EMBEDDED = "isEmbedded";
        private static final String EMBEDDED = "1";

        public FAQURLLogic(RestWebAppDataHolder initData, IRestWebappProvider webappProvider)
        {
            super(initData, webappProvider);
        }

        @Override
        public boolean addFAQPreference()
        {
            // The FAQ preference is added only when the server links have no faq URL.
            return BaseUtils.isNull(Config.INSTANCE.serverLinksUrl("faq"));
        }

        @Override
        public boolean addService()
        {
            return AllowedFeatures.canRequestSSO();
        }

        @Override
        public boolean addCustomParams()
        {
            return true;
        }

        @Override
        public boolean addPlatform()
        {
            return true;
        }

        @Override
        public String service()
        {
            return "WEB_APP_ACTION";
        }
    }
}
