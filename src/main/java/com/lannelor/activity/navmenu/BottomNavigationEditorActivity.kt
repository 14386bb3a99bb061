/*
 * Lets the user choose and order the tabs of the bottom navigation bar in a draggable list, and
 * stores the chosen order. loadAllItems merges the stored ids with every available menu item into
 * an ordered id-to-selected map, fillAdapter turns that map into rows, and
 * BottomNavigationEditorAdapter lays them out as a header, the rows that fit the bar, a More
 * separator, the remaining rows and, when the map holds HOMEPAGE, a transactions switch. A row's
 * selection follows its position at bind time. saveAdapterStateIntoPersistence writes the selected
 * ids back in row order on pause, on save and before the switch rebuilds the list.
 */
package com.lannelor.activity.navmenu

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat
import androidx.core.widget.ImageViewCompat

import com.lannelor.activity.main.IAwayNavigationActivity
import com.lannelor.activity.quotes.edit.BasePageEditActivity2
import com.lannelor.activity.quotes.edit.ItemMoveCallback
import com.lannelor.activity.quotes.edit.PageEditTableAdapter
import com.lannelor.handydsa.R
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.ui.table.DeleteButtonColumn
import com.lannelor.shared.util.BaseUIUtil

import java.util.Collections

class BottomNavigationEditorActivity : BasePageEditActivity2<BottomNavigationEditRow>(), IAwayNavigationActivity {

    companion object {
        private const val MAX_ITEMS_COUNT = 5
        private const val MAX_ITEMS_COUNT_WITH_TRANSACTIONS = 6

        /**
         * Only the presence of the key counts, so a HOMEPAGE entry mapped to false still allows
         * the homepage.
         */
        fun homepageAllowed(items: Map<String, Boolean>): Boolean {
            return items.containsKey("HOMEPAGE")
        }

        // One extra tab is available when both the homepage and transactions are enabled
        fun tabsCount(homepageAllowed: Boolean, transactionsAllowed: Boolean): Int {
            return if (homepageAllowed && transactionsAllowed) MAX_ITEMS_COUNT_WITH_TRANSACTIONS else MAX_ITEMS_COUNT
        }
    }

    /**
     * Replaced by each fillAdapter call, so updateAdapter swaps in a new instance; null until
     * fillAdapter has run.
     */
    private var adapter: BottomNavigationEditorAdapter? = null

    override fun adapter(): PageEditTableAdapter? {
        return adapter
    }

    override fun contentRes(): Int {
        return R.layout.bottom_menu_editor
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_back
    }

    override fun isChanged(): Boolean {
        return true
    }

    override fun loggerName(): String {
        return "BottomNavigationEditor"
    }

    override fun needSaveConfirmation(): Boolean {
        return false
    }

    /**
     * Performs the back navigation first and only then runs readyRunner, if one is given.
     */
    override fun navigateAway(readyRunner: Runnable?) {
        onBackPressedSecured()
        readyRunner?.run()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        UserPersistentStorage.instance()?.bottomNavMenuEdited(true)
    }

    override fun onPause() {
        // Saving before super.onPause keeps the stored order current whenever the screen is left.
        saveAdapterStateIntoPersistence()
        super.onPause()
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun titleResId(): Int {
        return R.string.CUSTOMIZE_NAVIGATION_BAR
    }

    override fun onSaveAndExit(data: Intent?) {
        saveAdapterStateIntoPersistence()
        setResult(Activity.RESULT_OK, data ?: Intent())
        finish()
    }

    override fun onSaveInstanceStateGuarded(outState: Bundle) {
        super.onSaveInstanceStateGuarded(outState)
        // Stores one flag per data row, by row index, and fillAdapter reads the array back by the
        // same index it uses for rowIds.
        val countRows = adapter()!!.getDataSize()
        val selectedArray = BooleanArray(countRows)
        for (index in 0 until countRows) {
            val editRow = adapter()!!.getRowItem(index) as BottomNavigationEditRow
            selectedArray[index] = editRow.isSelected
        }
        outState.putBooleanArray("com.lannelor.selected_items", selectedArray)
    }

    override fun fillAdapter(
        savedState: Bundle?,
        formId: String?,
        rowIds: Array<String>?,
        rowsSelection: BooleanArray?
    ) {

        // Without rowIds, every item from loadAllItems becomes a row in map order with its
        // computed selection. With rowIds, rows follow rowIds, and null ids or ids missing from
        // the map are skipped. Selection then comes from the saved array in savedState, else in
        // the intent extras, and is false when neither has it.
        val rowsData = ArrayList<BottomNavigationEditRow>()
        val hasTransactions = UserPersistentStorage.instance()?.bottomNavMenuHasTransactions() ?: false
        val allItems = loadAllItems(hasTransactions);
        if (rowIds === null) {
            allItems.forEach { (id, selected) -> rowsData.add(makeRow(id, selected)) }
        } else {
            val localState = savedState ?: intent.extras
            val localRowsSelection = localState?.getBooleanArray("com.lannelor.selected_items")
            rowIds.forEachIndexed { i, rowId ->
                rowId?.let {
                    val selected = localRowsSelection?.get(i) ?: false
                    if (allItems.containsKey(rowId)) {
                        rowsData.add(makeRow(rowId, selected))
                    }
                }
            }
        }
        // Checked on the merged map, which also holds the unstored items, so HOMEPAGE counts here
        // even when it was not among the stored ids.
        val homepageAllowed = homepageAllowed(allItems)
        adapter = BottomNavigationEditorAdapter(rowsData, this, homepageAllowed, hasTransactions)
    }

    override fun itemMoveCallback(): ItemMoveCallback {
        return ItemMoveCallback(adapter())
    }

    override fun updateAdapter() {
        // Rebuilds the rows from storage: detach, refill without saved state, rerun
        // setAdapterCallback and reattach. The transactions switch calls this after the current
        // order has been saved.
        recyclerView().adapter = null
        fillAdapter(null, intent?.extras)
        setAdapterCallback()
        recyclerView().adapter = adapter()
        TwsMenuItemProvider.clearMenuItems()
    }

    override fun saveAdapter() {
        saveAdapterStateIntoPersistence()
    }

    private fun saveAdapterStateIntoPersistence() {
        // Returns early while finishing, which is why onSaveAndExit saves before it calls
        // finish().
        if (isFinishing) {
            return
        }
        // Only selected ids are stored, in row order. Example: rows A and B selected and C not
        // store A and B only. On reload C is appended, and because 2 stored ids are below a
        // capacity of 5, it comes back selected.
        val selectedIds = ArrayList<String>()
        // When there is no adapter yet, nothing is written and the stored ids stay as they were.
        adapter?.rows()?.let { rows ->
            (rows as List<BottomNavigationEditRow>).forEach {
                if (it.isSelected) {
                    selectedIds.add(it.id())
                }
            }
            UserPersistentStorage.instance()?.bottomMenuIds(BottomNavigationMenuAdapter.encodeFromList(selectedIds))
        }
    }

    private fun makeRow(id: String, selected: Boolean): BottomNavigationEditRow {
        return BottomNavigationEditRow(this, id, selected)
    }

    private fun loadAllItems(transactionsAllowed: Boolean): MutableMap<String, Boolean> {
        // Stored ids take priority; the defaults are used only when storage returns null.
        val idsList = UserPersistentStorage.instance()?.bottomMenuIds()
        val itemsIds = mutableMapOf<String, Boolean>()
        val items = if (idsList != null) {
            BottomNavigationMenuAdapter.decodeToList(idsList)
        } else {
            BottomNavigationMenuAdapter.defaultMenuItems(this)
        }
        // The full set of offered items. SEARCH is removed from it, so it never appears as an
        // editable row.
        val allItems = BottomNavigationMenuAdapter.getMenuItems(this)
        allItems.remove("SEARCH")
        for (id in items) {
            // A stored SEARCH becomes a selected TRADE when TRADE is offered; otherwise it is
            // dropped like any unknown id. Map keys drop duplicates, so storing both SEARCH and
            // TRADE yields a single TRADE.
            if (id == "SEARCH" && allItems.contains("TRADE")) {
                itemsIds["TRADE"] = true
                continue
            }
            // Stored ids are all marked selected and keep their stored order; ids that are no
            // longer offered are skipped.
            if (allItems.contains(id)) {
                itemsIds[id!!] = true
            }
        }

        // Checked before the unstored items are added, so here only a stored HOMEPAGE raises the
        // capacity. Example: a stored HOMEPAGE with transactions on gives 6; any other case gives
        // 5.
        val homepageAllowed = homepageAllowed(itemsIds)
        val transactionsTabsCapacity = tabsCount(homepageAllowed, transactionsAllowed)

        // Items that are not stored are appended after the stored ones. One is marked selected
        // while the map size before adding it is below the tab capacity, so unstored items never
        // push the selection past the capacity. Example: capacity 5 and 4 stored ids give the
        // next item true and the rest false.
        allItems.forEach {
            val currentHiddenItemsCount = itemsIds.size
            if (!itemsIds.containsKey(it!!)) {
                itemsIds.put(it, currentHiddenItemsCount < transactionsTabsCapacity)
            }
        }
        // With the homepage in use but transactions off, ORDERS_TRADES is removed from the
        // editable items altogether.
        if (homepageAllowed && !transactionsAllowed) {
            itemsIds.remove("ORDERS_TRADES")
        }

        // mutableMapOf keeps insertion order, and that order becomes the row order in fillAdapter.
        return itemsIds
    }


    /**
     * Adapter positions map onto data rows around fixed extra rows. Example with capacity 5, eight
     * rows and no homepage: position 0 is the header, 1 to 5 are rows 0 to 4, 6 is More, and 7 to
     * 9 are rows 5 to 7. With the homepage, a switch row is added as the last position.
     */
    class BottomNavigationEditorAdapter(
        rows: ArrayList<BottomNavigationEditRow>,
        listener: RowListener,
        val homepageAllowed: Boolean,
        val transactionsAllowed: Boolean
    ) :
        PageEditTableAdapter(rows, listener) {

        companion object {
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RowViewHolder {
            // The view types match getItemViewType: 1 is the header, 2 the More separator, 3 the
            // transactions switch and 0 a normal draggable row.
            val layout = when (viewType) {
                1 -> LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.bottom_menu_editor_header, viewGroup, false)
                2 -> LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.bottom_menu_editor_more, viewGroup, false)
                3 -> LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.bottom_menu_editor_transactions_toggle, viewGroup, false)
                else -> LayoutInflater.from(viewGroup.context)
                    .inflate(R.layout.bottom_menu_editor_row, viewGroup, false)
            }
            return when (viewType) {
                3 -> TransactionsToggleViewHolder(layout, listener())
                1, 2 -> RowViewHolder(layout, listener())
                else -> NormalRowViewHolder(layout, listener())
            }
        }

        override fun onBindViewHolder(holderIn: RowViewHolder, position: Int) {
            // Tab positions are shifted by the header, and hidden positions by both the header and
            // More. The header, More and the switch receive a null row. Each row's selection is
            // reset from its position, so rows before More count as tabs.
            var item: BottomNavigationEditRow? = null
            val morePosition = morePosition()
            if (position in 1..maxItemsCount()) {
                item = getRowItem(position - 1) as BottomNavigationEditRow
            } else if (isHiddenItem(position)) {
                item = getRowItem(position - 2) as BottomNavigationEditRow
            }
            item?.selected(position < morePosition)
            holderIn.bind(item)
        }

        fun isHiddenItem(position: Int): Boolean {
            // True only when a More separator exists and the position lies after it, and, when the
            // switch row is present, before that switch.
            return hasMore() && position > morePosition() && (homepageAllowed && position < togglePosition() || !homepageAllowed)
        }

        override fun getItemViewType(position: Int): Int {
            return if (position == 0) {
                1
            } else if (hasMore() && position == morePosition()) {
                2
            } else if (homepageAllowed && position == togglePosition()) {
                3
            } else {
                0
            }
        }

        override fun onRowMoved(fromPosition: Int, toPosition: Int) {
            // A drag that touches the switch row is ignored. Without the homepage the bound is the
            // last position, so every row may move.
            val lastNonDraggablePosition =
                if (homepageAllowed) togglePosition() - 1 else itemCount - 1
            if (fromPosition > lastNonDraggablePosition || toPosition > lastNonDraggablePosition) {
                return
            }

            val morePosition = morePosition()
            // A drop on the header lands at position 1, the first tab.
            if (toPosition == 0) {
                onRowMovedInt(fromPosition, 1)
            } else if (toPosition == morePosition) {
                // A drop on More places the row just beyond the separator, on the side it came
                // from. Example with More at 6: from 8 the row goes to 7 and becomes the first
                // hidden row; from 3 it goes to 5 and becomes the last tab. A drag starting at
                // More itself moves nothing.
                if (fromPosition > morePosition) {
                    onRowMovedInt(fromPosition, morePosition + 1)
                    notifyItemChanged(morePosition + 1)
                } else if (fromPosition < morePosition) {
                    onRowMovedInt(fromPosition, morePosition - 1)
                    notifyItemChanged(morePosition - 1)
                }
            } else {
                onRowMovedInt(fromPosition, toPosition)
                notifyItemChanged(toPosition)
            }
            // Both positions are rebound because selection and colours follow position in
            // onBindViewHolder.
            notifyItemChanged(fromPosition)
        }

        fun onRowMovedInt(fromPositionIn: Int, toPositionIn: Int) {
            val morePosition = morePosition()
            // Adapter positions become data indexes by removing the header, and also the More row
            // once past it. Example with More at 6: position 3 is index 2, and position 8 is index
            // 6.
            var fromPosition = if (fromPositionIn < morePosition) {
                fromPositionIn - 1
            } else {
                fromPositionIn - 2
            }
            val toPosition = if (toPositionIn < morePosition) {
                toPositionIn - 1
            } else {
                toPositionIn - 2
            }

            // The adjacent swaps shift each row in between by one, which is the same as removing
            // the moved row and reinserting it.
            if (fromPosition < toPosition) {
                for (index in fromPosition until toPosition) {
                    Collections.swap(rows(), index, index + 1)
                }
            } else {
                for (index in fromPosition downTo toPosition + 1) {
                    Collections.swap(rows(), index, index - 1)
                }
            }

            notifyItemMoved(fromPositionIn, toPositionIn)
        }

        override fun onRowSwiped(position: Int, viewHolder: RowViewHolder) {
            //not needed for bottom navigation
        }

        override fun getItemCount(): Int {
            // Counts the header, plus More only when the rows exceed capacity, plus the switch
            // when the homepage is allowed. Example: 7 rows with capacity 6 and the homepage give
            // 7+1+1+1 = 10.
            var count = getDataSize() + 1;
            if (hasMore()) {
                count++
            }
            if (homepageAllowed) {
                count++
            }
            return count
        }

        fun maxItemsCount(): Int {
            return tabsCount(homepageAllowed, transactionsAllowed)
        }

        fun morePosition(): Int {
            // Sits right after the header and the capacity rows; it is computed even when hasMore
            // is false and no separator is shown.
            return maxItemsCount() + 1
        }

        fun hasMore(): Boolean {
            // With exactly as many rows as the capacity, all rows fit and no More row appears.
            return (getDataSize() > maxItemsCount())
        }

        fun togglePosition(): Int {
            // Always the last position; it only names a real row when homepageAllowed adds the
            // switch.
            return itemCount - 1;
        }

        inner class TransactionsToggleViewHolder(view: View, listener: PageEditTableAdapter.RowListener) :
            RowViewHolder(view, listener) {

            init {
                val toggle = itemView.findViewById<SwitchCompat>(R.id.toggle)
                // Set before the listener is attached, so the initial state does not trigger a
                // rebuild.
                toggle.isChecked = transactionsAllowed
                toggle.setOnCheckedChangeListener { _, newValue ->
                    update(newValue)
                }
            }

            /**
             * Order matters: the current selection is saved first, then the new flag, and
             * updateAdapter rebuilds the rows from storage with the new capacity, replacing this
             * adapter and its holders.
             */
            fun update(newValue: Boolean) {
                this@BottomNavigationEditorAdapter.listener().saveAdapter()
                UserPersistentStorage.instance()?.bottomNavMenuHasTransactions(newValue)
                this@BottomNavigationEditorAdapter.listener().updateAdapter()
            }

        }

        inner class NormalRowViewHolder(view: View, listener: RowListener) : RowViewHolder(view, listener) {
            val textView: TextView = view.findViewById(R.id.row_text)
            val img: ImageView = view.findViewById(R.id.row_img)
            val rearrangeImg: ImageView = view.findViewById(R.id.ImageButtonRearrange)
            /**
             * Theme colours are resolved once per holder and reused on every bind.
             */
            var primaryColor = BaseUIUtil.getColorFromTheme(view, R.attr.primary_text)
            var secondaryColor = BaseUIUtil.getColorFromTheme(view, R.attr.secondary_text)
            override fun bind(rowIn: DeleteButtonColumn.IDeletableRow?) {
                bind(rowIn as BottomNavigationEditRow)
            }

            fun bind(row: BottomNavigationEditRow) {
                super.bind(row)
                textView.setText(row.caption())
                // imgRes must be non-null for every row, or the !! throws.
                img.setImageResource(row.imgRes()!!)

                // Selected rows, those above More, use the primary colour for text, icon and drag
                // handle; hidden rows use the secondary colour.
                if (row.isSelected) {
                    textView.setTextColor(primaryColor)
                    ImageViewCompat.setImageTintList(img, ColorStateList.valueOf(primaryColor))
                    ImageViewCompat.setImageTintList(rearrangeImg, ColorStateList.valueOf(primaryColor))
                } else {
                    textView.setTextColor(secondaryColor)
                    ImageViewCompat.setImageTintList(img, ColorStateList.valueOf(secondaryColor))
                    ImageViewCompat.setImageTintList(rearrangeImg, ColorStateList.valueOf(secondaryColor))
                }
            }
        }

    }

}
