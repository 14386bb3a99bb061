/*
 * Help fragment that sets its own arguments in init from title, button and layout resources, and
 * after the view is created fills the step-1 label and the explanation text from white-labeled
 * strings.
 */
package com.lannelor.impact.login

import android.os.Bundle
import android.view.View
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L

class HsbcOpenAppHelpFragment : ImpactLoginHelpFragment() {
    init {
        arguments = createBundle(
            R.string.HSMC_LOGIN_HELP_OPENAPP_TITLE,
            R.string.HSBC_LOGIN_HELP_OPENAPP_BUTTON,
            0,
            0,
            R.layout.hsbc_login_help_openapp)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // Both lookups use ?., so a layout lacking either view skips that assignment without
        // failing.
        view.findViewById<TextView>(R.id.step1LabelTextView)?.text = L.getWhiteLabeledString(R.string.HSBC_LOGIN_HELP_OPENAPP_STEP_1_LABEL, "\${mobileTws}")
        view.findViewById<TextView>(R.id.explanationTextView)?.text = L.getWhiteLabeledString(R.string.HSBC_LOGIN_HELP_OPENAPP_EXPLANATION_2_, "\${mobileTws}")
    }


}
