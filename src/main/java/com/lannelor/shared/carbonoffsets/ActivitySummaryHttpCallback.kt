/*
 * Parses the carbon activity summary response into an ActivitySummary after super.done has run and
 * passes it to the wrapped callback's done. A JSONException while parsing goes to fail with the
 * raw body and the error message.
 */
package com.lannelor.shared.carbonoffsets

import com.lannelor.shared.logos.BaseSSOAuthHttpCallback
import cqe.BaseHttpCallbackResult
import org.json.JSONException
import utils.ICallback
import utils.S

internal class ActivitySummaryHttpCallback(callback: ICallback, ssoCallback: CarbonOffsetsDataManager.CarbonActivitySummarySSOCallback) : BaseSSOAuthHttpCallback("CarbonActivitySummarySSOCallback", callback, ssoCallback) {

    override fun done(result: BaseHttpCallbackResult) {
        super.done(result)

        try {
            val activity = CarbonOffsetsDataManager.ActivitySummary(result.responseData())
            m_callback.done(activity)
            // Logging follows done, so a parse failure skips this line and only the fail message
            // carries the body.
            S.log("Received JSON: " + result.responseData())
        } catch (e: JSONException) {
            m_callback.fail("Service response (" + result.responseData() + ") processing error: " + e.message)
        }

    }

    override fun isDownloadRequest(): Boolean {
        return true
    }
}
