package com.lannelor.impact.login

import android.content.Intent
import android.net.Uri
import android.view.View

import com.lannelor.handydsa.Client
import com.lannelor.shared.activity.login.ILoginActProvider
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import utils.NamedLogger
import utils.S

class HsbcLoginActLogic(provider: ILoginActProvider) : ImpactLoginActLogic(provider) {

    /**
     * Trading mode is ignored on this login screen, so the base reaction is suppressed.
     */
    override fun onTradingModeChanged() {
    }

    override fun onLoginClick(loginButton: View) {
        if (couldOpenHsbcApp()) {
            Client.instance().loginSubscription().startIbrokerDhLogin { url ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                m_log.log("Start deeplink:$url", true)
                // Once a paid login has been logged, the deeplink opens directly; otherwise the
                // help activity is shown first and is handed the deeplink intent.
                if (Config.INSTANCE.paidWasLogged()) {
                    m_provider.getFragmentActivity().startActivity(intent)
                } else {
                    ImpactLoginHelpActivity.startActivity(m_provider.getFragmentActivity(), intent)
                }
            }
        } else {
            // No partner app can be launched, so the help activity opens with no intent to
            // forward.
            ImpactLoginHelpActivity.startActivity(m_provider.getFragmentActivity(), null)
        }
    }

    companion object {
        /**
         * The package names of the partner bank applications
         */
        val HSBC_PACKAGES = arrayOf(
            "ae.hsbc.hsbcuae", // UAE
            "ae.hsbc.hsbcuae.cert",
            "ae.hsbc.hsbcuae.cert.release"
        )

        /**
         * The schemes of the authentication URIs API
         */
        val HSBC_KNOWN_SCHEME = arrayOf("comhsbchsbcuaeworldtrader", "mauth")

        /**
         * This method checks if the partner bank app is installed on the client's phone.
         *
         * @return true if the partner bank app is installed
         */
        @JvmStatic
        fun couldOpenHsbcApp(): Boolean {
            // Any one launchable package from the list is enough; the loop stops at the first
            // match.
            val packageManager = SharedFactory.getTwsApp().instance().packageManager
            for (s in HSBC_PACKAGES) {
                val intent = packageManager.getLaunchIntentForPackage(s)
                if (BaseUIUtil.couldOpenIntent(intent)) {
                    return true
                }
            }

            return false
        }

        /**
         * This method checks if auth token is present in parameters. If not token is parsed from path
         *
         * @param action the input URI sent from the partner bank app
         * @param params Map with the parsed parameters from @action
         */
        fun checkAuthParams(action: Uri, params: MutableMap<String, String?>) {
            // A token already in the query parameters wins, and the path is then never read.
            if (params.containsKey("tk")) return
            for (s in HSBC_KNOWN_SCHEME) {
                // The scheme match is case-insensitive; only the first matching scheme with a
                // non-null path is used, and the method returns after it.
                if (S.equalsIgnoreCase(action.getScheme(), s)) {
                    val rawPath: String? = action.getPath()
                    if (BaseUtils.isNotNull(rawPath)) {
                        if (rawPath != null) {
                            // drop the leading character of the path
                            val path = if (rawPath.isNotEmpty()) rawPath.substring(1) else rawPath
                            params.put("tk", path)
                        }
                        return
                    }
                }
            }
        }

        private val m_log = NamedLogger("HsbcLoginActLogic.")
    }
}
