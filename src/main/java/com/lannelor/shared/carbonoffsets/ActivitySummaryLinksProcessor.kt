/*
 * Reads the links map and starts the activity summary request for the given account and year using
 * the URL of the first "rest_api" entry. A missing key, an empty list, a null URL, or a failed
 * links lookup all end in callback.fail, and no request is sent.
 */
package com.lannelor.shared.carbonoffsets

import android.content.Context
import com.connection.util.BaseUtils
import links.ILinksProcessor
import links.LinkData
import utils.ICallback

internal class ActivitySummaryLinksProcessor(private val context: Context, private val account: String,
                                             private val year: Int, private val callback: ICallback) : ILinksProcessor {
    override fun onLinks(links: MutableMap<Any?, Any?>) {
        // Only the List type is checked at runtime; a value under "rest_api" that is not a List
        // throws ClassCastException here.
        val linksList = links["rest_api"] as List<LinkData>?
        // Only the first entry is used; an empty list leaves no link and reaches fail.
        val linkData = linksList?.firstOrNull()
        val link = linkData?.url()
        if (BaseUtils.isNotNull(link)) {
            // link!! relies on the isNotNull check above having rejected a null URL.
            CarbonOffsetsDataManager.sendActivitySummaryRequest(link!!, context, account, year, callback)
        } else {
            callback.fail("CarbonOffsetsDataManager: Could not get LinksRequestMessage.REST_API url for Carbon Activity Summary request.")
        }
    }

    override fun fail(error: String) {
        callback.fail(error)
    }
}
