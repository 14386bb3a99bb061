/*
 * Handles WebView download callbacks by handing the file to the system DownloadManager.
 * onDownloadStart stores the URL, MIME type and content disposition in fields.
 * onStartDownloadStartInt then checks the activity, storage permissions and those fields before
 * calling enqueueDownloadRequest. That method names the file through composeFileName
 * (Content-Disposition, then the URL path, then a random name), targets the public Downloads
 * folder, and registers a completion receiver keyed by the returned download id. It also shows
 * toasts and finally lets the GUI helper react to empty content. restartDownload repeats the same
 * attempt with the stored values.
 */
package com.lannelor.shared.web

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.widget.Toast
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.util.PermissionsManager
import com.connection.util.BaseUtils
import com.connection.util.ILog
import control.Control
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import utils.ICallback
import utils.S
import utils.WrapperLogger

/**
 * Performs download using DownloadManager.
 */
abstract class DownloadManagerMediator(

    /**
     * Helper to communicate with GUI layer
     */
    val helper: IDownloadMediatorHelper,

    /**
     * Parent logger
     */
    parentLog: ILog,

    /**
     * Callback to open downloaded file if possible
     */
    private var downloadCallBack: ICallback?,

) : DownloadListener {

    /**
     * These fields are set only by onDownloadStart and are kept so restartDownload can retry
     * without a new WebView callback.
     */
    var contentDisposition: String? = null
        private set
    var mimeType: String? = null
        private set
    var url: String? = null
        private set
    private var userAgent: String? = null
    /**
     * The name comes from the abstract loggerName() during construction, so implementations must
     * not depend on subclass fields.
     */
    @JvmField
    val logger: WrapperLogger = WrapperLogger(parentLog, "${loggerName()}@${hashCode()}")

    override fun onDownloadStart(
        url: String,
        userAgent: String?,
        contentDisposition: String?,
        mimetype: String,
        contentLength: Long
    ) {
        logger.log(".onDownloadStart URL: $url")
        this.url = url
        this.userAgent = userAgent
        this.mimeType = mimetype
        this.contentDisposition = contentDisposition
        onStartDownloadStartInt()
    }

    fun restartDownload() {
        onStartDownloadStartInt()
    }

    private fun onStartDownloadStartInt() {
        val activity = helper.getActivity()
        if (activity != null) {
            // A true result only logs and stops here; a false result lets the download proceed.
            if (!PermissionsManager.requestExternalStoragePermissionsIfNeeded(activity)) {
                // Both values are checked first, so the following !! casts cannot meet a null when
                // the download is enqueued.
                if (BaseUtils.isNotNull(url) && BaseUtils.isNotNull(mimeType))
                    enqueueDownloadRequest(activity, url!!, mimeType!!, contentDisposition)
                else
                    logger.err("DownloadManagerMediator.onStartDownloadStartInt failed: url=$url, mimetype=$mimeType")
            } else
                logger.err("DownloadManagerMediator.onStartDownloadStartInt: something wrong with permissions")
        } else
            logger.err("DownloadManagerMediator.onStartDownloadStartInt download failed. Activity is null")
    }

    /**
     * Tries to compose filename out of URI parameters: extracts file extension from the file path segment;
     * extracts file extension from MIME type parameter; compares results for equality and, if equal,
     * uses extracted file name as resulting file name and returns it. Otherwise, returns null as
     * failed state indication
     */
    protected open fun fileNameFromURI(uriString: String?, mimeType: String): String? {
        val uri = Uri.parse(uriString)
        val fileNameSegments = uri.pathSegments
        if (S.isNull(fileNameSegments))
            return null
        val fileName = fileNameSegments[fileNameSegments.size - 1]
        // Worked example: "report.pdf" with "application/pdf" splits into ["report","pdf"] and
        // ["application","pdf"] and returns "report.pdf". "archive.tar.gz" has three parts and
        // returns null, as does "photo.jpg" with "image/jpeg".
        val fileNameSplitted = fileName.split(".")
        if (fileNameSplitted.size != 2)
            return null
        val mimeParts = mimeType.split("/")
        if (mimeParts.size != 2)
            return null
        // Both sides are lowercased and trimmed, so "REPORT.PDF" still matches "application/pdf".
        val extractedFileExtension = fileNameSplitted[1].lowercase(Locale.getDefault()).trim()
        val extractedMIMEExtension = mimeParts[1].lowercase(Locale.getDefault()).trim()

        return if (extractedMIMEExtension == extractedFileExtension)
            fileName
        else
            null
    }

    protected open fun enqueueDownloadRequest(
        activity: Activity,
        downloadURL: String,
        mimeType: String,
        contentDisposition: String?
    ) {
        logger.log(".enqueueDownloadRequest download URL: $downloadURL MIME type: $mimeType Content disposition: $contentDisposition", true)
        val uri = Uri.parse(downloadURL)
        val fileName = composeFileName(downloadURL, contentDisposition, mimeType)
        logger.log(".enqueueDownloadRequest composed file name: $fileName")
        try {
            val downloadRequest = DownloadManager.Request(uri)
            downloadRequest.setMimeType(mimeType)
            // Attaches the WebView cookies for this URL, so the system download is made with the
            // same session as the page.
            downloadRequest.addRequestHeader(
                "Cookie",
                CookieManager.getInstance().getCookie(downloadURL)
            )
            // Lets the media scanner index the finished file.
            downloadRequest.allowScanningByMediaScanner()
            val descriptionText = requestDescription()
            if (BaseUtils.isNotNull(descriptionText))
                downloadRequest.setDescription(descriptionText)
            downloadRequest.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
            downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The id returned by enqueue is what ties the completion broadcast to this request.
            val downloadID: Long = (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).enqueue(downloadRequest)
            // A new receiver is registered for every enqueued download and given its id.
            SharedFactory.getTwsApp().registerReceiverApiIndependently(
                createBroadCastReceiver(downloadID),
                IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
                true
            )
            val toastMessage = downloadStartedToastText()
            if (BaseUtils.isNotNull(toastMessage))
                Toast.makeText(
                    activity,
                    toastMessage,
                    Toast.LENGTH_LONG
                ).show()
        } catch (e: Exception) {
            // Any exception from building, enqueuing or registering ends here, giving a failure
            // toast and an error log instead of a crash.
            val toastMessage = downloadFailedToastText()
            if (BaseUtils.isNotNull(toastMessage))
                Toast.makeText(
                    activity,
                    toastMessage,
                    Toast.LENGTH_LONG
                ).show()
            logger.err(".DownloadFileListener.addDownloadRequest failed", e)
        } finally {
            // Runs after both success and failure, so the GUI helper is always consulted about
            // empty content.
            if (helper.emptyContentDetected())
                helper.onEmptyContent()
        }
    }

    protected open fun composeFileName(
        downloadURL: String,
        contentDisposition: String?,
        mimeType: String
    ): String {
        var fileName: String? = null
        if (BaseUtils.isNotNull(contentDisposition)) {
            // take the part after the last "filename=" (9 characters long)
            val lastFileNameIndex =
                contentDisposition!!.lastIndexOf("filename=").let { if (it >= 0) it + 9 else -1 }
            if (lastFileNameIndex > -1) {
                // Worked example: `attachment; filename="q1%20report.pdf"` yields
                // `"q1%20report.pdf"`, which after quote removal and decoding becomes "q1
                // report.pdf".
                var contentFileName = contentDisposition.substring(lastFileNameIndex).substringBefore(';').trim()
                if (BaseUtils.isNotNull(contentFileName)) {
                    contentFileName = contentFileName.replace(".+UTF-8", "")
                    contentFileName =
                        contentFileName.replace("\"", "")
                    fileName = try {
                        // Decoding turns percent escapes into characters and '+' into a space.
                        URLDecoder.decode(contentFileName, Charsets.UTF_8.name())
                    } catch (e: UnsupportedEncodingException) {
                        logger.err(
                            ".composeFileName can't decode file name $contentFileName",
                            e
                        )
                        contentFileName
                    }
                } else
                    fileName = contentFileName
            }
        }
        // Strips any directory part from the header value, so "../../x.pdf" becomes "x.pdf". An
        // empty string or ".." becomes null and falls through to the URL attempt.
        fileName = fileName?.let { lastPathSegment(it) }
        if (BaseUtils.isNull(fileName)) { //cannot retrieve file name from Content-disposition header
            //try to extract filename from URI path segment
            fileName = fileNameFromURI(normalizeURLForDownload(downloadURL), mimeType)?.let { lastPathSegment(it) }
            if (BaseUtils.isNull(fileName))
                fileName = randomFileName(mimeType)
        }
        // Safe to assert, because randomFileName always returns a non-null string.
        return fileName!!
    }

    protected open fun randomFileName(mimeType: String): String {
        var fileType: String? = null
        // Worked example: for "application/pdf" the delimiter index is 11 and the type is "pdf".
        // "text/" (slash last) or a value with no slash produces no extension.
        val fileTypeDelimiter = if (BaseUtils.isNotNull(mimeType)) mimeType.lastIndexOf('/') else -1
        if (fileTypeDelimiter > -1 && fileTypeDelimiter < mimeType.length - 1)
            fileType = mimeType.substring(fileTypeDelimiter + 1)

        // Unique application name if it is whitelabeled
        var fileNameAppPart = "HandyKey".replace(" ", "_")
        // A white-labeled build uses its configured app name, with spaces replaced by underscores.
        if (Control.whiteLabeled()) {
            fileNameAppPart = Control.getWhitelabeledAppName().replace(" ", "_")
        }

        // The result has the form "<app>_content_<number>.pdf", or the same without an extension
        // when no type was found.
        return "${fileNameAppPart}_content_${abs(Random().nextLong())}${if (BaseUtils.isNotNull(fileType)) ".$fileType" else ""}"
    }

    // Keeps only the part after the last path separator; returns null if nothing usable remains
    private fun lastPathSegment(name: String): String? {
        // Takes whichever of '/' or '\' comes last, e.g. "a/b\c.txt" gives "c.txt". With neither,
        // max(-1,-1)+1 is 0 and the whole name is kept.
        val segment = name.substring(maxOf(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1)
        return if (segment.isEmpty() || segment == "." || segment == "..") null else segment
    }

    // Strips a forbidden scheme prefix (e.g. "blob:") from the URL
    private fun normalizeURLForDownload(downloadURL: String): String {
        // Only the first matching prefix is removed, and only once.
        for (forbiddenSchema in FORBIDDEN_URL_PREFIX_SCHEMAS) {
            if (downloadURL.startsWith(forbiddenSchema))
                return downloadURL.substring(forbiddenSchema.length)
        }
        return downloadURL
    }

    /**
     * Called from the logger initializer while the object is still being constructed.
     */
    protected abstract fun loggerName(): String

    /**
     * The request description and the default start toast use the same string resource, but only
     * the toast text can be overridden.
     */
    protected fun requestDescription(): String {
        return L.getString(R.string.DOWNLOADING_FILE)
    }

    protected open fun downloadStartedToastText(): String {
        return L.getString(R.string.DOWNLOADING_FILE)
    }

    /**
     * The failure text is private and cannot be changed by subclasses.
     */
    private fun downloadFailedToastText(): String {
        return L.getString(R.string.DOWNLOAD_FAILED)
    }

    /**
     * The receiver gets the download id, the open-file callback and this mediator's logger;
     * subclasses may supply a different receiver.
     */
    protected open fun createBroadCastReceiver(downloadId: Long): BroadcastReceiver {
        return OpenDownloadedContentBcastReceiver(
            downloadId,
            downloadCallBack,
            logger
        )
    }

    /**
     * GUI layer helper. Provides communication between this class and GUI layer
     */
    interface IDownloadMediatorHelper {

        /**
         * Checks if content has no any text in it.
         */
        fun emptyContentDetected() : Boolean

        /**
         * Notifies that content is empty and no any text in it detected
         */
        fun onEmptyContent()

        /**
         * Returns activity context for downloads
         */
        fun getActivity() : Activity?
    }

    companion object {
        /**
         * These prefixes are removed only on the URL-based naming path, not from the URL that is
         * actually downloaded.
         */
        private val FORBIDDEN_URL_PREFIX_SCHEMAS = arrayOf("blob:")
    }
}
