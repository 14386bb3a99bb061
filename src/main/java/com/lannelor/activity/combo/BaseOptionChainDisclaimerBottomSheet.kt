/*
 * Base bottom sheet for an option chain disclaimer; subclasses give it a layout and a dialog id.
 * Its body shows localized HTML with two FAQ links. OK dismisses, while "don't show again" marks
 * the dialog id hidden and then dismisses. show with a FragmentManager displays it only while that
 * id is not hidden, and the transaction overload throws, so every display goes through that check.
 */
package com.lannelor.activity.combo

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.msg.Suppressible
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.ui.component.LinkTextView
import com.lannelor.shared.util.MobileTool

abstract class BaseOptionChainDisclaimerBottomSheet() : TwsBottomSheetDialogFragment() {

    // Abstract methods to be implemented by child classes
    abstract fun layoutId(): Int
    /**
     * This id keys the Suppressible hidden flag, which show reads and the "don't show again"
     * button writes.
     */
    abstract fun dialogId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back press and outside taps don't close the sheet; only the two buttons do.
        this.isCancelable = false
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(layoutId(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<LinkTextView>(R.id.body).text = Html.fromHtml(L.getString(R.string.IMPACT_OPTION_CHAIN_DISCLAIMER_2,
            faqTwsLink("options_profit_probability_calculation"),faqTwsLink("options_wizard_aggressive")), Html.FROM_HTML_MODE_LEGACY)
        view.findViewById<View>(R.id.ok).setOnClickListener {
            dismiss()
        }

        view.findViewById<View>(R.id.dont_show_again).setOnClickListener {
            Suppressible.setDialogHidden(dialogId())
            dismiss()
        }
    }

    private fun faqTwsLink(path: String): String {
        // Joins the FAQ base URL and the path with a slash.
        return MobileTool.FAQ.url() + "/" + path
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (!Suppressible.getDialogHidden(dialogId())) {
            super.show(manager, tag)
        }
    }

    // Override the show method to disable the other show method
    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        throw UnsupportedOperationException("Use show(FragmentManager, String) method to show bottom dialog.")
    }
}
