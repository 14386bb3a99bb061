/*
 * Drives the order-entry row that shows, opens and checks an order's conditions, which are held as
 * a JSON string in the controller's value. Whether the row shows depends on the order rules and on
 * the holder's order type. populateConditions parses the value into an OrderConditionsMessage and
 * builds numbered, grouped description rows. Some details arrive later: a contract's long symbol,
 * per-contract order rules and the base currency. Each of these is requested once, and its arrival
 * calls populateConditions again on the UI thread. Edits return from the conditions screen through
 * the result launcher into updateConditions, and destroy or removeConditions release the record
 * subscriptions.
 */
package com.lannelor.shared.activity.orders

import account.Account
import android.content.Intent
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import com.lannelor.activity.orders.orderconditions.AvailableCondition
import com.lannelor.activity.orders.orderconditions.AvailableConditionList
import com.lannelor.activity.orders.orderconditions.OrderCondition
import com.lannelor.activity.orders.orderconditions.OrderConditionType
import com.lannelor.activity.orders.orderconditions.OrderConditionsFragmentParams
import com.lannelor.activity.orders.orderconditions.OrderConditionsMessage
import com.lannelor.activity.orders.orderconditions.PriceTriggerMethod
import com.lannelor.activity.orders.orderconditions.RecordConditionCellMarketDataManger
import com.lannelor.shared.R
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.persistent.OrderEntryIntro
import com.lannelor.shared.util.ActivityRequestCodes
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import contract.SecType
import control.Control
import control.IRecordListener
import control.OrderEntryTelemetryManager
import control.Record
import beltevia.AvailableCurrenciesDataManager
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import java.util.TimeZone
import mktdata.FlagsHolder
import mktdata.MktDataField
import orders.AbstractOrderData
import orders.IOrderRulesProcessor
import orders.OrderRulesResponse
import orders.OrderRulesType
import orders.OrderType
import orders.TimeInForceToken
import utils.NamedLogger
import utils.NumberUtils
import utils.S
import utils.SharedUtils
import utils.joinWithCommasPlusAnd
import utils.parseFromJson

/**
 * Child views are looked up once, at construction, and the optional controls are nullable, so
 * layouts without them still work. orderDataHolder may be null; the row then only uses the preview
 * visibility rule, and opening the conditions screen is refused.
 */
class OrderConditionsController(
    val row: View,
    private val orderEditProvider: IBaseOrderEditProvider,
    private val orderDataHolder: BaseOrderEntryDataHolder?,
    private val displayMode: DisplayMode
) : SimpleController<String>(row, orderEditProvider.getActivity()) {

    /**
     * ORDER_ENTRY shows the header separator and turns on order-entry padding. ORDER_PREVIEW
     * removes the padding of the action label and, when there is no data holder, shows the row
     * only if conditions exist.
     */
    enum class DisplayMode {
        ORDER_ENTRY, ORDER_PREVIEW
    }

    /**
     * Used only when localized LONG formatting of a date-time condition throws. Its time zone is
     * reassigned before each use, so it keeps whichever zone was set last.
     */
    private val fallbackDateFormat = SimpleDateFormat("MMM dd, yyyy, h:mm a zz", Locale.getDefault())
    /**
     * The last rules passed to updateFromOrderRules. They are used whenever the data holder has no
     * rules of its own or there is no holder.
     */
    var orderRules: OrderRulesResponse? = null

    private val logger = NamedLogger("OrderConditionsController")
    private val conditionsContainer: View? /*R.id.order_conditions_panel*/ =
            row.findViewById(R.id.order_conditions_panel)
    private val expandConditionsButton: View? /*R.id.expandConditionsButton*/ =
            row.findViewById(R.id.expandConditionsButton)
    private val addButton: View? /*R.id.add_button*/ =
            row.findViewById(R.id.add_button)
    private val editButton: View? /*R.id.edit_button*/ =
            row.findViewById(R.id.edit_button)
    private val cancelButton: View? /*R.id.cancel_button*/ =
            row.findViewById(R.id.cancel_button)
    private val listContainer: ViewGroup =
            row.findViewById(R.id.conditions_list_panel)
    private val detailsListContainer: ViewGroup =
            row.findViewById(R.id.conditions_list_container)
    private val conditionAction: TextView = row.findViewById(R.id.condition_action)
    private val allowExtendedHours: TextView =
            row.findViewById(R.id.conditions_allow_extended_hours)

    /**
     * The two "new" badges; checkVisibility shows or hides them together, based on the
     * conditional-orders intro state.
     */
    private val newBadges: List<View>

    /**
     * Records that are subscribed because their long symbol is still missing. An entry is dropped
     * once its symbol is found, and unsubscribeIfneeded releases all of them.
     */
    private val records = mutableSetOf<Record>()

    /**
     * Any change on a record still waiting for a long symbol repopulates the rows on the UI
     * thread. The next getOrRequestLongSymbolForRecord call then unsubscribes that record once it
     * has the symbol.
     */
    private val recordListener = object : IRecordListener {
        override fun flags(): FlagsHolder {
            // Subscribes to the directed exchange plus the fields that
            // RecordConditionCellMarketDataManger needs for a symbol.
            return FlagsHolder(MktDataField.DIRECTED_EXCHANGE, *RecordConditionCellMarketDataManger.FLAGS_FOR_SYMBOL)
        }

        override fun onRecordChanged(record: Record) {
            BaseTwsPlatform.invokeInUIThread { populateConditions() }
        }
    }

    /**
     * Per-contract order-rules lookups used to format LAST_PRICE values. A conidEx becomes queued
     * in buildDescription, ongoing when createListForOrderEntry sends the request, and then
     * finished or failed. Entries are only ever added or overwritten, never removed, so each
     * conidEx is requested at most once per controller.
     */
    private val conIdExToOrderRulesRequestStateMap = mutableMapOf<String, IOrderRulesRequestState>()
    /**
     * Created on the first request for the base currency. Once it is non-null,
     * requestForBaseCurrencyIfNeeded sends no further requests.
     */
    private var availCurrencyListener: AvailableCurrenciesDataManager.AvailableCurrencyCallback? = null

    /**
     * Only results whose code equals ORDER_CONDITIONS are applied; every other result is ignored.
     */
    private val resultLauncher: ActivityResultLauncher<Intent> = orderEditProvider.registerForActivityResult(
            ActivityResultCallback<ActivityResult> { result ->
        if (result.resultCode == ActivityRequestCodes.ORDER_CONDITIONS) {
            // Null when the screen returned no conditions extra. updateConditions then clears any
            // stored value.
            val conditions = result?.data?.extras?.getString("com.lannelor.act.order.orderData.conditions.json")
            logger.log("result:: $conditions")

            // Both steps are posted to the UI thread because they change the row's views.
            BaseTwsPlatform.invokeInUIThread {
                // mark the order as modified by the user
                val hasModifiedChanged = result?.data?.extras?.getBoolean("com.lannelor.act.order.orderData.conditions.wasModified")
                if (hasModifiedChanged == true) {
                    changedByUser(true)
                }
                updateConditions(conditions)
            }
        }
    })

    init {
        // The row starts hidden; checkOrderConditionsVisibility later decides whether it shows.
        row.visibility = View.GONE

        addButton?.setOnClickListener { startOrderConditionsScreen() }
        editButton?.setOnClickListener { startOrderConditionsScreen() }
        cancelButton?.setOnClickListener { orderEditProvider.showOrderConditionsRemoveDialog() }
        // Taps on the label or on the hidden focus requester go through startEditScreen, so they
        // open the screen only when the edit button is visible.
        row.findViewById<View>(R.id.RowLabel)?.setOnClickListener { startEditScreen() }
        val hiddenFocusRequester: View? = row.findViewById<View>(R.id.hidden_focus_requester)
        hiddenFocusRequester?.setOnClickListener { startEditScreen() }
        BaseUIUtil.visibleOrGone(
            row.findViewById(R.id.conditions_header_separator),
            displayMode == DisplayMode.ORDER_ENTRY
        )
        if (displayMode == DisplayMode.ORDER_PREVIEW) {
            conditionAction.setPadding(0, 0, 0, 0)
        }
        expandConditionsButton?.setOnClickListener {
            startOrderConditionsScreen()
        }
        // The list keeps both badge lookups, even if one of them is missing from the layout.
        val labelView = row.findViewById<View>(R.id.new_label)
        val tourLabelView = row.findViewById<View>(R.id.expander_new_label)
        newBadges = listOf(labelView, tourLabelView)
    }

    /** We should populate when all conidEx OrderRules request is finished, to have all information for conditions title of long type. */
    fun tryRefreshWithFinishedOrderRulesForConditions() {
        // Returns without repopulating while any lookup is still ongoing, so only the last
        // callback to finish triggers the refresh. Queued, finished and failed states do not block
        // the refresh, and with no tracked lookups the rows repopulate at once.
        when {
            conIdExToOrderRulesRequestStateMap.isNotEmpty() -> {
                for (entry in conIdExToOrderRulesRequestStateMap) {
                    if (entry.value is OrderRulesOngoingRequest) {
                        return
                    }
                }
                populateConditions()
            }
            else -> populateConditions()
        }
    }

    /**
     * Counts as expanded only when the conditions panel exists and is visible. A layout without
     * the panel therefore always reports false.
     */
    fun conditionsExpanded(): Boolean {
        return conditionsContainer != null && conditionsContainer.visibility == View.VISIBLE
    }

    /**
     * Shows the panel and hides the expand button, or the reverse, so when both views exist
     * exactly one of them is visible.
     */
    fun conditionsExpanded(expanded: Boolean) {
        BaseUIUtil.visibleOrGone(expandConditionsButton, !expanded)
        BaseUIUtil.visibleOrGone(conditionsContainer, expanded)
    }

    override fun useOePadding(): Boolean {
        return displayMode == DisplayMode.ORDER_ENTRY
    }

    /**
     * Used as the entry point for taps on the label. It does nothing when the edit button is
     * hidden, for example when the order is done or its type does not allow conditions.
     */
    fun startEditScreen() {
        if (editButton?.visibility == View.VISIBLE) {
            startOrderConditionsScreen()
        }
    }

    /**
     * The intro is closed and its badge hidden before any early return, so even an attempt that
     * opens nothing dismisses them.
     */
    private fun startOrderConditionsScreen() {
        OrderEntryIntro.CONDITIONAL_ORDERS.close()
        OrderEntryIntro.CONDITIONAL_ORDERS.hideNewBadge()

        if (orderDataHolder == null) {
            logger.err("orderDataHolder was null inside OrderConditionsController#startOrderConditionsScreen()")
            return
        }

        // Conditions may be checked outside regular trading hours unless the time-in-force is DAY.
        val conditionsOutsideRthAllowed = !BaseUtils.equals(orderDataHolder.tifCode, TimeInForceToken.DAY)
        val tifCode = orderDataHolder.tifCode?.displayName() ?: TimeInForceToken.INVALID.displayName()
        val orderRules = orderDataHolder.lastOrderRules()
        // The holder must already have order rules with a JSON payload; that payload becomes the
        // screen's initial value.
        val initialValue = orderRules!!.jsonPayload()!!

        when {
            // With the placeholder SELECT account, the user sees the account-not-selected dialog
            // and no screen opens.
            orderDataHolder.account() == Account.SELECT -> {
                orderEditProvider.showAccountNotSelectedDialog()
                return
            }
        }

        // Returns silently when there is no account or it yields no allocation id.
        val allocationId = orderDataHolder.account()?.accountOrAllocId() ?: return
        // The params are positional: the current value, the rules JSON, whether cancel-if is
        // allowed, the outside-hours flag, the TIF name, a fixed false, whether an existing order
        // is being edited, the allocation id, the contract's conidExch, and the names of the
        // submit-capable order types.
        orderEditProvider.getActivity()?.let { hostActivity ->
            val extrasTo = OrderConditionsFragmentParams(
                value,
                initialValue,
                orderDataHolder.orderType()?.allowConditionsCancel() ?: false,
                conditionsOutsideRthAllowed,
                tifCode,
                false,
                !orderDataHolder.isNewOrder,
                allocationId,
                orderEditProvider.getRecordOrSnapshot().conidExch(),
                getSupportedOrderTypeDisplayNames(true))
            SharedFactory.startOrderConditionsScreen(hostActivity, resultLauncher, extrasTo)
        }
    }

    /**
     * Returns null when the rules list no descriptor for the condition's key, and the caller then
     * skips the row. Otherwise the result is the title, the operator sign and the value, joined by
     * spaces. For example, a VOLUME condition on symbol XYZ with op ">=" and volume 1000 becomes
     * "XYZ <header> ≥ 1000".
     */
    fun buildDescription(condition: OrderCondition, list: AvailableConditionList?): String? {
        // build description
        val conditionKey = condition.conditionType
        val availableCondition: AvailableCondition? = list?.availableConditions?.firstOrNull { it.conditionKey == conditionKey }
        if (availableCondition == null) {
            logger.err("No order rules descriptor for $conditionKey")
            return null
        }

        val conditionParam = condition.param
        val conditionType = OrderConditionType.Companion.getByKey(conditionKey)
        //create description for InstrumentsTraded type, because of different Instruments Traded UI editor
        if (conditionType == OrderConditionType.INSTRUMENTS_TRADED) {
            // The security type, when present, is appended as its plural display name. The text
            // names the exchange unless tradeExchange is null or "ANY".
            var instrument = conditionParam.tradeSymbol
            if (conditionParam.tradeSecType != null) {
                val secType: SecType = SecType.get(conditionParam.tradeSecType)
                instrument += " " + secType.pluralDisplayName()
            }
            return if (!BaseUtils.isNull(conditionParam.tradeExchange) && !BaseUtils.equals("ANY", conditionParam.tradeExchange)) {
                String.format(L.getString(R.string.CONTRACT_IS_TRADED_ON_EXCHANGE_V2), instrument, conditionParam.tradeExchange)
            } else {
                String.format(L.getString(R.string.CONTRACT_IS_TRADED_ON_ANY_EXCHANGE_V2), instrument)
            }
        }

        //prepare parts of condition description
        val header = conditionType.conditionCellItemHeader()
        // Titles that depend on a contract stay empty until its long symbol is known. The lookup
        // subscribes the record meanwhile, and a later change repopulates the rows. LAST_PRICE
        // shows the trigger method's display name instead of the header.
        val rowTitle: String = when (conditionType) {
            OrderConditionType.VOLUME -> getOrRequestLongSymbolForRecord(conditionParam.conidEx)?.let { "$it $header" } ?: ""
            OrderConditionType.DAILY_PNL -> header
            OrderConditionType.DATE_TIME -> header
            OrderConditionType.CHANGE_PERCENT -> getOrRequestLongSymbolForRecord(conditionParam.conidEx)?.let { "$it $header" } ?: ""
            OrderConditionType.LAST_PRICE -> getOrRequestLongSymbolForRecord(conditionParam.conidEx)?.let {
                "$it ${PriceTriggerMethod.getById(conditionParam.triggerMethodId).displayName}"
            } ?: ""
            OrderConditionType.MARGIN_CUSHION -> header
            OrderConditionType.FEE_RATE -> getOrRequestLongSymbolForRecord(conditionParam.conidEx)?.let { "$it $header" } ?: ""
            OrderConditionType.SHORTABLE_SHARES -> getOrRequestLongSymbolForRecord(conditionParam.conidEx)?.let { "$it $header" } ?: ""
            else -> ""
        }
        // Each value goes through forceLTRTextDirection, so numbers and their units keep their
        // order in right-to-left locales.
        val rowValue: String =
                when (conditionType) {
                    OrderConditionType.CHANGE_PERCENT -> {
                        val condStr = NumberUtils.toStringAvoidExponential(conditionParam.changePercent)
                        val value = condStr?.let { condStr + OrderConditionType.CHANGE_PERCENT.inputCellUnitString() }
                        BaseUIUtil.forceLTRTextDirection(value).toString()
                    }
                    OrderConditionType.DATE_TIME -> {
                        // Shows the instant in the exchange time zone from the record, or in the
                        // device's default zone when the record has none. The same epoch millis
                        // can therefore show a different wall-clock time than on the device.
                        conditionParam.utcEpochMillis?.toLong()?.let {
                            val exchangeTimezone = orderEditProvider.getRecordOrSnapshot().exchangeTimezone()
                            val targetTimeZone = TimeZone.getTimeZone(if (exchangeTimezone == null) TimeZone.getDefault().id else exchangeTimezone)
                            BaseUIUtil.forceLTRTextDirection(try {
                                val localDatTime = Instant.ofEpochMilli(it).atZone(targetTimeZone.toZoneId()).toLocalDateTime()
                                localDatTime.format(DateTimeFormatter.ofLocalizedDateTime(FormatStyle.LONG).withLocale(Locale.getDefault()))
                            } catch (e: Exception) {
                                fallbackDateFormat.apply {
                                    timeZone = targetTimeZone
                                }.format(it)
                            }).toString()
                        } ?: ""

                    }
                    OrderConditionType.VOLUME -> {
                        conditionParam.volume?.toString() ?: ""
                    }
                    OrderConditionType.LAST_PRICE -> {
                        var lastPrice = ""
                        val conidEx = conditionParam.conidEx
                        // The price text depends on the lookup state. Finished formats the price
                        // through the contract's price rule, and failed shows the raw price
                        // without an exponent. A missing entry is queued and leaves the price
                        // empty, and queued or ongoing states stay empty until the refresh after
                        // the lookup.
                        conditionParam.price?.let { price ->
                            conidEx?.let {
                                val requestState = conIdExToOrderRulesRequestStateMap[conidEx]
                                if (requestState is OrderRulesFinishedRequest) {
                                    lastPrice += requestState.orderRulesResponse.priceRule.getPrice(price.toDouble()).toString()
                                } else if (requestState is OrderRulesFailedRequest) {
                                    lastPrice += NumberUtils.toStringAvoidExponential(price) ?: ""
                                } else if (requestState == null) {
                                    conIdExToOrderRulesRequestStateMap[conidEx] = OrderRulesQueuedRequest()
                                }
                            }
                        }

                        // When the record knows its currency, it is appended after a space.
                        Control.instance().getRecord(conditionParam.conidEx).currency()?.let {
                            lastPrice += " $it"
                        } ?: Control.instance()

                        BaseUIUtil.forceLTRTextDirection(lastPrice).toString()
                    }
                    OrderConditionType.DAILY_PNL -> {
                        var dailyPNLValue = conditionParam.dailyPnl?.toString()
                        // Appends the base currency when it is already loaded. Otherwise a
                        // one-time request is sent whose completion repopulates the rows, and the
                        // value shows without a currency until then.
                        AvailableCurrenciesDataManager.INSTANCE.baseCurrency()?.let { currency ->
                            dailyPNLValue = dailyPNLValue?.let { "$it $currency" }
                        } ?: requestForBaseCurrencyIfNeeded()

                        BaseUIUtil.forceLTRTextDirection(dailyPNLValue).toString()
                    }
                    OrderConditionType.MARGIN_CUSHION -> {
                        val marginCushionValue = conditionParam.marginCushionPercent?.toString()
                        val condStr = marginCushionValue?.let { marginCushionValue + OrderConditionType.MARGIN_CUSHION.inputCellUnitString() }
                        BaseUIUtil.forceLTRTextDirection(condStr).toString()
                    }
                    OrderConditionType.FEE_RATE -> {
                        val condStr = NumberUtils.toStringAvoidExponential(conditionParam.feeRatePercent)
                        val value = condStr?.let { condStr + OrderConditionType.FEE_RATE.inputCellUnitString() }
                        BaseUIUtil.forceLTRTextDirection(value).toString()
                    }
                    OrderConditionType.SHORTABLE_SHARES -> {
                        conditionParam.shortableShares?.let {
                            "$it ${L.getString(R.string.SHARES)}"
                        } ?: ""
                    }
                    else -> {
                        ""
                    }
                }

        // A type that matches no branch gives an empty title and value, leaving just the operator
        // between spaces.
        return "$rowTitle ${valueOperator(conditionParam.valueOp)} $rowValue"
    }

    /**
     * Turns ">=" and "<=" into single mathematical signs. Any other operator passes through
     * unchanged, and null becomes an empty string.
     */
    fun valueOperator(value: String?) = when (value) {
        ">=" -> "\u2265"
        "<=" -> "\u2264"
        else -> value ?: ""
    }

    override fun checkVisibility() {
        // new badges visibility
        newBadges.stream().forEach { BaseUIUtil.visibleOrGone(it, OrderEntryIntro.CONDITIONAL_ORDERS.badgeCanBeShown()) }
        updateFromOrderRules(orderDataHolder?.lastOrderRules())
    }

    override fun getValue(): String? {
        return currentValue()
    }

    /**
     * The order matters: visibility is set before populateConditions, because populateConditions
     * builds nothing while the row is GONE.
     */
    fun updateFromOrderRules(orderRules: OrderRulesResponse?) {
        this.orderRules = orderRules
        checkOrderConditionsVisibility(orderRules)
        populateConditions()
    }

    /**
     * With a holder, the row shows only if the rules offer conditions and the order type allows
     * them or conditions already exist. It must also be a new order, or one that already has
     * conditions, and not the simplified view. Without a holder, preview mode requires a non-empty
     * condition list.
     */
    fun checkOrderConditionsVisibility(orderRules: OrderRulesResponse?) {
        val rulesJson = orderRules?.jsonPayload()
        val list: AvailableConditionList? = rulesJson?.parseFromJson(AvailableConditionList::class.java)

        //has conditions already
        val hasExistingConditions = !BaseUtils.isNull(getValue())
        //no conditions or empty existing conditions
        val hasEmptyExistingConditions: Boolean = when {
            // A stored value that fails to parse counts as non-empty, because the chain then falls
            // back to false.
            !hasExistingConditions -> true
            else -> getValue()?.parseFromJson(OrderConditionsMessage::class.java)?.orderConditions?.conditionList?.isEmpty() ?: false
        }

        // Starts true only when the rules list at least one available condition.
        var showRow = !S.isNull(list?.availableConditions)
        var isSimpleOrder = false
        when {
            orderDataHolder != null -> {
                val orderType = orderDataHolder.orderType()
                //supports conditions
                if (orderType != null && (orderType.allowConditions() || !hasEmptyExistingConditions)
                        && list != null && !S.isNull(list.availableConditions)) {
                    //new order or order with conditions
                    if (orderDataHolder.isNewOrder || !hasEmptyExistingConditions) {
                        // The simplified view hides the row, but isSimpleOrder still lets the
                        // intros below count conditions as available.
                        if (orderDataHolder.isSimplifiedOrderEntryView) {
                            showRow = false
                            isSimpleOrder = true
                            //hide in simple mode
                            logger.log("Hide Conditions Row: OE mode \"${if (orderDataHolder.isSimplifiedOrderEntryView) "simple" else "complex"}\"", true)
                        }
                    } else {
                        showRow = false
                        logger.log("Hide Conditions Row: pending order and conditions are missing", true)
                    }
                } else {
                    showRow = false
                    logger.log("Hide Conditions Row: $orderType, supporting state: ${list?.availableConditions ?: "Conditions aren't supported"}", true)
                }
            }
            // Reached only when there is no data holder.
            displayMode == DisplayMode.ORDER_PREVIEW && showRow ->
                showRow = !S.isNull(getValue()?.parseFromJson(OrderConditionsMessage::class.java)?.orderConditions?.conditionList)
        }

        BaseUIUtil.visibleOrGone(row, showRow)
        // The intros are refreshed with whether conditions are offered, even when the row is
        // hidden only because of the simplified view.
        orderDataHolder?.updateConditionIntros(showRow || isSimpleOrder)
    }

    override fun changedByUser(type: OrderRulesType?): Boolean {
        return when (type) {
            // Changes of order type or side always count as made by the user; other types defer to
            // the base rule.
            OrderRulesType.ORDER_TYPE_CHANGE,
            OrderRulesType.SIDE_CHANGE -> true
            else -> super.changedByUser(type)
        }
    }

    override fun update(data: Any?) {
        // Visibility is refreshed from the holder's rules before the value is replaced.
        // updateConditions checks again if the value actually changes.
        val orderJson: String? = (data as AbstractOrderData?)?.orderJson()?.toString()
        checkVisibility()
        updateConditions(orderJson)
    }

    fun updateConditions(conditions: String?) {
        // Telemetry is recorded on every call, even when the value is unchanged.
        OrderEntryTelemetryManager.INSTANCE.setConditionListJsonString(conditions)

        when {
            // Only a different value is stored, reported through onValueChanged with the old and
            // new strings, rechecked and redrawn. Repeating the same value does nothing here.
            !BaseUtils.equals(conditions, getValue()) -> {
                val old = getValue()
                setValue(conditions)
                callback().onValueChanged(old, getValue())
                checkOrderConditionsVisibility(orderDataHolder?.lastOrderRules() ?: orderRules)
                populateConditions()
            }
        }
        // For new orders this runs on every call: the panel is expanded when the stored value
        // parses to a non-empty list and collapsed otherwise.
        orderDataHolder?.let {
            if (it.isNewOrder) {
                val value = getValue()?.parseFromJson(OrderConditionsMessage::class.java)
                val conditionsExpanded = value?.orderConditions?.conditionList?.isNotEmpty() ?: false
                conditionsExpanded(conditionsExpanded)
            }
        }
    }

    fun populateConditions() {
        // Prefers the holder's latest rules and falls back to the stored field.
        populateConditions(orderDataHolder?.lastOrderRules() ?: orderRules)
        applyRowLabelInvalidDecoration()
    }

    fun populateConditions(orderRules: OrderRulesResponse?) {

        // The rows are cleared first, so repeated repopulation from async callbacks never
        // duplicates them.
        listContainer.removeAllViews()
        val value = getValue()?.parseFromJson(OrderConditionsMessage::class.java)

        // Runs before the GONE check, so the buttons follow the value even while the row is
        // hidden.
        showHideControls(value)

        if (row.visibility == View.GONE) {
            return
        }

        if (value != null) {
            createListForOrderEntry(value, orderRules)
            return
        }
    }

    /**
     * Renders the action label, the extended-hours line and the grouped condition rows. It then
     * sends any queued order-rules lookups, whose answers trigger another pass.
     */
    fun createListForOrderEntry(value: OrderConditionsMessage, orderRules: OrderRulesResponse?) {

        conditionAction.setText(
            if (value.orderConditions.isCancelOrder) R.string.CANCEL_IF_WITH_DOTS else R.string.SUBMIT_IF_WITH_DOTS
        )

        val highlighted = if (value.orderConditions.allowOutsideTradingHours) R.string.YES else R.string.NO
        val highlightedStr = L.getString(highlighted)
        val text = String.format(L.getString(R.string.CHECK_CONDITIONS_DURING_EXTENDED_HOURS_WITH_PARAM), highlightedStr)
        // These spans assume the Yes/No parameter sits at the end of the formatted text. For
        // example, with a text length of 40 and "Yes" (length 3), the range 0..37 gets the
        // tertiary colour and 37..40 gets the primary colour. Together the two spans cover the
        // whole text.
        val spannableString = allowExtendedHours.let {
            SpannableStringBuilder(text).apply {
                val start = text.length - highlightedStr.length
                setSpan(
                    ForegroundColorSpan(BaseUIUtil.getColorFromTheme(listContainer.context, R.attr.fg_tertiary)),
                    0,
                    start,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                setSpan(
                    ForegroundColorSpan(BaseUIUtil.getColorFromTheme(listContainer.context, R.attr.fg_primary)),
                    start,
                    text.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        allowExtendedHours.text = spannableString

        val inflater = LayoutInflater.from(listContainer.context)
        // rowNumber and conditionsContainer are captured by the local function below and shared
        // across all of its calls in this pass.
        var rowNumber = 1
        var conditionsContainer: ViewGroup? = null

        val list: AvailableConditionList? = orderRules?.jsonPayload()?.parseFromJson(AvailableConditionList::class.java)
        val standAloneRows = mutableListOf<OrderCondition>()

        // With orInGroup true, the row joins the current container. Otherwise, a null or "or"
        // operator opens a new container and restarts numbering, with a separator before every
        // container except the first. "and" and any other operator stay in the current container.
        fun addConditionToListContainer(condition: OrderCondition, orInGroup: Boolean) {

            if (!orInGroup) {
                if (condition.logicalOperator == null || S.equalsIgnoreCase("or", condition.logicalOperator)) {
                    // another condition group
                    if (conditionsContainer != null) {
                        val separator = inflater.inflate(R.layout.order_entry_condition_section_header, null)
                        listContainer.addView(separator)
                    }

                    conditionsContainer = inflater.inflate(R.layout.order_entry_condition_container, null) as ViewGroup
                    listContainer.addView(conditionsContainer)
                    rowNumber = 1
                }
            }

            // A null description, meaning no descriptor exists, adds no row and does not advance
            // the numbering.
            buildDescription(condition, list)?.let {
                val row = inflater.inflate(R.layout.order_entry_condition_row, null)
                val rowNumberView = row.findViewById<TextView>(R.id.tvRowNumber)
                // The row is numbered after its container has been chosen, so each group counts
                // from 1.
                rowNumberView.text = rowNumber++.toString() + ". "

                // set condition logical operator
                val tvContent = StringBuilder()
                // rowNumber has already been incremented, so 2 marks the first row of a group,
                // which gets no prefix. Later rows are prefixed AND when their operator is "and",
                // and OR for anything else.
                if (rowNumber != 2) {
                    val logicalOperator = if (S.equalsIgnoreCase("and", condition.logicalOperator))
                        R.string.AND
                    else
                        R.string.OR
                    val operatorHighlighted = L.getString(logicalOperator)
                    tvContent.append(operatorHighlighted).append(" ")
                }

                tvContent.append(it)
                val tvDescription = row.findViewById<TextView>(R.id.tvConditionDescription)
                // Conditions changed in this session are shown in italics over the whole text,
                // including the prefix.
                if (changed()) {
                    tvDescription.setText(
                        SpannableStringBuilder(tvContent).apply {
                            setSpan(StyleSpan(Typeface.ITALIC), 0, tvContent.length, 0)
                        }
                    )
                } else {
                    tvDescription.text = tvContent
                }
                conditionsContainer?.addView(row)
            }
        }

        // Example: for [A(null), B(or), C(and), D(or)], A is set aside because B is not "and". B
        // opens group 1 as "1. B", and C joins it as "2. AND C". D is last, so it is set aside.
        for ((index, condition) in value.orderConditions.conditionList.withIndex()) {
            //current is "AND" logical operator: add to the current group
            if ("and".equals(condition.logicalOperator, ignoreCase = true)) {
                addConditionToListContainer(condition, false)
                continue
            }

            // current is "OR" logical operator
            if (condition.logicalOperator == null || "or".equals(condition.logicalOperator, ignoreCase = true)) {
                //next element exists
                if (value.orderConditions.conditionList.size >= index + 2) {
                    val nextCondition = value.orderConditions.conditionList[index + 1]

                    //next condition is AND group
                    if ("and".equals(nextCondition.logicalOperator, ignoreCase = true)) {
                        addConditionToListContainer(condition, false)
                        continue
                    } else {
                        //next condition is not AND
                        standAloneRows.add(condition)
                        continue
                    }
                } else {
                    //last condition
                    standAloneRows.add(condition)
                    continue
                }
            } else {
                //unknown logical operator, keep the condition listed
                standAloneRows.add(condition)
                continue
            }
        }

        // leftover OR group
        for ((index, condition) in standAloneRows.withIndex()) {
            addConditionToListContainer(condition, index != 0)
        }

        // Each entry is marked ongoing before its request is sent, so later passes do not send it
        // again. Both callbacks post their state change and the refresh check to the UI thread.
        for (entry in conIdExToOrderRulesRequestStateMap.entries) {
            if (entry.value is OrderRulesQueuedRequest) {
                conIdExToOrderRulesRequestStateMap[entry.key] = OrderRulesOngoingRequest()
                Control.instance().requestRules(entry.key, 'B', null, object : IOrderRulesProcessor {
                    override fun onOrderRules(orderRulesResponse: OrderRulesResponse) {
                        BaseTwsPlatform.invokeInUIThread {
                            conIdExToOrderRulesRequestStateMap[entry.key] = OrderRulesFinishedRequest(orderRulesResponse)
                            tryRefreshWithFinishedOrderRulesForConditions()
                        }
                    }

                    override fun fail(errorMessage: String?) {
                        BaseTwsPlatform.invokeInUIThread {
                            conIdExToOrderRulesRequestStateMap[entry.key] = OrderRulesFailedRequest()
                            tryRefreshWithFinishedOrderRulesForConditions()
                            logger.err("Failed to get OrderRules for conidEx: ${entry.key}, error: $errorMessage")
                        }
                    }
                })
            }
        }
    }

    /**
     * Cancel shows only for new orders that have conditions, and add only for new orders without
     * them.
     */
    fun showHideControls(value: OrderConditionsMessage?) {
        val conditionList = value?.orderConditions?.conditionList
        val hasExistingConditions = !S.isNull(conditionList)
        val isNewOrder = orderDataHolder?.isNewOrder ?: false
        BaseUIUtil.visibleOrGone(cancelButton, hasExistingConditions && isNewOrder)
        BaseUIUtil.visibleOrGone(addButton, !hasExistingConditions && isNewOrder)

        val orderType = orderDataHolder?.orderType()

        // Edit also requires a holder that reports the order as not done, together with an order
        // type that allows conditions. With a null holder, the button stays hidden.
        BaseUIUtil.visibleOrGone(editButton, hasExistingConditions && orderDataHolder?.orderIsDone() == false && orderType?.allowConditions() == true)
        BaseUIUtil.visibleOrGone(detailsListContainer, hasExistingConditions)
        if (hasExistingConditions) {
            conditionsExpanded(true)
        }
    }

    /**
     * A holder that reports the order as not editable makes any value valid. A non-empty condition
     * list needs an order type that allows conditions, plus the cancel or submit permission that
     * matches isCancelOrder.
     */
    override fun isValidValue(value: String?): Boolean {
        if (orderDataHolder != null && !orderDataHolder.isEditable) {
            return true
        }
        val orderType = orderDataHolder?.orderType()
        when {
            value != null -> {
                // A value that does not parse, or a null value, falls through to the base
                // validation.
                value.parseFromJson(OrderConditionsMessage::class.java)?.let {
                    //no conditions: default validation
                    if (it.orderConditions.conditionList.isEmpty()) {
                        return super.isValidValue(value)
                    }

                    //check permissions
                    return if (orderType != null && orderType.allowConditions()) {
                        if (it.orderConditions.isCancelOrder) {
                            orderType.allowConditionsCancel()
                        } else {
                            orderType.allowConditionsSubmit()
                        }
                    } else {
                        false
                    }
                }
            }
        }
        return super.isValidValue(value)
    }

    override fun errorIfInvalid(): String? {
        // The message is built only for an invalid value that parses to a non-empty list; any
        // other invalid value gives null.
        if (!isValidValue(getValue())) {
            val processedValue: OrderConditionsMessage? = getValue()?.parseFromJson(OrderConditionsMessage::class.java)
            if (processedValue != null && processedValue.orderConditions.conditionList.isNotEmpty()) {
                val errorMsgFormat = L.getString(R.string.CONDITIONS_ONLY_SUPPORTED_UPDATE_YOU_ORDER_TYPE_V2)
                val submit = L.getString(if (processedValue.orderConditions.isCancelOrder) R.string.CANCEL_IF_WITH_DOTS else R.string.SUBMIT_IF_WITH_DOTS)
                return String.format(
                        errorMsgFormat,
                        submit,
                        getSupportedOrderTypeDisplayNames(processedValue.orderConditions.isCancelOrder).joinWithCommasPlusAnd())
            }
        }
        return null
    }

    /**
     * Lists the display names of the rule's order types that allow conditions with the requested
     * action, skipping types without a display name. The algo label is appended when the rules are
     * algo-eligible. Without holder rules, the list is empty.
     */
    fun getSupportedOrderTypeDisplayNames(isCancelOrder: Boolean): List<String> {
        val orderRulesResponse = orderDataHolder?.lastOrderRules()
        return when {
            orderRulesResponse != null -> {
                val orderRules = orderRulesResponse.getOrderTypes(true)
                val supportedActiveOrderTypes = mutableListOf<OrderType>()
                for (orderType in orderRules) {
                    if (orderType.allowConditions() && (isCancelOrder && orderType.allowConditionsCancel() || !isCancelOrder && orderType.allowConditionsSubmit())) {
                        supportedActiveOrderTypes.add(orderType)
                    }
                }
                val mappedOrderTypes = mutableListOf<String>()
                for (orderType in supportedActiveOrderTypes) {
                    val displayName: String? = orderType.token().displayName()
                    displayName?.let { mappedOrderTypes.add(it) }
                }
                if (orderRulesResponse.algoEligible()) {
                    val eligibleAlgoDisplayName = L.getString(if (isCancelOrder) R.string.IBALGO_LIMIT else R.string.IBALGO)
                    mappedOrderTypes.add(eligibleAlgoDisplayName)
                }
                mappedOrderTypes
            }
            else -> {
                emptyList()
            }
        }
    }

    /**
     * Returns the long symbol and ends any subscription once the record has one. While it does
     * not, the record is subscribed and tracked, and null is returned so that callers show an
     * empty title.
     */
    fun getOrRequestLongSymbolForRecord(conidEx: String?): String? {
        if (conidEx == null) {
            return null
        }
        Control.instance().getRecord(conidEx).let { record ->
            val longSymbolFromRecord = SharedUtils.getLongSymbolFromRecord(record)

            return when {
                longSymbolFromRecord.isNotEmpty() -> {
                    record.unsubscribe(recordListener)
                    records.remove(record)
                    longSymbolFromRecord
                }
                else -> {
                    record.subscribe(recordListener)
                    records.add(record)
                    null
                }
            }
        }
    }

    /**
     * Releases every record still waiting for a long symbol and forgets them.
     */
    fun unsubscribeIfneeded() {
        if (records.isNotEmpty()) {
            for (record in records) {
                record.unsubscribe(recordListener)
            }
            records.clear()
        }
    }

    /**
     * The callback is stored before the request is made, so repeated calls while the answer is
     * pending do not request again. A failure is only logged.
     */
    fun requestForBaseCurrencyIfNeeded() {
        if (availCurrencyListener == null) {
            availCurrencyListener = object : AvailableCurrenciesDataManager.AvailableCurrencyCallback() {
                override fun done(availableCurrencyList: Any?) {
                    BaseTwsPlatform.invokeInUIThread {
                        populateConditions()
                    }
                }

                override fun fail(errorMessage: String?) {
                    logger.err("AvailableCurrencyCallback failed: $errorMessage")
                }
            }
            AvailableCurrenciesDataManager.INSTANCE.getOrRequestAvailableCurrenciesForBaseCurrency(
                    availCurrencyListener as AvailableCurrenciesDataManager.AvailableCurrencyCallback)
        }
    }

    public fun destroy() {
        unsubscribeIfneeded()
    }

    /**
     * The value is cleared first, notifying listeners if it was set, and then the record
     * subscriptions are released.
     */
    fun removeConditions() {
        updateConditions(null)
        unsubscribeIfneeded()
    }

    /**
     * A new order type can change whether conditions are allowed, so visibility and the rows are
     * recomputed.
     */
    public fun onOrderTypeChanged() {
        checkVisibility()
    }

    override fun verifyOnTransmit(): Boolean {
        return true
    }
}
