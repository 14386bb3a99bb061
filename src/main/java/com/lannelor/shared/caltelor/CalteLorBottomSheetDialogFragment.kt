/*
 * Shows a bottom sheet for one futures contract. create stores the contract details and a title
 * from buildTitle in the arguments, and onViewCreated reads them back, shows the title and wires
 * two buttons. One button starts the router's quote details activity, the other calls
 * showDialog(198), and each then dismisses the sheet. The window is set to full width, bottom
 * aligned, non-modal and undimmed. Build the fragment through create or newInstance, because
 * onViewCreated requires those arguments.
 */
package com.lannelor.shared.caltelor

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

import futures.FutureContract

import res.LayoutIds
import res.ThemeIds
import res.ViewIds

import contractdetails.ContractDetailsData

import java.text.SimpleDateFormat

import routing.ActivityRouter

import details.ContractDetails

import utils.ThemeUtils
import utils.ViewUtils

import locale.LocaleUtils

import strings.StringUtils

class CalteLorBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {

    private lateinit var m_content: View
    private lateinit var m_contract: ContractDetailsData
    private lateinit var m_contractDate: String

    /**
     * Chooses the dark or light bottom sheet style from ThemeUtils for the current context.
     */
    override fun getTheme(): Int {
        return if (utils.ThemeUtils.isDarkTheme(requireContext())) res.ThemeIds.darkBottomSheet else res.ThemeIds.lightBottomSheet
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated with attachToRoot false and kept in m_content so that onViewCreated can find
        // the label and buttons in it.
        m_content = inflater.inflate(res.LayoutIds.calteLorDialog, container, false)
        return m_content
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The key must match the one create writes, and the !! throws if the fragment was built
        // without that parcelable.
        m_contract = requireArguments().getParcelable<ContractDetailsData>("com.lannelor.contractdetails.data")!!
        // Falls back to an empty string when no date was passed.
        m_contractDate = requireArguments().getString("com.lannelor.activity.futures.contract_date", "")
        val labelText = m_content.findViewById<TextView>(res.ViewIds.contractDateLabel)
        labelText.text = ViewUtils.formatText(m_contractDate)

        // Each button does its action first and then dismisses the sheet.
        m_content.findViewById<View>(res.ViewIds.quoteDetailsButton).setOnClickListener {
            openQuoteDetails(m_contract)
            dismiss()
        }

        m_content.findViewById<View>(res.ViewIds.openDialogButton).setOnClickListener {
            showDialog(198)
            dismiss()
        }

        // The window may be null, in which case layout and flags are left as they are.
        // FLAG_NOT_TOUCH_MODAL lets touches outside the sheet reach the windows behind it, and
        // clearing FLAG_DIM_BEHIND keeps the screen behind undimmed.
        dialog?.window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            attributes.gravity = Gravity.BOTTOM
        }
    }

    /**
     * When no activity is attached, nothing is started and only an error is logged.
     */
    private fun openQuoteDetails(contract: ContractDetailsData) {
        if (activity != null) {
            val intent = Intent(activity, ActivityRouter.instance().quoteDetailsActivity())
            intent.putExtra("com.lannelor.contractdetails.data", contract)
            // Sends the details under the same key the fragment reads, plus a transparent flag for
            // the target activity.
            intent.putExtra("com.lannelor.activity.transparent", true)
            startActivity(intent)
        } else {
            logger().err("Activity is null for CalteLorFragment")
        }
    }

    companion object {

        const val TAG = "CalteLorBottomSheetDialogFragment"

        /**
         * Null details throw IllegalArgumentException here, instead of failing later at the !! in
         * onViewCreated.
         */
        fun create(contract: FutureContract, details: ContractDetails?) : CalteLorBottomSheetDialogFragment {
            if (details == null) {
                throw IllegalArgumentException(
                    "Missed required contractDetails " +
                        "argument for CalteLorBottomSheetDialogFragment"
                )
            }
            return CalteLorBottomSheetDialogFragment().also {
                val data = Bundle()
                data.putParcelable(
                    "com.lannelor.contractdetails.data",
                    ContractDetailsData(details)
                )
                data.putString(
                    "com.lannelor.activity.futures.contract_date",
                    buildTitle(contract)
                )

                it.arguments = data
            }
        }

        /**
         * Static alias of create for Java callers.
         */
        @JvmStatic
        fun newInstance(contract: FutureContract, details: ContractDetails?)
                    = create(contract, details)

        /**
         * Uses the strategy name when there is one; otherwise builds a title from
         * both legs' dates and the first three letters of their descriptions.
         */
        fun buildTitle(arg: FutureContract): String {
            return if (StringUtils.isEmpty(arg.strategy())) {
                // Dates use the "MMM dd yyyy" pattern in the current locale. With descriptions
                // "September" and "December", the label reads "<left date> Sep - <right date>
                // Dec". A description shorter than three letters is kept whole by take(3).
                val sdf = SimpleDateFormat("MMM dd yyyy", LocaleUtils.currentLocale())
                val shortEventMonth =
                    if (StringUtils.isEmpty(arg.lDesc())) "" else arg.lDesc().take(3)
                val shortExpMonth = if (StringUtils.isEmpty(arg.rDesc())) "" else arg.rDesc().take(3)
                val eventDateLabel = sdf.format(arg.lDate()) + " " +
                    shortEventMonth + " - " + sdf.format(arg.rDate()) + " " + shortExpMonth
                eventDateLabel
            } else {
                // A non-empty strategy is returned as it is, and the dates are not used.
                arg.strategy()
            }
        }
    }
}
