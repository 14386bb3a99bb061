/*
 * Takes the first "rest_api" link from the links map and sends the carbon library request for the
 * account through it, with results going to callback. With no usable link, or when the links
 * lookup itself fails, only callback.fail is called.
 */
package com.lannelor.shared.carbonoffsets

import android.content.Context
import com.connection.util.BaseUtils
import links.ILinksProcessor
import links.LinkData
import utils.ICallback

internal class LibraryLinksProcessor(private val context: Context, private val account: String, private val callback: ICallback) : ILinksProcessor {
    override fun onLinks(links: MutableMap<Any?, Any?>) {
        // The cast checks only that the value is a List; any other type under this key throws
        // ClassCastException.
        val linksList = links["rest_api"] as List<LinkData>?
        // Takes the first link only; an empty list leads to calling fail.
        val linkData = linksList?.firstOrNull()
        val link = linkData?.url()
        if (BaseUtils.isNotNull(link)) {
            CarbonOffsetsDataManager.sendLibraryRequest(link!!, context, account, callback)
        } else {
            callback.fail("CarbonOffsetsDataManager: Could not get LinksRequestMessage.REST_API url for Carbon Activity Summary request.")
        }
    }

    override fun fail(error: String) {
        callback.fail(error)
    }
}
