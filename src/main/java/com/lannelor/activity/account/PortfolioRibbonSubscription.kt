/*
 * Turns partition allocation updates into the portfolio ribbon's view state and publishes it
 * through a state flow. Subscribing registers this object with PortfolioTotalsManager for every
 * non-null data flag of the allowed ribbon values, plus "af". Each onPartition call runs on the UI
 * thread, stores the latest allocation and rebuilds the lists for the current layout: either
 * portrait phone or landscape/tablet. The order of dynamic metrics comes from a persisted setting,
 * and static metrics come from the allowed values. One-shot events are placed in the state and
 * cleared by the matching ...Received call once the view has handled them.
 */
package com.lannelor.activity.account

import account.AccountAnnotateData

import com.lannelor.activity.portfolio.PortfolioTotalsManager
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.persistent.UserPersistentStorage

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

import portfolio.Partition
import portfolio.PartitionAllocation

class PortfolioRibbonSubscription(key: BaseSubscription.SubscriptionKey) : StatefullSubscription(key), PortfolioTotalsManager.PortfolioTotalsListener, PortfolioRibbonDropDownAdapter.IPortfolioRibbonAdapterListener {

    /**
     * Starts in the portrait phone layout with empty lists, and restores the drop-down open flag
     * from persistent storage, falling back to false when storage is unavailable.
     */
    private var state = MutableStateFlow<PortfolioRibbonViewState>(
        PortfolioRibbonViewState(
            isDropDownListOpened = UserPersistentStorage.instance()?.portfolioRibbonDropDownOpened() ?: false,
            portraitDropDownList = emptyList(),
            staticPortraitElementMap = emptyMap(),
            landScapeTabletList = emptyList(),
            isPortraitAndNotTablet = true,
            toggleDropDownEvent = null,
            ribbonVisibilityChangedEvent = null,
            ribbonElementsReorderedEvent = null
        )
    )

    val flow: Flow<PortfolioRibbonViewState>
        get() = state

    /**
     * Stays null until the first partition arrives, and both update methods emit empty lists while
     * it is null.
     */
    private var lastPartitionAllocation: PartitionAllocation? = null
    /**
     * Computed once at construction and changed only by updateAllowedDynamicElementsAndSort.
     */
    private var sortedAllowedDynamicRibbonData: List<PortfolioRibbonData> = calculateAllowedDynamicElementsAndSort()
    /**
     * Computed once and never refreshed, unlike the dynamic list.
     */
    private var allowedStaticRibbonData = PortfolioRibbonData.getAllowedValues().filter { it.isStatic() }

    /**
     * The reorder event is written into the current state object instead of assigning a new value,
     * so collectors see it with the next emitted state.
     */
    fun updateAllowedDynamicElementsAndSort() {
        sortedAllowedDynamicRibbonData = calculateAllowedDynamicElementsAndSort()
        setSubscribed(false)
        state.value.ribbonElementsReorderedEvent = RibbonElementsReorderedEvent()
        setSubscribed(true)
    }

    fun calculateAllowedDynamicElementsAndSort(): List<PortfolioRibbonData> {
        // Returns an empty list when storage or the persisted entry is missing. For example,
        // allowed non-static ids a, b, c with a visible list of ["c", "a"] give [c, a], and b is
        // dropped. Every kept id is in the visible list, so the -1 fallback is not reached. If an
        // id appears twice, associate keeps its later index.
        return UserPersistentStorage.instance()?.manageableItemsForKey("PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY")?.let { visibilityAndOrderManageableV2 ->
            val visibleAndAllowedIds = PortfolioRibbonData.getAllowedValues().filter { !it.isStatic() && visibilityAndOrderManageableV2.visibleItemIdList.contains(it.id) }

            val orderIndexesMap = visibilityAndOrderManageableV2.visibleItemIdList.withIndex().associate { it.value to it.index }

            visibleAndAllowedIds.sortedBy { orderIndexesMap[it.id] ?: -1 }
        } ?: emptyList()
    }

    /**
     * The visible argument is not stored; each call only emits a copy carrying a new visibility
     * event.
     */
    override fun onVisibilityChanged(visible: Boolean) {
        BaseTwsPlatform.invokeInUIThread {
            state.value = state.value.copy(
                ribbonVisibilityChangedEvent = RibbonVisibilityChangedEvent()
            )
        }
    }

    override fun onSubscribe() {
        // Passes the flags the ribbon reads, so the partitions received should carry the fields
        // the update methods query.
        PortfolioTotalsManager.INSTANCE.addListener(this, PortfolioRibbonData.getAllowedValues().map { it.partitionAllocationDataAdapter.flag() }.filterNotNull() + "af")
    }

    override fun onUnsubscribe() {
        PortfolioTotalsManager.INSTANCE.removeListener(this)
    }

    /**
     * Posting to the UI thread keeps writes to lastPartitionAllocation and the state on the same
     * thread as the layout and click handlers.
     */
    override fun onPartition(partition: Partition) {
        BaseTwsPlatform.invokeInUIThread {
            lastPartitionAllocation = partition.partitionAllocation()

            if (state.value.isPortraitAndNotTablet) {
                updateIsPortraitAndNotTabletData()
            } else {
                updateLandscapeOrTabletData()
            }
        }
    }

    /**
     * Builds the list in a fixed order: the combined NLV and PnL element first, then funds on hold
     * if it applies, then the sorted dynamic metrics. A missing value becomes "".
     */
    fun updateLandscapeOrTabletData() {
        val ribbonElements = mutableListOf<IRibbonElement>()
        lastPartitionAllocation?.let { lastPartitionAllocation ->
            val nlvShortValue = PortfolioRibbonData.UNFORMATTED_NET_LIQUIDATION.partitionAllocationDataAdapter.data(lastPartitionAllocation) ?: ""
            // The value comes from the unformatted NLV adapter, while the annotation is looked up
            // under the NET_LIQUIDATION flag.
            val nlvAnnotate = lastPartitionAllocation.annotateFieldData().get(PortfolioRibbonData.NET_LIQUIDATION.partitionAllocationDataAdapter.flag()) as AccountAnnotateData? // Consider annotate for original value

            val dailyPnL = PortfolioRibbonData.DAILY_PNL.partitionAllocationDataAdapter.data(lastPartitionAllocation) ?: ""
            val dailyPnLPct = PortfolioRibbonData.DAILY_PNL_PCT.partitionAllocationDataAdapter.data(lastPartitionAllocation) ?: ""
            val realizedPnL = PortfolioRibbonData.REALIZED_PNL.partitionAllocationDataAdapter.data(lastPartitionAllocation) ?: ""
            val unrealizedPnL = PortfolioRibbonData.UNREALIZED_PNL.partitionAllocationDataAdapter.data(lastPartitionAllocation) ?: ""

            val nlvAndPnlMetricsElement = RibbonNlvAndPnlMetricsElement(nlvShortValue, nlvAnnotate, dailyPnL, dailyPnLPct, realizedPnL, unrealizedPnL)

            val fundsOnHoldData = PortfolioRibbonData.FUNDS_ON_HOLD
            val fundsOnHoldValue = fundsOnHoldData.partitionAllocationDataAdapter.data(lastPartitionAllocation) ?: ""
            var fundsOnHoldElement: RibbonFundsOnHoldElement? = null
            // Trimming means a value of only whitespace counts as empty, so the element appears
            // only if the data is marked visibleWhenValueIsEmpty.
            if (fundsOnHoldValue.trim().isNotEmpty() || fundsOnHoldData.visibleWhenValueIsEmpty()) {
                val fundsOnHoldAnnotate = lastPartitionAllocation.annotateFieldData().get(fundsOnHoldData.partitionAllocationDataAdapter.flag()) as AccountAnnotateData?
                fundsOnHoldElement = RibbonFundsOnHoldElement(fundsOnHoldData, fundsOnHoldValue, fundsOnHoldAnnotate)
            }

            val visibleAllowedAndDynamicMetricsElements = mutableListOf<RibbonElement>()
            sortedAllowedDynamicRibbonData.forEach { data ->
                val value = data.partitionAllocationDataAdapter.data(lastPartitionAllocation) ?: ""
                if (value.trim().isNotEmpty() || data.visibleWhenValueIsEmpty()) {
                    val annotate = lastPartitionAllocation.annotateFieldData().get(data.partitionAllocationDataAdapter.flag()) as AccountAnnotateData?
                    visibleAllowedAndDynamicMetricsElements.add(RibbonElement(data, value, annotate, false))
                }
            }

            ribbonElements.add(nlvAndPnlMetricsElement)
            fundsOnHoldElement?.let { ribbonElements.add(it) }
            ribbonElements.addAll(visibleAllowedAndDynamicMetricsElements)
        }

        state.value = state.value.copy(
            landScapeTabletList = ribbonElements)
    }

    /**
     * Static metrics go into a map keyed by id, which keeps insertion order so the view can look
     * each one up. Dynamic metrics go into the drop-down list in their persisted order.
     */
    fun updateIsPortraitAndNotTabletData() {
        val ribbonElements = mutableListOf<RibbonElement>()
        val ribbonElementMap = linkedMapOf<String, RibbonElement>()

        lastPartitionAllocation?.let {
            for (metric in allowedStaticRibbonData) {
                val value = metric.partitionAllocationDataAdapter.data(it) ?: ""
                if (value.trim().isNotEmpty() || metric.visibleWhenValueIsEmpty()) {
                    val element = RibbonElement(metric, value, it.annotateFieldData().get(metric.partitionAllocationDataAdapter.flag()) as AccountAnnotateData?, false)
                    ribbonElementMap[metric.id] = element
                }
            }

            var lastVisibleDynamicElement: RibbonElement? = null
            for (metric in sortedAllowedDynamicRibbonData) {
                val value = metric.partitionAllocationDataAdapter.data(it) ?: ""
                if (value.trim().isNotEmpty() || metric.visibleWhenValueIsEmpty()) {
                    val element = RibbonElement(metric, value, it.annotateFieldData().get(metric.partitionAllocationDataAdapter.flag()) as AccountAnnotateData?, false)
                    ribbonElements.add(element)
                    lastVisibleDynamicElement = element
                }
            }
            // Odd number of dynamic metrics: repeat the last visible one as a padding element
            if (ribbonElements.size > 4 && ribbonElements.size % 2 == 1) {
                lastVisibleDynamicElement?.let { ribbonElements.add(it.copy(isPlaceHolder = true)) }
            }
        }

        state.value = state.value.copy(
            portraitDropDownList = ribbonElements,
            staticPortraitElementMap = ribbonElementMap)
    }

    /**
     * Returns early when the layout is unchanged. Otherwise the flag is mutated in place, and the
     * rebuild's copy then emits it together with the new lists.
     */
    fun updateIsPortraitAndNotTabletIfNeeded(isPortraitAndNotTablet: Boolean) {
        if (state.value.isPortraitAndNotTablet == isPortraitAndNotTablet) return
        state.value.isPortraitAndNotTablet = isPortraitAndNotTablet

        if (state.value.isPortraitAndNotTablet) {
            updateIsPortraitAndNotTabletData()
        } else {
            updateLandscapeOrTabletData()
        }
    }

    /**
     * Clicks toggle the drop-down only in the portrait phone layout, because the landscape/tablet
     * list has no drop-down.
     */
    override fun onNotAnnotatedItemClicked() {
        if (state.value.isPortraitAndNotTablet) {
            toggleDropDown()
        }
    }

    /**
     * Persists the new open state before emitting it, so a new subscription restores the same
     * state through the initial value.
     */
    fun toggleDropDown() {
        val isDropDownListOpened = !state.value.isDropDownListOpened
        UserPersistentStorage.instance()?.portfolioRibbonDropDownOpened(isDropDownListOpened)
        state.value = state.value.copy(isDropDownListOpened = isDropDownListOpened, toggleDropDownEvent = ToggleDropDownEvent())
    }

    /**
     * Clears the event in place without emitting, so the next copy carries null and the event is
     * not replayed.
     */
    fun toggleDropDownEventReceived() {
        state.value.toggleDropDownEvent = null
    }

    /**
     * Same in-place clearing as the toggle event, for the reorder event set by
     * updateAllowedDynamicElementsAndSort.
     */
    fun ribbonElementsReorderedEventReceived() {
        state.value.ribbonElementsReorderedEvent = null
    }

    /**
     * Same in-place clearing, for the event emitted by onVisibilityChanged.
     */
    fun ribbonVisibilityChangedEventReceived() {
        state.value.ribbonVisibilityChangedEvent = null
    }
}
