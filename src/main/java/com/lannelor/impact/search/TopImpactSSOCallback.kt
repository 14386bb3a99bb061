/*
 * Builds the request for the top impact companies in one industry. It adds the account, the
 * industry code from the callback's m_code and the paging offset to the base URL, and passes
 * replies to the callback through a CallbackProxy.
 */
package com.lannelor.impact.search

import com.lannelor.shared.logos.BaseSimpleSSOAuthCallback
import com.lannelor.shared.logos.CallbackProxy

import control.AllowedFeatures

import cqe.HttpRequestExecutorProvider

internal class TopImpactSSOCallback(account: String?,
                                    baseUrl: String?,
                                    callback: ImpactQueryContractSubscription.TopImpactCallback,
                                    startWith: Int) : BaseSimpleSSOAuthCallback(
    "TopImpactCompaniesRequest",
        (baseUrl ?: "https://media.example/") + BASE_URL + "?account=" + account + "&industry=" + callback.m_code + "&startWith=" + startWith, null, null,
        CallbackProxy(callback), HttpRequestExecutorProvider.RequestType.SEARCH) {
    override fun id(): String {
        return "TopImpactCompaniesSSOCallback"
    }

    companion object {
        /**
         * The path is fixed once, when the companion is initialized, from the global-trader flag.
         * For example, startWith 20 ends the URL with &startWith=20.
         */
        private val BASE_URL =
                if (AllowedFeatures.globalTrader()) "tws.proxy/impact/gt/top/companies" else "tws.proxy/impact/top/companies"
    }
}
