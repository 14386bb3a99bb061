/*
 * Parses the transaction history response after super.done has run and sorts it into success or
 * failure. A body with neither an error code nor an error message goes to done as a
 * TransactionsResponse; otherwise the error is logged and sent to fail. The raw body is logged in
 * both of these branches. A JSONException while parsing skips that log and is reported through
 * fail with the body.
 */
package com.lannelor.shared.carbonoffsets

import com.lannelor.shared.logos.BaseSSOAuthHttpCallback
import com.connection.util.BaseUtils
import cqe.BaseHttpCallbackResult
import org.json.JSONException
import utils.ICallback
import utils.S

internal class TransactionHistoryHttpCallback(callback: ICallback, ssoCallback: CarbonOffsetsDataManager.TransactionHistorySSOCallback) : BaseSSOAuthHttpCallback("TransactionHistorySSOCallback", callback, ssoCallback) {

    override fun done(result: BaseHttpCallbackResult) {
        super.done(result)

        try {
            val transactionResponse = CarbonOffsetsDataManager.TransactionsResponse(result.responseData())
            // Both fields must be null for success, so a code alone or a message alone makes it an
            // error. Example: code 5 with no message gives fail("Service returned error code: 5").
            if (BaseUtils.isNull(transactionResponse.errorCode) && BaseUtils.isNull(transactionResponse.errorMessage)) {
                m_callback.done(transactionResponse)
            } else {
                S.err("Carbon Offsets Transaction History request returned error. Code: " + transactionResponse.errorCode +
                        ", message: " + transactionResponse.errorMessage)
                // The message goes to the caller; when only a code was sent, fail receives a
                // message carrying that code instead.
                m_callback.fail(if (BaseUtils.isNull(transactionResponse.errorMessage)) "Service returned error code: " + transactionResponse.errorCode else transactionResponse.errorMessage)
            }

            S.log("Received JSON: " + result.responseData())
        } catch (e: JSONException) {
            m_callback.fail("Service response (" + result.responseData() + ") processing error: " + e.message)
        }

    }

    override fun isDownloadRequest(): Boolean {
        return true
    }
}
