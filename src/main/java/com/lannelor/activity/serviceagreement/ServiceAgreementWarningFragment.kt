/*
 * Shows the service agreement warning with accept and cancel buttons. Its text links to the
 * privacy policy and, through a placeholder link target, to the full agreement screen. Accepting
 * stores the choice in Config, starts the splash activity and finishes the current one. Cancelling
 * finishes the activity and ends the process. privacyPolicyUrl is public because
 * ServiceAgreementFragment uses it both to format its own text and to match taps on it.
 */
package com.lannelor.activity.serviceagreement

import android.content.Intent
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.lannelor.activity.base.BaseFragment
import com.lannelor.activity.launcher.LauncherActivity
import com.lannelor.handydsa.Client
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.launcher.LauncherActLogic
import com.lannelor.shared.activity.login.LanguageManager
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ui.component.LinkTextView
import kotlin.system.exitProcess

class ServiceAgreementWarningFragment : BaseFragment<BaseSubscription>() {

    companion object {
        private const val PRIVACY_POLICY_URL_EN =
            "https://www.company.example/en/accounts/legalDocuments/privacy.php"

        private const val PRIVACY_POLICY_URL_CN = "https://www.company.example/cn/index.php?f=4085"

        // Link target in the warning text that opens the full service agreement screen
        private const val SERVICE_AGREEMENT_URL_PLACEHOLDER = "SERVICE_AGREEMENT"

        /**
         * Chooses the English policy page when LanguageManager reports English and the CN page
         * otherwise; it is evaluated on each call.
         */
        fun privacyPolicyUrl(): String {
            return if (LanguageManager.isEnglish()) PRIVACY_POLICY_URL_EN else PRIVACY_POLICY_URL_CN
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {

    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.service_agreement_warning_fragment, container, false)
        view.findViewById<LinkTextView>(R.id.detailsText).run {
            // The first format argument is the placeholder token itself, so that anchor's target
            // is this literal string rather than a web address, and the click callback below
            // recognises it.
            text = Html.fromHtml(
                L.getString(
                    R.string.CN_SERVICE_AGREEMENT_WARNING,
                    SERVICE_AGREEMENT_URL_PLACEHOLDER,
                    privacyPolicyUrl()
                ),
                Html.FROM_HTML_MODE_COMPACT
            )
            linkClickUrlCallback(
                { url ->
                    when (url) {
                        privacyPolicyUrl() -> {
                            Client.instance().openUrl(privacyPolicyUrl(), false)
                            true
                        }
                        // Tapping the placeholder link opens ServiceAgreementActivity. The intent
                        // passes through LauncherActLogic.addDemoAutoLoginIfNecessary before it is
                        // started, so whatever that call adds travels with it. If the fragment has
                        // no activity, the safe call skips the start.
                        SERVICE_AGREEMENT_URL_PLACEHOLDER -> {
                            val intent = Intent(activity, ServiceAgreementActivity::class.java)
                            LauncherActLogic.addDemoAutoLoginIfNecessary(activity, intent)
                            activity?.startActivity(intent)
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

        view.findViewById<Button>(R.id.btn_ok).setOnClickListener {
            // The acceptance flag is saved first, then the splash activity is started, and only
            // then is this activity finished.
            Config.INSTANCE.serviceAgreementAccepted(true)
            startActivity(LauncherActivity.getSplashActivityIntent(requireActivity()))
            requireActivity().finish()
        }

        view.findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            // Cancelling finishes the activity and then kills its own process. exitProcess(10)
            // follows as a further exit with status 10.
            requireActivity().finish()
            android.os.Process.killProcess(android.os.Process.myPid())
            exitProcess(10)

        }

        return view
    }

    override fun createSubscription(subKey: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        return BaseSubscription.NULL_SUBSCRIPTION
    }
}
