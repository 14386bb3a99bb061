/*
 * Shows a bottom sheet with a title and a body, both passed in as string resource ids. show()
 * stores the two ids in the fragment arguments and displays the sheet under a fixed tag.
 * onViewCreated reads the ids back after onCreateViewGuarded has inflated the layout, so the texts
 * are set only when the sheet is created through show().
 */
package com.lannelor.activity.orders.oca

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil

class FyiBottomSheet : TwsBottomSheetDialogFragment() {

    companion object {

        private const val TAG = "FyiBottomSheet"
        private const val TITLE_RES = "TITLE_RES"
        private const val BODY_RES = "BODY_RES"

        fun show(fragmentManager: FragmentManager, titleRes: Int, bodyRes: Int) {
            val bottomSheet = FyiBottomSheet()
            val args = Bundle()
            args.putInt(TITLE_RES, titleRes)
            args.putInt(BODY_RES, bodyRes)
            bottomSheet.arguments = args
            bottomSheet.show(fragmentManager, TAG)
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.oca_fyi_bottom_sheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If there are no arguments, the text views keep whatever text the layout declares.
        val args = arguments ?: return

        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = L.getString(args.getInt(TITLE_RES))

        val tvBody = view.findViewById<TextView>(R.id.tvBody)
        // Unlike the title, the body goes through the fragment's getString and then
        // BaseUIUtil.convertToSpannedText, so it is shown as spanned text rather than a plain
        // string.
        tvBody.text = BaseUIUtil.convertToSpannedText(getString(args.getInt(BODY_RES)))
    }
}
