/*
 * Shows a contract's live orders as one section of a contract details screen and links it to a
 * header through a view model shared with the parent fragment. While the fragment is resumed, a
 * listener on the orders model pushes order counts (plus recurring investments) to the header,
 * updates section visibility and refreshes any open order bottom sheet. The row chosen for the
 * sheet is kept in the subscription, so the sheet can be filled again on resume. onAttach must run
 * before the subscription or logic is used, and onCreateViewGuarded before handleVisibility.
 */
package com.lannelor.activity.contractdetails4.section.orders

import amc.datamodel.orders.BaseOrderRow

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.lifecycle.ViewModelProvider

import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel
import com.lannelor.activity.contractdetails.ContractDetailsOrderBottomSheet
import com.lannelor.activity.contractdetails.ContractDetailsOrdersAdapter
import com.lannelor.activity.contractdetails.ICDSubscriptionsManager
import com.lannelor.activity.contractdetails4.IContractDetailsFragment4
import com.lannelor.activity.contractdetails4.section.ContractDetails4SectionFragLogic
import com.lannelor.activity.orders.OrderActionsViewModel
import com.lannelor.activity.orders.posttrade.PostTradeExperienceUtils
import com.lannelor.handydsa.R
import com.lannelor.impact.contractdetails3.sections.BaseContractDetailsOrdersFragment
import com.lannelor.impact.contractdetails3.sections.ContractDetailsOrderSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.contractdetails.ContractOrdersAdapter
import com.lannelor.shared.activity.liveorders.LiveOrderRecurringInvestmentRow
import com.lannelor.shared.activity.liveorders.LiveOrderRow
import com.lannelor.shared.activity.liveorders.LiveOrdersTableModel
import com.lannelor.shared.activity.orders.OrderUtils
import com.lannelor.shared.i18n.L
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ContractDetailsUtils
import com.connection.util.BaseUtils

import control.Control

import orders.OrderTypeToken

class ContractDetails4OrdersSectionFragment : BaseContractDetailsOrdersFragment(),
    IContractDetailsFragment4 {

    /**
     * Null until onAttach; fragmentLogic() throws if it is read earlier.
     */
    private var fragLogic: ContractDetails4SectionFragLogic? = null
    private lateinit var m_headerViewModel: BottomSheetToHeaderViewModel
    private var m_sectionTitle: View? = null
    private var m_sectionDivider: View? = null
    private var m_listContainer: View? = null

    /**
     * Registered only between onResumeGuarded and onPauseGuarded. It reads m_record with !!, so it
     * relies on onAttach having set it.
     */
    private val m_extraListener = Runnable {
        val model = getOrCreateSubscription()!!.model
        val listOfOrders =
            model.rows().filterIsInstance<BaseOrderRow>().filter { it.record() != null }

        // If a contract has Recurring Investment data then adding it to total Pending orders count
        val recurringInvestments = RecurringInvestmentManager.instance()
            .getRecurringInvestmentsData(m_record!!.conidExchObj().conid())
            .size
        // Recurring investments count as pending and cancelable but not as filled: with 3 orders,
        // 1 cancelable and 2 recurring plans, the header gets orders 5 and cancelable 3, while
        // filled stays the model's value.
        m_headerViewModel.ordersCountLiveData.value = BottomSheetToHeaderViewModel.OrderData(
            ContractDetailsUtils.getOrdersCount(model) + recurringInvestments,
            ContractDetailsUtils.getFilledOrdersCount(model),
            ContractDetailsUtils.getCancelableOrdersCount(model) + recurringInvestments
        )
        // Runs after the count is posted because handleVisibility checks whether the new orders
        // value equals 1.
        handleVisibility()
        updateOrderBottomSheetIfNeeded(listOfOrders)
    }

    override fun subscriptionManager(): ICDSubscriptionsManager? {
        return fragmentLogic().subscriptionManager()
    }

    fun fragmentLogic(): ContractDetails4SectionFragLogic {
        return fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")
    }

    /**
     * Builds the logic from the fragment arguments and takes m_record from its data before calling
     * super, so both are set once attach completes.
     */
    override fun onAttach(context: Context) {
        val logic = ContractDetails4SectionFragLogic(requireArguments(), this)
        m_record = logic.cdData().record()
        fragLogic = logic
        super.onAttach(context)
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        // Scoped to the parent fragment, so the header and this section get the same view model
        // instance.
        m_headerViewModel = ViewModelProvider(requireParentFragment()).get(BottomSheetToHeaderViewModel::class.java)
        return view
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        m_sectionTitle = view.findViewById(R.id.section_title)
        m_sectionDivider = view.findViewById(R.id.section_divider)
        m_listContainer = view.findViewById(R.id.list_container)
        // Observing with the view lifecycle as owner removes the observer when the view is
        // destroyed. Each visibility pass reads the current state, so running it
        // again is harmless.
        m_headerViewModel.titleModeLiveData.observe(viewLifecycleOwner) { handleVisibility() }
    }

    /**
     * Drops the view references so the fragment holds no views after its view is destroyed.
     */
    override fun onDestroyViewGuarded() {
        m_sectionTitle = null
        m_sectionDivider = null
        m_listContainer = null
        super.onDestroyViewGuarded()
    }

    override fun getLayoutResId() = R.layout.contract_details_4_orders_section

    override fun removeDivider() = false

    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): ContractDetailsOrderSubscription {
        // Gets both the logic and its contract data, which it uses to store the selected order
        // row.
        return ContractDetails4OrderSubscription(key, fragmentLogic(), fragmentLogic().cdData())
    }

    override fun createSubscriptionKeyImpl(
        className: String,
        parent: BaseSubscription.SubscriptionKey?,
        dataMode: Int
    ): BaseSubscription.SubscriptionKey {
        // Appends the contract's conidEx to the class name so that sections for different
        // contracts get different keys.
        val loggerUnique = className + '_' + fragmentLogic().conidEx
        return super.createSubscriptionKeyImpl(loggerUnique, parent, dataMode)
    }

    override fun onResumeGuarded() {
        // Paired with removal in onPauseGuarded so model changes reach the listener only while the
        // fragment is resumed.
        getOrCreateSubscription()!!.model.addExtraListener(m_extraListener)
        // If the order bottom sheet is shown then re-initialize it with the selected row
        val fragment = childFragmentManager.findFragmentByTag("ORDER_SHEET") as ContractDetailsOrderBottomSheet?
        val selectedOrderRow =
            (subscription as ContractDetails4OrderSubscription?)?.selectedOrderRow()
        // After recreation, a sheet restored by the fragment manager is filled again from the row
        // kept in the subscription.
        if (fragment != null && selectedOrderRow != null) {
            initSheetFromOrder(selectedOrderRow, fragment)
        }
        super.onResumeGuarded()
    }

    override fun onPauseGuarded() {
        getOrCreateSubscription()!!.model.removeExtraListener(m_extraListener)
        super.onPauseGuarded()
    }

    override fun createOrdersAdapter(ordersModel: LiveOrdersTableModel): ContractOrdersAdapter {
        return ContractDetailsOrdersAdapter(
            activity,
            ordersModel,
            this,
            ContractDetails4OrderColumn(),
            R.layout.contract_details_4_order_row
        )
    }

    override fun onCreateDialog(code: Int, bundle: Bundle?, activity: Activity): Dialog? {
        // 12: confirm cancel order dialog
        if (code == 12) {
            val fragment = childFragmentManager.findFragmentByTag("ORDER_SHEET") as ContractDetailsOrderBottomSheet?
            if (fragment != null) {
                // Marks the sheet while the dialog is open. Both buttons remove dialog 12: YES
                // cancels through the sheet, NO clears the mark. If no sheet is found, the code
                // falls through to the base handler.
                fragment.confirmCancelOrderDialogActive(true)
                return BaseUIUtil.createOKCancelDialog(activity,
                    L.getString(R.string.ARE_YOU_SURE_TO_CANCEL_ORDER),
                    R.string.YES,
                    R.string.NO,
                    {
                        activity.removeDialog(12)
                        fragment.cancelOrder()
                    },
                    {
                        activity.removeDialog(12)
                        fragment.confirmCancelOrderDialogActive(false)
                    })
            }
        }
        // The qualified super call chooses the base fragment's version of this method.
        return super<BaseContractDetailsOrdersFragment>.onCreateDialog(code, bundle, activity)
    }

    override fun onLiveOrderClick(row: LiveOrderRow) {
        // Without an activity, the click is logged and ignored.
        val ctx =
            activityIfSafe ?: return logger()
                .err("onLiveOrderClick Error occurred. Activity is null")

        // Recurring investment rows open the recurring investment SSO flow instead of the bottom
        // sheet.
        if (row is LiveOrderRecurringInvestmentRow) {
            RecurringInvestmentManager.manageRecurringInvestmentSso(
                ctx,
                row.data().recurringInvestmentId(),
                row.data().custAcctNumber()
            )
            return
        }
        val rec = row.record()
        if (rec != null) {
            // An order without conidExch cannot be shown, so the user gets a short toast.
            if (BaseUtils.isNull(rec.conidExch())) {
                logger().err(".onLiveOrderClick Click on order without conidExch: $rec")
                Toast.makeText(
                    ctx, L.getString(R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER),
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
            // Clicks on orders whose status does not allow edit opening are ignored without a
            // message.
            if (OrderUtils.allowOrderEditOpening(rec.orderStatus())) {
                if (rec.isEventTrading) {
                    openOrderEditActivity(rec, null)
                } else {
                    // Showing a dialog fragment after the manager has saved its state throws
                    // IllegalStateException, so the click is logged instead. The row is stored
                    // only when the sheet is actually shown.
                    if (childFragmentManager.isStateSaved.not()) {
                        val fragment = ContractDetailsOrderBottomSheet()
                        initSheetFromOrder(row, fragment)
                        fragment.show(childFragmentManager, "ORDER_SHEET")

                        (subscription as ContractDetails4OrderSubscription?)?.selectedOrderRow(row)
                    } else {
                        logger().err(".onLiveOrderClick bottom sheet dialog was not shown due childFragmentManager has been saved")
                    }
                }
            }
        } else {
            logger().err(".onLiveOrderClick can't open order. Record is null")
        }
    }

    /**
     * Matches rows to the selected row by orderId. The sheet gets the fresh row each time the
     * model changes, so it shows current fills and status.
     */
    private fun updateOrderBottomSheetIfNeeded(currentOrders: List<BaseOrderRow>) {
        // Skips work while the fragment has no safe activity, because childFragmentManager needs
        // it.
        activityIfSafe ?: return

        val fragment = childFragmentManager.findFragmentByTag("ORDER_SHEET")
        val currentSelectedRow =
            (subscription as ContractDetails4OrderSubscription?)?.selectedOrderRow()
        if (fragment != null && currentSelectedRow != null) {
            // Updating Bottom sheet row with actual record data
            currentOrders.forEach { row ->
                if (BaseUtils.equals(row.orderId(), currentSelectedRow.orderId())) {
                    (fragment as ContractDetailsOrderBottomSheet).updateOrder(row)
                }
            }
        }
    }

    /**
     * Computes whether the exit strategy action is available from the row status, cash quantity,
     * order type, contract record and cumulative fill. The sheet gets true only when the result is
     * AVAILABLE. updateOrder runs before initOrder.
     */
    private fun initSheetFromOrder(row: LiveOrderRow?, sheet: ContractDetailsOrderBottomSheet) {
        if (row == null) {
            logger().err(".initSheetFromOrder can't init Order bottom sheet due row is null")
            return
        }
        // Reads fragLogic directly so a missing logic is logged instead of throwing as
        // fragmentLogic() would.
        val cdData = fragLogic?.cdData() ?: kotlin.run {
            logger().err(".initSheetFromOrder can't init Order bottom sheet due CD data is null")
            return
        }
        row.record()?.let { rec ->
            val cumFill = rec.cumFill()
            val isCashOrder = rec.cashQuantity() != null
            val orderType = OrderTypeToken.getByKey(rec.orderType())
            val exitStrategyButtonStatus =
                PostTradeExperienceUtils.shouldHideExitStrategy(
                    row.status,
                    isCashOrder,
                    orderType,
                    m_record,
                    cumFill,
                    rec.exitStrategyToolAvailable()
                )
            sheet.updateOrder(row)
            sheet.initOrder(
                row,
                cdData,
                exitStrategyButtonStatus.availability() == OrderActionsViewModel.OrderActionAvailability.AVAILABLE
            )
        } ?: kotlin.run {
            logger().err(".initSheetFromOrder can't initialize bottom sheet. Record is null")
        }
    }

    /**
     * In order mode the title is hidden. When the header reports exactly one order and the account
     * setup has a single account, the list and divider are hidden too, and the first model row
     * goes to the header to show. Outside order mode all three views are shown.
     */
    fun handleVisibility() {
        if (m_headerViewModel.isOrderMode()) {
            BaseUIUtil.visibleOrGone(m_sectionTitle, false)

            // Before the listener first posts a value, the count is null, the check is false and
            // the list stays visible.
            val firstOrderAvailableAndOneAccounOnly =
                m_headerViewModel.ordersCountLiveData.value?.orders == 1 && Control.instance()
                    .allocatDataHolder()
                    .singleAccountSetup()
            BaseUIUtil.visibleOrGone(m_listContainer, !firstOrderAvailableAndOneAccounOnly)
            BaseUIUtil.visibleOrGone(m_sectionDivider, !firstOrderAvailableAndOneAccounOnly)

            if (firstOrderAvailableAndOneAccounOnly) {
                // The count includes recurring investments, so it can be 1 while the model has no
                // rows; this check avoids indexing an empty list.
                if (getOrCreateSubscription()!!.model.rows().isNotEmpty()) {
                    m_headerViewModel.singleOrderRowLiveData.value =
                        getOrCreateSubscription()!!.model.rows()[0] as BaseOrderRow
                }
            }
        } else {
            BaseUIUtil.visibleOrGone(m_sectionTitle, true)
            BaseUIUtil.visibleOrGone(m_listContainer, true)
            BaseUIUtil.visibleOrGone(m_sectionDivider, true)
        }
    }

    override fun loggerName() = "ContractDetails4OrdersSectionFragment"
}
