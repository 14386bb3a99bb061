/*
 * Builds the HTTP callback for simple SSO auth requests, with each subclass supplying only an
 * identifier through id(). The created callback marks its request as a download and, once the base
 * handling in super.done has run, parses the response body as JSON. It then forwards either the
 * re-serialized JSON text or a failure message to m_callback.
 */
package com.lannelor.shared.logos

import cqe.BaseHttpCallback
import cqe.BaseHttpCallbackResult
import cqe.HttpRequestExecutorProvider
import org.json.JSONException
import org.json.JSONObject
import utils.ICallback

abstract class BaseSimpleSSOAuthCallback(serviceId: String, serviceUrl: String, attributes: Map<*, *>?, postData: String?, proxy: CallbackProxy, type: HttpRequestExecutorProvider.RequestType) : BaseSSOAuthCallback(serviceId, serviceUrl, attributes, postData, proxy, type) {
    override fun createHttpCallback(callback: ICallback?): BaseHttpCallback {
        return object : BaseSSOAuthHttpCallback(id(), callback, this) {
            public override fun done(result: BaseHttpCallbackResult) {
                // Base completion handling runs before the JSON check, whichever way the parse
                // turns out.
                super.done(result)

                // the response must parse as JSON before it is passed on
                try {
                    val responseJson = JSONObject(result.responseData())
                    // The parsed object is serialized again rather than passing on the raw
                    // response text.
                    m_callback.done(responseJson.toString())
                } catch (e: JSONException) {
                    // The raw response is embedded in the failure text so the unparsable body can
                    // be seen.
                    m_callback.fail("Service response (" + result.responseData() + ") processing error: " + e.message)
                }
            }

            public override fun isDownloadRequest(): Boolean {
                return true
            }
        }
    }

    /**
     * Called each time createHttpCallback runs, to give the new HTTP callback its identifier.
     */
    abstract fun id(): String
}
