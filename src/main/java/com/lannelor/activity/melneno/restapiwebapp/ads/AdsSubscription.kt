/*
 * Supplies the ads web app's URL logic. It is a link-requester logic of the ads-manager type that
 * also turns on the platform, build type and originator flags. To the parent's URL it appends an
 * encoded capability value and an ad size chosen from screen density. When preparing init data it
 * adds a '#' to the base URL.
 */
package com.lannelor.activity.melneno.restapiwebapp.ads

import com.lannelor.activity.melneno.restapiwebapp.LinkRequesterURLLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.web.RestWebAppDataHolder
import java.net.URLEncoder
import kotlin.text.Charsets
import ssoserver.RestWebAppSsoParamsMgr
import utils.Base64
import utils.BaseUrlLogic
import utils.S
import melneno.RestWebAppType

class AdsSubscription(key : BaseSubscription.SubscriptionKey, holder : RestWebAppDataHolder?)
    : RestWebAppSubscription(key, holder) {

    override fun newLogicInstance(): RestWebAppUrlLogic = AdsURLLogic()

    inner class AdsURLLogic:
        LinkRequesterURLLogic(this@AdsSubscription, RestWebAppType.ADS_MANAGER) {

        override fun addPlatform() = true

        override fun addBuildType() = true

        override fun addOriginator() = true

        @Throws(RestWebAppUrlLogic.URLComposeException::class)
        override fun composeURL(ssoReplyHolder: RestWebAppSsoParamsMgr.SsoResponseParamsHolder): StringBuilder {
            return super.composeURL(ssoReplyHolder).also {
                // The value is Base64-encoded and then URL-encoded, so any '+', '/' or '=' from
                // Base64 stays intact in the query.
                BaseUrlLogic.appendParam(it, "capability",
                        URLEncoder.encode(String(Base64.encode(byteArrayOf(-127)), Charsets.UTF_8), "utf-8"))
                val density = SharedFactory.getTwsApp().instance().resources.displayMetrics.densityDpi
                // A 480 dpi screen gets 960x300, while a 320 dpi screen keeps 640x200 because the
                // test is strictly greater.
                var size = "640x200"
                // larger ad for screens denser than 320 dpi
                if (density > 320) {
                    size = "960x300"
                }
                S.log("Device density dpi: $density, requesting ad with size $size")
                BaseUrlLogic.appendParam(it, "size", size)
            }
        }

        override fun prepareInitData(initData: RestWebAppDataHolder)
            = super.prepareInitData(initData).also { it.baseUrl(it.baseUrl() + '#') }
    }

    companion object
}
