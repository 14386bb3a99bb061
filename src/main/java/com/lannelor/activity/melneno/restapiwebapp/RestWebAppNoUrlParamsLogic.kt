/*
 * Produces a web-app URL made of only the base URL from the init data, ignoring the SSO reply, and
 * on construction switches that init data to skip SSO authentication.
 */
package com.lannelor.activity.melneno.restapiwebapp

import com.lannelor.shared.web.RestWebAppDataHolder
import ssoserver.RestWebAppSsoParamsMgr

/**
 * URL logic that does not add crap parameters on top of base URL
 *
 */
class RestWebAppNoUrlParamsLogic(webAppInitData: RestWebAppDataHolder?, provider: RestWebAppUrlLogic.IRestWebappProvider) :
    RestWebAppUrlLogic(webAppInitData, provider) {

    init {
        webAppInitData?.let {
            if (!it.skipSsoAuthentication()) {
                m_logger.warning(" init data has no instructions about SSO skip")
                it.skipSsoAuthentication(true)
            }
        }
    }

    override fun composeURL(ssoReplyHolder: RestWebAppSsoParamsMgr.SsoResponseParamsHolder): StringBuilder  {
        // A null holder or base URL gives an empty builder.
        return StringBuilder(m_webAppInitData?.baseUrl()?:"")
    }
}
