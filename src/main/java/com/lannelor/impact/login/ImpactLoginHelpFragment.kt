/*
 * Provides the shared help screen that subclasses configure only through argument resource ids.
 * The view is a common shell whose ViewStub is swapped for the layout id stored under CONTENT,
 * then a title and up to three action buttons are filled from the other ids. A zero id hides the
 * title or the secondary and tertiary buttons, and taps are forwarded to a listener the host
 * activity sets. No data subscription is used.
 */
package com.lannelor.impact.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.i18n.L

abstract class ImpactLoginHelpFragment : BaseFragment<BaseSubscription?>() {
    /**
     * Taps are ignored while this is null; the host has to set it again after each recreation.
     */
    var listener: OnImpactLoginHelpFragmentListener? = null

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg params: Any
    ): BaseSubscription {
        // The help screen needs no server data, so a null subscription is returned.
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {}

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.impact_login_help_fragment, container, false)

        val contentViewStub: ViewStub = view.findViewById(R.id.contentViewStub)
        // requireArguments throws when no arguments were set, so subclasses must supply a Bundle
        // from createBundle.
        contentViewStub.layoutResource = requireArguments().getInt(CONTENT)
        contentViewStub.inflate()

        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        val args = requireArguments()

        val titleTextView: TextView = view.findViewById(R.id.titleTextView)
        val title: Int = args.getInt(TITLE)
        if (title != 0) {
            // The second argument is the literal placeholder token, written with an escaped dollar
            // sign to avoid Kotlin string templating.
            titleTextView.text = L.getWhiteLabeledString(title, "\${mobileTws}")
        } else {
            titleTextView.visibility = View.GONE
        }

        val primaryActionButton: TextView = view.findViewById(R.id.primaryActionButton)
        // Unlike the other two buttons, the primary button is never hidden and always gets a label
        // and listener.
        primaryActionButton.setText(args.getInt(PRIMARY_ACTION_BUTTON))
        primaryActionButton.setOnClickListener {
            listener?.onPrimaryActionButtonClicked()
        }

        val secondaryActionButton: TextView = view.findViewById(R.id.secondaryActionButton)
        val secondaryActionButtonResId = args.getInt(SECONDARY_ACTION_BUTTON)
        // Zero, the createBundle default, hides the button, and then no click listener is
        // attached.
        if (secondaryActionButtonResId != 0) {
            secondaryActionButton.text =
                L.getWhiteLabeledString(secondaryActionButtonResId, "\${mobileTws}")
            secondaryActionButton.setOnClickListener {
                listener?.onSecondaryActionButtonClicked()
            }
        } else {
            secondaryActionButton.visibility = View.GONE
        }

        val tertiaryActionButton: TextView = view.findViewById(R.id.tertiaryActionButton)
        val tertiaryActionButtonResId = args.getInt(TERTIARY_ACTION_BUTTON)
        if (tertiaryActionButtonResId != 0) {
            tertiaryActionButton.text =
                L.getWhiteLabeledString(tertiaryActionButtonResId, "\${mobileTws}")
            tertiaryActionButton.setOnClickListener {
                listener?.onTertiaryActionButtonClicked()
            }
        } else {
            tertiaryActionButton.visibility = View.GONE
        }
    }

    interface OnImpactLoginHelpFragmentListener {
        fun onPrimaryActionButtonClicked()

        fun onSecondaryActionButtonClicked()

        fun onTertiaryActionButtonClicked()
    }

    companion object {
        private const val TITLE = "ImpactLoginHelpFragment.title"
        private const val PRIMARY_ACTION_BUTTON =
            "ImpactLoginHelpFragment.primaryActionButton"
        private const val SECONDARY_ACTION_BUTTON =
            "ImpactLoginHelpFragment.secondaryActionButton"
        private const val TERTIARY_ACTION_BUTTON =
            "ImpactLoginHelpFragment.tertiaryActionButton"
        private const val CONTENT = "ImpactLoginHelpFragment.content"

        /**
         * content comes after two defaulted parameters, so callers that skip them must pass it by
         * name; for example, passing only title, primaryActionButton and content stores 0 for both
         * optional buttons, which hides them.
         */
        fun createBundle(
            title: Int,
            primaryActionButton: Int,
            secondaryActionButton: Int = 0,
            tertiaryActionButton: Int = 0,
            content: Int
        ): Bundle {
            return Bundle().apply {
                putInt(TITLE, title)
                putInt(PRIMARY_ACTION_BUTTON, primaryActionButton)
                putInt(SECONDARY_ACTION_BUTTON, secondaryActionButton)
                putInt(TERTIARY_ACTION_BUTTON, tertiaryActionButton)
                putInt(CONTENT, content)
            }
        }
    }
}
