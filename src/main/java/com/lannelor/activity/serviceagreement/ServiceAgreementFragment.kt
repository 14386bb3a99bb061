/*
 * Builds the full service agreement screen by inflating a layout and filling its link-aware text
 * view with localized HTML. The two placeholders in that text receive the privacy policy URL and
 * the help URL. Taps on those two links are intercepted and opened through Client. Both URLs are
 * worked out from the current language on every call, both when the text is formatted and when a
 * tap is matched. The screen has no subscription of its own.
 */
package com.lannelor.activity.serviceagreement

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.login.LanguageManager
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.component.LinkTextView

class ServiceAgreementFragment : BaseFragment<BaseSubscription>() {

    companion object {
        private const val HELP_URL_EN = "https://www.company.example/en/index.php?f=47047"
        private const val HELP_URL_CN = "https://www.company.example/cn/index.php?f=47067"

        /**
         * Returns the English help page when LanguageManager reports English and the CN page in
         * every other case.
         */
        fun helpUrl(): String = if (LanguageManager.isEnglish()) HELP_URL_EN else HELP_URL_CN
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {

    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.service_agreement_fragment, container, false)

        view.findViewById<LinkTextView>(R.id.detailsText).run {
            // The resource string is formatted with the two URLs first and then parsed as compact
            // HTML, so its anchors become clickable links that carry those exact URLs.
            text = Html.fromHtml(
                L.getString(
                    R.string.CN_SERVICE_AGREEMENT_BODY,
                    ServiceAgreementWarningFragment.privacyPolicyUrl(),
                    helpUrl(),
                ),
                Html.FROM_HTML_MODE_COMPACT
            )
            // Returns true only for the two known URLs, which are opened through Client.openUrl
            // with false as its second argument; any other URL returns false and is not handled
            // here.
            linkClickUrlCallback(
                { url ->
                    when (url) {
                        // Matching is by string equality against the same getters used to format
                        // the text, so the link targets and the cases stay in step.
                        ServiceAgreementWarningFragment.privacyPolicyUrl() -> {
                            Client.instance().openUrl(ServiceAgreementWarningFragment.privacyPolicyUrl(), false)
                            true
                        }
                        helpUrl() -> {
                            Client.instance().openUrl(helpUrl(), false)
                            true
                        }
                        else -> {
                            false
                        }
                    }
                },
                true
            )
        }

        return view
    }

    override fun createSubscription(subKey: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        // Nothing on this screen needs data, so the shared null subscription is returned.
        return BaseSubscription.NULL_SUBSCRIPTION
    }
}
