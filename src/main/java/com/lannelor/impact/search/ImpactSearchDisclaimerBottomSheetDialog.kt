/*
 * A bottom sheet that inflates a fixed layout and fills its title and message from two string
 * arguments under fixed keys. A missing arguments bundle or a missing key shows empty text rather
 * than failing.
 */
package com.lannelor.impact.search

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

class ImpactSearchDisclaimerBottomSheetDialog:TwsBottomSheetDialogFragment() {
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.impact_search_disclaimer_bottom_sheet, container, false)

        val args = arguments
        // These keys must match the ones the caller puts into the fragment's arguments, or the
        // sheet stays blank.
        val title = args?.getString("com.lannelor.activity.title") ?: ""
        val msg = args?.getString("com.lannelor.activity.text") ?: ""

        @SuppressLint("CutPasteId") val titleTv = view.findViewById<TextView>(R.id.title)
        val msgTv = view.findViewById<TextView>(R.id.text)

        titleTv.text = title
        msgTv.text = msg

        return view
    }
}
