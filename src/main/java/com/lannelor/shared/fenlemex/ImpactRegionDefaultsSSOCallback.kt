/*
 * Builds an authenticated login-type request whose URL is the given base, or a default host when
 * url is null, with PATH appended directly and no slash added between them. Results go through a
 * CallbackProxy around callback.
 */
package com.lannelor.shared.fenlemex

import com.lannelor.shared.logos.BaseSimpleSSOAuthCallback
import com.lannelor.shared.logos.CallbackProxy
import cqe.HttpRequestExecutorProvider
import utils.ICallback

class ImpactRegionDefaultsSSOCallback(url: String?, callback: ICallback) : BaseSimpleSSOAuthCallback(REQUEST_TYPE, (url ?: "https://host.example/") + PATH, null, null, CallbackProxy(callback), HttpRequestExecutorProvider.RequestType.LOGIN) {

    override fun id(): String {
        return REQUEST_TYPE
    }

    companion object {
        private const val REQUEST_TYPE = "TopDefaultWatchlistRequest"
        private const val PATH = "tws.proxy/impact/user/globalwatchlist"
    }
}
