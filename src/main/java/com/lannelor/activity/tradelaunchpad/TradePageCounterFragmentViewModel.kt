/*
 * Keeps the counter strings for the trade counter fragment in a StateFlow and fills them from two
 * sources: trade launchpad counter callbacks and recurring investment manager callbacks. The view
 * model registers with both managers in init and unregisters in onCleared. Every write to m_state
 * is posted to the UI thread, so state changes happen on that thread. In a state, null hides a
 * column, while an empty string keeps it shown with no number yet.
 */
package com.lannelor.activity.tradelaunchpad

import account.IAccountRecInvDataUpdateListener
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.interfaces.SharedBaseActivityLogic
import com.lannelor.shared.recurringinvestment.IRecurringInvestmentListener
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager
import com.lannelor.shared.util.BaseUIUtil
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import portfolio.IRecentQuoteCountersProcessor
import portfolio.RecentQuoteCountersCommand
import portfolio.TradeLaunchpadDataManager
import utils.S

class TradePageCounterFragmentViewModel(savedStateHandle: SavedStateHandle) : ViewModel(), IRecentQuoteCountersProcessor,
    IRecurringInvestmentListener, IAccountRecInvDataUpdateListener {
    /**
     * Orders and trades start as empty strings and options as null. The recurring column starts
     * visible only if the account is eligible when the view model is created.
     */
    val m_state = MutableStateFlow(
        TradePageCounterFragmentViewState(
            "",
            "",
            null,
            if (shouldShowRecurringInvestment()) "" else null
        )
    )

    val flow: Flow<TradePageCounterFragmentViewState>
        get() = m_state

    init {
        TradeLaunchpadDataManager.instance().addListener(this)

        // If the manager already has settled data and the account is eligible, the current count
        // is pushed at once. Otherwise the value waits for a data callback.
        if (
            !RecurringInvestmentManager.instance().isUpdatingOrDataNotYetInitialized &&
            shouldShowRecurringInvestment()
        ) {
            onRecurringInvestmentDataUpdated()
        }
        RecurringInvestmentManager.instance().addRecurringInvestmentsDataListener(this);

        // Posted to the UI thread; the refresh is skipped when there is no top-most activity.
        BaseTwsPlatform.invokeInUIThread {
            SharedBaseActivityLogic.topMostActivity()?.let {
                RecurringInvestmentManager.instance().updateRecurringInvestmentsDataIfNeeded(it)
            }
        }

        RecurringInvestmentManager.instance().addRecurringInvestmentsAccountListener(this);
    }

    override fun onCleared() {
        super.onCleared()
        TradeLaunchpadDataManager.instance().removeListener(this)
        RecurringInvestmentManager.instance().removeRecurringInvestmentsDataListener(this);
        RecurringInvestmentManager.instance().removeRecurringInvestmentsAccountListener(this);
    }

    fun shouldShowRecurringInvestment(): Boolean {
        return RecurringInvestmentManager.instance().isCurrentAccountEligibleForRecurringInvestments
    }

    /**
     * A null holder is ignored. The options count is set only when an open-option position count
     * exists and the user has option permission, otherwise it is null and the column hides.
     * Missing numbers become "0": orders null and trades "5" give "0" and "5". copy keeps the
     * recurring field unchanged.
     */
    override fun onCounterValues(counterValuesHolder: RecentQuoteCountersCommand.CounterValuesHolder?) {
        BaseTwsPlatform.invokeInUIThread {
            counterValuesHolder?.let {
                val itmOptionCountStr =
                    if (it.openOptionPosCount() != null && BaseUIUtil.hasOptionPermission()) {
                        counterValuesHolder.itm() ?: "0"
                    } else {
                        null
                    }
                m_state.value = m_state.value.copy(
                    orderCountStr = counterValuesHolder.orders() ?: "0",
                    tradeCountStr = counterValuesHolder.trades() ?: "0",
                    itmOptionCountStr = itmOptionCountStr
                )
            }
        }
    }

    /**
     * Only logs the failure; the state keeps its last values.
     */
    override fun fail(string: String?) {
        BaseTwsPlatform.invokeInUIThread {
            S.err("Failed to get counter values. Reason: $string")
        }
    }

    /**
     * Eligibility is checked again on every update, so an account that loses it gets null and the
     * column disappears. A count of 0 is shown as "0".
     */
    override fun onRecurringInvestmentDataUpdated() {
        BaseTwsPlatform.invokeInUIThread {
            m_state.value = m_state.value.copy(
                recurringInvestmentCountStr = if (shouldShowRecurringInvestment()) {
                    RecurringInvestmentManager.instance().recurringInvestmentCount().toString()
                } else {
                    null
                }
            )
        }
    }

    /**
     * A change to account data only requests a refresh; nothing is requested when no activity is
     * on top.
     */
    override fun onRecurringInvAccountDataUpdated() {
        BaseTwsPlatform.invokeInUIThread {
            SharedBaseActivityLogic.topMostActivity()?.let {
                RecurringInvestmentManager.instance().updateRecurringInvestmentsDataIfNeeded(it)
            }
        }
    }
}
