/*
 * Drives a RecyclerView that shows one inline editor panel for each enabled order field (order
 * type, limit or stop price, amount or quantity, time in force, market hours), always in the fixed
 * order of m_availableEditors. Each view holder reads its current values, rules and input views
 * from the shared OnEditorModifiedListener and reports user choices back through it. The dismiss
 * action is wired to every panel's done button. Typed values reach the listener's own input views
 * through InputConnections, fed by an Oe2KeyboardView, a scroll wheel or the percent buttons. When
 * a wheel commits a value, its holder requests a payload rebind with SPINNER_SELECTION_CHANGED,
 * which rebuilds only that wheel.
 */
package com.lannelor.shared.activity.orders.oe2

import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.shared.R
import com.lannelor.shared.activity.orders.OrderParamItemQty
import com.lannelor.shared.activity.orders.OrderUtils
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType.AMOUNT
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType.LIMIT_PRICE
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType.MARKET_HOURS
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType.ORDER_TYPE
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType.QUANTITY
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType.STOP_PRICE
import com.lannelor.shared.activity.orders.oe2.Oe2EditorType.TIF
import com.lannelor.shared.activity.wheeleditor.IntegerWheelEditorDialogForDropDown
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.SelectableAdapter
import com.lannelor.shared.ui.component.DoubleWheelControllerForDropDown
import com.lannelor.shared.ui.component.IntegerWheelAdapter
import com.lannelor.shared.ui.component.IntegerWheelControllerForDropDown
import com.lannelor.shared.ui.component.WheelAdapterLogicHolder
import com.lannelor.shared.ui.component.WheelView
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import com.google.android.material.tabs.TabLayout

import contract.SecType

import control.AllowedFeatures
import control.PriceRule

import java.math.BigDecimal
import java.math.RoundingMode

import kotlin.math.abs

import portfolio.PositionUtils

import utils.NumberUtils
import utils.S
import utils.inflate

/**
 * The listener is shared by every view holder this adapter creates. It is the single source of
 * current order state and the sink for every edit. m_dismissAction is run by each panel's done and
 * close buttons.
 */
class OrderEditorControlAdapter(
    private val m_editorModifiedListener: OnEditorModifiedListener,
    private val m_dismissAction: () -> Unit,
) : RecyclerView.Adapter<OrderEditorControlAdapter.BaseEditorViewHolder>() {

    /**
     * Holds an availability flag for each editor type. As a linked map it keeps insertion order,
     * so the visible order is always this order, whatever order the listener returns its initial
     * editors in.
     */
    private val m_availableEditors = linkedMapOf(
        ORDER_TYPE to false,
        LIMIT_PRICE to false,
        STOP_PRICE to false,
        AMOUNT to false,
        QUANTITY to false,
        TIF to false,
        MARKET_HOURS to false,
    )

    /**
     * The list the RecyclerView actually shows: the keys of m_availableEditors whose flag is true,
     * in map order. Positions in the adapter are indexes into this list, so it must be rebuilt
     * only together with a matching notify call.
     */
    val m_filteredEditors: MutableList<Oe2EditorType>

    init {
        // Sets the flag for every editor the listener starts with. Types it does not return keep
        // their false default and stay hidden until enableEditor turns them on.
        m_editorModifiedListener.initialAvailableEditors().forEach { type ->
            m_availableEditors[type] = true
        }

        // Built once here and then changed in place by enableEditor. The RecyclerView keeps
        // reading the same list instance.
        m_filteredEditors = m_availableEditors.filter { it.value }.map { it.key } as MutableList<Oe2EditorType>
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseEditorViewHolder {
        // View types are the editor enum ordinals. Limit and stop price share PriceViewHolder, and
        // amount and quantity share QuantityViewHolder. The holder learns which one it edits only
        // in fullBind, from the editor type.
        return when (viewType) {
            ORDER_TYPE.ordinal -> OrderTypeViewHolder(parent, m_dismissAction, m_editorModifiedListener)
            LIMIT_PRICE.ordinal, STOP_PRICE.ordinal -> PriceViewHolder(parent, m_dismissAction, m_editorModifiedListener)
            AMOUNT.ordinal, QUANTITY.ordinal -> QuantityViewHolder(parent, m_dismissAction, m_editorModifiedListener)
            TIF.ordinal -> TimeInForceViewHolder(parent, m_dismissAction, m_editorModifiedListener)
            MARKET_HOURS.ordinal -> MarketHoursViewHolder(parent, m_dismissAction, m_editorModifiedListener)
            else -> throw IllegalArgumentException("ViewType($viewType) is not supported.")
        }.apply { m_editorAdapter = this@OrderEditorControlAdapter }
    }

    override fun getItemViewType(position: Int): Int {
        return m_filteredEditors[position].ordinal
    }

    override fun onBindViewHolder(holder: BaseEditorViewHolder, position: Int) {
        holder.bind(m_filteredEditors[position])
    }

    override fun onBindViewHolder(holder: BaseEditorViewHolder, position: Int, payloads: MutableList<Any>) {
        // An empty payload list falls back to the single-argument onBindViewHolder, which runs
        // fullBind. A non-empty list goes to partialBind, which only reacts to the payload keys in
        // the companion object.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads)
        } else {
            holder.bind(m_filteredEditors[position], payloads)
        }
    }

    override fun getItemCount(): Int {
        return m_filteredEditors.size
    }

    /**
     * Does nothing when the flag already matches, so repeated calls never send duplicate insert or
     * remove notifications. Otherwise it updates the flag, rebuilds m_filteredEditors from the
     * map, and reports one inserted or removed row.
     */
    fun enableEditor(enable: Boolean, editorToEnable: Oe2EditorType) {
        if (m_availableEditors[editorToEnable] == enable) {
            return
        }

        m_availableEditors[editorToEnable] = enable

        // On removal the position must be read from the list before it is rebuilt, because the
        // rebuilt list no longer contains the type. For example, with ORDER_TYPE, LIMIT_PRICE and
        // QUANTITY shown, disabling LIMIT_PRICE gives position 1.
        var position = if (enable) {
            0
        } else {
            m_filteredEditors.indexOf(editorToEnable)
        }

        m_filteredEditors.clear()
        m_availableEditors.forEach { (type, isEditorAvailable) ->
            if (isEditorAvailable) {
                if (editorToEnable == type) {
                    // On insertion the position is the type's index in the rebuilt list. For
                    // example, enabling STOP_PRICE while ORDER_TYPE, LIMIT_PRICE and QUANTITY are
                    // shown places it at index 2. On removal this branch is never reached, because
                    // a disabled type is skipped.
                    position = m_filteredEditors.size
                }
                m_filteredEditors.add(type)
            }
        }

        if (enable) {
            notifyItemInserted(position)
        } else {
            notifyItemRemoved(position)
        }
    }

    /**
     * Base for all editor panels. Every layout must contain a done_editing view, while the
     * close_button_hsbc view is optional. Subclasses fill fullBind and may override partialBind.
     */
    abstract class BaseEditorViewHolder(
        view: View,
        dismissAction: () -> Unit,
        val m_editorModifiedListener: OnEditorModifiedListener,
    ) : RecyclerView.ViewHolder(view) {

        /**
         * Set by onCreateViewHolder right after construction. It must not be read inside a
         * subclass constructor.
         */
        lateinit var m_editorAdapter: OrderEditorControlAdapter

        init {
            itemView.findViewById<View>(R.id.done_editing).setOnClickListener { dismissAction() }
            // The close button only exists in some layouts. When present, it is shown only under
            // the HSBC UI feature flag and does the same dismiss as the done button.
            itemView.findViewById<View>(R.id.close_button_hsbc)?.apply {
                BaseUIUtil.visibleOrGone(this, AllowedFeatures.useHsbcUi())
                setOnClickListener { dismissAction() }
            }
        }

        /**
         * A null payload list means a full rebind. The adapter passes null through its
         * single-argument onBindViewHolder, and passes the list only when it is non-empty.
         */
        fun bind(editorType: Oe2EditorType, payloads: MutableList<Any>? = null) {
            if (payloads == null) {
                fullBind(editorType)
            } else {
                partialBind(editorType, payloads)
            }
        }

        protected abstract fun fullBind(editorType: Oe2EditorType)

        protected open fun partialBind(editorType: Oe2EditorType, payloads: MutableList<Any>) {}
    }

    /**
     * Lists the listener's enabled order types as selectable items and reports the picked type
     * back as a model value.
     */
    class OrderTypeViewHolder(
        parent: ViewGroup,
        dismissAction: () -> Unit,
        editorModifiedListener: OnEditorModifiedListener,
    ) : BaseEditorViewHolder(parent.inflate(R.layout.oe2_editor_order_type), dismissAction, editorModifiedListener) {

        /**
         * The item list is filled once, when the holder is created. Order types enabled later only
         * show up in a new holder.
         */
        private val m_adapter = Oe2OrderTypeSelectableAdapter(
            m_editorModifiedListener.orderSide(),
            m_editorModifiedListener.contractDescription()
        ).apply {
            m_selectableItems.addAll(Oe2OrderType.mapToUiModel(m_editorModifiedListener.enabledOrderTypes()))
        }

        private val m_selectionListener = SelectableAdapter.OnItemSelectedListener { _, selection, _ ->
            val selectedItem = m_adapter.m_selectableItems[selection[0]] as Oe2OrderType
            m_editorModifiedListener.onOrderTypeModified(Oe2OrderType.mapToModel(selectedItem))
        }

        init {
            itemView.findViewById<RecyclerView>(R.id.order_types).apply {
                adapter = m_adapter
                addItemDecoration(Oe2OrderEditorSelectableItemDecorator())
            }
        }

        override fun fullBind(editorType: Oe2EditorType) {
            // The selection listener is detached while the current type is selected in code.
            // Otherwise that selection would call onOrderTypeModified with the value that is
            // already set.
            m_adapter.setOnItemSelectedListener(null)

            // If the current order type has no UI mapping, the existing selection is left as it
            // is.
            Oe2OrderType.mapToUiModel(m_editorModifiedListener.provideCurrentOrderType())?.let { type ->
                val indexOfCurrentType = m_adapter.m_selectableItems.indexOf(type)
                m_adapter.setSelectionPosition(indexOfCurrentType)
            }

            m_adapter.setOnItemSelectedListener(m_selectionListener)
        }
    }

    /**
     * Same single-choice pattern as the order type panel, built on the shared list layout and
     * titled for time in force.
     */
    class TimeInForceViewHolder(
        parent: ViewGroup,
        dismissAction: () -> Unit,
        editorModifiedListener: OnEditorModifiedListener,
    ) : BaseEditorViewHolder(
        parent.inflate(R.layout.oe2_entry_editor_tif_market_value),
        dismissAction,
        editorModifiedListener
    ) {
        private val m_adapter = Oe2TifSelectableAdapter(editorModifiedListener.provideOrderRule()).apply {
            m_selectableItems.addAll(Oe2TifType.mapToUiModel(m_editorModifiedListener.enabledTifTypes()))
        }

        private val m_selectionListener = SelectableAdapter.OnItemSelectedListener { _, selection, _ ->
            val selectedItem = m_adapter.m_selectableItems[selection[0]] as Oe2TifType
            m_editorModifiedListener.onTifModified(Oe2TifType.mapToModel(selectedItem))
        }

        private val m_tifList = itemView.findViewById<RecyclerView>(R.id.items_list)
        private val m_tifSelectorFullHeight = L.getDimensionPixels(R.dimen.impact_keyboard_list_full_height)

        init {
            itemView.findViewById<TextView>(R.id.title).setText(R.string.IMPACT_TIME_IN_FORCE_2)
            m_tifList.apply {
                adapter = m_adapter
                addItemDecoration(Oe2OrderEditorSelectableItemDecorator())
            }
        }

        override fun fullBind(editorType: Oe2EditorType) {
            m_adapter.setOnItemSelectedListener(null)

            // The match uses the tif field rather than item equality, so the current value is
            // found even when the mapped object differs in its other fields.
            Oe2TifType.mapToUiModel(m_editorModifiedListener.provideCurrentTifType())?.let { type ->
                val indexOfCurrentType = m_adapter.m_selectableItems
                    .indexOfFirst { type.tif == (it as Oe2TifType).tif }
                m_adapter.setSelectionPosition(indexOfCurrentType)
            }

            m_adapter.setOnItemSelectedListener(m_selectionListener)
            // The list height is reset to the full keyboard-list height on every full bind.
            m_tifList.layoutParams.height = m_tifSelectorFullHeight
        }
    }

    /**
     * Uses the same layout and flow as the time-in-force panel, titled for market hours and
     * matched on marketHoursId.
     */
    class MarketHoursViewHolder(
        parent: ViewGroup,
        dismissAction: () -> Unit,
        editorModifiedListener: OnEditorModifiedListener,
    ) : BaseEditorViewHolder(
        parent.inflate(R.layout.oe2_entry_editor_tif_market_value),
        dismissAction,
        editorModifiedListener
    ) {
        private val m_adapter = Oe2MarketHoursSelectableAdapter().apply {
            m_selectableItems.addAll(Oe2MarketHoursType.mapToUiModel(m_editorModifiedListener.enabledMarketHours()))
        }

        private val m_selectionListener = SelectableAdapter.OnItemSelectedListener { _, selection, _ ->
            val selectedItem = m_adapter.m_selectableItems[selection[0]] as Oe2MarketHoursType
            m_editorModifiedListener.onMarketHoursModified(Oe2MarketHoursType.mapToModel(selectedItem))
        }

        private val m_marketHoursList = itemView.findViewById<RecyclerView>(R.id.items_list)
        private val m_marketHoursSelectorFullHeight = L.getDimensionPixels(R.dimen.impact_keyboard_list_full_height)

        init {
            itemView.findViewById<TextView>(R.id.title).setText(R.string.MARKET_HOURS)
            m_marketHoursList.apply {
                adapter = m_adapter
                addItemDecoration(Oe2OrderEditorSelectableItemDecorator())
            }
        }

        override fun fullBind(editorType: Oe2EditorType) {
            m_adapter.setOnItemSelectedListener(null)

            // If the current value has no UI mapping, the previous selection stays. If no item
            // shares the id, indexOfFirst yields -1.
            Oe2MarketHoursType.mapToUiModel(m_editorModifiedListener.provideCurrentMarketHours())?.let { type ->
                val indexOfCurrentType = m_adapter.m_selectableItems
                    .indexOfFirst { type.marketHoursId == (it as Oe2MarketHoursType).marketHoursId }
                m_adapter.setSelectionPosition(indexOfCurrentType)
            }

            m_adapter.setOnItemSelectedListener(m_selectionListener)
            m_marketHoursList.layoutParams.height = m_marketHoursSelectorFullHeight
        }
    }

    /**
     * Edits an amount or a quantity through a custom keyboard, an integer scroll wheel, and
     * 25/50/75/100 percent buttons that size an order from the existing position. A
     * shares/currency tab switches the listener's quantity mode.
     */
    class QuantityViewHolder(
        parent: ViewGroup,
        dismissAction: () -> Unit,
        editorModifiedListener: OnEditorModifiedListener,
    ) : BaseEditorViewHolder(
        parent.inflate(R.layout.oe2_editor_quantity),
        dismissAction,
        editorModifiedListener
    ) {
        /**
         * Created in each fullBind from the input view of the editor type being bound. The
         * keyboard, the wheel commit and the percent buttons all write through it.
         */
        private var m_inputConnection: InputConnection? = null
        private var wheelController: IntegerWheelControllerForDropDown? = null

        private val m_estimateLabel = itemView.findViewById<TextView>(R.id.estimated_amount)
        private val m_sharesDollarsToggle = itemView.findViewById<TabLayout>(R.id.quantity_type)
        /**
         * The layout must have the shares tab at index 0 and the currency tab at index 1. If
         * either is missing, the non-null assertions throw when the holder is created.
         */
        private val m_currencyTab = m_sharesDollarsToggle.getTabAt(1)!!
        private val m_sharesTab = m_sharesDollarsToggle.getTabAt(0)!!

        /**
         * Tells the listener the new mode (true for currency) and then rebuilds the wheel and
         * percent labels for that mode. Reselecting the current tab does nothing.
         */
        private val m_onButtonCheckedListener = object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                if (tab == m_sharesTab) {
                    m_editorModifiedListener.onQuantityModeChanged(false)
                    quantityModeChanged()
                } else if (tab == m_currencyTab) {
                    m_editorModifiedListener.onQuantityModeChanged(true)
                    quantityModeChanged()
                }
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }
        }

        val m_twentyFivePercent: TextView
        val m_fiftyPercent: TextView
        val m_seventyFivePercent: TextView
        val m_oneHunderedPercent: TextView
        private val m_sellValueLabel: TextView
        private val m_sellDescriptionLabel: TextView
        val m_keyboardDivider: View

        init {
            // The sell side inflates the percent buttons with a themed inflater. Only the stub's
            // content gets this overlay, not the rest of the panel.
            val layoutInflater = if (m_editorModifiedListener.orderSide().isSellSide) {
                val contextWrapper =
                    ContextThemeWrapper(parent.context, R.style.ThemeOverlay_Impact_OrderEntryQuantityEditor)
                LayoutInflater.from(contextWrapper)
            } else {
                LayoutInflater.from(parent.context)
            }

            // The stub must be inflated before the findViewById calls below, because the percent
            // buttons and labels exist only after this.
            itemView.findViewById<ViewStub>(R.id.percent_input_view_stub).let { percentInput ->
                percentInput.setLayoutInflater(layoutInflater)
                percentInput.inflate()
            }

            m_twentyFivePercent = itemView.findViewById(R.id.twenty_five_percent)
            m_fiftyPercent = itemView.findViewById(R.id.fifty_percent)
            m_seventyFivePercent = itemView.findViewById(R.id.seventy_five_percent)
            m_oneHunderedPercent = itemView.findViewById(R.id.one_hundred_percent)
            m_sellValueLabel = itemView.findViewById(R.id.value_label)
            m_sellDescriptionLabel = itemView.findViewById(R.id.description_label)
            m_keyboardDivider = itemView.findViewById(R.id.keyboard_divider)

            // Each button passes a fraction of the position or market value, for example 0.5 for
            // the fifty-percent button.
            m_twentyFivePercent.setOnClickListener(createPercentClickListener(0.25))
            m_fiftyPercent.setOnClickListener(createPercentClickListener(0.5))
            m_seventyFivePercent.setOnClickListener(createPercentClickListener(0.75))
            m_oneHunderedPercent.setOnClickListener(createPercentClickListener(1.0))
        }

        override fun fullBind(editorType: Oe2EditorType) {
            // QUANTITY binds to the quantity input, and every other type served by this holder
            // (AMOUNT) binds to the amount input.
            m_inputConnection = when (editorType) {
                QUANTITY -> m_editorModifiedListener.provideQuantityInput()
                else -> m_editorModifiedListener.provideAmountInput()
            }.onCreateInputConnection(EditorInfo())
            itemView.findViewById<Oe2KeyboardView>(R.id.keyboard).inputConnection = m_inputConnection

            // The listener is detached around the programmatic tab selection, so binding does not
            // send a spurious onQuantityModeChanged to the listener.
            m_sharesDollarsToggle.let {
                it.removeOnTabSelectedListener(m_onButtonCheckedListener)
                val tabToSelect = if (m_editorModifiedListener.isCashQuantityMode()) m_currencyTab else m_sharesTab
                it.selectTab(tabToSelect)
                it.addOnTabSelectedListener(m_onButtonCheckedListener)
            }
            // Labels the currency tab with the order rule's trading currency code.
            m_currencyTab.text = m_editorModifiedListener.provideOrderRule().tradingCurrency()

            if (m_editorModifiedListener.isEditMode()) {
                // when editing, hide the tab of the quantity mode that is not in use
                val tab = if (m_editorModifiedListener.isCashQuantityMode()) m_sharesTab else m_currencyTab
                tab.view.visibility = View.GONE
            }
            // Visibility of the whole toggle is decided by the listener on every bind, separately
            // from the edit-mode tab hiding above.
            m_sharesDollarsToggle.visibility =
                if (m_editorModifiedListener.displayCashSharesSwitch()) View.VISIBLE else View.GONE

            // Runs after the input connection is set, because createOrderWheel's commit and the
            // percent buttons use m_inputConnection.
            updateEstimatedAmount(m_editorModifiedListener)
            createOrderWheel()
            setupPercentInput()
        }

        /**
         * In currency mode it shows the market value, with the record's currency appended when one
         * exists. Otherwise it shows the position followed by the contract description, for
         * example "100 XYZ". All six percent views share one visibility flag.
         */
        private fun setupPercentInput() {
            val displayPercentInput = displayPercentInput()
            if (displayPercentInput) {
                if (m_editorModifiedListener.isCashQuantityMode()) {
                    val currency = m_editorModifiedListener.record().currency()
                    m_sellValueLabel.text = if (currency == null) {
                        m_editorModifiedListener.marketValue()
                    } else {
                        "${m_editorModifiedListener.marketValue()} $currency"
                    }
                    m_sellDescriptionLabel.setText(R.string.MARKET_VALUE)
                } else {
                    m_sellValueLabel.text = "${m_editorModifiedListener.position()} " +
                            m_editorModifiedListener.contractDescription()
                    m_sellDescriptionLabel.setText(R.string.POSITION)
                }
            }

            m_twentyFivePercent.visibility = if (displayPercentInput) View.VISIBLE else View.GONE
            m_fiftyPercent.visibility = if (displayPercentInput) View.VISIBLE else View.GONE
            m_seventyFivePercent.visibility = if (displayPercentInput) View.VISIBLE else View.GONE
            m_oneHunderedPercent.visibility = if (displayPercentInput) View.VISIBLE else View.GONE
            m_sellValueLabel.visibility = if (displayPercentInput) View.VISIBLE else View.GONE
            m_sellDescriptionLabel.visibility = if (displayPercentInput) View.VISIBLE else View.GONE
        }

        /**
         * The parameter shadows the holder's field of the same name and is always passed that
         * field. The estimate row and its divider appear only when the estimate is non-empty and
         * the percent input is hidden, so the two never show together.
         */
        private fun updateEstimatedAmount(m_editorModifiedListener: OnEditorModifiedListener) {
            val estimatedString = m_editorModifiedListener.provideEstimate()
            val isEstimationAvailable = estimatedString?.isNotEmpty() == true && !displayPercentInput()

            m_estimateLabel.visibility = if (isEstimationAvailable) View.VISIBLE else View.GONE
            m_keyboardDivider.visibility = if (isEstimationAvailable) View.VISIBLE else View.GONE

            val isCryptoContract = SecType.isCrypto(m_editorModifiedListener.secType())
            val isCashQuantityMode = m_editorModifiedListener.isCashQuantityMode()
            // Chooses label resources from two flags. Cash mode on a non-crypto contract reads as
            // estimated shares, cash mode on crypto as quantity, and non-cash mode as estimated
            // amount, or plain amount for crypto. Crypto labels use the same resource for both
            // text and description.
            val (shortText, longText) = when {
                isCashQuantityMode && !isCryptoContract ->
                    Pair(R.string.IMPACT_ESTIMATED_SHARES, R.string.IMPACT_ESTIMATED_SHARES_FULL)
                isCashQuantityMode ->
                    Pair(R.string.IMPACT_QUANTITY_, R.string.IMPACT_QUANTITY_)
                !isCryptoContract ->
                    Pair(R.string.IMPACT_ESTIMATED_AMOUNT, R.string.IMPACT_ESTIMATED_AMOUNT_FULL)
                else ->
                    Pair(R.string.IMPACT_AMOUNT_, R.string.IMPACT_AMOUNT_)
            }
            // The short string is the visible text and the long one is the accessibility
            // description. Both are formatted with the same estimate.
            m_estimateLabel.text = L.getString(shortText, estimatedString)
            m_estimateLabel.contentDescription = L.getString(longText, estimatedString)
        }

        private fun quantityModeChanged() {
            createOrderWheel()
            setupPercentInput()
        }

        /**
         * Rebuilds the wheel from scratch on every call, replacing the previous controller. It
         * returns early, leaving any existing wheel in place, when the order rule says stepper
         * controls are hidden.
         */
        private fun createOrderWheel() {
            if (OrderParamItemQty.hideStepperControls(m_editorModifiedListener.provideOrderRule())) {
                return
            }

            val wheelHolder = itemView.findViewById<ViewGroup>(R.id.layout_wheel_holder)
            val controller = object : IntegerWheelControllerForDropDown(wheelHolder) {
                override fun createInnerWheelView(listener: View.OnClickListener, selectedValue: String): WheelView {
                    return Oe2WheelView(container(), listener, selectedValue)
                }
            }
            this.wheelController = controller
            controller.onClickCallback(
                object : IntegerWheelEditorDialogForDropDown.WheelClickCallback {

                    override fun saveResult() {
                        // Replaces the whole field, whatever the cursor position: getExtractedText
                        // gives the current text length, and deleting that many characters on both
                        // sides of the cursor empties the field before the wheel value is
                        // committed with the cursor after it.
                        m_inputConnection?.let { connection ->
                            val value = OrderUtils.valueToString(controller.value.toDouble())
                            val textBefore = connection.getExtractedText(ExtractedTextRequest(), 0)
                            connection.deleteSurroundingText(textBefore.text.length, textBefore.text.length)
                            connection.commitText(value, 1)
                            // This payload reaches partialBind, which calls createOrderWheel
                            // again, so the wheel is recentred on the value just committed.
                            m_editorAdapter.notifyItemChanged(adapterPosition, SPINNER_SELECTION_CHANGED)
                        }
                    }

                    override fun hideDropDown() {
                    }
                })

            // Seeds the wheel with the current quantity and six visible rows, then centres it on
            // that value.
            val wheelAdapterLogicHolder = m_editorModifiedListener.provideWheelAdapterLogicHolder()
            wheelAdapterLogicHolder.value(m_editorModifiedListener.provideCurrentQuantity())
            controller.init(wheelAdapterLogicHolder.visibleItems(6))
            controller.centerWheelAndPopulate()
        }

        // Only show the percent buttons in the quantity dialog when:
        // we are selling and the position is bigger than zero
        // or we are buying and the position is smaller than zero
        // AND
        // instrument type is not CRYPTO
        private fun displayPercentInput(): Boolean {
            // The position is read through the listener and compared with PositionUtils helpers,
            // so its sign decides which side may close it.
            val position = m_editorModifiedListener.position()
            val side = m_editorModifiedListener.orderSide()
            return ((side.isSellSide && PositionUtils.positionBiggerThanZero(position)) ||
                    (side.isBuySide && PositionUtils.positionLessThanZero(position))) &&
                    !SecType.isCrypto(m_editorModifiedListener.secType())
        }

        /**
         * In cash mode the base is the record's long-form market value, otherwise the position. A
         * value that does not parse as a number makes the click do nothing. The field is cleared
         * before the new value is written.
         */
        private fun createPercentClickListener(percent: Double): View.OnClickListener {
            return View.OnClickListener {
                val currentValue = BaseUtils.notNull(if (m_editorModifiedListener.isCashQuantityMode()) {
                    m_editorModifiedListener.record().marketValueLong()
                } else {
                    m_editorModifiedListener.position()
                })

                val currentValueNumber = NumberUtils.parseDouble(currentValue) ?: return@OnClickListener

                m_inputConnection?.let { connection ->
                    val textBefore = connection.getExtractedText(ExtractedTextRequest(), 0)
                    connection.deleteSurroundingText(textBefore.text.length, textBefore.text.length)

                    // abs makes a short position produce a positive size. For example, 0.5 of a
                    // -130 position gives 65.
                    var value = percent * abs(currentValueNumber)

                    val requiredMultiple = m_editorModifiedListener.provideOrderRule().requiredMultiple()
                    val quantityFractionalSize = m_editorModifiedListener.provideOrderRule().quantityFractionalSize()
                    if (requiredMultiple != null) {
                        // The rounding direction comes from the remainder. For example, 65 with a
                        // required multiple of 10 leaves 5, which is at least half of 10, so the
                        // round-up path is taken. When rounding changes the value, it is then
                        // stepped by one multiple in that direction.
                        val isRoundUp = value % requiredMultiple >= requiredMultiple / 2
                        val roundedValue = OrderUtils.roundIfNeeded(value, requiredMultiple.toDouble(), isRoundUp)
                        if (roundedValue != value) {
                            value = if (isRoundUp) {
                                DoubleWheelControllerForDropDown.onPlus(roundedValue, requiredMultiple.toDouble(), false, true)
                            } else {
                                DoubleWheelControllerForDropDown.onMinus(roundedValue, requiredMultiple.toDouble(), false, true)
                            }
                        }
                        // A result of zero, for example from a position smaller than one multiple,
                        // is raised to one multiple so that a zero size is never committed.
                        if (value == 0.0) {
                            value = requiredMultiple.toDouble()
                        }
                    } else if (!S.isNull(quantityFractionalSize)) {
                        // Without a required multiple, the value is rounded to the allowed number
                        // of fractional digits using HALF_DOWN. For example, 1.125 with two digits
                        // becomes 1.12.
                        value = BigDecimal.valueOf(value)
                            .setScale(quantityFractionalSize!!, RoundingMode.HALF_DOWN)
                            .toDouble()
                    }

                    // Without fractional support, toInt truncates toward zero, so 1.12 becomes "1"
                    // and 65.0 becomes "65".
                    connection.commitText(
                        (if (m_editorModifiedListener.isFractionalSizeSupported()) value else value.toInt()).toString(),
                        1
                    )
                }
            }
        }

        /**
         * Each payload key triggers only its own refresh. PERCENT_INPUT_CHANGED also reruns the
         * estimate, because the estimate's visibility depends on whether the percent input is
         * shown.
         */
        override fun partialBind(editorType: Oe2EditorType, payloads: MutableList<Any>) {
            if (payloads.contains(SPINNER_SELECTION_CHANGED)) {
                createOrderWheel()
            }

            if (payloads.contains(ESTIMATED_AMOUNT_CHANGE) || payloads.contains(PERCENT_INPUT_CHANGED)) {
                updateEstimatedAmount(m_editorModifiedListener)
            }

            if (payloads.contains(PERCENT_INPUT_CHANGED)) {
                setupPercentInput()
            }
        }
    }

    /**
     * Edits a limit or a stop price through the custom keyboard and a price wheel. The wheel
     * counts in price increments, and the order rule's price formatting turns those counts back
     * into text.
     */
    class PriceViewHolder(
        parent: ViewGroup,
        dismissAction: () -> Unit,
        editorModifiedListener: OnEditorModifiedListener,
    ) : BaseEditorViewHolder(
        parent.inflate(R.layout.oe2_editor_limit_price),
        dismissAction,
        editorModifiedListener
    ) {

        private val m_titleLabel = itemView.findViewById<TextView>(R.id.title)
        private var m_inputConnection: InputConnection? = null

        /**
         * The spinner is built before m_inputConnection is replaced. This is fine because
         * saveResult reads the connection only when the wheel is committed, not when it is built.
         */
        override fun fullBind(editorType: Oe2EditorType) {
            createSpinner(editorType, m_editorModifiedListener)

            m_inputConnection = when (editorType) {
                LIMIT_PRICE -> m_editorModifiedListener.provideLimitPriceInput()
                else /*STOP_PRICE*/ -> m_editorModifiedListener.provideStopPriceInput()
            }.onCreateInputConnection(EditorInfo())
            itemView.findViewById<Oe2KeyboardView>(R.id.keyboard).apply {
                inputConnection = m_inputConnection
                // Signed input is enabled only when the price rule allows negative prices. The
                // flag is never cleared here on later binds.
                if (m_editorModifiedListener.provideOrderRule().priceRule.allowNegativePrice()) {
                    setInputType(InputType.TYPE_NUMBER_FLAG_SIGNED)
                }
            }

            val titleString = when (editorType) {
                LIMIT_PRICE -> R.string.IMPACT_LIMIT_PRICE
                else /*STOP_PRICE*/ -> R.string.IMPACT_STOP_PRICE
            }
            m_titleLabel.setText(titleString)
        }

        /**
         * Only a wheel commit causes a partial rebuild: the spinner is recreated around the price
         * just written.
         */
        override fun partialBind(editorType: Oe2EditorType, payloads: MutableList<Any>) {
            if (payloads.contains(SPINNER_SELECTION_CHANGED)) {
                createSpinner(editorType, m_editorModifiedListener)
            }
        }

        /**
         * The wheel holds whole steps of one increment, and the increment is passed to the
         * controller as a multiplier. For example, a current price of 10.5 with an increment of
         * 0.5 starts the wheel at 21, and the displayed text is the wheel value times
         * multiplier().
         */
        private fun createSpinner(editorType: Oe2EditorType, editorModifiedListener: OnEditorModifiedListener) {
            val initialValue = if (editorType == LIMIT_PRICE) {
                editorModifiedListener.provideCurrentLimitPrice()
            } else {
                editorModifiedListener.provideCurrentStopPrice()
            }
            val orderRulesResponse = editorModifiedListener.provideOrderRule()
            val increment = OrderUtils.getPriceIncrement(initialValue, orderRulesResponse)
            val price = orderRulesResponse.priceRule.getPrice(increment)

            val wheelHolder = itemView.findViewById<ViewGroup>(R.id.layout_wheel_holder)
            val controller = object : DoubleWheelControllerForDropDown(wheelHolder, price.value()) {
                override fun createInnerWheelView(listener: View.OnClickListener, selectedValue: String): WheelView {
                    return Oe2WheelView(container(), listener, selectedValue)
                }

                // Uses a single Oe2PriceWheelAdapter for the integer wheel, built from the same
                // multiplier and listener, with the holder's visible-row count applied.
                override fun createAdaptersInt(wheelAdapterLogicHolder: WheelAdapterLogicHolder): Array<IntegerWheelAdapter> {
                    return applyCurrentItem(
                        wheelAdapterLogicHolder.visibleItems(),
                        arrayOf(
                            Oe2PriceWheelAdapter(
                                wheelAdapterLogicHolder,
                                price.value(),
                                editorModifiedListener
                            )
                        )
                    )
                }

                override fun createAdapters(wheelAdapterLogicHolder: WheelAdapterLogicHolder): Array<IntegerWheelAdapter> {
                    val priceRule = m_editorModifiedListener.provideOrderRule().priceRule
                    // Sets the lower bound of the wheel: -1000000.0 when negative prices are
                    // allowed, 0.0 when zero is allowed, and otherwise one step, so the wheel
                    // cannot reach zero.
                    val minValue: Double = when {
                        priceRule.allowNegativePrice() ->
                            -1000000.0

                        priceRule.allowZeroPrice() ->
                            0.0

                        else ->
                            wheelAdapterLogicHolder.step()
                    }

                    // The minimum is applied to the result of createCopy() rather than to the
                    // holder that was passed in.
                    return super.createAdapters(wheelAdapterLogicHolder.createCopy().min(minValue))
                }

                // The NONE marker maps to PriceRule.NONE_VALUE. Text the price rule cannot parse,
                // or that parses to its empty value, yields null.
                override fun parseToDouble(value: String): Double? {
                    if (PriceRule.isNone(value)) {
                        return PriceRule.NONE_VALUE
                    }
                    val p = orderRulesResponse.priceRule.getPrice(value) ?: return null
                    return if (PriceRule.isEmptyValue(p.value())) {
                        null
                    } else {
                        p.value()
                    }
                }

                override fun getStringValue(value: Double): String {
                    // formats the wheel's current value times the multiplier, not the passed value
                    return OrderUtils.getPriceString(
                        this.value.toDouble() * multiplier(),
                        m_editorModifiedListener.provideOrderRule().priceRule,
                        true
                    )
                }
            }

            controller.onClickCallback(
                object : IntegerWheelEditorDialogForDropDown.WheelClickCallback {
                    override fun saveResult() {
                        m_inputConnection?.let { connection ->
                            val priceString = controller.getStringValue(controller.value.toDouble())

                            val textBefore = connection.getExtractedText(ExtractedTextRequest(), 0)
                            connection.deleteSurroundingText(textBefore.text.length, textBefore.text.length)
                            connection.commitText(BaseUtils.notNull(priceString).trim(), 1)

                            m_editorAdapter.notifyItemChanged(adapterPosition, SPINNER_SELECTION_CHANGED)
                        }
                    }

                    override fun hideDropDown() {
                    }
                })

            // The wheel starts at the price divided by the increment, with a step of 1.0 and six
            // visible rows.
            controller.init(WheelAdapterLogicHolder(initialValue / increment, 1.0).apply { visibleItems(6) })
            controller.centerWheelAndPopulate()
        }
    }

    /**
     * Payload keys for partial rebinds. They are matched with contains, so an unknown payload
     * makes partialBind do nothing.
     */
    companion object {

        private const val ESTIMATED_AMOUNT_CHANGE = "ESTIMATED_AMOUNT_CHANGE"
        private const val PERCENT_INPUT_CHANGED = "PERCENT_INPUT_CHANGED"
        private const val SPINNER_SELECTION_CHANGED = "SPINNER_SELECTION_CHANGED"
    }
}
