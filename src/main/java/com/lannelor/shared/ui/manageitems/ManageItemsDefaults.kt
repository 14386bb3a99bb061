/*
 * Seeds the stored ordering and visibility of two item lists, the portfolio ribbon metrics and the
 * orders/trades pages, as ManageableItemConfig entries under fixed storage keys. setDefaults
 * writes a default only where no config is stored yet. For the pages, it instead reconciles an
 * existing config with the current page types. The one-argument manageableItemsForKey reads a
 * config, which is null when absent, and the two-argument form writes one.
 */
package com.lannelor.shared.ui.manageitems

import com.lannelor.activity.account.PortfolioRibbonData
import com.lannelor.shared.orderstrades.OrdersTradesPageType
import com.lannelor.shared.persistent.IUserPersistentStorage

object ManageItemsDefaults {
    fun setDefaults(storage: IUserPersistentStorage) {
        // An existing ribbon config is left as it is, so a stored ordering survives repeated
        // calls.
        if (storage.manageableItemsForKey("PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY") == null) {
            setDefaultOrderingAndVisibilityForRibbon(storage)
        }
        if (storage.manageableItemsForKey("ORDERS_TRADES_PAGES") == null) {
            setDefaultOrderingForTransactions(storage)
        } else {
            recheckOrderingForTransactions(storage)
        }
    }

    /**
     * All eight ribbon metrics start visible in this order, with none in the available list.
     */
    fun setDefaultOrderingAndVisibilityForRibbon(storage: IUserPersistentStorage) {
        storage.manageableItemsForKey(
            "PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY",
            ManageableItemConfig(
                visibleItemIdList = mutableListOf(
                    PortfolioRibbonData.MARKET_VALUE.id,
                    PortfolioRibbonData.MAINTENANCE_MARGIN.id,
                    PortfolioRibbonData.EXCESS_LIQUIDITY.id,
                    PortfolioRibbonData.BUYING_POWER.id,
                    PortfolioRibbonData.SMA.id,
                    PortfolioRibbonData.DELTA.id,
                    PortfolioRibbonData.THETA.id,
                    PortfolioRibbonData.VEGA.id,
                ),
                availableItemIdList = mutableListOf()
            )
        )
    }

    /**
     * Every page type starts visible in enum declaration order, stored by code name.
     */
    fun setDefaultOrderingForTransactions(storage: IUserPersistentStorage) {
        storage.manageableItemsForKey(
            "ORDERS_TRADES_PAGES",
            ManageableItemConfig(
                visibleItemIdList = OrdersTradesPageType.values().map { it.codeName() }
                    .toMutableList(),
                availableItemIdList = mutableListOf()
            )
        )
    }

    /**
     * Saved code names are mapped back to page types, and types missing from them are appended in
     * enum order; for example, a saved [B, A] with types A, B, C becomes [B, A, C].
     */
    fun recheckOrderingForTransactions(storage: IUserPersistentStorage) {
        storage.manageableItemsForKey("ORDERS_TRADES_PAGES")
            ?.let { manageableItemConfig ->
                val newIdList = manageableItemConfig.visibleItemIdList
                    .map { idText -> OrdersTradesPageType.byCodeName(idText) }
                    .toMutableList()
                // Append page types missing from the saved ordering
                OrdersTradesPageType.values().forEach { type ->
                    if (type !in newIdList) {
                        newIdList.add(type)
                    }
                }
                // The config is rewritten with an empty available list, whatever was saved there
                // before.
                storage.manageableItemsForKey(
                    "ORDERS_TRADES_PAGES",
                    ManageableItemConfig(
                        visibleItemIdList = newIdList.map { it.codeName() }.toMutableList(),
                        availableItemIdList = mutableListOf()
                    )
                )
            }
    }
}
