/*
 * Drives the portfolio screen's order list: it filters live order rows by a local symbol search
 * and sorts them with a comparator chosen from the current sort type. The sort type starts from
 * the persisted config, and updateSortType changes it and forces a re-sort. The nested sorting
 * model reads the sort type each time it builds a comparator or lists the FIX tags that comparator
 * needs. Every comparator here compares only top-level LiveOrderRow items, and falls back to the
 * inherited comparison for child orders, other rows and ties.
 */
package com.lannelor.activity.portfolio

import amc.datamodel.orders.BaseOrderRow
import amc.table.BaseTableRow
import android.content.Context

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.orders.OrderListUtils
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.liveorders.ContractLiveOrdersTableModel
import com.lannelor.shared.activity.liveorders.LiveOrderRow
import com.lannelor.shared.activity.liveorders.LiveOrdersAdapter
import com.lannelor.shared.orders.PortfolioOrdersSortType
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ui.table.BaseLayoutManager
import com.lannelor.shared.ui.table.sort.OrdersParentChildSorter
import com.lannelor.shared.ui.table.sort.SortingModel
import com.connection.util.BaseUtils

import control.Side

import messages.tags.FixTags

import utils.ISortableOrder

class PortfolioOrdersAdapter(
    context: IBaseFragment,
    model: ContractLiveOrdersTableModel,
    val listener: IPortfolioOrdersAdapterListener)
        : LiveOrdersAdapter(context, model, R.layout.portfolio_order_row, BaseLayoutManager.getPortfolioOrderRowLayout()) {

    /**
     * Rows whose sides are both buy-or-sell and differ are ordered by compareBuySellSides. A row
     * with a buy-or-sell side goes ahead of one with any other side. Every other case falls back
     * to the inherited comparison.
     */
    abstract class SideComparator : MostRecentComparator() {
        override fun compareOrders(o1: ISortableOrder, o2: ISortableOrder): Int {
            if (!shouldBeCompared(o1, o2)) {
                return super.compareOrders(o1, o2)
            }

            val orderSide1 = asLiveOderRow(o1).side
            val orderSide2 = asLiveOderRow(o2).side

            // Just in case
            if (orderSide1 == null || orderSide2 == null) {
                return super.compareOrders(o1, o2)
            }

            val side1 = Side.get(orderSide1)
            val side2 = Side.get(orderSide2)

            if (side1 == side2) {
                return super.compareOrders(o1, o2)
            }

            if (!isBuySell(side1) && !isBuySell(side2)) {
                return super.compareOrders(o1, o2)
            }

            // Exactly one side is buy or sell, and that row sorts first: a buy o1 against an
            // other-side o2 gives -1. Otherwise both sides are buy or sell and differ, so the
            // subclass decides.
            return if (!isBuySell(side1) || !isBuySell(side2)) {
                if (isBuySell(side1)) -1 else 1
            } else {
                compareBuySellSides(side1, side2)
            }
        }

        fun isBuySell(side : Side) = side.isBuySide || side.isSellSide

        /**
         * Called only with two different sides that are both buy or sell, so the implementations
         * need to check only side1.
         */
        abstract fun compareBuySellSides(side1 : Side, side2 : Side): Int
    }

    class SellBuyComparator: SideComparator() {
        override fun compareBuySellSides(side1: Side, side2: Side): Int {
            return if (side1.isSellSide) -1 else 1
        }
    }

    class BuySellComparator: SideComparator() {
        override fun compareBuySellSides(side1: Side, side2: Side): Int {
            // A BUY o1 against a SELL o2 gives -1; the reverse pair gives 1.
            return if (side1.isBuySide) -1 else 1
        }
    }

    class AlphabeticalSymbolComparator(val ascending : Boolean) : MostRecentComparator() {
        override fun compareOrders(o1: ISortableOrder, o2: ISortableOrder): Int {
            if (!shouldBeCompared(o1, o2)) {
                return super.compareOrders(o1, o2)
            }

            // Descending order comes from swapping the operands. With ascending false, AAPL
            // against MSFT compares MSFT to AAPL and returns a positive value, so MSFT sorts
            // first.
            val first = if (ascending) o1 else o2
            val second = if (ascending) o2 else o1

            val name1 = OrderListUtils.orderRowSymbolToDisplay(asLiveOderRow(first))
            val name2 = OrderListUtils.orderRowSymbolToDisplay(asLiveOderRow(second))

            // String.compareTo is case-sensitive. Equal symbols fall back with the original
            // operand order, so ties break the same way in both directions.
            val result = name1.compareTo(name2)
            return if (result == 0) super.compareOrders(o1, o2) else result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as AlphabeticalSymbolComparator

            return ascending == other.ascending
        }

        override fun hashCode(): Int {
            return ascending.hashCode()
        }
    }

    class OrderStatusComparator: MostRecentComparator() {
        override fun compareOrders(o1: ISortableOrder, o2: ISortableOrder): Int {
            if (!shouldBeCompared(o1, o2)) {
                return super.compareOrders(o1, o2)
            }

            // Lower priority sorts first. Filled (1) as o1 against Submitted (0) gives 1, so the
            // submitted order comes first; unknown and null statuses share rank 3.
            val ordering1 = getOrderStatusPriority(asLiveOderRow(o1).status)
            val ordering2 = getOrderStatusPriority(asLiveOderRow(o2).status)

            return if (BaseUtils.equals(ordering1, ordering2)) {
                super.compareOrders(o1, o2)
            } else {
                if (ordering1 > ordering2) 1 else -1
            }
        }

        fun getOrderStatusPriority(status : String?): Int {
            return if (status != null) {
                when (status) {
                    "PendingSubmit", "PreSubmitted", "Submitted" -> 0
                    "Filled" -> 1
                    "Inactive" -> 2
                    else -> 3
                }
            } else 3
        }
    }

    open class MostRecentComparator : OrdersParentChildSorter() {
        /**
         * True only for two top-level LiveOrderRow items. The subclasses check this before calling
         * asLiveOderRow, whose cast fails on any other row type.
         */
        fun shouldBeCompared(o1 : ISortableOrder, o2 : ISortableOrder) : Boolean {
            return !o1.isChildOrder && !o2.isChildOrder && o1 is LiveOrderRow && o2 is LiveOrderRow
        }

        fun asLiveOderRow(order : ISortableOrder) : LiveOrderRow {
            return order as LiveOrderRow
        }
    }

    interface IPortfolioOrdersAdapterListener {
        fun isLocalSearchModeEnabled() : Boolean
        fun currentLocalSearchText() : String
    }

    /**
     * Read from the persisted config when the adapter is built. Afterwards only updateSortType
     * changes it, and it is not written back to the config.
     */
    var sortType : PortfolioOrdersSortType = Config.INSTANCE.portfolioOrdersSortType()
        private set

    init {
        calculateFilteredRowsAndNotify()
    }

    override fun createSortModel(context: Context?): SortingModel {
        return PortfolioOrdersSortingModel(context, this)
    }

    /**
     * Both casts rely on rows being LiveOrderRow items and on m_sortModel being the
     * LiveOrdersSortingModel subclass returned by createSortModel.
     */
    override fun updateSortedRowsInt() {
        val originalRows = rows as List<LiveOrderRow>
        val sortedRows = OrderListUtils.getSortedLiveOrderRowsWithGroups(originalRows, m_sortModel as LiveOrdersSortingModel)

        m_sortedRows = sortedRows
    }

    override fun calculateFilteredRows() {
        // Cleared first, so leaving search mode removes the previous filter.
        setRowFilterPredicate(null)

        if (listener.isLocalSearchModeEnabled()) {
            // The search text is read on each evaluation, so the predicate follows the latest text
            // without being rebuilt. Auxiliary rows are always kept.
            setRowFilterPredicate {
                val searchText = listener.currentLocalSearchText()
                if (searchText.isEmpty()) {
                    return@setRowFilterPredicate true
                }

                if ((it as BaseTableRow).auxiliary()) {
                    return@setRowFilterPredicate true
                }

                val orderSymbol = OrderListUtils.orderRowSymbolToDisplay(it as BaseOrderRow)
                // Splits on single spaces and keeps a row if its displayed symbol starts with any
                // non-empty word, ignoring case. For example, "ms ibm" keeps MSFT and IBM rows,
                // and the empty words from double spaces match nothing.
                val searchStrings = searchText.split(" ")
                for (searchString in searchStrings) {
                    if ((searchString.isNotEmpty()) && (orderSymbol.startsWith(searchString, true))) {
                        return@setRowFilterPredicate true
                    }
                }
                false
            }
        }

        super.calculateFilteredRows()
    }

    override fun showHeader(): Boolean {
        return false
    }

    class PortfolioOrdersSortingModel(context: Context?, val adapter: PortfolioOrdersAdapter) : LiveOrdersSortingModel(context, adapter) {
        /**
         * Built from the sort type current at call time. The when covers every sort type, so a new
         * enum constant needs a branch here.
         */
        override fun createComparator(): OrdersParentChildSorter {
            return when (adapter.sortType) {
                PortfolioOrdersSortType.MOST_RECENT -> MostRecentComparator()
                PortfolioOrdersSortType.ALPHABETICAL_SYMBOL -> AlphabeticalSymbolComparator(true)
                PortfolioOrdersSortType.ALPHABETICAL_SYMBOL_REVERSED -> AlphabeticalSymbolComparator(false)
                PortfolioOrdersSortType.ORDER_STATUS -> OrderStatusComparator()
                PortfolioOrdersSortType.BUYS_SELLS -> BuySellComparator()
                PortfolioOrdersSortType.SELLS_BUYS -> SellBuyComparator()
            }
        }

        /**
         * Copies the base tag set and adds the FIX tags the active comparator reads, such as
         * symbol, status or side. MOST_RECENT adds none.
         */
        override fun requiredTags(): Set<*> {
            val requiredTags = super.requiredTags().toMutableSet()
            when (adapter.sortType) {
                PortfolioOrdersSortType.ALPHABETICAL_SYMBOL, PortfolioOrdersSortType.ALPHABETICAL_SYMBOL_REVERSED -> {
                    requiredTags.add(FixTags.SYMBOL.fixId())
                    requiredTags.add(FixTags.CONTRACT_DESCRIPTION_1.fixId())

                    /*
                    the following tags are required for showing symbol properly
                     */
                    requiredTags.add(FixTags.IS_EVENT_TRADING.fixId())
                    requiredTags.add(FixTags.SEC_TYPE.fixId())
                    requiredTags.add(FixTags.CONIDEX.fixId())
                    requiredTags.add(FixTags.CONTRACT_DESCRIPTION_4.fixId())
                }
                PortfolioOrdersSortType.ORDER_STATUS -> {
                    requiredTags.add(FixTags.ORDER_STATUS.fixId())
                }
                PortfolioOrdersSortType.SELLS_BUYS, PortfolioOrdersSortType.BUYS_SELLS -> {
                    requiredTags.add(FixTags.SIDE.fixId())
                }
                else -> { }
            }
            return requiredTags
        }
    }

    /**
     * Returns true only when the type changed, and then forces a re-sort so the new comparator is
     * built. Passing the same type returns false and does nothing.
     */
    fun updateSortType(sortType: PortfolioOrdersSortType): Boolean {
        if (sortType != this.sortType) {
            this.sortType = sortType
            sortRowsForcedAndNotify()
            return true
        }
        return false
    }
}
