/*
 * Shows the result of a submitted order. The fragment inflates its layout and wires the cancel,
 * modify, trade history, done and recurring investment actions. It then repaints from the order
 * data its subscription holds. updateOrderData sets the status icon, texts and which actions are
 * visible, and keeps m_subscribeState in step; orderRequestFailed moves the screen to an error
 * state. Cancelling goes through dialog id 12, whose OK starts CancelOrderLogic on the order's
 * account. Navigation and dismissal go through m_provider, which must be set before activity() is
 * called, because activity() dereferences it with !!.
 */
package com.lannelor.impact.orders.posttrade

import account.Account
import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet
import com.lannelor.activity.orders.BasePostTradeExperienceFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.orders.CancelOrderLogic
import com.lannelor.shared.activity.orders.oe2.ImpactOrderCancelDialog
import com.lannelor.shared.i18n.L
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager
import com.connection.util.BaseUtils
import control.Record
import orders.AbstractOrderData
import orders.ICancelOrderProcessor
import orders.OrderStatus
import org.json.JSONException
import utils.S

class ImpactPostTradeExperienceFragment: BasePostTradeExperienceFragment<ImpactPostTradeExperienceSubscription>() {
    /**
     * Supplies the host activity and the dismiss action. Click handlers do nothing while it is
     * null, but activity() throws.
     */
    var m_provider: ImpactPostTradeProvider? = null
    /**
     * When true, the modify action stays hidden, both at view creation and in every later
     * updateOrderData.
     */
    private var m_openedFromSwap = false

    private lateinit var m_orderDescription: TextView
    private lateinit var m_orderStatusDescription: TextView
    private lateinit var m_sizeAndFills: TextView
    private lateinit var m_cancelOrder: View
    private lateinit var m_modifyOrder: View
    private lateinit var m_done: View
    private lateinit var m_transactionHistory: View
    private lateinit var m_recurringInvestment: View
    private lateinit var m_recurringInvestmentText: TextView
    private lateinit var m_recurringInvestmentNextOccurrence: TextView

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.impact_post_trade_experience_fragment, container, false)
    }
    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        getOrCreateSubscription(arguments)

        m_cancelOrder = view.findViewById(R.id.cancel_order)
        m_cancelOrder.setOnClickListener {
            // Id 12 is matched in onCreateDialog, which builds the cancel confirmation dialog.
            showDialog(12)
        }
        // Missing arguments or a missing key both give false, so the modify button gets its click
        // handler.
        m_openedFromSwap = (arguments?.getBoolean("com.lannelor.activity.impact.preview.opened_from_swap_order") ?: false)
        m_modifyOrder = view.findViewById(R.id.modify_order)
        if (m_openedFromSwap) {
            m_modifyOrder.visibility = View.GONE // Swap orders are not modifiable
        } else {
            m_modifyOrder.setOnClickListener {
                m_provider?.let { provider->
                    provider.onDismiss()
                    val intent = createModifyOrderIntent()
                    intent.putExtra("impact.orderedit.orderstatus_mode", false)
                    provider.activity().startActivity(intent)
                }
            }
        }
        m_transactionHistory = view.findViewById(R.id.transaction_history)
        m_transactionHistory.setOnClickListener {
            // Nothing happens when m_provider is null.
            m_provider?.activity()?.apply {
                startActivity(createViewTradesIntent())
            }
        }
        m_recurringInvestment = view.findViewById(R.id.recurring_investment)
        m_recurringInvestmentText = view.findViewById(R.id.recurring_investment_text)
        m_recurringInvestmentNextOccurrence = view.findViewById(R.id.recurring_investment_next_occurrence)
        m_done = view.findViewById(R.id.done)
        m_done.setOnClickListener {
            m_provider?.onDismiss()
        }
        m_orderStatusDescription = view.findViewById(R.id.order_status_description)
        m_orderDescription = view.findViewById(R.id.order_description)
        m_sizeAndFills = view.findViewById(R.id.order_fill_quantity)
    }

    /**
     * Acts only in the FAILED state. It shows the submit error and hides the description, fills,
     * cancel, modify and history, leaving done and recurring investment as they were.
     */
    private fun applyFailStateIfNeeded() {
        if (m_subscribeState == OrderStatusRequest.FAILED) {
            updateOrderStatusIcon(OrderIconStatus.FAILED)
            m_orderStatusDescription.setText(R.string.ERR_ORDER_SUBMIT)

            m_orderDescription.visibility = View.GONE
            m_sizeAndFills.visibility = View.GONE
            m_cancelOrder.visibility = View.GONE
            m_modifyOrder.visibility = View.GONE
            m_transactionHistory.visibility = View.GONE
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // Runs after the base resume work so a failed request still shows its error look each time
        // the fragment comes back.
        applyFailStateIfNeeded()
    }
    override fun activity(): BaseActivity<*> {
        // Throws if m_provider has not been set yet.
        return m_provider!!.activity()
    }

    override fun loggerName(): String {
        return "ImpactPostTradeExperienceFragment"
    }

    /**
     * The passed key is not used; a fresh key comes from createSubscriptionKey. The first extra
     * must be a Bundle or the cast throws, and no extras gives an empty Bundle.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ImpactPostTradeExperienceSubscription {
        return ImpactPostTradeExperienceSubscription(
            createSubscriptionKey(),
            if (extraData.isNotEmpty()) extraData[0] as Bundle else Bundle()
        )
    }

    override fun cancelOrderProcessor(): ICancelOrderProcessor? {
        // The subscription itself acts as the cancel processor, so this is null while no
        // subscription exists.
        return getSubscription()
    }

    override fun displayCESIfNeeded() {
        BaseCustomerEffortScoreBottomSheet.showIfTriggerMatches("367669969",
            childFragmentManager)
    }

    /**
     * With no data or unavailable data, a FAILED state keeps the failed icon; any other state
     * becomes SUBSCRIBED with a loading icon. Available data sets SUCCEEDED and fills every field.
     */
    fun updateOrderData() {
        val orderData: AbstractOrderData? = getSubscription()?.getOrderData()
        if (orderData == null || !orderData.dataAvailable()) {
            if (m_subscribeState == OrderStatusRequest.FAILED) {
                updateOrderStatusIcon(OrderIconStatus.FAILED)
            } else {
                m_subscribeState = OrderStatusRequest.SUBSCRIBED
                updateOrderStatusIcon(OrderIconStatus.LOADING)
            }
        } else {
            m_subscribeState = OrderStatusRequest.SUCCEEDED
            val orderStatus = BaseUtils.notNull(orderData.getOrderStatus())

            val filled = BaseUtils.equals("Filled", orderStatus)
            val cancelled = BaseUtils.equals("Cancelled", orderStatus)
            val cancelPending = BaseUtils.equals("PendingCancel", orderStatus)

            // For example, "PendingCancel" gives the CANCELLED icon and hides modify and history.
            // "Filled" gives FILLED, shows history and hides modify. Any other status, such as
            // "Submitted", gives SUBMITTED and shows modify unless opened from a swap.
            val status = if (cancelled || cancelPending) OrderIconStatus.CANCELLED
                    else OrderIconStatus.SUBMITTED

            updateOrderStatusIcon(if (filled) OrderIconStatus.FILLED else status)
            val statusDescription = BaseUtils.notNull(orderData.getOrderStatusDescription())
            // A description from the order data wins; otherwise ORDER_HAS_STATUS is formatted with
            // the raw status string.
            if (BaseUtils.isNotNull(statusDescription)) {
                m_orderStatusDescription.text = statusDescription
            } else {
                val format = L.getString(R.string.ORDER_HAS_STATUS)
                m_orderStatusDescription.text = format.format(orderStatus)
            }

            var descriptionWithContract = BaseUtils.notNull(orderData.orderDescriptionWithContract())
            if (BaseUtils.isNull(descriptionWithContract)) {  // show without contract description
                descriptionWithContract = BaseUtils.notNull(orderData.orderDescription())
            }
            m_orderDescription.text = descriptionWithContract
            m_sizeAndFills.text = BaseUtils.notNull(orderData.getStatusSizeFills())
            // Cancel visibility depends only on the status rule in OrderStatus, independent of the
            // filled and cancelled flags above.
            m_cancelOrder.visibility = if (OrderStatus.cancelationAllowed(orderStatus)) View.VISIBLE else View.GONE
            m_transactionHistory.visibility = if (filled) View.VISIBLE else View.GONE
            m_modifyOrder.visibility = if (!m_openedFromSwap && !(cancelled || cancelPending || filled)) View.VISIBLE else View.GONE
        }
    }

    override fun cancelIsAllowed(): Boolean {
        // Inside this block, cancelIsAllowed and orderData resolve to the subscription's members,
        // not this fragment's, so there is no recursion.
        with (getSubscription()) {
            if (null == this) {
                S.warning("cancel is NOT allowed: null subscription")
                return false
            }
            if (cancelIsAllowed()) {
                return true
            }
            S.warning("cancel is NOT allowed: orderStatus=${orderData?.getOrderStatus()}")
        }
        return false
    }

    /**
     * Cancels only when order data exists and is available; otherwise it logs an error and does
     * nothing. The cast throws if the order's account is not an Account.
     */
    private fun cancelOrder() {
        val cancelOrderLogic = CancelOrderLogic(this)
        val orderData = getSubscription()?.getOrderData()
        with (orderData) {
            if (null != this && dataAvailable()) {
                cancelOrderLogic.startToCancel(account as Account)
                return
            }
        }
        S.err("PostTradeExperienceFragment.cancelOrder failed: no activity or order data is missing")
    }

    override fun onCreateDialog(id: Int, args: Bundle?, activity: Activity): Dialog? {
        return when (id) {
            12 -> {
                // The OK callback runs cancelOrder; other ids fall through to the base class.
                ImpactOrderCancelDialog(activity, 12) {  // ok clicked
                    cancelOrder()
                }
            }
            else -> super.onCreateDialog(id, args, activity)
        }
    }

    override fun cancelStarted() {
        // start waiting icon
        getSubscription()?.apply {
            setHourglassState()
        }
    }

    override fun updateFromRecord(record: Record) {
        super.updateFromRecord(record)
        // The recurring investment section is refreshed from the same record after the base
        // update.
        updateRecurringInvestment(record)
    }

    override fun updateRecurringInvestment(record: Record?) {
        // Visibility is set even for a null record. Text, next occurrence and the click handler
        // change only when a record exists and the manager is not updating and has data. Until
        // then the previous text and handler stay.
        m_recurringInvestment.visibility = if (showRecurringInvestment(record)) View.VISIBLE else View.GONE
        if (record != null) {
            if (!RecurringInvestmentManager.instance().isUpdatingOrDataNotYetInitialized) {
                val nextRecurringInvestmentData = RecurringInvestmentManager.instance().getNextRecurringInvestmentData(record.conidExchObj().conid())
                // An existing schedule for the contract id gives the manage label and shows the
                // next occurrence. No schedule gives the create label and hides the next
                // occurrence line.
                m_recurringInvestmentText.text = L.getString(if (nextRecurringInvestmentData != null) R.string.RI_MANAGE else R.string.RI_CREATE_V2)
                m_recurringInvestmentNextOccurrence.visibility = if (nextRecurringInvestmentData != null) View.VISIBLE else View.GONE
                m_recurringInvestmentNextOccurrence.text = RecurringInvestmentManager.getNextOccurrenceString(nextRecurringInvestmentData)
                m_recurringInvestment.setOnClickListener {
                    createOrModifyRecurringInvestment()
                }
            }
        }
    }

    fun orderRequestFailed() {
        // The state is set first so that applyFailStateIfNeeded passes its FAILED check.
        m_subscribeState = OrderStatusRequest.FAILED
        applyFailStateIfNeeded()
    }

    companion object {
        /**
         * Creates the fragment without arguments, so the swap flag reads false unless arguments
         * are attached before the view is created.
         */
        fun newInstance(): ImpactPostTradeExperienceFragment {
            return ImpactPostTradeExperienceFragment()
        }
    }
}
