/*
 * Drives the promo web app and closes its bottom sheet when the page sends "close_promo". A close
 * that arrives while a URL is being opened is held in m_closePending and carried out once that URL
 * is shown. The nested URL logic appends the promo type's path to the base URL and reports the app
 * and system languages. type() must be called before the URL logic prepares its data, because
 * m_type is lateinit.
 */
package com.lannelor.impact.promo

import com.lannelor.activity.melneno.WebDrivenSubscription
import com.lannelor.activity.melneno.restapiwebapp.LinkRequesterURLLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.login.LanguageManager
import com.lannelor.shared.web.RestWebAppDataHolder
import com.connection.util.BaseUtils
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject
import melneno.RestWebAppType

class ImpactPromoWebAppSubscription(key: BaseSubscription.SubscriptionKey, url: RestWebAppDataHolder?) :
    RestWebAppSubscription(key, url) {

    private lateinit var m_type: ImpactPromoWebAppType
    /**
     * Set by processUrlOpenAction and cleared when the opened URL is shown. While it is set, close
     * requests are deferred.
     */
    private var m_delayClose = AtomicBoolean(false)
    private val m_closePending = AtomicBoolean(false)

    fun type(type: ImpactPromoWebAppType) {
        m_type = type
    }

    override fun newLogicInstance(): RestWebAppUrlLogic {
        return PromoURLLogic(this)
    }

    /**
     * "close_promo" is consumed here and returns null in both branches. All other actions go to
     * the base class.
     */
    override fun preProcessCustomSentData(obj: JSONObject, action: String?): String? {
        return when (action) {
            "close_promo" -> {
                if (m_delayClose.get()) {
                    m_closePending.set(true)
                    null
                } else {
                    close()
                    null
                }
            }
            else -> super.preProcessCustomSentData(obj, action)
        }
    }

    /**
     * Dismisses only when the web fragment's parent is a bottom sheet. Otherwise the call does
     * nothing.
     */
    fun close() {
        val fragment = fragment()?.fragment
        fragment?.parentFragment?.let {
            if (it is BottomSheetDialogFragment) {
                it.dismiss()
            }
        }
    }

    override fun processUrlOpenAction(data: JSONObject) {
        m_delayClose.set(true)
        super.processUrlOpenAction(data)
    }

    // a close requested while a URL was being opened is carried out once that URL is shown
    override fun createOpenUrlState(): WebDrivenSubscription.OpenUrlState {
        return super.createOpenUrlState().onShown {
            // Both flags are cleared, so one shown URL closes at most once and later close
            // requests go through straight away.
            m_delayClose.set(false)
            if (m_closePending.getAndSet(false)) {
                close()
            }
        }
    }

    inner class PromoURLLogic(provider: RestWebAppUrlLogic.IRestWebappProvider) :
        LinkRequesterURLLogic(provider, RestWebAppType.IMPACT_LENS) {

        override fun prepareInitData(urlData: RestWebAppDataHolder): RestWebAppDataHolder {
            val data = super.prepareInitData(urlData)
            // Throws if the base class left no base URL.
            val baseUrl = data.baseUrl()!!
            // The containment check keeps the path from being appended twice. For example, a base
            // of B with path P becomes B+P, and a base that already contains P is left unchanged.
            if (!baseUrl.contains(m_type.urlPath)) {
                data.baseUrl(baseUrl + m_type.urlPath)
            }
            return data
        }

        override fun language(): String? {
            val appAndSystemLang = LanguageManager.getAppAndSystemLang()
            val appLang = appAndSystemLang.first as String?
            val systemLang = appAndSystemLang.second as String?
            return if (!BaseUtils.equals(systemLang, appLang)) {
                "${appLang},${systemLang}"
            } else {
                appLang!!
            }
        }
    }
}
