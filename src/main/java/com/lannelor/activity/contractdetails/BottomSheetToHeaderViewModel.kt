/*
 * Holds LiveData inputs for position, market data, related positions, orders, the selected account
 * and two untyped values. titleModeLiveData is derived from the position, related-position and
 * order inputs through a four-flag array. changedDataLiveData signals account changes. The
 * remaining MutableLiveData fields are plain holders with no derived logic. As MediatorLiveData,
 * both derived values only follow their sources while they have active observers.
 */
package com.lannelor.activity.contractdetails

import account.Account
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import portfolio.PositionUtils

class BottomSheetToHeaderViewModel : ViewModel() {
    companion object {
        /**
         * These are slots in m_titleModeHelper: position 0, partitioned 1, related 2, orders 3.
         * Each of the four indices is distinct.
         */
        private const val ORDER_INDEX = 3
        private const val POSITION_INDEX = 0
        private const val PARTITIONED_POSITION_INDEX = POSITION_INDEX + 1
        private const val RELATED_POSITIONS_INDEX = PARTITIONED_POSITION_INDEX + 1
    }

    val positionLiveData = MutableLiveData<PositionData>()
    val positionMktLiveData = MutableLiveData<PositionMktData>()
    val relatedPositionsLiveData = MutableLiveData<Int>()
    val ordersCountLiveData = MutableLiveData<OrderData>()

    val selectedAccountLiveData = MutableLiveData<Account>()

    val singleOrderRowLiveData = MutableLiveData<Any?>()
    val zigzagLiveData = MutableLiveData<Any?>()

    val titleModeLiveData = MediatorLiveData<TitleMode>()
    val changedDataLiveData = MediatorLiveData<ChangedDataType>()

    /**
     * The flags persist between updates. Each source rewrites only its own slots, so the mode
     * always combines the latest value from all three sources.
     */
    private val m_titleModeHelper = booleanArrayOf(false, /*position value*/
            false, /*partitioned position*/
            false, /*related positions*/
            false/*open orders*/)

    init {

        titleModeLiveData.addSource(positionLiveData) {
            m_titleModeHelper[POSITION_INDEX] = PositionUtils.positionNotZero(it.positionStr)
            m_titleModeHelper[PARTITIONED_POSITION_INDEX] = it.partitionedPosition
            setTitleMode()
        }

        titleModeLiveData.addSource(relatedPositionsLiveData) {
            m_titleModeHelper[RELATED_POSITIONS_INDEX] = it > 0
            setTitleMode()
        }

        titleModeLiveData.addSource(ordersCountLiveData) {
            m_titleModeHelper[ORDER_INDEX] = it.orders > 0
            setTitleMode()
        }

        // Every account emission sets SELECTED_ACCOUNT, even when the account is unchanged.
        // LiveData still notifies observers on each setValue.
        changedDataLiveData.addSource(selectedAccountLiveData) {
            changedDataLiveData.value = ChangedDataType.SELECTED_ACCOUNT
        }
    }

    fun setTitleMode() {
        // Priority runs partitioned position, then position, then related positions, then orders.
        // Example: a non-zero position with 2 orders gives POSITION. A zero position with 0
        // related positions and 3 orders gives ORDERS.
        val titleMode = when {
            m_titleModeHelper[PARTITIONED_POSITION_INDEX] -> TitleMode.PARTITIONED_POSITION
            m_titleModeHelper[POSITION_INDEX] -> TitleMode.POSITION
            m_titleModeHelper[RELATED_POSITIONS_INDEX] -> TitleMode.RELATED_POSITIONS
            m_titleModeHelper[ORDER_INDEX] -> TitleMode.ORDERS
            else -> TitleMode.NONE
        }
        // The mode is written only when it changes, so observers are not notified again with the
        // same mode.
        if (titleMode != titleModeLiveData.value) {
            titleModeLiveData.value = titleMode
        }
    }

    /**
     * Before any source has emitted, the value is null and this returns false.
     */
    fun isOrderMode(): Boolean {
        return titleModeLiveData.value == TitleMode.ORDERS

    }

    fun isRelatedPositionsMode(): Boolean {
        return titleModeLiveData.value == TitleMode.RELATED_POSITIONS
    }

    class PositionData(val positionStr: String, val partitionedPosition: Boolean)
    class PositionMktData(val pnlStr: String,
                          val uPnlStr: String,
                          val pnlPerc: String,
                          val uPnlPerc: String,
                          val mktValue: String,
                          val avgPrice: String,
                          val displayMode: Int,
                          val currency: String,
                          val hasBaseValueConversion: Boolean,
                          val priceRenderingHint: Int)
    class OrderData(val orders: Int, val filledOrders: Int, val cancellableOrders: Int)

    enum class TitleMode {
        POSITION, PARTITIONED_POSITION, RELATED_POSITIONS, ORDERS, NONE
    }

    enum class ChangedDataType {
        SELECTED_ACCOUNT, NONE
    }
}
