/*
 * Looks up the first "rest_api" link in the links map and, when it has a URL, sends the
 * transaction history request for the account. Otherwise, or when the links lookup fails,
 * callback.fail is called and no request goes out.
 */
package com.lannelor.shared.carbonoffsets

import android.content.Context
import com.connection.util.BaseUtils
import links.ILinksProcessor
import links.LinkData
import utils.ICallback

internal class TransactionHistoryLinksProcessor(private val context: Context, private val account: String, private val callback: ICallback) : ILinksProcessor {
    override fun onLinks(links: MutableMap<Any?, Any?>) {
        val linksList = links["rest_api"] as List<LinkData>?
        // Only the first entry counts; an empty list is treated as a missing link.
        val linkData = linksList?.firstOrNull()
        val link = linkData?.url()
        if (BaseUtils.isNotNull(link)) {
            CarbonOffsetsDataManager.sendTransactionHistoryRequest(link!!, context, account, callback)
        } else {
            callback.fail("CarbonOffsetsDataManager: Could not get LinksRequestMessage.REST_API url for Carbon Offsets Transaction History request.")
        }
    }

    /**
     * Passes the lookup error through unchanged, so the caller gets both kinds of failure through
     * the same fail.
     */
    override fun fail(error: String) {
        callback.fail(error)
    }
}
