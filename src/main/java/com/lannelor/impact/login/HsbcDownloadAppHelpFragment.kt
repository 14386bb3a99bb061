/*
 * Help fragment that sets its own arguments in init from string and layout resources via
 * createBundle, and once the view exists shows the explanation text as compact HTML built from a
 * white-labeled string.
 */
package com.lannelor.impact.login

import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L

class HsbcDownloadAppHelpFragment : ImpactLoginHelpFragment() {
    init {
        arguments = createBundle(0,
            R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_DOWNLOAD_BUTTON_,
            R.string.HSBC_LOGIN,
            R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_DEMO_BUTTON_,
            R.layout.hsbc_login_help_downloadapp)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // The escaped dollar keeps "${mobileTws}" as literal text for getWhiteLabeledString rather
        // than a Kotlin string template, and ?. skips the assignment when the layout has no
        // explanationTextView.
        view.findViewById<TextView>(R.id.explanationTextView)?.text = Html.fromHtml(
            L.getWhiteLabeledString(R.string.HSBC_LOGIN_HELP_DOWNLOADAPP_EXPLANATION_2_, "\${mobileTws}"),
            Html.FROM_HTML_MODE_COMPACT
        )
    }
}
