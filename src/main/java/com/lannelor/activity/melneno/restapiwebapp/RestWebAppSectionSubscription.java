/*
 * Runs one expandable contract-details section whose content is a REST web app page. The
 * constructor builds a RestWebAppDataHolder from the section's URL pattern, the record's
 * trading-ineligibility reasons and a base URL, then hands it to the inner URL logic, which reads
 * the conid back through conidForURL each time it asks. Subscribing waits until the section is
 * expanded and a conid is set, then composes the URL and loads the page; unsubscribing destroys
 * that logic and drops record subscriptions. m_authSucceeded is cleared by errorHandle and set
 * again on a reloading load, and the section wrapper reads it to decide whether its "more" link
 * may show.
 */
package com.lannelor.activity.melneno.restapiwebapp;

import android.app.Activity;
import android.content.Intent;

import com.lannelor.activity.performancedetails.PerformanceDetailsWebViewWrapper;
import com.lannelor.activity.melneno.IWebDrivenContextProvider;
import com.lannelor.activity.melneno.WebDrivenSubscription;
import com.lannelor.activity.melneno.restapiwebapp.fundamentals.FundamentalWebAppBaseUrlLogic;
import com.lannelor.activity.melneno.section.SectionWebAppSubscription;
import com.lannelor.shared.activity.base.BaseSubscription;
import com.lannelor.shared.interfaces.SharedFactory;
import com.lannelor.shared.persistent.CdSectionWrapperId;
import com.lannelor.shared.persistent.Config;
import com.lannelor.shared.util.ActivityRequestCodes;
import com.lannelor.shared.web.RestWebAppDataHolder;
import com.connection.util.BaseUtils;

import control.Record;

import org.json.JSONException;
import org.json.JSONObject;

import utils.BaseDeviceInfo;
import utils.S;

import melneno.WebDrivenCommand;
import melneno.WebDrivenHandshakePayload;
import melneno.WebDrivenUrlHolder;

public class RestWebAppSectionSubscription extends SectionWebAppSubscription  {

    public final CdSectionWrapperId m_sectionWrapper;
    public final RestWebAppSectionURLLogic m_webAppLogic;
    public Integer m_conidForURL;
    public final Record m_record;
    public boolean m_sectionExpanded;
    /**
     * Starts true; errorHandle sets it false and a load that needs a web view reload sets it back
     * to true.
     */
    public boolean m_authSucceeded = true;

    @Override
    public WebDrivenCommand.Type screenType() {
        return WebDrivenCommand.Type.FUNDUMENTALS;
    }

    @Override
    public String fileName() {
        return m_sectionWrapper.type() + ".html";
    }

    @Override
    public BaseSubscription.SurvivalLevel survivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    public String preProcessCustomSentData(JSONObject json, String action) throws JSONException {
        // When the URL logic reports an SSO validation failure for this action, null is returned
        // and the parent's processing of the outgoing data is skipped.
        if( m_webAppLogic.handleSsoValidationFailed(action, contextProvider())  )
            return null;
        return super.preProcessCustomSentData(json, action);
    }

    public RestWebAppSectionURLLogic createUrlLogic( RestWebAppDataHolder baseInitData )
    {
        return new RestWebAppSectionURLLogic(baseInitData, this);
    }

    public class RestWebAppSectionURLLogic extends FundamentalWebAppBaseUrlLogic
    {
        public RestWebAppSectionURLLogic(RestWebAppDataHolder data, RestWebAppUrlLogic.IRestWebappProvider secProvider)
        {
            super(data, secProvider);
        }

        @Override
        public boolean addShowFinLens()
        {
            return true;
        }

        @Override
        public  Integer conid()
        {
            // Read live rather than copied at construction, so a conid set later through
            // conidForURL(Integer) is the one used when the URL is composed.
            return RestWebAppSectionSubscription.this.conidForURL();
        }

        @Override
        public  RestWebAppUrlLogic.UrlParamInjectMethod  injectConidMethod()
        {
            // REPLACE is the method the URL logic uses to put the conid into the section URL.
            return RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE;
        }
    }

    public RestWebAppSectionSubscription(CdSectionWrapperId sectionWrapper, boolean isExpanded, Record record)
    {
        super( sectionWrapper.id() );
        m_sectionWrapper = sectionWrapper;
        m_sectionExpanded = isExpanded ;
        m_record = record;

        CdSectionWrapperId.UrlHolder urlHolder = sectionWrapper.url();

        String webAppUrlPattern= urlHolder.sectionUrl();

        RestWebAppDataHolder baseInitData = new RestWebAppDataHolder().relUrl( webAppUrlPattern ).conid(conidForURL()).tradingIneligibilityReasons(m_record.tradingIneligibilityReasons());

        // In daily or dev builds with a configured custom URL, that URL becomes the base and SSO
        // authentication is skipped; otherwise the base comes from the section's own URL holder.
        String webAppNoSSOCustomUrl = Config.INSTANCE.reuters2NoSsoCustomUrl();
        if (  BaseDeviceInfo.instance().isDailyOrDevBuild() &&  BaseUtils.isNotNull(webAppNoSSOCustomUrl)) {

            baseInitData.baseUrl( webAppNoSSOCustomUrl);
            baseInitData.skipSsoAuthentication(true);
            S.warning( "RestWebAppSectionSubscription: is using custom URL, it will skip SSO authentication");
        }
        else {
            baseInitData.baseUrl(urlHolder.baseUrl());
        }

        m_webAppLogic = createUrlLogic(baseInitData);
    }

    @Override
    public void onSubscribeImpl()
    {
        S.log( toString()+".onSubscribeImpl", true);
        m_webAppLogic.composeUrlAndLoadWebapp();
    }

    @Override
    public boolean isReadyToSubscribe()
    {
        // A collapsed section, an unset conid or a null conidEx keeps the subscription from
        // starting, so no page is loaded for a hidden section.
        return super.isReadyToSubscribe() && m_sectionExpanded && conidForURL() != null && !BaseUtils.isNull(conidEx());
    }

    @Override
    public void onUnsubscribe()
    {
        S.log("RestWebAppSectionSubscription.unsubscribe", true);
        m_webAppLogic.destroy();
        unSubscribeRecords( true );
    }

    @Override
    public void showQuoteDetails(String conid, String symbol)
    {
        // A case-insensitive match against conidEx suppresses opening quote details for the
        // contract this section already shows; other conids go to the parent.
        if ( !S.equalsIgnoreCase(conidEx(), conid) )
            super.showQuoteDetails(conid, symbol);
    }

    @Override
    public boolean loadWebApp( final WebDrivenUrlHolder urlHolder )
    {
        // A reload clears any earlier failure so the "more" link can show again; the web view is
        // made visible only if the parent actually loaded the page.
        if (urlHolder.webViewReloadRequired())
            m_authSucceeded = true;
        boolean loaded = super.loadWebApp(urlHolder);
        if(loaded)
            WebDrivenSubscription.showOrHideWebView(true, contextProvider());
        return loaded;
    }

    @Override
    public boolean errorHandle(int requestID, String errorMessage)
    {
        m_authSucceeded = false;
        // Returns false when there is no context provider, and true once the error has been passed
        // on to it.
        PerformanceDetailsWebViewWrapper contextProvider = (PerformanceDetailsWebViewWrapper) contextProvider();
        if ( contextProvider == null ) {
            S.err( "RestWebAppSectionSubscription.onSsoRequestFailed: no consumer found");
            return false;
        }
        IWebDrivenContextProvider.processError( requestID, errorMessage, contextProvider );
        return true;
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + ":" + m_sectionWrapper.id() + ";conidForURL=" + conidForURL();
    }

    @Override
    public String storageKey()
    {
        // Appending m_sectionId gives each section its own storage key under the same parent key.
        return super.storageKey() + "_" + m_sectionId;
    }

    public Integer conidForURL()
    {
        return m_conidForURL;
    }

    public void conidForURL(Integer conid)
    {
        m_conidForURL = conid;

    }

    public boolean isAuthSucceeded() {
        return m_authSucceeded;
    }

    @Override
    public void doHandshake() {}

    @Override
    public WebDrivenHandshakePayload handshakePayload()
    {
        return null;
    }

    @Override
    public String loggerName()
    {
        return "RestWebAppSectionSubscription";
    }

    public void sectionExpanded(boolean sectionExpanded) {
        m_sectionExpanded = sectionExpanded;
    }

    public void openMoreUrl(String origin)
    {
        Activity activity = activity();
        // A null or destroyed activity cannot start the new screen, so the request is only logged.
        if( activity == null || activity.isDestroyed()){
            logger().err( ".openMoreUrl: activity is null OR already destroyed");
            return;
        }
        String url = m_sectionWrapper.url().moreUrl();
        Integer conid = conidForURL();
        logger().log(String.format("RestWebAppSectionSubscription.openMoreUrl %s (%s)", url, conid));

        // Passes the section's more-URL, the current conid, the record's available sections and
        // its ineligibility reasons; a null intent means no fundamentals web app descriptor is
        // available.
        Intent newIntent = SharedFactory.getFundamentalsHelper().getActivityStartIntent( activity, url, conid, m_record.availableCDSectionsAsString(),  m_record.tradingIneligibilityReasons(), origin, "CD", null );

        if( newIntent != null)
            activity.startActivityForResult(newIntent, ActivityRequestCodes.FUNDAMENTALS);
        else{
            logger().err(".openMoreUrl: can't start new activity, FUNDAMENTALS webapp descriptor is missing." );
        }
    }
}
