/*
 * Feeds the account's margin cushion value into condition cells that display it. Cells are
 * collected in a set; the first cell subscribes an account data listener for the "Cushion" key on
 * the selected account or allocation, and removing the last one unsubscribes. Incoming account
 * data is copied into every cell whose cushion differs, and the listener is notified once per
 * update that changed something.
 */
package com.lannelor.activity.orders.orderconditions

import orders.AccountRelatedData
import orders.AccountRelatedDataListener
import orders.AccountRelatedDataManager
import orders.IAccountRelatedDataProcessor

class MarginCushionConditionCellMarketDataManager(private val listener: IMarketDataManagerListener, private val selectedAccountOrAllocId: String) : IConditionCellMarketDataManager, IAccountRelatedDataProcessor {

    private val marginCushionCellRefs: MutableSet<ConditionItemRef> = mutableSetOf()
    private val accountRelatedDataListener: AccountRelatedDataListener =
            AccountRelatedDataListener(setOf("Cushion"), null, this)
    /**
     * Checked by subscribeIfNeeded and onCellRemoved so the listener is added at most once before
     * it is removed.
     */
    private var isSubscribed: Boolean = false

    // ===============================================
    // region Interface methods
    // ===============================================
    override fun onCellAdded(conditionCellRef: ConditionItemRef) {

        // Once subscribed, no fresh update may arrive for a newly added cell, so it is seeded from
        // the cached account data; a missing cache entry or key leaves the cushion null.
        if (isSubscribed) {
            (conditionCellRef.value as ConditionCellItem).marketDataParam.marginCushion =
                    AccountRelatedDataManager.INSTANCE.getCachedAccountRelatedDataForAccount(selectedAccountOrAllocId)?.accountRelatedDataMap?.get("Cushion") }
        marginCushionCellRefs.add(conditionCellRef)
        subscribeIfNeeded()
    }

    override fun onCellRemoved(item: ConditionCellItem) {
        // Remove ref from set.
        marginCushionCellRefs.removeIf { it.value.id == item.id }
        if (marginCushionCellRefs.isEmpty() && isSubscribed) {
            unsubscribe()
        }
    }

    override fun subscribeIfNeeded() {
        if (marginCushionCellRefs.isNotEmpty() && !isSubscribed) {
            subscribe()
        }
    }

    override fun unsubscribe() {
        AccountRelatedDataManager.INSTANCE.removeListener(selectedAccountOrAllocId, accountRelatedDataListener)
        isSubscribed = false
    }

    private fun subscribe() {
        AccountRelatedDataManager.INSTANCE.addListener(selectedAccountOrAllocId, null, accountRelatedDataListener)
        isSubscribed = true
    }
    // endregion

    // ===============================================
    // region Callbacks
    // ===============================================
    override fun onAccountRelatedData(accountRelatedData: AccountRelatedData) {
        val marginCushionString = accountRelatedData.accountRelatedDataMap?.get("Cushion") ?: return

        // Example: two cells holding value x and an update carrying y replace both values and
        // notify once; an update equal to x in both cells notifies nothing.
        var hasAnyRef = false
        for (conditionCellRef in marginCushionCellRefs) {
            val conditionCellItem = conditionCellRef.value as ConditionCellItem
            // Found new marginCushion value from received marketData.
            if (conditionCellItem.marketDataParam.marginCushion != marginCushionString) {
                conditionCellRef.value =
                        conditionCellItem.copy(marketDataParam = conditionCellItem.marketDataParam.copy(marginCushion = marginCushionString))
                hasAnyRef = true
            }
        }
        if (!hasAnyRef) {
            return
        }
        listener.onMarketDataChanged()
    }
    // endregion

}
