/*
 * Turns a library response into a CarbonLibrary after super.done has run and hands it to the
 * wrapped callback's done, then logs the raw body. A JSONException while parsing is reported
 * through fail with the body and error message, and skips the log.
 */
package com.lannelor.shared.carbonoffsets

import com.lannelor.shared.logos.BaseSSOAuthHttpCallback
import cqe.BaseHttpCallbackResult
import org.json.JSONException
import utils.ICallback
import utils.S

internal class LibraryHttpCallback(callback: ICallback, ssoCallback: CarbonOffsetsDataManager.CarbonLibrarySSOCallback) : BaseSSOAuthHttpCallback("CarbonActivitySummarySSOCallback", callback, ssoCallback) {

    override fun done(result: BaseHttpCallbackResult) {
        super.done(result)

        try {
            val library = CarbonOffsetsDataManager.CarbonLibrary(result.responseData())
            m_callback.done(library)
            S.log("Received JSON: " + result.responseData())
        } catch (e: JSONException) {
            m_callback.fail("Service response (" + result.responseData() + ") processing error: " + e.message)
        }

    }

    override fun isDownloadRequest(): Boolean {
        return true
    }
}
