/*
 * Extends the link-based URL logic by copying values from an earlier web app's data into each
 * prepared init-data holder before the superclass hook runs. allowSkipWebAppSsoForDemo returns
 * false here and lets subclasses also mark the holder to skip SSO authentication.
 */
package com.lannelor.activity.melneno.restapiwebapp;

import com.lannelor.shared.web.RestWebAppDataHolder;

import melneno.RestWebAppType;

public abstract class CombinatorLinkRequesterURLLogic extends LinkRequesterURLLogic {

    public final RestWebAppDataHolder m_origWebData;

    public CombinatorLinkRequesterURLLogic(RestWebAppUrlLogic.IRestWebappProvider iRestWebappProvider,
                                           RestWebAppType webAppType, RestWebAppDataHolder origWebData) {
        super(iRestWebappProvider, webAppType);
        m_origWebData = origWebData;
    }

    @Override
    public RestWebAppDataHolder prepareInitData(RestWebAppDataHolder holder) {
        // A null original holder leaves the prepared holder as the descriptor supplied it.
        if (null != m_origWebData) {
            holder.update(m_origWebData);
        }

        if (allowSkipWebAppSsoForDemo()) {
            holder.skipSsoAuthentication(true);
        }
        return super.prepareInitData(holder);
    }

    public boolean allowSkipWebAppSsoForDemo() {
        return false;
    }
}
