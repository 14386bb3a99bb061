/*
 * Sends an SSO-authenticated request and saves the downloaded response body to `file`.
 * readInputStream turns the raw response bytes into Base64 text. done() decodes that text back
 * into bytes, writes them to `file`, and passes `file` to m_callback.done. If decoding or writing
 * throws, it calls m_callback.fail with the exception message instead.
 */
package com.lannelor.shared.web

import android.util.Base64
import com.lannelor.shared.logos.BaseSSOAuthCallback
import com.lannelor.shared.logos.BaseSSOAuthHttpCallback
import com.lannelor.shared.logos.CallbackProxy
import cqe.BaseHttpCallback
import cqe.BaseHttpCallbackResult
import cqe.HttpRequestExecutorProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import utils.ICallback

/**
 * The url!! in the superclass arguments rejects a null url, throwing NullPointerException while
 * the object is being constructed.
 */
class IBKRCostReportPDFSsoCallback(
	private val url: String?,
	val file: File,
	private val requestBody: String,
	headers: Map<*, *>,
	private val callBack: ICallback
) : BaseSSOAuthCallback(
	"IBKRCostReportPDFRequest",
	url!!,
	headers,
	requestBody,
	CallbackProxy(callBack),
	HttpRequestExecutorProvider.RequestType.IBKR_COST_REPORT_PDF
) {
	override fun createHttpCallback(callbackOfTheWholeRequest: ICallback): BaseHttpCallback {
		return object : BaseSSOAuthHttpCallback(
			"IBKRCostReportPDFSsoCallback",
			callbackOfTheWholeRequest,
			this@IBKRCostReportPDFSsoCallback
		) {
			override fun done(result: BaseHttpCallbackResult) {
				super.done(result)
				val stringFile = result.responseData()
				try {
					// Undoes the encoding from readInputStream, so the bytes written are the bytes
					// received. Malformed Base64 throws IllegalArgumentException, which the catch
					// below turns into a fail call.
					val decodedBytes = Base64.decode(stringFile, Base64.DEFAULT)
					// FileOutputStream truncates any existing file, and use closes the stream even
					// if write throws.
					FileOutputStream(file).use { fos ->
						fos.write(decodedBytes)
						fos.flush()
					}
					// Reached only after every byte has been written and flushed.
					m_callback.done(file)
				} catch (e:Exception) {
					m_callback.fail("IBKRCostReportPDFSsoCallback: Service response error, could not write to file. Error: ${e.message}")
				}
			}

			/**
			 * To make sure our output is a Base64 encoded string
			 */
			override fun readInputStream(inputStream: InputStream): String {
				return inputStream.use {
					ByteArrayOutputStream().use { output ->
						it.copyTo(output) // read the input stream data into a byte array output stream
						// Encoding to Base64 text lets arbitrary binary bytes survive the String
						// return type without charset mangling.
						String(Base64.encode(output.toByteArray(), Base64.DEFAULT))
					}
				}
			}

			override fun isDownloadRequest(): Boolean {
				return true
			}
		}
	}
}
