/*
 * Builds the request for companies similar to one contract. The callback's m_code carries the
 * conid as SIMILAR_TO_<conid>, and the prefix is removed before the value goes into the conid
 * query parameter.
 */
package com.lannelor.impact.search

import com.lannelor.shared.logos.BaseSimpleSSOAuthCallback
import com.lannelor.shared.logos.CallbackProxy

import control.AllowedFeatures

import cqe.HttpRequestExecutorProvider

import kotlin.text.removePrefix

class TopImpactSwapSSOCallback(account: String?,
                               baseUrl: String?,
                               callback: ImpactQueryContractSubscription.TopImpactCallback,
                               startWith: Int) : BaseSimpleSSOAuthCallback("TopImpactCompaniesRequest",
        (baseUrl ?: "https://media.example/") + BASE_URL + "?account=" + account + "&conid=" + getConidFromCode(callback.m_code) + "&startWith=" + startWith,
        null, null, CallbackProxy(callback), HttpRequestExecutorProvider.RequestType.SEARCH) {
    override fun id(): String {
        return "TopImpactCompaniesSwapSSOCallback"
    }

    companion object {
        val SIMILAR_TO = "SIMILAR_TO_"
        private val BASE_URL =
                if (AllowedFeatures.globalTrader()) "tws.proxy/impact/gt/top/swap" else "tws.proxy/impact/top/swap"

        /**
         * Builds the code that getConidFromCode reverses, so conid 123 gives SIMILAR_TO_123.
         */
        fun createFromConid(conid: Int): String {
            return SIMILAR_TO + conid
        }

        /**
         * Removes the prefix when it is present. A code without the prefix comes back unchanged,
         * and null stays null.
         */
        fun getConidFromCode(symbol: String?): String? {
            return symbol?.removePrefix(SIMILAR_TO)
        }
    }
}
