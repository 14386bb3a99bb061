/*
 * Impact bottom sheet telling the user that their account is unsupported. Its title and message
 * travel in fragment arguments. The inflated root is stored in onCreateViewGuarded and searched in
 * onViewCreated for the button that calls openATWSorGooglePlay. showDialog returns any fragment
 * already registered under the tag, so repeated calls produce one dialog.
 */
package com.lannelor.activity.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.core.view.isVisible
import androidx.fragment.app.FragmentManager

import com.lannelor.handydsa.R
import com.lannelor.impact.app.unsupported.ImpactBaseUnsupportedBottomSheetDialog
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

class UnsupportedAccountBottomSheetDialog : ImpactBaseUnsupportedBottomSheetDialog() {

    private lateinit var m_content: View
    private lateinit var m_openIBKRMobileButton: Button

    /**
     * m_content must be assigned here, before onViewCreated reads it; lateinit throws if it is
     * read unassigned.
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        with (inflater.inflate(layoutResId(), container, false)) {
            m_content = this
            return this
        }
    }

    override fun layoutResId() = R.layout.impact_unsupported_account_dialog
    override fun title() = arguments?.getString(TITLE)
    override fun subTitle(): String? = null
    override fun message() = arguments?.getString(MESSAGE)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        m_openIBKRMobileButton = m_content.findViewById(R.id.ua_open_ibkr_mobile)
        m_openIBKRMobileButton.run {
            text = openATWSText()
            // The label and click handler are set either way, but the button is visible only when
            // hasParentATWSPackage returns true.
            isVisible = hasParentATWSPackage()
            setOnClickListener {
                openATWSorGooglePlay(activity)
                dismiss()
            }
        }
    }

    companion object {
        private const val TAG = "ImpactUnsupportedAccount"
        /**
         * Argument keys are prefixed with the tag, for example "ImpactUnsupportedAccount.Title".
         */
        private const val TITLE = "${TAG}.Title"
        private const val MESSAGE = "${TAG}.Message"

        @JvmStatic
        fun showDialog(fm: FragmentManager, title: String?, message: String?): TwsBottomSheetDialogFragment {
            // An existing fragment found under the tag is returned unchanged, without its title or
            // message being updated, and is cast to TwsBottomSheetDialogFragment.
            return (fm.findFragmentByTag(TAG) ?:
            UnsupportedAccountBottomSheetDialog().apply {
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    putString(MESSAGE, message)
                }
                show(fm, TAG)
            }) as TwsBottomSheetDialogFragment
        }
    }
}
