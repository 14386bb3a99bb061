/*
 * Wraps the live orders subscription for the portfolio screen and exposes its view state as a
 * MutableStateFlow. Each change copies the state with new values, and one-shot events are marked
 * by fresh event objects. The screen clears each event through the matching Received method once
 * it has handled it. The model's extra listener is attached on subscribe and removed on
 * unsubscribe and cleanup. The toggles flip stored preferences and resubscribe when the order
 * status filter no longer matches them.
 */
package com.lannelor.activity.portfolio

import amc.datamodel.orders.ContractLiveOrdersLogic

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.liveorders.LiveOrdersSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.persistent.UserPersistentStorage

import contract.ConidEx

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

import orders.LiveOrderStatusFilterFlagType

class PortfolioOrdersSubscription(ex: ConidEx?, key: BaseSubscription.SubscriptionKey) : LiveOrdersSubscription(ex, key) {
    var state = MutableStateFlow(PortfolioOrdersViewState(
        ordersReceived = false,
        localSearchMode = false,
        localSearchModeSetEvent = null,
        extraListenerEmitEvent = null,
        filterTextChangedEvent = null,
        updateSortEvent = null))

    val flow : Flow<PortfolioOrdersViewState>
        get() = state

    val currentState : PortfolioOrdersViewState
        get() = state.value

    /**
     * Runs on model updates. ordersReceived is true only when orders are subscribed and the helper
     * reports a response.
     */
    var extraListener = Runnable {
        state.value = state.value.copy(
            ordersReceived = m_model.isOrdersSubscribed && (m_model.helper() as ContractLiveOrdersLogic).ordersResponseReceived(),
            extraListenerEmitEvent = ExtraListenerEmitEvent())
    }

    fun setLocalSearchModeState(value: Boolean) {
        state.value = state.value.copy(
            localSearchMode = value,
            localSearchModeSetEvent = LocalSearchModeSetEvent())
    }

    fun localSearchModeSetEventReceived() {
        // Clears the event in place on the current value without assigning a new state, so
        // collectors get no new value. The next copy carries the null.
        state.value.localSearchModeSetEvent = null
    }

    fun extraListenerEmitEventReceived() {
        state.value.extraListenerEmitEvent = null
    }

    fun filterTextChangedEventReceived() {
        state.value.filterTextChangedEvent = null
    }

    fun updateSortEventReceived() {
        state.value.updateSortEvent = null
    }

    fun filterTextChanged() {
        state.value = state.value.copy(filterTextChangedEvent = FilterTextChangedEvent())
    }

    fun updateSort() {
        state.value = state.value.copy(updateSortEvent = UpdateSortEvent())
    }

    override fun cleanup(fragment: IBaseFragment?) {
        m_model.removeExtraListener(extraListener)

        super.cleanup(fragment)
    }

    override fun onSubscribe() {
        super.onSubscribe()
        m_model.addExtraListener(extraListener)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()

        m_model.removeExtraListener(extraListener)
    }

    fun toggleShowCancelledOrders() {
        // If storage is missing, nothing is toggled, but the filter check still runs.
        val userPersistentStorage = UserPersistentStorage.instance()
        userPersistentStorage?.showCancelledOrdersOnOrdersScreen(!userPersistentStorage.showCancelledOrdersOnOrdersScreen())
        updateStatusFilterTypeAndResubscribeIfNeeded()
    }

    fun toggleShowFilledOrders() {
        val userPersistentStorage = UserPersistentStorage.instance()
        userPersistentStorage?.showFilledOrdersOnOrdersScreen(!userPersistentStorage.showFilledOrdersOnOrdersScreen())
        updateStatusFilterTypeAndResubscribeIfNeeded()
    }

    fun updateStatusFilterTypeAndResubscribeIfNeeded() {
        // Only when the helper's flag differs from the one derived from the stored preferences
        // does it store the new flag and resubscribe.
        if ((model().helper() as ContractLiveOrdersLogic).liveOrderStatusFilterFlagType() != LiveOrderStatusFilterFlagType.getBySharedPref()) {
            (model().helper() as ContractLiveOrdersLogic?)?.let {
                it.liveOrderStatusFilterFlagType(LiveOrderStatusFilterFlagType.getBySharedPref())
            }

            resubscribe()
        }
    }
}
