/*
 * Resolves the launch data for one web-app type and then hands off to the base URL composition. If
 * a descriptor is already registered for the type, it is reused. Otherwise links are requested
 * asynchronously, and the single cached link for the type builds a holder that is registered as a
 * new descriptor, so later launches find it directly. Both paths pass a clone to prepareInitData,
 * the hook that subclasses override, and store the result in m_webAppInitData before composing the
 * URL.
 */
package com.lannelor.activity.melneno.restapiwebapp;

import android.app.Activity;

import com.lannelor.handydsa.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.web.RestWebAppDataHolder;

import control.LinksCache;

import java.util.Map;

import links.ILinksProcessor;
import links.LinkData;

import utils.S;

import melneno.RestWebAppDescriptor;
import melneno.RestWebAppType;

public class LinkRequesterURLLogic extends RestWebAppUrlLogic {

    public final RestWebAppType m_webAppType;

    public LinkRequesterURLLogic( RestWebAppUrlLogic.IRestWebappProvider iRestWebappProvider, RestWebAppType webAppType) {
        super(iRestWebappProvider);
        m_webAppType = webAppType;

    }

    @Override
    public void composeUrlAndLoadWebapp(){
        final RestWebAppDescriptor webAppDescriptor = RestWebAppDescriptor.byType(m_webAppType);

        if (webAppDescriptor != null) {
                m_webAppInitData = prepareInitData(webAppDescriptor.restWebAppDataHolder().clone());
                superComposeUrlAndLoadWebapp();
            } else {
                LinksCache.instance().requestLinks(m_webAppType, new ILinksProcessor() {
                    @Override
                    public void onLinks(Map linksMapFromDb) {
                        final LinkData linkData = LinksCache.getSingleLinkFromCache(m_webAppType, linksMapFromDb);
                        if (linkData != null) {
                            final RestWebAppDataHolder holder = RestWebAppDataHolder.create(linkData);
                            RestWebAppDescriptor.createDescriptor(m_webAppType, holder);

                            m_webAppInitData = prepareInitData(holder.clone());
                            superComposeUrlAndLoadWebapp();
                        } else {
                            handleError(300, L.getString(R.string.NO_LINK_FOR_WEBAPP_ERROR));
                        }
                    }

                    @Override
                    public void fail(String msg) {
                        // A failed links request reports the same error type as a missing link,
                        // but carries the request's own message.
                        handleError(300, msg);


                    }
                });
            }

    }

    public void superComposeUrlAndLoadWebapp(){
        super.composeUrlAndLoadWebapp();
    }

    public void handleError(final int errType, final String msg){
        final Activity activity = m_webappProvider.activity();
        if(activity != null){
            // errorHandle always runs on the UI thread through runOnUiThread, whichever thread
            // reports the error. With no activity, the error is only logged.
            activity.runOnUiThread(() -> m_webappProvider.errorHandle(errType, msg));
        } else {
            S.err("Can't handle error processing. Activity is null. Error message: " + msg);
        }
    }

    public RestWebAppDataHolder prepareInitData(RestWebAppDataHolder holder) {
        return holder;
    }
}
