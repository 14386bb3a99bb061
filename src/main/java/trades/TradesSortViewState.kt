/*
 * Holds the chosen sort method and a pending close event that can be cleared.
 */
package trades

data class TradesSortViewState(
        val selectedSortMethod : TradeSortMethod,
        var closeSortBottomSheetEvent: CloseSortBottomSheetEvent?
)
