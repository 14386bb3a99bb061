/*
 * Shows a bottom sheet for one chosen futures spread contract, offering to open its contract
 * details or add it to watchlists. newInstance packs the quote item and a display title into the
 * arguments, onViewCreated reads them back into fields, sets the title, and wires the two halves
 * of the layout to their actions. Each action dismisses the sheet once it has started. The window
 * spans the full width at the bottom, does not dim what lies behind it, and lets touches outside
 * it pass through. The fragment must be built through newInstance, because onViewCreated fails
 * without the parcelable argument.
 */
package com.lannelor.activity.caltelor

import amc.persistent.QuotePersistentItem

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import com.lannelor.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.login.LanguageManager
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.caltelor.ContractData
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.TwsThemeUtils
import com.connection.util.BaseUtils

import java.text.DateFormat
import java.text.SimpleDateFormat

class CalteLorBottomSheetDialogFragment : TwsBottomSheetDialogFragment() {
    /**
     * Set in onCreateViewGuarded and read in onViewCreated, so it must not be touched before the
     * view is inflated.
     */
    private lateinit var m_content: View
    /**
     * Filled from the arguments and passed unchanged to both actions.
     */
    private lateinit var m_contract: ContractSelectedParcelable
    /**
     * Title text built by getContractDate, or empty when the argument is absent.
     */
    private lateinit var m_contractDate: String

    override fun getTheme(): Int {
        // Picks the dialog style to match the current light or dark theme.
        return if (TwsThemeUtils.isDarkTheme(requireContext())) {
            R.style.TwsBottomSheetDialogTheme_Dark
        } else {
            R.style.TwsBottomSheetDialogTheme_Light
        }
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        m_content = inflater.inflate(R.layout.futures_spread_submit_dlg, container, false)
        return m_content
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The key must match the one newInstance writes; the !! throws if the argument is missing,
        // and the cast throws if it holds another Parcelable type.
        m_contract = requireArguments().getParcelable<Parcelable>("com.lannelor.contractdetails.data")!! as ContractSelectedParcelable
        // Falls back to an empty title when newInstance did not supply one.
        m_contractDate = requireArguments().getString("com.lannelor.activity.futures.contract_date", "")

        val title = m_content.findViewById<TextView>(R.id.title)
        title.text = BaseUIUtil.forceLTRTextDirection(m_contractDate)

        m_content.findViewById<View>(R.id.left_side_container).setOnClickListener {
            openQuoteDetails(m_contract)
            dismiss()
        }
        m_content.findViewById<View>(R.id.right_side_container).setOnClickListener {
            // The manager is null once the fragment is detached; the watchlist dialog is then
            // skipped, but the sheet is still dismissed.
            val manager = fragmentManager
            if (manager != null) {
                AddToWatchlistsBottomSheetDialogFragment.showDialog(
                    m_contract.quoteItem(),
                    manager
                )
            }
            dismiss()
        }

        // Set up layout for window
        val dialog = dialog
        if (dialog != null) {
            val bottomSheet = dialog.window
            if (bottomSheet != null) {
                bottomSheet.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
                )
                // FLAG_NOT_TOUCH_MODAL lets touches outside the sheet reach the windows behind it,
                // and clearing FLAG_DIM_BEHIND leaves them undimmed.
                bottomSheet.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
                bottomSheet.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                bottomSheet.attributes.gravity = Gravity.BOTTOM
            }
        }
    }

    private fun openQuoteDetails(item: ContractSelectedParcelable) {
            val activity = activity
            // Without a host activity no intent can be built, so the click only logs and the sheet
            // still closes.
            if (activity == null) {
                logger().err("Activity is null for CalteLorFragment")
                return
            }
            val intent = Intent(activity, SharedFactory.getClassProvider().getContractDetailsActivity())
            // Reuses the argument key, so the details screen receives the same parcelable this
            // sheet was given.
            intent.putExtra("com.lannelor.contractdetails.data", item)
            intent.putExtra("com.lannelor.activity.transparent", true)
            startActivity(intent)
        }

    companion object {
        const val TAG = "CalteLorBottomSheetDialogFragment"

        @JvmStatic
        fun newInstance(contract: ContractData, quoteItem: QuotePersistentItem?): CalteLorBottomSheetDialogFragment {
            if (quoteItem == null) {
                throw IllegalArgumentException("Missed required contractDetails argument for CalteLorBottomSheetDialogFragment")
            }

            val instance = CalteLorBottomSheetDialogFragment()
            val arguments = Bundle()
            arguments.putParcelable("com.lannelor.contractdetails.data", 
                ContractSelectedParcelable(quoteItem))
            arguments.putString("com.lannelor.activity.futures.contract_date", getContractDate(contract))
            instance.arguments = arguments
            return instance
        }

        /**
         * A non-blank strategy name wins outright; otherwise both months are formatted as "MMM dd
         * yyyy" in the current app locale and followed by the first three letters of their
         * descriptions, so lDesc "Corn" and rDesc "Wheat" give "<front> Cor - <back> Whe".
         */
        fun getContractDate(quotedData: ContractData): String {
            val strategy = quotedData.strategy()
            if (!BaseUtils.isNull(strategy)) {
                // The isNull check above guards this !!.
                return strategy!!
            }
            val dateFormat: DateFormat = SimpleDateFormat("MMM dd yyyy", LanguageManager.getCurrentLocale())
            // A description shorter than three characters is used whole.
            val leftDesc = if (BaseUtils.isNull(quotedData.lDesc())) "" else quotedData.lDesc().take(3)
            // A null description contributes nothing, leaving only the separating spaces.
            val rightDesc = if (BaseUtils.isNull(quotedData.rDesc())) "" else quotedData.rDesc().take(3)
            return dateFormat.format(quotedData.frontMonth()).toString() + " " + leftDesc + " - " +
                    dateFormat.format(quotedData.backMonth()).toString() + " " + rightDesc
        }
    }
}
