/*
 * Drives the order-entry row that starts a one-cancels-another group. Each update re-reads the
 * order rules and decides whether the row and the intros are shown. The row appears only for new
 * orders whose security type is in a fixed list, and only while the shared simSupportedSecTypes
 * flag is set. The expand button builds a group parent order from the holder's saved-state
 * parcelable and registers it with the OneCancelsAnotherDataManager singleton. It then launches
 * the group screen with the security types found by the last visibility check.
 */
package com.lannelor.shared.activity.orders

import android.view.View
import com.lannelor.activity.orders.oca.OneCancelsAnotherRules
import com.lannelor.shared.R
import com.lannelor.shared.activity.orders.OrderDataParcelable.ParcelableContext.SAVE_STATE
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.persistent.OrderEntryIntro
import com.lannelor.shared.util.BaseUIUtil
import contract.SecType
import java.util.concurrent.atomic.AtomicBoolean
import orders.CreateOrderRequest
import orders.OneCancelsAnotherDataManager
import orders.OneCancelsAnotherOrder
import orders.OrderRulesResponse
import utils.NamedLogger
import utils.parseFromJson

class OneCancelsAnotherController(
    protected val row: View,
    val orderEditProvider: IBaseOrderEditProvider,
    protected val orderDataHolder: BaseOrderEntryDataHolder?
) : SimpleController<Any>(row, orderEditProvider.activity) {

    protected val newBadges: List<View?> = listOf(row.findViewById(R.id.expander_new_label))
    private val expandOcaButton: View? = row.findViewById(R.id.expandOcaButton)
    private var orderRules: OrderRulesResponse? = null
    private val logger: NamedLogger = NamedLogger("OneCancelsAnotherController")

    private var secTypes: Array<String>? = null

    init {
        // The row stays hidden until the first visibility check.
        row.visibility = View.GONE
        expandOcaButton?.setOnClickListener { v: View? -> this.startOrderConditionsScreen() }
    }

    fun checkOneCancelsAnotherVisibility(orderRules: OrderRulesResponse?) {
        orderRules?.jsonPayload()?.parseFromJson(OneCancelsAnotherRules::class.java)
        // With the flag off the list is empty, so canBeShown is false and the row stays hidden.
        // secTypes is then an empty array.
        val simulatedSecTypes = if (simSupportedSecTypes.get()) Companion.simulatedSecTypes else emptyList()
        secTypes = simulatedSecTypes.toTypedArray()

        var controllerVisible = false
        var labelVisible = false
        // An order that already belongs to a group never offers this row.
        if (orderDataHolder != null && !orderEditProvider.isOCAOrder()) {
            val secType = orderDataHolder.secType()
            val canBeShown = simulatedSecTypes.map { SecType.get(it) }.contains(secType)
            if (simulatedSecTypes.isNotEmpty() && logger.extLogEnabled()) {
                logger.log(".checkOneCancelsAnotherVisibility secType: $secType, allowed ocaSecTypes: $simulatedSecTypes, canBeShown: $canBeShown")
            }
            // Example: flag on, holder type FUT, new order, full view gives row visible and intros
            // true. The same order in the simplified view gives row hidden, but the intros are
            // still true.
            if (canBeShown && orderDataHolder.isNewOrder()) {
                // the simplified order entry view shows only the intro, not the row
                controllerVisible = !orderDataHolder.isSimplifiedOrderEntryView()
                labelVisible = true
            }
        }

        BaseUIUtil.visibleOrGone(row, controllerVisible)
        // The intros are told to show whenever either the row or the label would be visible.
        orderDataHolder?.updateOcaIntros(controllerVisible || labelVisible)
    }

    override fun update(updateParameter: Any?) {
        checkVisibility()
    }

    override fun checkVisibility() {
        updateFromOrderRules(orderRulesResponse())
        // Each badge follows the OCA intro's own state, whatever the row's visibility.
        newBadges.forEach { badge: View? ->
            BaseUIUtil.visibleOrGone(
                badge,
                OrderEntryIntro.OCA.badgeCanBeShown()
            )
        }
    }

    fun updateFromOrderRules(orderRules: OrderRulesResponse?) {
        this.orderRules = orderRules
        checkOneCancelsAnotherVisibility(orderRules)
    }

    fun orderRulesResponse() : OrderRulesResponse? {
        // Prefers the holder's latest rules; the stored value is used only when there is no
        // holder.
        return if (orderDataHolder != null) orderDataHolder.lastOrderRules() else orderRules
    }

    /**
     * The intro is closed and its badge hidden even if no order is started afterwards. secTypes is
     * null if no visibility check has run yet.
     */
    fun startOrderConditionsScreen() {
        OrderEntryIntro.OCA.close()
        OrderEntryIntro.OCA.hideNewBadge()
        val activity = orderEditProvider.activity
        if (activity != null) {
            val parcelable = orderDataHolder?.let { it.getParcelable(SAVE_STATE) }
            if (parcelable != null) {
                val ocaParentOrder = OneCancelsAnotherOrder.createGroupParentOrder(orderEditProvider.localOrderId(), contractParcelable(), parcelable)
                OneCancelsAnotherDataManager.instance().startOca(ocaParentOrder)
                SharedFactory.startOneCancelsAnotherActivity(activity, secTypes)
            }
        }
    }

    /**
     * A child order carries the same local order id and contract as the parent built in
     * startOrderConditionsScreen. Nothing is added without the holder's parcelable.
     */
    fun addChildOrder(createOrderRequest: CreateOrderRequest) {
        val parcelable = orderDataHolder?.let { it.getParcelable(SAVE_STATE) }
        if (parcelable != null) {
            val ocaOrder =
                OneCancelsAnotherOrder.createChildOrder(orderEditProvider.localOrderId(), contractParcelable(), parcelable, createOrderRequest)
            OneCancelsAnotherDataManager.instance().addChildOrder(ocaOrder)
        }
    }

    fun contractParcelable(): ContractSelectedParcelable = ContractSelectedParcelable.createFromRecord(orderEditProvider.recordOrSnapshot)

    /**
     * Recomputed on every read from the singleton's currently staged orders.
     */
    val oCAChildOrders: List<CreateOrderRequest>
        get() = OneCancelsAnotherDataManager.instance()
            .stagedOrders().map { it.createOrderRequest() }

    companion object {
        private val simulatedSecTypes = listOf(SecType.STK.key(), SecType.FUT.key(), SecType.OPT.key(), SecType.FOP.key())
        @JvmStatic
        val simSupportedSecTypes = AtomicBoolean(false)
    }
}
