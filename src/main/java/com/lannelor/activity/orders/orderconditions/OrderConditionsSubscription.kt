/*
 * Keeps the editable state of an order's condition list and turns it into two things: the view
 * state a screen collects and the message the order carries. Construction starts an asynchronous
 * load, and onReadyToDisplay stores its result and calls initScreen. initScreen maps condition
 * types to market-data managers, parses the incoming conditions into groups and publishes the
 * first item list. Each group is an ordered list of references alternating a condition cell and an
 * "and" item, plus a separate "or" item; cells in a group are joined by "and", groups by "or", and
 * getResult flattens them back in that order. Adapter callbacks look items up by reference id in
 * one shared map, change them and republish the list built by buildList, while one-shot events
 * stay on the view state until a matching method ending in Received clears them.
 */
package com.lannelor.activity.orders.orderconditions

import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import com.lannelor.shared.i18n.L
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import utils.NamedLogger
import utils.OrderConditionsInputCell
import utils.OrderConditionsSelector
import utils.parseFromJson

/**
 * Acts as the listener for three callers at once: the list adapter's user actions, the market-data
 * managers' change notices and the initial-parameter manager's ready notice. The adapter and
 * market-data handlers all work on the mutable fields below, and they depend on initScreen having
 * created the lateinit items and the manager map.
 */
class OrderConditionsSubscription(
    key: BaseSubscription.SubscriptionKey,
    private val params: OrderConditionsFragmentParams
) : StatefullSubscription(key),
    OrderConditionsAdapter.IOrderConditionsAdapterListener,
    IMarketDataManagerListener,
    OrderConditionsAsyncInitialParamsManager.OrderConditionsInitialParamsManagerListener {

    private val logger = NamedLogger(OrderConditionsSubscription::class.java.simpleName)
    /**
     * Number of condition cells across all groups. It rises once per parsed condition and per
     * selected available condition, and falls once per removed cell. The and/or handlers compare
     * it with 10, and it decides which tail items buildList shows.
     */
    private var currentConditionCount = 0
    /**
     * Shared lookup from reference id to ConditionItemRef for every cell, "and" item and group
     * "or" item the code creates. Handlers replace a ref's value in place, so the group list
     * holding the same ref object sees the change without being rebuilt.
     */
    private var conditionRefIdToRefMap = mutableMapOf<String, ConditionItemRef>()

    /**
     * Construction fails with a RuntimeException when the arguments yield no available-condition
     * list. Its entries feed the type filter in parseListFromArgs through the map below, and every
     * picker built by createAvailableConditionList.
     */
    private val availableConditionListFromArgs = params.availableConditionListJson
        .parseFromJson(AvailableConditionList::class.java)
        ?: throw RuntimeException("AvailableConditionList must be provided")

    /**
     * Snapshot of getResult taken in initScreen right after parsing; wasModifiedSinceStart
     * compares against it, and reading it before initScreen throws because it is lateinit.
     */
    private lateinit var orderConditionsMessageBeforeModification: OrderConditionsMessage

    // Available condition data by condition key
    private val availableConditionIdToDataMap =
        availableConditionListFromArgs.availableConditions.associateBy { it.conditionKey }
            .toMutableMap()

    /**
     * Groups in display order; getResult reads them in this order, so the first group's first cell
     * becomes the condition without a logical operator.
     */
    private val orderConditionGroupList = mutableListOf<OrderConditionGroup>()

    /**
     * Placeholders handed to the list for cells that are not ready yet, keyed by the cell's
     * reference id. Reusing the stored placeholder keeps its random id stable across rebuilds, and
     * hasPlaceHolder reports whether any cell is still waiting.
     */
    private val cellRefIdToPlaceHolderMap = mutableMapOf<String, PlaceholderItem>()

    /**
     * The picker below all groups is shown while this is non-null: at start with no conditions,
     * after an "or" click, and after the last group is removed.
     */
    private var outsideOfGroupAvailableConditionItems: List<AvailableConditionItem>? = null

    /**
     * Created in initScreen, as are the other lateinit items below; buildList and getResult read
     * them, so neither may run before initScreen.
     */
    private lateinit var orderConditionsHeaderItem: ConditionHeaderItem
    private var condCancelNotAllowedInfoBannerItem: InfoBannerItem? = null
    private var allowExtHoursInfoBannerItem: InfoBannerItem? = null
    private lateinit var allowExtHoursItem: AllowExtHoursItem
    private lateinit var gfisItem: GFISItem
    private lateinit var modificationDisclaimerItem: ModificationDisclaimerItem

    /**
     * Result of the asynchronous load, set in onReadyToDisplay before initScreen runs. Its
     * exchange time zone string is used to convert condition params and to check dates and times
     * against now.
     */
    private lateinit var asyncInitialParams: OrderConditionsAsyncInitialParams

    /**
     * Remembers an onSubscribe that arrived before the screen was ready, so initScreen can
     * subscribe the managers once they exist.
     */
    private var isSubscribed = false

    /**
     * One instance is shared by the LAST_PRICE, VOLUME and SHORTABLE_SHARES manager lists and is
     * listened to by their record managers. OrderConditionGroup.items asks it whether a cell's
     * initial value is still loading.
     */
    private val marketDataInitialValueCellManager =
        MarketDataInitialValueCellManager(this@OrderConditionsSubscription)

    /**
     * Appears only in the LAST_PRICE list, where the record manager also forwards to it.
     */
    private val availablePriceTriggerMethodMarketDataManager =
        AvailablePriceTriggerMethodMarketDataManager(listener = this@OrderConditionsSubscription)

    /**
     * Loads the parameters for the contract id and reports back through onReadyToDisplay.
     */
    private val orderConditionsAsyncInitialParamsManager =
        OrderConditionsAsyncInitialParamsManager(params.contractConidEx, this@OrderConditionsSubscription)

    /**
     * Incoming condition details; falls back to OrderConditionsMessage.DEFAULT when no JSON is
     * given or it parses to null.
     */
    private val orderConditionsMessageFromArgs: OrderConditionDetails =
        (params.orderConditionsMessageJson?.parseFromJson(OrderConditionsMessage::class.java)
            ?: OrderConditionsMessage.DEFAULT).orderConditions

    /**
     * Starts with no items and the modify flag from the arguments; initScreen later copies in
     * hasConditions, itemsToDisplay and isScreenReadyToDisplay. Every handler republishes by
     * assigning a copy, which is what collectors of getFlow observe.
     */
    private var viewState: MutableStateFlow<OrderConditionsViewState> = MutableStateFlow(
        OrderConditionsViewState(
            params.contractConidEx,
            false,
            emptyList(),
            params.useListAnimations,
            params.isModifyMode,
            orderConditionsMessageFromArgs.conditionList.isEmpty(),
            false,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null
        )
    )

    /**
     * Built in initScreen. onSubscribe and onUnsubscribe touch it only once isScreenReadyToDisplay
     * is true, and initScreen sets that flag after building the map.
     */
    private lateinit var orderConditionTypeToMarketDataManagerMap: Map<OrderConditionType, List<IConditionCellMarketDataManager>>

    init {
        // All properties are declared above this block, so they already hold their values when
        // loading starts, even if onReadyToDisplay came back during construction.
        orderConditionsAsyncInitialParamsManager.loadInitialParams()
    }

    /**
     * Builds the screen state in a required order. The manager map comes first, because parsing
     * creates cells that notify their managers. Then come the header, banners and fixed items,
     * then the groups, the snapshot and the published state, and finally any subscription that was
     * requested too early. It reads asyncInitialParams, so it must run after onReadyToDisplay has
     * stored them.
     */
    fun initScreen() {

        // One logo manager instance is shared by every list except DAILY_PNL and MARGIN_CUSHION.
        val logoConditionCellMarketDataManager = LogoConditionCellMarketDataManager(this)

        // Types without a key here, such as DATE_TIME, get no managers, and the lookups elsewhere
        // use ?. so they simply notify nothing. A manager present in several lists receives
        // subscribeIfNeeded and unsubscribe once per list it is in.
        orderConditionTypeToMarketDataManagerMap = mapOf(
            OrderConditionType.DAILY_PNL to listOf(
                DailyPnlConditionCellMarketDataManager(
                    this,
                    params.selectedAccountOrAllocId
                )
            ),
            OrderConditionType.MARGIN_CUSHION to listOf(
                MarginCushionConditionCellMarketDataManager(
                    this,
                    params.selectedAccountOrAllocId
                )
            ),
            OrderConditionType.LAST_PRICE to listOf(
                marketDataInitialValueCellManager,
                availablePriceTriggerMethodMarketDataManager,
                RecordConditionCellMarketDataManger(
                    this,
                    flagsHolder = RecordConditionCellMarketDataManger.PRICE_CELL_FLAGS,
                    recordConditionCellMarketDataMangerListenerList = listOf(
                        marketDataInitialValueCellManager,
                        availablePriceTriggerMethodMarketDataManager
                    )
                ),
                logoConditionCellMarketDataManager,
                OrderRulesMarketDataManager(this)
            ),
            OrderConditionType.VOLUME to listOf(
                marketDataInitialValueCellManager,
                RecordConditionCellMarketDataManger(
                    this,
                    flagsHolder = RecordConditionCellMarketDataManger.VOLUME_CELL_FLAGS,
                    recordConditionCellMarketDataMangerListenerList = listOf(marketDataInitialValueCellManager)
                ),
                logoConditionCellMarketDataManager
            ),
            OrderConditionType.CHANGE_PERCENT to listOf(
                RecordConditionCellMarketDataManger(
                    this,
                    RecordConditionCellMarketDataManger.CHANGE_PERCENT_CELL_FLAGS
                ),
                logoConditionCellMarketDataManager
            ),
            OrderConditionType.FEE_RATE to listOf(
                RecordConditionCellMarketDataManger(
                    this,
                    RecordConditionCellMarketDataManger.FEE_RATE_CELL_FLAGS
                ),
                logoConditionCellMarketDataManager
            ),
            OrderConditionType.SHORTABLE_SHARES to listOf(
                marketDataInitialValueCellManager,
                RecordConditionCellMarketDataManger(
                    this,
                    RecordConditionCellMarketDataManger.SHORTABLE_SHARES_CELL_FLAGS,
                    recordConditionCellMarketDataMangerListenerList = listOf(marketDataInitialValueCellManager)
                ),
                logoConditionCellMarketDataManager
            ),
            OrderConditionType.INSTRUMENTS_TRADED to listOf(
                RecordConditionCellMarketDataManger(
                    this,
                    RecordConditionCellMarketDataManger.INSTRUMENT_TRADED_FLAGS
                ),
                logoConditionCellMarketDataManager
            )
        )

        val initialIsCancelOrderEnabledCheck: Boolean

        // In modify mode the stored cancel flag is kept even when cancellation is not allowed. For
        // a new order both must hold, so isCancelOrder true with isConditionalCancellationAllowed
        // false gives false.
        if (params.isModifyMode) {
            initialIsCancelOrderEnabledCheck = orderConditionsMessageFromArgs.isCancelOrder
        } else {
            initialIsCancelOrderEnabledCheck =
                orderConditionsMessageFromArgs.isCancelOrder
                        && params.isConditionalCancellationAllowed
        }

        orderConditionsHeaderItem = ConditionHeaderItem(
            id = "header",
            isCancelOrder = initialIsCancelOrderEnabledCheck,
            allowConditionalCancellation = params.isConditionalCancellationAllowed,
            isModifyMode = viewState.value.isModifyMode
        )

        // The banner lists the order type names joined by ", ", so two names give "A, B";
        // buildList shows it only outside modify mode.
        if (!params.isConditionalCancellationAllowed) {
            val msg = L.getString(
                R.string.CONDITIONAL_CANCELLATION_INFO_BANNER_DESC_V3,
                params.cancelIfSupportedOrderTypeDisplayNames.joinToString(", ")
            )

            condCancelNotAllowedInfoBannerItem = InfoBannerItem(
                id = "cond_cancel_not_allowed_info_banner",
                text = msg
            )
        }

        modificationDisclaimerItem = ModificationDisclaimerItem("modification_disclaimer")

        // The toggle starts at the incoming allowOutsideTradingHours value, while its isAllowed
        // flag equals the modify-mode flag.
        allowExtHoursItem = AllowExtHoursItem(
            "allow_ext_hours",
            orderConditionsMessageFromArgs.allowOutsideTradingHours,
            isAllowed = viewState.value.isModifyMode
        )

        // Created only for a new order whose time in force does not allow outside hours. buildList
        // shows it only while the toggle is checked and at least one condition exists.
        if (!params.isOutsideTradingHoursAllowed && !viewState.value.isModifyMode) {
            val msg = L.getString(
                R.string.ORDER_CONDITIONS_EXT_HOURS_DISCLAIMER_INFO,
                params.timeInForceTokenDisplayName
            )

            allowExtHoursInfoBannerItem = InfoBannerItem(
                id = "allow_ext_hours_info_banner",
                text = msg
            )
        }

        gfisItem = GFISItem(id = "gfis")

        // With no incoming conditions the picker appears outside any group so the first condition
        // can be chosen; otherwise it stays hidden until an "or" click or a removal asks for it.
        outsideOfGroupAvailableConditionItems =
            if (orderConditionsMessageFromArgs.conditionList.isEmpty()) {
                createAvailableConditionList(null)
            } else {
                null
            }

        parseListFromArgs(orderConditionsMessageFromArgs.conditionList)

        // Taken after parsing, so the snapshot already lacks dropped types and carries recomputed
        // operators; only later changes make wasModifiedSinceStart true.
        orderConditionsMessageBeforeModification = getResult()

        // Publishing isScreenReadyToDisplay here is what lets the onSubscribe call below reach the
        // managers.
        viewState.value = viewState.value.copy(
            hasConditions = orderConditionGroupList.isNotEmpty(),
            itemsToDisplay = buildList(),
            isScreenReadyToDisplay = true
        )

        // An earlier onSubscribe skipped the managers because the screen was not ready, so it is
        // replayed now.
        if (isSubscribed) {
            onSubscribe()
        }
    }

    /**
     * Appends groups for the incoming conditions without clearing the existing list. Cells are
     * created through the same helpers the user actions use, so each cell is registered in the ref
     * map and with its managers. It needs asyncInitialParams and the manager map, which initScreen
     * sets up first.
     */
    fun parseListFromArgs(orderConditionsList: List<OrderCondition>) {
        val orderConditionsListMutable = orderConditionsList.toMutableList()

        // Keep only conditions of available types; an "or" of a dropped condition is passed on to the next one
        val validOrderConditionsListMutable = mutableListOf<OrderCondition>()
        // Replacing the next element with set keeps the size unchanged, so the indexed walk goes
        // on and later sees the copied operator. Example: [A, X(or), B(and)] with X unavailable
        // keeps [A, B(or)], which gives two groups. A dropped "and", or a dropped last condition,
        // passes nothing on.
        orderConditionsListMutable.forEachIndexed { index, orderCondition ->
            if (availableConditionIdToDataMap.containsKey(orderCondition.conditionType)) {
                validOrderConditionsListMutable.add(orderCondition)
            } else if (orderCondition.logicalOperator == "or" && orderConditionsListMutable.size > index + 1) {
                orderConditionsListMutable[(index + 1)] = orderConditionsListMutable[(index + 1)].copy(
                    logicalOperator = "or"
                )
            }
        }

        // With no available condition left, no group is built and the count stays 0.
        if (validOrderConditionsListMutable.isEmpty()){
            return
        }

        // Init first group with first condition
        var currentGroup = createSingleItemGroupWithDefaultState(
            OrderConditionType.getByKey(validOrderConditionsListMutable[0].conditionType),
            validOrderConditionsListMutable[0].param
        )
        orderConditionGroupList.add(currentGroup)
        // The count rises for every kept condition, the first one included.
        validOrderConditionsListMutable.forEachIndexed { index, orderCondition ->
            currentConditionCount++

            if (index != 0) { // First condition cell was already added above
                // "and" appends a cell to the current group and marks the previous and item as clicked
                if (orderCondition.logicalOperator.equals("and", true)) {
                    (currentGroup.list[currentGroup.list.size - 1].value as AndOrItem).let {
                        // A group's list alternates cell and "and" item, so its last element is
                        // the trailing "and" item. Marking it clicked shows the join before the
                        // new cell and its own unclicked "and" item are appended. Operators here
                        // are matched ignoring case.
                        currentGroup.list[currentGroup.list.size - 1].value = it.copy(isClicked = true)
                        currentGroup.list.addAll(
                            createCellPlusAndItemWithDefaultState(
                                currentGroup.id,
                                OrderConditionType.getByKey(orderCondition.conditionType),
                                orderCondition.param
                            )
                        )
                    }
                }

                // "or" marks the current group's or item as clicked and starts a new group
                if (orderCondition.logicalOperator.equals("or", true)) {
                    // The previous group's "or" item is marked clicked before the new group
                    // replaces currentGroup, so the join shows between the two groups.
                    currentGroup.orItemRef?.let {
                        (it.value as AndOrItem).let { andOrItem ->
                            it.value = andOrItem.copy(isClicked = true)
                        }
                    }

                    currentGroup = createSingleItemGroupWithDefaultState(
                        OrderConditionType.getByKey(orderCondition.conditionType),
                        orderCondition.param
                    )
                    orderConditionGroupList.add(currentGroup)
                }
            }
        }

        // After parsing only the last group's "or" item is unclicked, so only that group loses its
        // "or" item and no new group can be started. Example: [c1, and(clicked), c2,
        // and(unclicked)] becomes [c1, and(clicked), c2].
        if (viewState.value.isModifyMode) {
            orderConditionGroupList.forEach {
                if ((it.orItemRef?.value as AndOrItem).isClicked.not()) {
                    it.orItemRef = null
                }

                // In modify mode every cell is kept and an "and" item that was not clicked is
                // dropped, so no new cell can be added to a group.
                it.list.retainAll { condRef ->
                    when (val value = condRef.value) {
                        is ConditionCellItem -> true
                        is AndOrItem -> value.isClicked
                        else -> true
                    }
                }
            }
        }
    }

    fun getCurrentViewState(): OrderConditionsViewState = viewState.value

    /**
     * The body calls the standard library buildList builder, not this method, because this member
     * takes no lambda. Items come in a fixed order: header, optional cancellation banner, each
     * group's items, the outside picker, then the tail chosen by the condition count.
     */
    fun buildList(): List<Any> = buildList {
        add(orderConditionsHeaderItem)

        if (!viewState.value.isModifyMode) {
            condCancelNotAllowedInfoBannerItem?.let { add(it) }
        }

        orderConditionGroupList.forEach {
            addAll(it.items)
        }

        outsideOfGroupAvailableConditionItems?.let { addAll(it) }

        // With at least one condition the tail is the outside-hours toggle, its banner when
        // checked and present, and the GFIS item; with none it is only the modification
        // disclaimer.
        if (currentConditionCount > 0) {
            add(allowExtHoursItem)
            allowExtHoursItem.let {
                if (it.isChecked) {
                    allowExtHoursInfoBannerItem?.let { add(it) }
                }
            }
        }

        if (currentConditionCount == 0) {
            add(modificationDisclaimerItem)
        }

        if (currentConditionCount > 0) {
            add(gfisItem)
        }
    }

    /**
     * Opens the picker inside the clicked item's group so that the next selected condition is
     * appended there with "and". A stale ref id is logged and ignored, and a group id that no
     * longer exists ends the call silently.
     */
    override fun onAndItemClicked(itemRefId: String) {
        val condRef = conditionRefIdToRefMap[itemRefId]
        val clickedItem = condRef?.value as? AndOrItem
        if (clickedItem == null) {
            logger.err("Could not find condition cell ref in onAndItemClicked.")
            return
        }

        // Maximum number of conditions reached
        if (currentConditionCount == 10) {
            viewState.value =
                viewState.value.copy(attemptToAddConditionOverMaxLimitEvent = AttemptToAddConditionOverMaxLimitEvent())
            return
        }

        val group =
            orderConditionGroupList.firstOrNull { it.id == clickedItem.groupId } ?: return

        // The clicked item is found by its item id, not its ref id, and marked clicked in place.
        val clickedIndex = group.list.indexOfLast { it.value.id == clickedItem.id }
        group.list[clickedIndex].value = clickedItem.copy(isClicked = true)

        // Any picker still open in another group is closed first, which keeps at most one picker
        // open inside groups.
        findAndClearAvailableConditionListInsideGroups()

        // Fresh picker items carry this group's id, which routes a selection to the group branch
        // of onAvailableConditionSelected.
        group.availableConditionList =
            createAvailableConditionList(targetGroupId = group.id)

        // A pending "or" request is dropped: the outside picker closes and the last group's "or"
        // item is unclicked, because no new group will follow.
        if (outsideOfGroupAvailableConditionItems != null) {
            outsideOfGroupAvailableConditionItems = null
            orderConditionGroupList.last().orItemRef?.let {
                (it.value as AndOrItem).let { andOrItem ->
                    it.value = andOrItem.copy(isClicked = false)
                }
            }
        }

        viewState.value = viewState.value.copy(
            itemsToDisplay = buildList()
        )
    }

    /**
     * The first selector option means the order is not cancelled; getResult reads the header's
     * flag.
     */
    override fun onSubmitIfCancelIfSelectionChanged(newParams: OrderConditionsSelector.OrderConditionsSelectorParams) {
        orderConditionsHeaderItem = orderConditionsHeaderItem.copy(isCancelOrder = !newParams.isFirstSelected)

        viewState.value = viewState.value.copy(itemsToDisplay = buildList())
    }

    /**
     * The flag is flipped on the existing item, which getResult reads directly.
     */
    override fun onAllowExtHoursToggled() {
        allowExtHoursItem.isChecked = !allowExtHoursItem.isChecked

        viewState.value = viewState.value.copy(itemsToDisplay = buildList())
    }

    /**
     * Adds the chosen condition either to the group its picker belongs to, or as a new group at
     * the end. A type that needs a tool search but has no result yet gets only a contract-search
     * event, and the condition is added only by a call that brings a holder. The event carries the
     * picker item's id, which getAvailableConditionItemById can resolve.
     */
    override fun onAvailableConditionSelected(
        availableCondition: AvailableConditionItem,
        toolSearchResultHolder: OrderConditionsToolSearchResultHolder?
    ) {
        val toolSearchRequired = availableCondition.orderConditionType.toolSearchRequired()
        if (toolSearchRequired && toolSearchResultHolder == null) {
            // A pending search event is not overwritten, so a second tap before it is received
            // does nothing.
            if (viewState.value.showContractSearchEvent == null)
                viewState.value = viewState.value.copy(
                    showContractSearchEvent = ShowContractSearchEvent(
                        availableCondition.id,
                        availableCondition.orderConditionType.key,
                        availableConditionIdToDataMap[availableCondition.orderConditionType.key]?.secTypeRestrictionList
                    )
                )
        } else {
            if (availableCondition.groupId != null) {
                // Since condition was added, remove available condition list from the same group it was added to
                val group = orderConditionGroupList.firstOrNull { it.id == availableCondition.groupId } ?: return

                group.availableConditionList = null

                // The starting param comes from the type and the exchange time zone; the holder
                // then fills it, and its return value is not used.
                val initialConditionParam = availableCondition.orderConditionType
                    .getInitialUIOrderConditionParam(asyncInitialParams.exchangeTimeZoneString)
                toolSearchResultHolder?.fillUiOrderConditionParam(initialConditionParam)

                val cellRefId = UUID.randomUUID().toString()
                val cellItemId = UUID.randomUUID().toString()
                // Unlike createCellPlusAndItemWithDefaultState, this cell starts with empty input
                // text, and its managers are notified only after the refs are registered.
                val cellItem = ConditionCellItem(
                    id = cellItemId,
                    conditionItemRefId = cellRefId,
                    groupId = group.id,
                    isModifyMode = viewState.value.isModifyMode,
                    isError = false,
                    conditionType = availableCondition.orderConditionType,
                    inputCellValueString = "",
                    uiOrderConditionParam = initialConditionParam,
                    marketDataParam = OrderConditionMarketDataParam()
                )
                val andOrItemRefId = UUID.randomUUID().toString()
                val andOrItems = listOf(
                    ConditionItemRef(
                        cellRefId,
                        cellItem
                    ),
                    ConditionItemRef(
                        andOrItemRefId,
                        AndOrItem(
                            id = UUID.randomUUID().toString(),
                            conditionItemRefId = andOrItemRefId,
                            isAnd = true,
                            isClicked = false,
                            groupId = group.id,
                            isModifyMode = viewState.value.isModifyMode
                        )
                    )
                )

                // The pair goes after the group's trailing "and" item, which onAndItemClicked
                // marked clicked, and its own "and" item becomes the new unclicked tail.
                group.list.addAll(andOrItems)

                conditionRefIdToRefMap[cellRefId] = andOrItems[0]
                conditionRefIdToRefMap[andOrItemRefId] = andOrItems[1]

                orderConditionTypeToMarketDataManagerMap[availableCondition.orderConditionType]?.forEach {
                    it.onCellAdded(andOrItems[0])
                }
            } else {
                // This branch is taken for pickers with a null group id, which are shown after an
                // "or" click or when no groups exist; the previous group's "or" item was already
                // marked clicked.
                orderConditionGroupList.add(
                    createSingleItemGroupWithDefaultState(
                        conditionType = availableCondition.orderConditionType,
                        toolSearchResultHolder = toolSearchResultHolder
                    )
                )

                // If condition was added outside of the groups, remove available condition list from where it was generated from (list with null group id)
                outsideOfGroupAvailableConditionItems = null
            }

            // The count rises on both adding paths and never on the search-event path.
            currentConditionCount++
            viewState.value =
                viewState.value.copy(hasConditions = orderConditionGroupList.isNotEmpty(), itemsToDisplay = buildList())
        }
    }

    /**
     * Shows the picker outside all groups so that the next selection starts a new group joined by
     * "or". Ref lookups and the limit work as in onAndItemClicked.
     */
    override fun onOrItemClicked(itemRefId: String) {
        val condRef = conditionRefIdToRefMap[itemRefId]
        val clickedItem = condRef?.value as? AndOrItem

        if (clickedItem == null) {
            logger.err("Could not find condition cell ref in onOrItemClicked.")
            return
        }

        // Maximum number of conditions reached
        if (currentConditionCount == 10) {
            viewState.value =
                viewState.value.copy(attemptToAddConditionOverMaxLimitEvent = AttemptToAddConditionOverMaxLimitEvent())
            return
        }
        val group =
            orderConditionGroupList.firstOrNull { it.id == clickedItem.groupId } ?: return

        findAndClearAvailableConditionListInsideGroups()
        // The group's own "or" ref is updated rather than the looked-up ref; they are the same ref
        // when the click came from that group's "or" item.
        group.orItemRef?.value = clickedItem.copy(isClicked = true)

        // An OR condition starts a new group, so offer the conditions outside of all groups
        outsideOfGroupAvailableConditionItems =
            createAvailableConditionList(null)

        viewState.value = viewState.value.copy(itemsToDisplay = buildList())
    }

    /**
     * A call with removeCondition true only raises the discard dialog event, and a later call with
     * false does the removal. On both removal paths the cell's managers, ref entry and placeholder
     * are dropped at the end.
     */
    override fun onRemoveConditionCell(cellRefId: String, removeCondition: Boolean) {
        val removedItem =
            conditionRefIdToRefMap[cellRefId]?.value as? ConditionCellItem

        if (removedItem == null) {
            logger.err("Could not find condition cell ref in onRemoveConditionCell.")
            return
        }

        if (removeCondition) {
            viewState.value = viewState.value.copy(
                showDiscardConditionDialogEvent = ShowDiscardConditionDialogEvent(
                    removedItem
                )
            )
            return
        }

        // Remove from group
        val group =
            orderConditionGroupList.firstOrNull { it.id == removedItem.groupId } ?: return

        // Taken before the group is removed, since indexOf cannot find it afterwards.
        val isLastGroup =
            orderConditionGroupList.indexOf(group) == orderConditionGroupList.size - 1

        // A group holding a single cell is removed entirely
        if (group.list.size == 2) {
            // A list of size 2 is [cell, "and"]. Both the group's "or" ref and its "and" ref leave
            // the map here, and the cell's own ref goes at the end.
            orderConditionGroupList.remove(group)

            group.orItemRef?.let {
                conditionRefIdToRefMap.remove(it.id)
            }

            conditionRefIdToRefMap.remove(group.list[1].id)

            // Emptying all groups brings the outside picker back so a first condition can be
            // picked again.
            if (orderConditionGroupList.isEmpty()) {
                // Add available items that are outside of the group
                outsideOfGroupAvailableConditionItems =
                    createAvailableConditionList(null)
            } else {
                // The new last group has no follower, so its "or" item is unclicked and any
                // pending outside picker closes.
                if (isLastGroup) {
                    // Empty last group, remove "or" item
                    orderConditionGroupList.last().orItemRef?.let {
                        (it.value as AndOrItem).let { itemOr ->
                            it.value = itemOr.copy(isClicked = false)
                        }
                    }

                    outsideOfGroupAvailableConditionItems = null
                }
            }
        } else {
            // Removing at the same index twice takes the cell and then the "and" item that
            // followed it. Example: in [c0, a0, c1, a1], removing c1 at index 2 leaves [c0, a0].
            // Since 2 equals size 4 minus 2, a0 is unclicked below and the group's picker is
            // closed.
            val removedItemIndexInsideGroup =
                group.list.indexOfFirst { it.value.id == removedItem.id }
            val removedCascadedAndOr =
                removedItemIndexInsideGroup == group.list.size - 2

            group.list.removeAt(removedItemIndexInsideGroup)
            // The "and" item's ref leaves the map between the two removals, while its index is
            // still known.
            conditionRefIdToRefMap.remove(group.list[removedItemIndexInsideGroup].id)
            group.list.removeAt(removedItemIndexInsideGroup)

            // Last cell was removed, so we need to make it so that and item is showing again
            if (removedItemIndexInsideGroup > 0 && removedCascadedAndOr) {
                group.list[removedItemIndexInsideGroup - 1].let { cell ->
                    group.list[removedItemIndexInsideGroup - 1].value = (cell.value as AndOrItem).copy(
                        isClicked = false
                    )
                    group.availableConditionList = null
                }
            }
        }

        // The managers get the removed cell value, whereas onCellAdded received the ref.
        currentConditionCount--
        orderConditionTypeToMarketDataManagerMap[removedItem.conditionType]?.forEach {
            it.onCellRemoved(removedItem)
        }
        conditionRefIdToRefMap.remove(removedItem.conditionItemRefId)
        cellRefIdToPlaceHolderMap.remove(cellRefId)
        viewState.value = viewState.value.copy(hasConditions = orderConditionGroupList.isNotEmpty(), itemsToDisplay = buildList())
    }

    /**
     * The first selector option maps to "<=" and the second to ">=", and the type then rewrites
     * the cell for the new direction. Any other current operator always counts as a change.
     */
    override fun onOrderConditionsSelectorParamsChanged(
        cellRefId: String,
        newParams: OrderConditionsSelector.OrderConditionsSelectorParams
    ) {
        val cellRef = conditionRefIdToRefMap[cellRefId]

        if (cellRef == null) {
            logger.err("Could not find condition cell ref in onOrderConditionsSelectorParamsChanged.")
            return
        }

        // Inside with, copy and uiOrderConditionParam refer to the looked-up cell, and the ref's
        // value is replaced rather than changed in place.
        with(cellRef.value as ConditionCellItem) {
            // Nothing to do if the selection did not change
            if (uiOrderConditionParam.valueOp == "<=" && newParams.isFirstSelected
                || uiOrderConditionParam.valueOp == ">=" && !newParams.isFirstSelected
            ) {
                return
            }

            val newOp =  if (newParams.isFirstSelected) {
                "<="
            } else {
                ">="
            }

            cellRef.value = conditionType.changeConditionCellItemBasedOnNewSelectorValue(
                conditionCellItem = copy(
                    uiOrderConditionParam = uiOrderConditionParam.copy(
                        valueOp = newOp
                    )
                ),
                isLessOrEqual = newParams.isFirstSelected
            )

            viewState.value = viewState.value.copy(itemsToDisplay = buildList())
        }
    }

    /**
     * Unlike most handlers, this one changes the existing cell object in place. The type's
     * saveInputCellValue gets the text with the cell's current param, and then the error flag and
     * text are stored.
     */
    override fun onOrderConditionsInputCellParamsChanged(
        cellRefId: String,
        newParams: OrderConditionsInputCell.OrderConditionsInputCellParams
    ) {
        val condRef =
            conditionRefIdToRefMap[cellRefId]?.value as? ConditionCellItem

        condRef?.let {
            it.conditionType.saveInputCellValue(
                param = it.uiOrderConditionParam,
                newValueString = newParams.valueString
            )

            it.isError = newParams.isError
            it.inputCellValueString = newParams.valueString
            viewState.value = viewState.value.copy(itemsToDisplay = buildList())
        } ?: run {
            logger.err("Could not find condition cell ref in onOrderConditionsInputCellParamsChanged.")
        }
    }

    /**
     * The event is raised only when none is pending. It requires availablePriceTriggerMethodIds to
     * be set on the cell's market data param, since a null there throws from the !! operator.
     */
    override fun showPriceMethodSelectorBottomSheetForItem(cellRefId: String) {
        val condRef =
            conditionRefIdToRefMap[cellRefId]?.value as? ConditionCellItem

        condRef?.let {
            if (viewState.value.showPriceTriggerSelectorEvent == null)
                viewState.value = viewState.value.copy(
                    showPriceTriggerSelectorEvent = ShowPriceTriggerSelectorEvent(
                        cellRefId = cellRefId,
                        selectedPriceTriggerMethodId = it.uiOrderConditionParam.triggerMethodId,
                        availablePriceTriggerMethodIds = it.marketDataParam.availablePriceTriggerMethodIds!!
                    )
                )
        } ?: run {
            logger.err("Could not find condition cell ref in showPriceMethodSelectorBottomSheetForItem.")
        }
    }

    /**
     * Both picker events carry the exchange time zone, the same zone updateDateForItem and
     * updateTimeForItem use for their past check.
     */
    override fun showDatePickerForItem(cellRefId: String) {
        val condRef =
            conditionRefIdToRefMap[cellRefId]?.value as? ConditionCellItem

        condRef?.let {
            if (viewState.value.showDatePickerEvent == null)
                viewState.value = viewState.value.copy(
                    showDatePickerEvent = ShowDatePickerEvent(
                        cellRefId = cellRefId,
                        selectedDate = it.uiOrderConditionParam.date,
                        timezone = asyncInitialParams.exchangeTimeZoneString
                    )
                )
        } ?: run {
            logger.err("Could not find condition cell ref in showDatePickerForItem.")
        }
    }

    override fun showTimePickerForItem(cellRefId: String) {
        val condRef =
            conditionRefIdToRefMap[cellRefId]?.value as? ConditionCellItem

        condRef?.let {
            if (viewState.value.showTimePickerEvent == null)
                viewState.value = viewState.value.copy(
                    showTimePickerEvent = ShowTimePickerEvent(
                        cellRefId = cellRefId,
                        selectedTime = it.uiOrderConditionParam.time,
                        timezone = asyncInitialParams.exchangeTimeZoneString
                    )
                )
        } ?: run {
            logger.err("Could not find condition cell ref in showTimePickerForItem.")
        }
    }

    /**
     * These Received methods clear an event on the current state object without publishing a copy,
     * so collectors are not notified. The null field is what lets the guarded show-event handlers
     * raise their next event.
     */
    fun showPriceTriggerSelectorEventReceived() {
        viewState.value.showPriceTriggerSelectorEvent = null
    }

    fun showDatePickerEventReceived() {
        viewState.value.showDatePickerEvent = null
    }

    fun showTimePickerEventReceived() {
        viewState.value.showTimePickerEvent = null
    }

    fun showContractSearchEventReceived() {
        viewState.value.showContractSearchEvent = null
    }

    fun showDiscardConditionDialogEventReceived() {
        viewState.value.showDiscardConditionDialogEvent = null
    }

    /**
     * Raised by runConditionCellsValidCheck, as is the standalone event below; the past-date event
     * comes from the date and time updates.
     */
    fun showNotAllCellsFilledErrorEventReceived() {
        viewState.value.showNotAllCellsFilledErrorEvent = null
    }

    fun showStandaloneLteTimeConditionErrorEventReceived() {
        viewState.value.showStandaloneLteTimeConditionErrorEvent = null
    }

    fun showSelectedDateTimeOccurInThePastErrorEventReceived() {
        viewState.value.showSelectedDateTimeOccurInThePastErrorEvent = null
    }

    /**
     * Each click publishes a new event object.
     */
    override fun onNonEditTextClicked() {
        viewState.value = viewState.value.copy(closeSoftKeyboardEvent = CloseSoftKeyboardEvent())
    }

    fun closeSoftKeyboardEventReceived() {
        viewState.value.closeSoftKeyboardEvent = null
    }

    /**
     * asyncInitialParams must be stored before initScreen, which converts incoming params with its
     * exchange time zone.
     */
    override fun onReadyToDisplay(orderConditionsAsyncInitialParams: OrderConditionsAsyncInitialParams) {
        asyncInitialParams = orderConditionsAsyncInitialParams

        initScreen()
    }

    fun attemptToAddConditionOverMaxLimitEventReceived() {
        viewState.value.attemptToAddConditionOverMaxLimitEvent = null
    }

    /**
     * A missing ref returns silently; the ref must hold a condition cell, since the cast is
     * unchecked.
     */
    fun updatePriceMethodForItem(cellRefId: String, selectedPriceMethodId: String) {
        val currentCondRef = conditionRefIdToRefMap[cellRefId] ?: return
        val condRef = currentCondRef.value as ConditionCellItem

        currentCondRef.value =
            condRef.copy(uiOrderConditionParam = condRef.uiOrderConditionParam.copy(triggerMethodId = selectedPriceMethodId))

        viewState.value = viewState.value.copy(itemsToDisplay = buildList())
    }

    /**
     * Stores a new date on the cell unless the date and the existing time together lie before now
     * in the exchange zone. The return statements inside the inline let blocks leave the whole
     * method, so a rejected date leaves the cell and the list unchanged and only the error event
     * is published.
     */
    fun updateDateForItem(cellRefId: String, selectedDate: LocalDate) {
        conditionRefIdToRefMap[cellRefId]?.let { currentCondRef ->

            currentCondRef.value = (currentCondRef.value as? ConditionCellItem)?.let {
                if (it.uiOrderConditionParam.time != null) {
                    // Now in the system zone, moved to the same instant in the exchange zone.
                    // Example: if the exchange clock reads 10:00 and the cell's time is 09:30,
                    // today's date is rejected.
                    val selectedZonedDateTimeToCheck = ZonedDateTime.of(
                        LocalDateTime.now(), ZoneId.of(TimeZone.getDefault().id)
                    ).withZoneSameInstant(ZoneId.of(asyncInitialParams.exchangeTimeZoneString))

                    val zonedDateTime = ZonedDateTime.of(
                        LocalDateTime.of(selectedDate, it.uiOrderConditionParam.time),
                        ZoneId.of(asyncInitialParams.exchangeTimeZoneString)
                    )
                    if (zonedDateTime.isBefore(selectedZonedDateTimeToCheck)) {
                        viewState.value = viewState.value.copy(showSelectedDateTimeOccurInThePastErrorEvent = ShowSelectedDateTimeOccurInThePastErrorEvent())
                        return
                    }
                }
                val item = it.copy(uiOrderConditionParam = it.uiOrderConditionParam.copy(date = selectedDate))
                // The error flag is only cleared here, never raised; a null fill result counts as
                // filled because the result is compared with false.
                if (item.isError) {
                    item.isError = item.conditionType.isInputCellFilled(item.uiOrderConditionParam) == false
                }
                item
            } ?: run {
                return
            }

            viewState.value = viewState.value.copy(itemsToDisplay = buildList())
        }
    }

    /**
     * Mirrors updateDateForItem. The past check runs only when a date is already set, and it
     * combines that date with the new time in the exchange zone.
     */
    fun updateTimeForItem(cellRefId: String, selectedTime: LocalTime) {
        conditionRefIdToRefMap[cellRefId]?.let { currentCondRef ->

            currentCondRef.value = (currentCondRef.value as? ConditionCellItem)?.let {
                if (it.uiOrderConditionParam.date != null) {
                    val selectedZonedDateTimeToCheck = ZonedDateTime.of(
                        LocalDateTime.now(), ZoneId.of(TimeZone.getDefault().id)
                    ).withZoneSameInstant(ZoneId.of(asyncInitialParams.exchangeTimeZoneString))
                    val zonedDateTime = ZonedDateTime.of(
                        LocalDateTime.of(it.uiOrderConditionParam.date, selectedTime),
                        ZoneId.of(asyncInitialParams.exchangeTimeZoneString)
                    )
                    if (zonedDateTime.isBefore(selectedZonedDateTimeToCheck)) {
                        viewState.value = viewState.value.copy(showSelectedDateTimeOccurInThePastErrorEvent = ShowSelectedDateTimeOccurInThePastErrorEvent())
                        return
                    }
                }
                val item = it.copy(uiOrderConditionParam = it.uiOrderConditionParam.copy(time = selectedTime))
                if (item.isError) {
                    item.isError = item.conditionType.isInputCellFilled(item.uiOrderConditionParam) == false
                }
                item
            } ?: run {
                return
            }

            viewState.value = viewState.value.copy(itemsToDisplay = buildList())
        }
    }

    /**
     * Returns [cell ref, "and" ref] for appending to a group, with both refs registered in the
     * shared map and the cell announced to its type's managers. Incoming params are converted with
     * the exchange time zone; otherwise the type's default param is used. The input text is
     * derived from whichever param results.
     */
    fun createCellPlusAndItemWithDefaultState(
        groupId: String,
        conditionType: OrderConditionType,
        initialConditionParam: OrderConditionParam? = null,
        toolSearchResultHolder: OrderConditionsToolSearchResultHolder? = null
    ): MutableList<ConditionItemRef> {

        val convertedParam = initialConditionParam?.let { param ->
            UIOrderConditionParam.convertOrderConditionParamToUiConditionParam(
                param, asyncInitialParams.exchangeTimeZoneString
            )
        }

        val initialConditionParamToUse = convertedParam
            ?: conditionType.getInitialUIOrderConditionParam(asyncInitialParams.exchangeTimeZoneString)
        // The holder fills the param before the input text is computed from it.
        toolSearchResultHolder?.fillUiOrderConditionParam(initialConditionParamToUse)

        val cellRefId = UUID.randomUUID().toString()
        val cellItemId = UUID.randomUUID().toString()

        val cellItem = ConditionCellItem(
            id = cellItemId,
            conditionItemRefId = cellRefId,
            groupId = groupId,
            isModifyMode = viewState.value.isModifyMode,
            isError = false,
            conditionType = conditionType,
            inputCellValueString = conditionType.getInputCellValue(initialConditionParamToUse),
            uiOrderConditionParam = initialConditionParamToUse,
            marketDataParam = OrderConditionMarketDataParam()
        )

        val andOrItemRefId = UUID.randomUUID().toString()
        val andOrItemRef = ConditionItemRef(
            andOrItemRefId,
            AndOrItem(
                id = UUID.randomUUID().toString(),
                conditionItemRefId = andOrItemRefId,
                isAnd = true,
                isClicked = false,
                groupId = groupId,
                isModifyMode = viewState.value.isModifyMode
            )
        )

        val andOrItems = mutableListOf(
            ConditionItemRef(
                cellRefId,
                cellItem
            ), andOrItemRef
        )

        // Managers are notified before the refs enter the map.
        orderConditionTypeToMarketDataManagerMap[conditionType]?.forEach {
            it.onCellAdded(andOrItems[0])
        }

        conditionRefIdToRefMap[cellRefId] = andOrItems[0]
        conditionRefIdToRefMap[andOrItems[1].id] = andOrItems[1]
        return andOrItems
    }

    /**
     * Builds a group holding one cell and its "and" item, plus a separate ref whose item has isAnd
     * false and serves as the group's "or" item. Only that ref is registered here;
     * createCellPlusAndItemWithDefaultState registers the cell's refs.
     */
    fun createSingleItemGroupWithDefaultState(
        conditionType: OrderConditionType,
        initialConditionParam: OrderConditionParam? = null,
        toolSearchResultHolder: OrderConditionsToolSearchResultHolder? = null
    ): OrderConditionGroup {
        val groupId = UUID.randomUUID().toString()

        val andItemRefId = UUID.randomUUID().toString()
        val bottomEdgeRef = ConditionItemRef(
            andItemRefId,
            AndOrItem(
                id = UUID.randomUUID().toString(),
                conditionItemRefId = andItemRefId,
                isAnd = false,
                isClicked = false,
                groupId = groupId,
                isModifyMode = viewState.value.isModifyMode
            )
        )
        conditionRefIdToRefMap[andItemRefId] = bottomEdgeRef
        return OrderConditionGroup(
            id = groupId,
            topEdge = GroupVerticalEdgeItem(
                id = UUID.randomUUID().toString(),
                isTop = true
            ),
            list = createCellPlusAndItemWithDefaultState(
                groupId,
                conditionType,
                initialConditionParam,
                toolSearchResultHolder
            ),
            bottomEdge = GroupVerticalEdgeItem(
                id = UUID.randomUUID().toString(),
                isTop = false
            ),
            availableConditionList = null,
            orItemRef = bottomEdgeRef
        )
    }

    /**
     * An inner class, because items reads the outer class's initial-value manager and placeholder
     * map. list alternates cell and "and" refs, and after modify-mode pruning it can end with a
     * cell.
     */
    inner class OrderConditionGroup(
        val id: String,
        var topEdge: GroupVerticalEdgeItem,
        val list: MutableList<ConditionItemRef>,
        var bottomEdge: GroupVerticalEdgeItem,
        var availableConditionList: List<AvailableConditionItem>?,
        var orItemRef: ConditionItemRef?
    ) {

        /**
         * Rebuilt on every read, and reading it can add or remove placeholder entries in the outer
         * map. Order: top edge, cells or their placeholders with the "and" items, the group's
         * picker, the bottom edge, then the "or" item.
         */
        val items: List<Any>
            get() = buildList {
                add(topEdge)
                addAll(list.map {
                    if (it.value.isCellItem()) {
                        val cell = it.value as ConditionCellItem

                        var areInitialValuesLoadedForCellIfApplicable = true
                        // Only types that take an initial value from market data and whose input
                        // is not filled wait here; a null fill result counts as not filled because
                        // the result is compared with true.
                        if (cell.conditionType.supportsMarketDataInitialValue()
                            && cell.conditionType.isInputCellFilled(cell.uiOrderConditionParam) != true
                        ) {
                            // The ref id equals the cell's conditionItemRefId, since each cell is
                            // created with its ref's id. A missing state, or a state that is still
                            // loading, keeps the placeholder.
                            val marketDataLoadingState =
                                marketDataInitialValueCellManager.getStateForCellRef(it.id)

                            // Cell is shown only once its initial market data value has been loaded
                            areInitialValuesLoadedForCellIfApplicable =
                                marketDataLoadingState != null && marketDataLoadingState.isLoading.not()
                        }

                        // Boolean.and evaluates both sides, and the type's own readiness test must
                        // also pass.
                        if (cell.conditionType.isReadyToDisplay(cell).and(
                                areInitialValuesLoadedForCellIfApplicable
                            )
                        ) {
                            if (cellRefIdToPlaceHolderMap[cell.conditionItemRefId] != null) {
                                // Removing the entry once the cell is ready is what lets
                                // hasPlaceHolder turn false.
                                cellRefIdToPlaceHolderMap.remove(cell.conditionItemRefId)
                            }
                            cell
                        } else {
                            // The stored placeholder is reused so the list sees the same item id
                            // until the cell is ready.
                            cellRefIdToPlaceHolderMap[cell.conditionItemRefId].let { placeholderItem ->

                                if (placeholderItem == null) {
                                    PlaceholderItem(
                                        UUID.randomUUID().toString(),
                                        conditionItemRefId = cell.conditionItemRefId
                                    ).apply {
                                        cellRefIdToPlaceHolderMap[cell.conditionItemRefId] = this
                                    }
                                } else {
                                    placeholderItem
                                }
                            }
                        }
                    } else {
                        it.value
                    }
                })
                availableConditionList?.let { addAll(it) }
                add(bottomEdge)
                orItemRef?.let { add(it.value) }
            }
    }

    /**
     * Each manager in a list is asked to subscribe, so a manager in several lists is asked several
     * times. The flag is set even when the managers are skipped.
     */
    override fun onSubscribe() {
        // Wait until screen is ready to display before subscribing to managers
        if (viewState.value.isScreenReadyToDisplay) {
            orderConditionTypeToMarketDataManagerMap.values.forEach {
                it.forEach { marketDataManager ->
                    marketDataManager.subscribeIfNeeded()
                }
            }
        }

        isSubscribed = true
    }

    override fun onUnsubscribe() {
        // Managers are subscribed to when screen is ready to display, therefore we can unsubscribe from them only if screen is ready to display
        if (viewState.value.isScreenReadyToDisplay) {
            orderConditionTypeToMarketDataManagerMap.values.forEach {
                it.forEach { marketDataManager ->
                    marketDataManager.unsubscribe()
                }
            }
        }
        // Cleared regardless of readiness, so initScreen will not subscribe the managers later.
        isSubscribed = false
    }

    /**
     * Rebuilding lets items swap placeholders for cells whose market data has arrived.
     */
    override fun onMarketDataChanged() {
        viewState.value = viewState.value.copy(itemsToDisplay = buildList())
    }

    /**
     * Stops at the first group with an open picker, closing it and unclicking that group's
     * trailing "and" item. onAndItemClicked calls this before it opens a picker, so at most one is
     * open.
     */
    fun findAndClearAvailableConditionListInsideGroups() {
        // Check if there is any available condition list inside some group. If there is one, remove it.
        orderConditionGroupList.forEach {
            if (it.availableConditionList != null) {
                it.availableConditionList = null
                it.list[it.list.size - 1].let { ref ->
                    it.list[it.list.size - 1].value = (ref.value as AndOrItem).copy(isClicked = false)
                }
                return
            }
        }
    }

    /**
     * When the conditions cannot be submitted, it raises one error event and returns false; on
     * success it publishes nothing. The standalone check runs first, and when it fails, empty
     * cells are not marked.
     */
    fun runConditionCellsValidCheck(): Boolean {
        var hasEmptyCells = false

        // The guard matters because all on an empty group list is true. Example: a single group
        // [DATE_TIME "<=", and] passes every element, since "and" items count as true, so the
        // error fires; adding any other cell type makes the check pass.
        if (currentConditionCount != 0) {
            // A DATE_TIME condition with "<=" cannot be the only kind of condition
            val isLteTimeConditionStandalone = orderConditionGroupList
                .all { orderConditionGroup ->
                    orderConditionGroup.list.all {
                        if (it.value.isCellItem()) {
                            val condCellItem = it.value as ConditionCellItem

                            condCellItem.conditionType == OrderConditionType.DATE_TIME
                                && condCellItem.uiOrderConditionParam.valueOp == "<="
                        } else true
                    }
                }

            if (isLteTimeConditionStandalone) {
                viewState.value = viewState.value.copy(
                    showStandaloneLteTimeConditionErrorEvent = ShowStandaloneLteTimeConditionErrorEvent()
                )
                return false
            }
        }

        orderConditionGroupList.forEach { orderConditionGroup ->
            orderConditionGroup.list.forEach {
                if (it.value.isCellItem()) {
                    val cellItem = it.value as ConditionCellItem
                    // Empty cells are marked by replacing the ref's value; a null fill result is
                    // not treated as empty.
                    if (cellItem.conditionType.isInputCellFilled(cellItem.uiOrderConditionParam) == false) {
                        it.value =
                            cellItem.copy(
                                isError = true
                            )
                        hasEmptyCells = true
                    }
                }
            }
        }

        if (hasEmptyCells) {
            viewState.value = viewState.value.copy(
                itemsToDisplay = buildList(),
                showNotAllCellsFilledErrorEvent = ShowNotAllCellsFilledErrorEvent()
            )
        }

        return !hasEmptyCells
    }

    /**
     * Flattens the groups into one condition list and adds the header's cancel flag and the
     * toggle's outside-hours flag. Example: groups [A, and, B, and] and [C, and] give A with no
     * operator, B with "and" and C with "or".
     */
    fun getResult(): OrderConditionsMessage {
        val orderCondition = mutableListOf<OrderCondition>()

        val orderConditionGroupEnumeratedList = orderConditionGroupList.mapIndexed { groupIndex, it -> groupIndex to it }
        // Get order condition result list by unwinding and/or items
        orderConditionGroupEnumeratedList.forEach { groupPair ->
            val group = groupPair.second
            // Index 0 of a group's list is always a cell, so it takes "or", or no operator in the
            // first group; "and" items map to null and are filtered out.
            val conditionsFromGroups =
                group.list.mapIndexed() { listIndex, cellRef ->
                    if (cellRef.value.isCellItem()) {
                        val logicalOperator: String?

                        if (groupPair.first == 0 && listIndex == 0) {
                            logicalOperator = null
                        } else if (listIndex == 0) {
                            logicalOperator = "or"
                        } else {
                            logicalOperator = "and"
                        }

                        val conditionCell = cellRef.value as ConditionCellItem

                        // Each UI param is converted back and then passed through the type's
                        // cleanup before it enters the result.
                        val param = UIOrderConditionParam.convertUIOrderConditionParamToOrderConditionParam(
                            conditionCell.uiOrderConditionParam
                        )

                        OrderCondition(
                            conditionType = conditionCell.conditionType.key,
                            logicalOperator = logicalOperator,
                            param = conditionCell.conditionType.getCleanOrderConditionParamForResult(param)
                        )
                    } else {
                        null
                    }
                }.filterNotNull()

            orderCondition.addAll(conditionsFromGroups)
        }

        return OrderConditionsMessage(
            orderConditions = OrderConditionDetails(
                isCancelOrder = orderConditionsHeaderItem.isCancelOrder,
                allowOutsideTradingHours = allowExtHoursItem.isChecked,
                conditionList = orderCondition
            )
        )
    }

    fun wasModifiedSinceStart(): Boolean {
        // Uses equals on OrderConditionsMessage against the snapshot taken in initScreen.
        return orderConditionsMessageBeforeModification != getResult()
    }

    fun getConditionCellItemById(cellId: String): ConditionCellItem? {
        // Matches on item id, not ref id, and only on condition cells; the return inside forEach
        // leaves the method.
        orderConditionGroupList.forEach { group ->
            group.list.forEach { conditionItemRef ->
                if (conditionItemRef.value.id == cellId && conditionItemRef.value.isCellItem()) {
                    return conditionItemRef.value as ConditionCellItem
                }
            }
        }

        return null
    }

    fun getAvailableConditionItemById(availableConditionId: String): AvailableConditionItem? {
        // Searches the outside picker first, then each group's picker.
        outsideOfGroupAvailableConditionItems?.firstOrNull { it.id == availableConditionId }?.let { return@getAvailableConditionItemById it }
        orderConditionGroupList.forEach { group ->
            group.availableConditionList?.firstOrNull { it.id == availableConditionId }?.let { return@getAvailableConditionItemById it }
        }
        return null
    }

    /**
     * True while any cell is still shown as a placeholder; entries are added and removed while
     * OrderConditionGroup.items is read.
     */
    fun hasPlaceHolder(): Boolean = cellRefIdToPlaceHolderMap.isNotEmpty()

    /**
     * Exposed with the read-only Flow type, so callers cannot assign state.
     */
    fun getFlow(): Flow<OrderConditionsViewState> = viewState

    // Builds the selectable condition items; a null group id means they are shown outside of any group
    fun createAvailableConditionList(
        targetGroupId: String?
    ): List<AvailableConditionItem> {
        // Every call makes new random ids, so a reopened picker never reuses ids from an earlier
        // one. isFirst and isLast come from the index: with three entries, index 0 is first and
        // index 2 is last, and a single entry is both.
        return availableConditionListFromArgs.availableConditions.mapIndexed { index, it ->
            AvailableConditionItem(
                UUID.randomUUID().toString(),
                targetGroupId,
                orderConditionType = OrderConditionType.getByKey(it.conditionKey),
                isFirst = index == 0,
                isLast = index == availableConditionListFromArgs.availableConditions.size - 1,
                null
            )
        }
    }

    companion object
}
