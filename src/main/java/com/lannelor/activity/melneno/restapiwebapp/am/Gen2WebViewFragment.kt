/*
 * Hosts a web app in a WebView fragment and adds an open-in-browser menu action. It also provides
 * back navigation that skips runs of history entries with the same original URL, and handles
 * camera, file-upload and new-window requests from the page. Camera access goes from the chrome
 * client's onPermissionRequest to a system CAMERA check, then a per-origin check in Config, then a
 * confirmation dialog. The pending WebView request waits in permissionRequest until it is granted
 * or denied, and either answer clears it. A file chooser request parks its callback in
 * pathCallback, which onActivityResultGuarded completes and clears. The inner processor supplies
 * the chrome client, disables the cache, and records finished page URLs when an SSO action is
 * present.
 */
package com.lannelor.activity.melneno.restapiwebapp.am

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat

import com.lannelor.activity.base.BackPressAction
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.melneno.WebDrivenFragmentActivity
import com.lannelor.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.configmenu.PageConfigContext
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.util.ActivityRequestCodes
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.PermissionsManager
import com.lannelor.shared.web.IGen2WebappProcessor
import com.lannelor.shared.web.RestWebAppDataHolder
import com.lannelor.shared.web.WebChromeClientWithInjections
import com.lannelor.util.UIUtil

import java.util.ArrayList
import java.util.Arrays
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONException

import ssoserver.SsoActionBrowserType

import utils.TwsPrivacyModeSnackbar

import melneno.WebAppType

open class Gen2WebViewFragment : RestWebAppFragment<Gen2WebViewSubscription>() {
    /**
     * Set by onShowFileChooser and answered once in onActivityResultGuarded when the
     * WEB_FILEUPLOAD result arrives.
     */
    private var pathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Holds at most one pending WebView camera request. acceptPermissionsRequest and
     * denyPermissionsRequest both null it before answering, so later dialog buttons or permission
     * results find nothing to act on.
     */
    private var permissionRequest: PermissionRequest? = null

    override fun webappType(): WebAppType {
        return WebAppType.RestApi_JSI
    }

    override fun backPressActionForLoadedWebApp(): BackPressAction {
        return BackPressAction.HISTORY_BACK
    }

    override fun newSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        config: RestWebAppDataHolder?
    ): Gen2WebViewSubscription {
        return Gen2WebViewSubscription(key, config)
    }

    fun webAppInitData(): RestWebAppDataHolder? {
        // Null while no subscription is attached.
        return subscription?.let { it.webAppInitData() }
    }

    override fun createWebDrivenWebAppProcessor(): Gen2BaseWebAppProcessor {
        return Gen2WebappProcessor()
    }

    override fun configItemsList(): List<PageConfigContext> {
        val list = super.configItemsList()
        val initData = webAppInitData()
        // The action is appended only when init data exists and allows external navigation. The
        // list returned by super is changed in place.
        if (initData != null && initData.allowNavigateInExtBrowser()) {
            list.add(PageConfigContext(
                L.getString(R.string.OPEN_IN_BROWSER), PageConfigContext.PageConfigType.ACTION,
                Runnable {
                    // The SSO action is read again when the action runs, not when the menu is
                    // built.
                    val son = webAppInitData()?.ssoAction()
                    if (son != null) {
                        // The SSO path opens the authenticator's browser with a copy of the action
                        // switched to EXTERNAL, then finishes the activity. Without an attached
                        // activity it does nothing.
                        getActivityIfSafe()?.let { ctx ->
                            AssoAuthenticator.openBrowser( ctx,
                                son.copy().browserType(SsoActionBrowserType.EXTERNAL)
                            )
                            (ctx as BaseActivity<*>).moveVideoTaskToFrontIfNeeded()
                            ctx.finish()
                        }
                    } else {
                        // Without an SSO action, the base URL of the init data captured when the
                        // menu was built is opened instead.
                        BaseClient.instance().openUrl(initData.baseUrl(), false)
                    }
                },
                null,
                "OpenInBrowser",
            ))
        }
        return list
    }

    /**
     * Counts the current entry plus the directly preceding entries whose originalUrl matches it,
     * then goes back that many steps to land on the first different page. For entries A, B, B, B
     * with the current index at 3, index 2 gives 2, index 1 gives 3, and index 0 (A) stops the
     * loop. Since 3+1 > 3, it goes back three times and lands on A.
     */
    override fun historyGoBackImpl(webView: WebView): Boolean {
        if (webView.canGoBack()) {
            val history = webView.copyBackForwardList()
            var currentPos = 1
            for (i in history.currentIndex-1 downTo 0) {
                val url  = history.getItemAtIndex(i).originalUrl
                if (url == history.currentItem?.originalUrl) {
                    currentPos++
                } else {
                    break
                }
            }
            // When every earlier entry repeats the current URL, nothing is navigated and false is
            // returned. For B, B at index 1, currentPos is 2 and 2 > 2 fails.
            if (history.currentIndex + 1 > currentPos) {
                for (i in currentPos.downTo(1)) {
                    webView.goBack()
                }
                return true
            }
        }
        return false
    }

    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // Retaining the instance keeps pending state such as permissionRequest and pathCallback
        // across configuration changes.
        retainInstance = true
    }

    fun resetEmailVerificationMode(): Boolean {
        // Delegates to the subscription. The non-null accessor is used here, unlike
        // webAppInitData.
        return subscription().resetEmailVerificationMode()
    }

    override fun onCreateDialog(id: Int, args: Bundle?, holder: Activity): Dialog? {
        // dialog asking whether the domain may use the camera
        if (id == 184) {
            // Read once to build the message. The button handlers read the field again when
            // clicked, so a request answered in the meantime makes Allow a no-op.
            val currPermissionRequest = permissionRequest
            if (currPermissionRequest != null) {
                return BaseUIUtil
                    .createDialogBuilder(holder)
                    .setMessage(L.getString(R.string.DOMAIN_CAMERA_ACCESS_REQUEST_MESSAGE,
                        "${currPermissionRequest.origin}"))
                    .setPositiveButton(
                        R.string.DOMAIN_CAMERA_ACCESS_REQUEST_ALLOW
                    ) { dialog, which ->
                        permissionRequest?.let { pr ->
                            logger().log(
                                "WebView permissions: user allowed camera access for domain ${pr.origin}. Accept WebView video capture request.",
                                true
                            )
                            // The origin is saved before granting, so
                            // processDomainCameraPermission accepts this origin without a dialog
                            // next time.
                            Config.INSTANCE.addDomainCameraPermission(pr.origin.toString())
                            acceptPermissionsRequest(pr, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                        }
                    }
                    .setNegativeButton(
                        R.string.DOMAIN_CAMERA_ACCESS_REQUEST_REJECT
                    ) { dialog, which ->
                        logger().log(
                            "WebView permissions: user rejected camera access for domain ${permissionRequest?.origin}",
                            true
                        )
                        // Rejecting and cancelling both deny the request and clear the field.
                        denyPermissionsRequest(permissionRequest)
                    }
                    .setOnCancelListener { dialog ->
                        logger().log(
                            "WebView permissions: dialog cancelled. Rejecting camera access for domain ${permissionRequest?.origin}",
                            true
                        )
                        denyPermissionsRequest(permissionRequest)
                    }.create()
            } else {
                // No dialog is built when no request is pending, so the id is not passed on to
                // super.
                logger().warning("WebView permissions: Cannot create SharedDialogId.ALLOW_CAMERA_ACCESS_FOR_DOMAIN_DIALOG because PermissionRequest is not in the scope.")
                return null
            }
        }
        return super.onCreateDialog(id, args, holder)
    }

    /**
     * The field is cleared before granting, so only the first answer reaches the request.
     */
    private fun acceptPermissionsRequest(pr: PermissionRequest, resource: String) {
        permissionRequest = null
        pr.grant(arrayOf(resource))
    }

    private fun denyPermissionsRequest(pr: PermissionRequest?) {
        permissionRequest = null
        pr?.deny()
    }

    /**
     * Stores the request first so the asynchronous permission result and the dialog can find it.
     * If the activity already holds CAMERA, it goes straight to the per-origin check. Otherwise,
     * or when detached, it asks the system, and the answer arrives in onRequestPermissionsResult.
     */
    private fun processSystemCameraPermission(pr: PermissionRequest) {
        permissionRequest = pr
        getActivity()?.let { act ->
            if (ContextCompat.checkSelfPermission(
                    act,
                    Manifest.permission.CAMERA
                )
                == PackageManager.PERMISSION_GRANTED
            ) {
                logger().log("WebView permissions: App already has camera system permission. Checking permission for domain ${pr.origin}",
                    true)
                processDomainCameraPermission()
                return
            }
        }
        // Saved per-origin grants are dropped whenever the system permission must be requested
        // again.
        Config.INSTANCE.resetDomainCameraPermissions()
        requestPermissions(
            arrayOf(Manifest.permission.CAMERA),
            PermissionsManager.PERMISSION_REQUEST_CAMERA
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        logger().log("WebView permissions: System permission request result received. Permissions: ${Arrays.toString(
            permissions)}, results: ${Arrays.toString(grantResults)}", true)
        // Only the camera request code is handled here; other codes go to super.
        if (requestCode==PermissionsManager.PERMISSION_REQUEST_CAMERA) {
            processCameraPermissionRequestResult(permissions, grantResults)
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Returns without answering the WebView request when none is pending or when it lacks
     * VIDEO_CAPTURE. Otherwise it finds CAMERA among the results: a grant continues to the
     * per-origin check, while a denial clears all saved origins and denies the request. If CAMERA
     * is missing from the results, the request is denied.
     */
    private fun processCameraPermissionRequestResult(permissions: Array<out String>, grantResults: IntArray) {
        val currPermissionRequest = permissionRequest
        if (currPermissionRequest == null) {
            logger().err("WebView permissions: No WebView permission request in the scope!")
            return
        }
        logger().log("WebView permissions: WebView permission request in the scope: ${currPermissionRequest.resources?.let{Arrays.toString(it)}}, domain: ${currPermissionRequest.origin}",
            true)
        if (!currPermissionRequest.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
            logger().err("WebView permissions: WebView permission request is not android.webkit.resource.VIDEO_CAPTURE!")
            return
        }
        for (i in permissions.indices) {
            if (Manifest.permission.CAMERA==permissions[i] ) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    processDomainCameraPermission()
                } else {
                    logger().warning("WebView permissions: Camera system permission denied. Reject WebView video capture request from domain: ${currPermissionRequest.origin}. Reset all domain permissions.")
                    Config.INSTANCE.resetDomainCameraPermissions()
                    denyPermissionsRequest(currPermissionRequest)
                }
                return
            }
        }
        logger().err("WebView permissions: ${Manifest.permission.CAMERA} permission result was not found.")
        denyPermissionsRequest(currPermissionRequest)
    }

    /**
     * Accepts at once if the origin was allowed before. Otherwise it asks the activity to show
     * dialog 184, whose handlers then answer the request.
     */
    private fun processDomainCameraPermission() {
        val currPermissionRequest = permissionRequest
        if (currPermissionRequest==null) {
            logger().err("WebView permissions: Cannot process domain camera permission. Request is not in scope.")
        }
        if (hasDomainPermission(currPermissionRequest!!)) {
            logger().log("WebView permissions: Domain ${currPermissionRequest.origin} already has permission to use camera. Accept WebView video capture request.")
            acceptPermissionsRequest(currPermissionRequest, PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        } else {
            activity?.showDialog(184)
        }
    }

    private fun hasDomainPermission(pr: PermissionRequest): Boolean {
        // Keyed by the string form of the origin Uri, the same key addDomainCameraPermission
        // writes.
        return Config.INSTANCE.hasDomainCameraPermission(pr.origin.toString())
    }


    override fun onActivityResultGuarded(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResultGuarded(requestCode, resultCode, data)
        // parseResult turns the result code and intent into the Uri array the WebView expects. The
        // callback is then cleared so it is answered only once.
        if (requestCode == ActivityRequestCodes.WEB_FILEUPLOAD) {
            pathCallback?.onReceiveValue(
                WebChromeClient.FileChooserParams.parseResult(resultCode, data)
            )
            pathCallback = null
        }
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        val screenName = L.getString(R.string.CLIENT_PORTAL)
        // The privacy snackbar is anchored to the web app container view.
        TwsPrivacyModeSnackbar.withScreenName(screenName).showIfNeeded(
            this,
            view.findViewById(R.id.web_app_container)
        )
    }

    override fun allowToOpenNewWindow(): Boolean {
        return true
    }

    override fun closeOnNavMenuClick(): Boolean {
        return true
    }

    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_horizontal_progress
    }

    override fun loggerName(): String {
        return "Gen2WebViewFragment"
    }

    /**
     * Adds a window.open override to the injected scripts and opens new-window targets through
     * BaseClient. It also finishes the activity on window close, drives the progress bar, and
     * routes camera and file chooser requests to the fragment.
     */
    inner class Gen2WebChromeClient(proc: IGen2WebappProcessor) : WebChromeClientWithInjections(proc) {
        var processor: IGen2WebappProcessor = proc
        /**
         * Set by the first accepted onCreateWindow and reset 350 ms later on the main looper. Any
         * new-window request inside that span returns false.
         */
        val urlOpenLatch: AtomicBoolean = AtomicBoolean()

        override fun injectionsList(): List<String> {
            val ret = ArrayList<String>(super.injectionsList() as List<String>)
            ret.add("window.open = function(url) {var absoluteURL = new URL(url, window.location.origin).href;\$app.handleURLOpen(absoluteURL);}")
            return ret
        }

        override fun onCreateWindow(
            view: WebView,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            val ctx = getActivity() as? Context
            // Proceeds only for a user gesture with an activity and a message. getAndSet tests and
            // arms the latch in one atomic step.
            if (isUserGesture && ctx != null && resultMsg != null && !urlOpenLatch.getAndSet(true)) {
                val result = view.getHitTestResult() //Prepare the Url Result
                // The hit-test extra holds the link URL when a link was tapped. Without it, the
                // href of the focused element is read through JavaScript.
                if (result.extra != null) {
                    BaseClient.instance().openUrl(result.extra)

                    val mainHandler = Handler(Looper.getMainLooper())
                    mainHandler.postDelayed({
                        urlOpenLatch.set(false)
                    }, 350)
                } else {
                    view.evaluateJavascript("(function() { return document.activeElement.href; })();") { url ->
                        val isJsonNull = url == "null"
                        var url: String = url
                        if (url.startsWith("\"") && url.endsWith("\"")) {
                            url = url.substring(1, url.length - 1)
                        }
                        logger().warning(".onCreateWindow failover used to get the URL: $url")
                        // A non-null URL is opened and the latch timer is armed on the UI thread.
                        runOnUiThread {
                            // The latch reset is scheduled even when no URL was opened.
                            if (!isJsonNull) BaseClient.instance().openUrl(url)

                            val mainHandler = Handler(Looper.getMainLooper())
                            mainHandler.postDelayed({
                                urlOpenLatch.set(false)
                            }, 350)
                        }
                    }
                }
                return true
            }
            return false
        }

        override fun onCloseWindow(window: WebView) {
            // Only a WebDrivenFragmentActivity is finished; any other host is left open.
            activity()?.let {act ->
                if (act is WebDrivenFragmentActivity<*>) {
                    act.finishWebAppActivity()
                }
            }
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // The bar shows while progress is below 100 and hides at 100.
            loadingProgressBar()?.let { progressBar ->
                UIUtil.visibleOrGone(progressBar, newProgress<100)
                progressBar.progress = newProgress
            }
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            logger().log("WebView permissions: web-view requests user permissions: ${request?.resources?.let{Arrays.toString(it)}}", true)
            // A request listing VIDEO_CAPTURE goes through the camera flow, which grants only
            // VIDEO_CAPTURE. Any other non-null request is denied, and null is ignored.
            if (request!=null && request.resources?.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) == true) {
                processSystemCameraPermission(request)
            } else if (request != null) {
                logger().warning("WebView permissions: Not a video capture request. Rejection permission request: ${request.resources?.let{Arrays.toString(it)}}")
                denyPermissionsRequest(request)
            }
        }

        override fun onPermissionRequestCanceled(request: PermissionRequest?) {
            // Also clears the pending field so the dialog and permission results stop acting on
            // it.
            denyPermissionsRequest(request)
        }

        override fun onShowFileChooser(
            webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams?
        ): Boolean {
            // Returning true commits to answering the callback later through
            // onActivityResultGuarded.
            pathCallback = filePathCallback
            openImageChooserActivity()
            return true
        }

        /**
         * Opens a chooser for any openable content type, and only when the activity is a
         * ComponentActivity. The result carries WEB_FILEUPLOAD, which the fragment's
         * onActivityResultGuarded handles.
         */
        fun openImageChooserActivity() {
            val i = Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            (activity as? ComponentActivity)?.let {
                it.startActivityForResult(Intent.createChooser(i, null),
                        ActivityRequestCodes.WEB_FILEUPLOAD)
            }
        }
    }

    /**
     * Binds the base processor to this fragment and swaps in the Gen2 chrome client, the no-cache
     * setting and the SSO URL tracking.
     */
    open inner class Gen2WebappProcessor : Gen2BaseWebAppProcessor(this@Gen2WebViewFragment, null, null) {
        override fun createWebChromeClient(): WebChromeClient {
            val ret = Gen2WebChromeClient(this)
            // The client is also stored in the base processor's m_chromeClient.
            m_chromeClient = ret
            return ret
        }

        override fun setupWebViewSettings(webView: WebView) {
            super.setupWebViewSettings(webView)
            // LOAD_NO_CACHE makes every page load come from the network.
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        }

        override fun createWebViewClient(): android.webkit.WebViewClient {
            return object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    super.onPageFinished(view, url)
                    // Each finished page URL is recorded only while the init data has an SSO
                    // action.
                    if (webAppInitData()?.ssoAction() != null) {
                        BaseClient.instance().lastLoadedSSOURL(url)
                    }
                }
            }
        }

        override fun loggerName(): String {
            return "Gen2WebappProcessor"
        }
    }
}
