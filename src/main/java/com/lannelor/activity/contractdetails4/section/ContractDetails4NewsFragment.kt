/*
 * Shows a contract's news list as a web app inside a nested scroll view and drives its infinite
 * scrolling. The web app processor reports a size each time the web app is ready. When that value
 * grows by at least MIN_HEIGHT_DELTA, the stored height is updated and the bottom-reached lock
 * opens. A downward fling, or a scroll that brings the viewport's bottom within half a viewport of
 * the web view's end, then sends one bottom_reached message through the subscription and closes
 * the lock again until more content arrives. The subscription points the web app at the contract
 * news path with the infinite scroll parameter set.
 */
package com.lannelor.activity.contractdetails4.section

import account.Account
import android.os.Bundle
import android.view.View
import com.lannelor.activity.contractdetails.ContractDetailsActUtils
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.activity.melneno.restapiwebapp.Gen2BaseWebAppProcessor
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.activity.melneno.restapiwebapp.news2.BaseNewsSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.ui.FlingInterceptNestedScrollView
import com.lannelor.shared.web.RestWebAppDataHolder
import control.Record
import org.json.JSONException
import org.json.JSONObject
import ssoserver.RestWebAppSsoParamsMgr
import utils.BaseUrlLogic
import utils.S

class ContractDetails4NewsFragment : ContractDetails4BaseWebappFragment<ContractDetails4NewsFragment.NewsFragmentSubscription>() {
    /**
     * Last size accepted from updateUIonWebappReady; it starts at 0 and only grows.
     */
    private var m_webViewHeight = 0

    private var nestedScrollView: FlingInterceptNestedScrollView? = null
    /**
     * Starts closed so nothing is sent before the web app first reports content. Only
     * updateUIonWebappReady opens it and each send closes it, so at most one bottom_reached goes
     * out per growth of the content.
     */
    private var m_bottomReachedMessageLock = true

    override fun loggerName(): String {
        return "ContractDetails4NewsFragment"
    }

    override fun onViewCreatedGuarded(root: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(root, savedInstanceState)
        nestedScrollView = root.findViewById(R.id.scroll)
        if (nestedScrollView != null) {
            nestedScrollView!!.setOnFlingListener(object : FlingInterceptNestedScrollView.OnFlingListener {
                override fun onFling(velocityY: Int) {
                    // A positive velocity is a fling toward the end of the content; it counts as
                    // reaching the bottom without any distance check.
                    if (velocityY > 0 && !m_bottomReachedMessageLock) {
                        m_bottomReachedMessageLock = true
                        val sub = getSubscription()
                        if (sub != null) {
                            sub.onBottomReached()
                        }
                    }
                }
            })
        }
        if (nestedScrollView != null) {
            nestedScrollView!!.setOnScrollChangeListener(object : View.OnScrollChangeListener {
                override fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
                    val height = v.measuredHeight
                    val currentScrollBottom = scrollY + height
                    val sb = webView()
                    val webViewHeight = sb?.layoutParams?.height
                    // Sends when the part of the web view not yet scrolled into view is under half
                    // a viewport. For example, viewport 1000, web view height 3000 and scrollY
                    // 1600 give a bottom of 2600 with 400 left, which is under 500, so the message
                    // goes out. Missing layout params or a height of 0 or less never trigger it.
                    if (webViewHeight != null && !m_bottomReachedMessageLock && webViewHeight > 0 && webViewHeight - currentScrollBottom < height * BOTTOM_REACHED_SCROLL_DELTA) {
                        m_bottomReachedMessageLock = true
                        val sub = getSubscription()
                        sub?.onBottomReached()
                    }
                }
            })
        }
    }

    private inner class NewsFragmentWebAppProcessor : Gen2BaseWebAppProcessor(this@ContractDetails4NewsFragment) {
        override fun loggerName(): String {
            return "CD4NewsWebAppProcessor"
        }

        override fun updateUIonWebappReady(domElementWidth: Int?) {
            super.updateUIonWebappReady(domElementWidth)
            // A null size becomes 0, which never passes the delta check below because the stored
            // height is never negative.
            val da = S.safeUnbox(domElementWidth, 0)

            // we need recalculate vertical scroll bounds if news items were added to the list
            if (da - m_webViewHeight >= MIN_HEIGHT_DELTA) {
                // Small changes are ignored: with 1200 stored, a report of 1240 leaves the lock as
                // it is, while 1260 is stored and reopens it.
                m_webViewHeight = da.toInt()
                m_bottomReachedMessageLock = false
            }
        }
    }

    public override fun createWebDrivenWebAppProcessor(): Gen2BaseWebAppProcessor {
        return NewsFragmentWebAppProcessor()
    }

    open class NewsFragmentSubscription : ContractDetails4BaseWebappFragment.ContractDetails4BaseWebappSubscription {
        constructor(key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, fragLogic: ContractDetails4SectionFragLogic, subscribed: Boolean) : super(key, sectionDescriptor, record, fragLogic, subscribed)

        override fun newLogicInstance(): RestWebAppUrlLogic {
            // Uses the fragment's init data when present, otherwise a fresh holder; a relative URL
            // already in the data wins over the default news path.
            var data = webAppInitData()
            if (data == null) {
                data = RestWebAppDataHolder()
            }
            val rawURL = data.relUrl()
            data.relUrl(if (rawURL != null) rawURL else NEWS_URL_PATH_SEGMENT)
            return NewsFragmentURLLogic(data)
        }

        /**
         * Called from the fling and scroll listeners once the lock is open; it sends an action of
         * bottom_reached straight to the web app, and a JSON failure is only logged.
         */
        fun onBottomReached() {
            try {
                val json = JSONObject()
                json.put("action", "bottom_reached")
                directSendMessageToWebApp(json)
            } catch (e: JSONException) {
                logger().err(".onBottomReached JSON compose message error ${e.message}")
            }
        }

        inner class NewsFragmentURLLogic : BaseNewsSubscription.NewsURLLogic {
            constructor(initData: RestWebAppDataHolder): super(this@NewsFragmentSubscription, initData)

            /**
             * The conid comes from ContractDetailsActUtils.conidOrUnderlyingConid, given the
             * record, its conid (null when conidExchObj is null) and this subscription's
             * underlyingMode.
             */
            override fun conid(): Int? {
                val log = this@NewsFragmentSubscription.logger()
                val record = this@NewsFragmentSubscription.record
                val conidEx = this@NewsFragmentSubscription.record.conidExchObj()
                return ContractDetailsActUtils.conidOrUnderlyingConid(log, record, conidEx?.conid(), this@NewsFragmentSubscription.underlyingMode)
            }

            override fun injectConidMethod(): RestWebAppUrlLogic.UrlParamInjectMethod {
                return RestWebAppUrlLogic.UrlParamInjectMethod.REPLACE
            }

            override fun account(): Account? {
                return this@NewsFragmentSubscription.account()
            }

            override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoResponseParamsHolder): StringBuilder {
                // Adds infScroll=1 to the URL built by the base news URL logic.
                val url = super.composeURL(holder)
                return BaseUrlLogic.appendParam(url, INF_SCROLL_PARAM, "1")
            }

            override fun addLeafSupports(): Boolean {
                return false
            }
        }
    }

    companion object {
        const val NEWS_URL_PATH_SEGMENT = "contractNewsList/{conid}"
        const val INF_SCROLL_PARAM = "infScroll"
        const val BOTTOM_REACHED_SCROLL_DELTA = 0.5
        const val MIN_HEIGHT_DELTA = 50
    }

    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic, sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, subscribed: Boolean): NewsFragmentSubscription {
        return NewsFragmentSubscription(key, sectionDescriptor, record, fragLogic, subscribed)
    }
}
