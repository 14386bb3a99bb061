/*
 * News subscription that points the web app at the relative URL news/{conid}. Its URL logic fills
 * the conid from the underlying contract once the fragment has set one, and otherwise from the
 * section's own contract. The logic also turns the fin lens off and adds a from value of CD.
 */
package com.lannelor.impact.contractdetails3.sections.web;

import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import com.lannelor.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppUrlLogic;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.web.RestWebAppDataHolder;

import contract.ConidEx;

public class ContractDetailsNewsWebappSubscription extends ContractDetailsWebappSubscription {

    /**
     * Null until the fragment sets it from a record; while it is null, the URL logic falls back to
     * the init data's conid.
     */
    public Integer m_underlyingConid;
    public void underLyingConid(int p_conid) {
        m_underlyingConid = p_conid;
    }

    public ContractDetailsNewsWebappSubscription(BaseSubscription.SubscriptionKey p_subscriptionKey, RestWebAppDataHolder p_initData) {
        // The relative URL is applied before the superclass receives the init data, so a null
        // holder would throw here.
        super(p_subscriptionKey, p_initData.relUrl("news/{conid}"));
    }

    @Override
    public RestWebAppUrlLogic newLogicInstance() {
        return new UrlLogic(this, getOrCreateWebAppInitData());
    }

    /**
     * An inner class, so conid() reads the enclosing subscription's fields each time it is called.
     */
    public class UrlLogic extends ImpLensWebAppUrlLogic {
        public UrlLogic(RestWebAppUrlLogic.IRestWebappProvider p_webappProvider, RestWebAppDataHolder p_webAppInitData) {
            super(p_webappProvider, p_webAppInitData);
        }

        @Override
        public boolean addShowFinLens() {
            return false;
        }

        @Override
        public Integer conid() {
            // Order of sources: the underlying conid first, then the conid parsed from the init
            // data's conid string, and null when there is no init data.
            Integer underlyingConid = m_underlyingConid;
            if (underlyingConid != null) {
                return underlyingConid;
            }

            RestWebAppDataHolder webAppDataHolder = ContractDetailsNewsWebappSubscription.this.m_webAppInitData;
            if (webAppDataHolder != null) {
                return new ConidEx(webAppDataHolder.conidExStr()).conid();
            }

            return null;
        }

        @Override
        public RestWebAppUrlLogic.UrlParamInjectMethod injectConidMethod() {
            // Returns REPLACE, the inject method paired with the {conid} placeholder set in the
            // constructor.
            return RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE;
        }

        @Override
        public boolean addFrom() {
            return true;
        }

        @Override
        public String from() {
            return "CD";
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetailsNewsWebappSubscription";
    }

    public Integer underLyingConid() {
        return m_underlyingConid;
    }
}
