/*
 * Feeds daily P&L figures and the base currency into order-condition cells and tells the listener
 * when they change. Cells register through onCellAdded: the first one subscribes to
 * PortfolioTotalsManager, and removing the last one unsubscribes. Partition and visibility
 * callbacks switch to the UI thread, cache the newest PartitionAllocation and replace each tracked
 * cell's value with a copy holding new P&L values. Until a base-currency request completes, each
 * added cell starts another one, and its result rewrites the unit string of every tracked cell.
 */
package com.lannelor.activity.orders.orderconditions

import com.lannelor.activity.portfolio.PortfolioTotalsManager
import com.lannelor.shared.app.BaseTwsPlatform
import control.Control
import beltevia.AvailableCurrenciesDataManager
import portfolio.Partition
import portfolio.PartitionAllocation
import portfolio.PartitionAllocationDataAdapter
import utils.S

/**
 * Manages market data for DailyPnl condition cells
 */
class DailyPnlConditionCellMarketDataManager(val listener: IMarketDataManagerListener, val selectedAccountOrAllocId: String) : IConditionCellMarketDataManager, PortfolioTotalsManager.PortfolioTotalsListener {
    /**
     * Because this is a set, adding the same ref twice keeps it only once.
     */
    private val dailyPnlCellRefs = mutableSetOf<ConditionItemRef>()
    /**
     * This is set by both done and fail, so a failed lookup is not retried.
     */
    private var baseCurrencyRequestFinished = false
    private var isSubscribed = false
    /**
     * This stays null until the first onPartition, so update does nothing before then and new
     * cells get null P&L values.
     */
    private var lastPartitionAllocation: PartitionAllocation? = null

    override fun onCellAdded(conditionCellRef: ConditionItemRef) {
        // When already subscribed, a new cell is seeded from the cached allocation in place: a
        // missing adapter value becomes "", and a missing allocation leaves null.
        if (isSubscribed) {
            (conditionCellRef.value as ConditionCellItem).marketDataParam.dailyPnl = lastPartitionAllocation?.let { PartitionAllocationDataAdapter.UNFORMATTED_DAILY_PNL.data(it) ?: "" }
            (conditionCellRef.value as ConditionCellItem).marketDataParam.dailyPnlPercent = lastPartitionAllocation?.let { PartitionAllocationDataAdapter.DAILY_PNL_PCT.data(it) ?: "" }
        }

        (conditionCellRef.value as ConditionCellItem).marketDataParam.marketDataUnitString = AvailableCurrenciesDataManager.INSTANCE.baseCurrency() ?: ""

        // The ref is added before subscribeIfNeeded so that the first cell makes the set non-empty
        // and starts the subscription.
        dailyPnlCellRefs.add(conditionCellRef)

        subscribeIfNeeded()

        if (!baseCurrencyRequestFinished) {
            AvailableCurrenciesDataManager.INSTANCE.getOrRequestAvailableCurrenciesForBaseCurrency(object : AvailableCurrenciesDataManager.AvailableCurrencyCallback() {
                override fun done(availableCurrencies: Any?) {
                    // All tracked cells are refreshed, not only the one whose addition started
                    // this request.
                    dailyPnlCellRefs.forEach { conditionCellRef ->
                        val existingCellItem = conditionCellRef.value as ConditionCellItem
                        conditionCellRef.value = existingCellItem.copy(
                                marketDataParam = existingCellItem.marketDataParam.copy(
                                        marketDataUnitString = AvailableCurrenciesDataManager.INSTANCE.baseCurrency().orEmpty()))
                    }

                    listener.onMarketDataChanged()
                    baseCurrencyRequestFinished = true
                }

                override fun fail(s: String?) {
                    baseCurrencyRequestFinished = true
                    S.err("Failed to get base currency.")
                }
            })
        }
    }

    override fun onCellRemoved(item: ConditionCellItem) {
        // Refs are matched by id, so a different item instance with the same id still removes the
        // tracked ref.
        dailyPnlCellRefs.removeIf { it.value.id == item.id }

        if (dailyPnlCellRefs.isEmpty() && isSubscribed) {
            unsubscribe()
        }
    }

    override fun subscribeIfNeeded() {
        if (dailyPnlCellRefs.isNotEmpty() && !isSubscribed) {
            subscribe()
        }
    }

    override fun unsubscribe() {
        PortfolioTotalsManager.INSTANCE.removeListener(this)

        isSubscribed = false
    }

    private fun subscribe() {
        // The listener is added only when the id matches the current account, yet isSubscribed
        // still becomes true, so no totals arrive and no retry happens until unsubscribe.
        if (selectedAccountOrAllocId == Control.instance().account()?.accountOrAllocId()) {
            PortfolioTotalsManager.INSTANCE.addListener(this, PartitionAllocationDataAdapter.ORDER_CONDITIONS_DAILY_PNL_CELL_FLAGS)
        }

        isSubscribed = true
    }

    override fun onPartition(partition: Partition) {
        // The cached allocation and the cells change only inside this UI-thread block.
        BaseTwsPlatform.invokeInUIThread {
            lastPartitionAllocation = partition.partitionAllocation()
            update()
        }
    }

    override fun onVisibilityChanged(visible: Boolean) {
        BaseTwsPlatform.invokeInUIThread {
            update()
        }
    }

    private fun update() {
        // The check is against true because isVisible can return null; null or false skips the
        // refresh, but the cached allocation is kept for the next visibility change.
        if (PortfolioTotalsManager.INSTANCE.isVisible() == true) {
            lastPartitionAllocation?.let { partitionAllocation ->
                val dailyPnl = PartitionAllocationDataAdapter.UNFORMATTED_DAILY_PNL.data(partitionAllocation) ?: ""
                val dailyPnlPct = PartitionAllocationDataAdapter.DAILY_PNL_PCT.data(partitionAllocation) ?: ""
                dailyPnlCellRefs.forEach { conditionCellRef ->
                    val existingCellRef = conditionCellRef.value as ConditionCellItem
                    conditionCellRef.value = existingCellRef.copy(
                            marketDataParam = existingCellRef.marketDataParam.copy(
                                    dailyPnl = dailyPnl,
                                    dailyPnlPercent = dailyPnlPct
                            )
                    )
                }

                // The listener is called once, after every cell has been rewritten.
                listener.onMarketDataChanged()

            }
        }
    }
}
