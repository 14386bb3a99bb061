/*
 * Shows one order row in a bottom sheet with modify, cancel and exit-strategy actions. initOrder
 * stores the row, contract data and exit-tool flag, and may run before or after the view exists,
 * so onCreateViewGuarded and initOrder both apply those values. updateOrder either refreshes the
 * row or closes the sheet once the order is Cancelled or Filled. To cancel, the sheet serves as
 * the data provider for CancelOrderLogic: cancelOrder starts it, cancelStarted shows a progress
 * dialog, and the processor callbacks close that dialog, show any returned message and dismiss the
 * sheet.
 */
package com.lannelor.activity.contractdetails

import account.AllocationDataHolder

import amc.datamodel.orders.BaseOrderRow

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.contractdetails2.ContractDetailsActivity2
import com.lannelor.activity.futuredelivery.DeliveryIntentActivity
import com.lannelor.activity.orders.ExitStrategyActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.RoRwSwitchLogic
import com.lannelor.shared.activity.contractdetails.ContractOrderViewHolder
import com.lannelor.shared.activity.orders.BaseOrderEditFragment
import com.lannelor.shared.activity.orders.CancelOrderLogic
import com.lannelor.shared.activity.orders.ManualCancelTimeDialog
import com.lannelor.shared.activity.orders.OrderUtils
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.AlertDialogFragment
import com.lannelor.shared.ui.ProgressDialogFragment
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.ActivityRequestCodes
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import orders.CancelOrderMessage
import orders.ICancelOrderProcessor
import orders.OrderStatus

import utils.DevOverrides
import utils.IDevOverrides

class ContractDetailsOrderBottomSheet: TwsBottomSheetDialogFragment(), CancelOrderLogic.ICancelOrderDataProvider {

    private var m_orderRow: BaseOrderRow? = null
    private var m_contractOrderViewHolder: ContractOrderViewHolder? = null
    private var m_cdData: ContractDetailsData? = null

    private var m_progressDialog: ProgressDialogFragment? = null
    /**
     * Callers set this through confirmCancelOrderDialogActive, and cancelOrder clears it.
     * updateOrder reads it to remove the activity's dialog 12 when the order finishes while that
     * dialog is open.
     */
    private var m_confirmCancelOrderDialogActive = false
    /**
     * Stays null until initOrder runs, and then onCreateViewGuarded leaves the exit-strategy view
     * as the layout declares it.
     */
    private var m_showExitTool: Boolean?  = null
    private var m_exitStrategy: LinearLayout? = null

    /**
     * PROGRESS_TAG is shared by cancelStarted, which shows the dialog, and onAttach, which finds
     * it again after the fragment is recreated.
     */
    private val PROGRESS_TAG = "PROGRESS"
    private val ALERT_TAG = "ALERT"

    companion object {
        const val TAG = "ORDER_SHEET"
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.cd_order_bottom_sheet, null)

        m_contractOrderViewHolder = ContractOrderViewHolder(view.findViewById<View>(R.id.order_row), false)

        val modifyOrderElement = view.findViewById<LinearLayout>(R.id.modify_order)
        val cancelOrderElement = view.findViewById<LinearLayout>(R.id.cancel_order)
        m_exitStrategy = view.findViewById(R.id.exit_strategy)


        // Order may be set before the view is created, so update the order row right here
        m_orderRow?.let {
            m_contractOrderViewHolder?.update(it)
            val record = it.record()

            // For physical delivery contracts switch the default strings to their delivery analogs
            if (record != null && record.isPhysicalDeliveryContract) {
                modifyOrderElement.findViewById<TextView>(R.id.modify_text)
                        .setText(com.lannelor.handydsa.R.string.MODIFY_INTENT)
                cancelOrderElement.findViewById<TextView>(R.id.cancel_text)
                        .setText(com.lannelor.handydsa.R.string.CANCEL_INTENT)
            }
        }

        // Modify takes one of three paths. An order without conidExch shows a toast. A physical
        // delivery contract goes to the delivery intent flow, either directly on
        // ContractDetailsActivity2 or through IContractDetails opening DeliveryIntentActivity. Any
        // other order opens the order editor in read-write mode. If the record or the activity is
        // null, it returns before dismiss and the sheet stays open.
        modifyOrderElement.setOnClickListener {
            m_orderRow?.let {
                val record = it.record()

                if (record == null) {
                    logger().err("modifyOrder.setOnClickListener click listener: can't process event. Record is null")
                    return@setOnClickListener
                }

                activity?.let {
                    if (BaseUtils.isNull(record.conidExch())) {
                        logger().err("modifyOrder.setOnClickListener Click on order without conidExch: $record")
                        Toast.makeText(it, com.lannelor.handydsa.R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER, Toast.LENGTH_SHORT).show()
                    } else if (record.isPhysicalDeliveryContract) {
                        // in case of delivery let's trigger delivery intent way
                        if (it is ContractDetailsActivity2) {
                            it.onDeliveryIntent()
                        } else if (it is IContractDetails) {
                            val contractDetailsActivity = it as IContractDetails
                            ContractDetailsActUtils.openAlternativeOrderScreen(contractDetailsActivity,
                                    m_cdData?.record(), m_cdData?.data(), DeliveryIntentActivity::class.java, null)
                        }
                    } else if (OrderUtils.allowOrderEditOpening(record.orderStatus())) {
                        val intent = BaseOrderEditFragment.getStartIntent(it, record, true, null)
                        roRwSwitchLogic().startActivityRwMode(intent)
                    }
                } ?: run {
                    logger().err("modifyOrder.setOnClickListener click listener: can't process event. Activity is null")
                    return@setOnClickListener
                }
            }

            dismiss()
        }

        // Cancel does not dismiss the sheet or send anything itself. It only asks the host
        // activity to show dialog 12 once full authentication allows it; the request itself is
        // sent from cancelOrder.
        cancelOrderElement.setOnClickListener {
            activity?.let { fragmentActivity ->
                m_orderRow?.let {
                    RoRwSwitchLogic.startFullAuthIfNeeded(fragmentActivity, null) { context ->
                        // 12 is the confirm cancel order dialog
                        (context as Activity).showDialog(12)
                    }
                }
            }
        }

        // This applies a flag that initOrder stored before the view existed, because at that time
        // m_exitStrategy was still null.
        if (m_showExitTool != null) {
            BaseUIUtil.visibleOrGone(m_exitStrategy!!, m_showExitTool!!)
        }

        // The exit-strategy screen is started from the activity with EXIT_STRATEGY_REQUEST, so its
        // result goes to the activity and not to this fragment. The order id and contract data
        // travel as intent extras.
        m_exitStrategy!!.setOnClickListener {
            activity?.let { fragmentActivity ->
                m_orderRow?.let { orderRow ->
                    RoRwSwitchLogic.startFullAuthIfNeeded(fragmentActivity, null) { context ->
                        val intent = ExitStrategyActivity.createIntent(context as Context, orderRow.side)

                        intent.putExtra("com.lannelor.act.order.orderId", orderId())
                        intent.putExtra("com.lannelor.contractdetails.data", m_cdData?.data())

                        (context as Activity).startActivityForResult(intent, ActivityRequestCodes.EXIT_STRATEGY_REQUEST)
                    }

                    // Dismiss runs right after authentication is requested, not inside its
                    // callback. The callback uses only the context it receives and the captured
                    // orderRow.
                    dismiss()
                }
            }
        }

        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // After recreation this brings back the progress dialog reference, so a later cancel
        // callback can still dismiss it.
        m_progressDialog = childFragmentManager.findFragmentByTag(PROGRESS_TAG) as ProgressDialogFragment?

        var fm = this.activity()?.supportFragmentManager
        // A manual cancel time dialog that survived recreation in the activity's fragment manager
        // gets a new CancelOrderLogic listener backed by this sheet.
        var fragment = fm?.findFragmentByTag("manualCancelTimeTag") as ManualCancelTimeDialog?

        if (fragment != null) {
            var logic = CancelOrderLogic(this)
            logic.setCancelTimeDialogListener(fragment)
        }
    }

    /**
     * The view holder and m_exitStrategy are null before the view is created, so these updates are
     * skipped then and onCreateViewGuarded applies the stored values instead.
     */
    fun initOrder(orderRow: BaseOrderRow, cdData: ContractDetailsData, showExitTool: Boolean) {
        m_orderRow = orderRow
        m_contractOrderViewHolder?.update(orderRow)
        m_cdData = cdData
        m_showExitTool = showExitTool

        m_exitStrategy?.let {
            BaseUIUtil.visibleOrGone(it, showExitTool)
        }
    }

    fun updateOrder(row: BaseOrderRow) {
        val overrides: DevOverrides = IDevOverrides.INSTANCE
        // For example, status "Filled" with overrides disabled closes the sheet. With overrides
        // enabled and allowOpeningFilledOrderStatus true, the row is updated as usual.
        if ((!overrides.overridesEnabled() || !overrides.allowOpeningFilledOrderStatus()) &&
                (row.status == "Cancelled"
                        || row.status == "Filled")) {
            // If state is already saved, nothing happens: the sheet is neither dismissed nor
            // updated.
            if (!isStateSaved) {
                dismiss()

                if (m_confirmCancelOrderDialogActive) {
                    activity?.removeDialog(12)
                    confirmCancelOrderDialogActive(false)
                }
            }
        } else {
            m_orderRow = row
            m_contractOrderViewHolder?.update(row)
        }
    }

    fun cancelOrder() {
        // Requires initOrder to have run. The row's account allocation id is resolved to an
        // account before the cancel starts.
        CancelOrderLogic(this).startToCancel(AllocationDataHolder.findAccountByAllocId(m_orderRow!!.account))
        confirmCancelOrderDialogActive(false)
    }

    /**
     * Requires an order row. CancelOrderLogic reads this and cancelIsAllowed through the data
     * provider interface.
     */
    override fun orderId(): Long {
        return m_orderRow?.orderId()!!
    }

    override fun cancelIsAllowed(): Boolean {
        return OrderStatus.cancelationAllowed(m_orderRow!!.status)
    }

    /**
     * The progress dialog is shown only while the sheet is attached, in the child fragment manager
     * under PROGRESS_TAG.
     */
    override fun cancelStarted() {
        activity?.let {
            val progressDialog = ProgressDialogFragment()
            progressDialog.init(false, null)
            m_progressDialog = progressDialog
            m_progressDialog?.show(childFragmentManager, PROGRESS_TAG)
        } ?: run {
            logger().err(".cancelStarted can't show progress dialog due fragment is not attached")
        }
    }

    /**
     * Returns null when the host activity is not a BaseActivity.
     */
    override fun activity(): BaseActivity<out BaseSubscription>? {
        return activity as? BaseActivity<*>
    }

    /**
     * CancelOrderLogic gets no negative callback and no dismiss listener from this sheet.
     */
    override fun negativeCalBack(): Runnable? {
        return null
    }

    override fun dialogDismissListener(): DialogInterface.OnDismissListener? {
        return null
    }

    /**
     * Each call builds a new processor, and both of its callbacks end by dismissing the sheet.
     */
    override fun cancelOrderProcessor(): ICancelOrderProcessor? {
        return object : ICancelOrderProcessor {
            /**
             * The alert is added to the activity's fragment manager, not the child one, so it
             * stays visible after the sheet is dismissed. It is shown only when
             * BaseUtils.isNotNull accepts the reason.
             */
            override fun fail(invalidReason: String?) {
                m_progressDialog?.dismiss()

                if (activity != null) {
                    if (BaseUtils.isNotNull(invalidReason)) {
                        val dialog = AlertDialogFragment()
                        dialog.setArguments(AlertDialogFragment.createFragmentBundle(
                                0, null, invalidReason, L.getString(R.string.OK), null))
                        dialog.show((activity as AppCompatActivity).supportFragmentManager, ALERT_TAG)
                    }
                }

                dismiss()
            }

            override fun onOrderCancelled(cancelOrderMessage: CancelOrderMessage?) {
                // The progress dialog is closed only if it is currently added. fail dismisses it
                // without that check.
                if (m_progressDialog != null && m_progressDialog!!.isAdded) {
                    m_progressDialog?.dismiss()
                }

                if (activity != null) {
                    cancelOrderMessage?.let {
                        if (BaseUtils.isNotNull(it.text())) {
                            val dialog = AlertDialogFragment()
                            dialog.setArguments(AlertDialogFragment.createFragmentBundle(
                                    0, null, it.text(), L.getString(R.string.OK), null))
                            dialog.show((activity as AppCompatActivity).supportFragmentManager, ALERT_TAG)
                        }
                    }
                }

                dismiss()
            }
        }
    }

    override fun loggerName(): String {
        return "ContractDetailsOrderBottomSheet"
    }

    fun confirmCancelOrderDialogActive(flag: Boolean) {
        m_confirmCancelOrderDialogActive = flag
    }
}
