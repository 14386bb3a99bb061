package com.lannelor.activity.portfolio

/**
 * Screen state for the portfolio orders list. The nullable var fields carry one-shot events and
 * are null when no event is pending.
 */
data class PortfolioOrdersViewState(
    val localSearchMode: Boolean,
    val ordersReceived: Boolean,

    /**
     * When the user modifies "Local Search" checkbox.
     */
    var localSearchModeSetEvent: LocalSearchModeSetEvent?,

    /**
     * Need to update the extra listener with the new filter text and scroll.
     */
    var extraListenerEmitEvent: ExtraListenerEmitEvent?,

    /**
     * When the filter text is programmatically changed.
     */
    var filterTextChangedEvent: FilterTextChangedEvent?,

    /**
     * Update sort from the extra listener.
     */
    var updateSortEvent: UpdateSortEvent?
)
