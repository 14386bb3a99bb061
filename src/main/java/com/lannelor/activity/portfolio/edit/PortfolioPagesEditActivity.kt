/*
 * Lets the user reorder portfolio tabs and toggle their visibility in a drag-enabled table, then
 * saves the result when leaving. fillAdapter builds rows either from the default manage-tabs list
 * or from given symbols and visibility flags, and hands them to PortfolioPagesEditAdapter. That
 * adapter's view holders show a caption, a checkbox for removable pages and a drag handle for
 * movable ones. onSaveAndExit reads the rows back in table order and appends stored pages missing
 * from the table. It writes to storage and broadcasts only when the result differs from what
 * storage holds.
 */
package com.lannelor.activity.portfolio.edit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.main.IAwayNavigationActivity
import com.lannelor.activity.portfolio.PortfolioPages
import com.lannelor.activity.quotes.edit.BasePageEditActivity2
import com.lannelor.activity.quotes.edit.ItemMoveCallback
import com.lannelor.activity.quotes.edit.PageEditTableAdapter
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.configmenu.IPageConfigurable
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.ui.table.DeleteButtonColumn
import control.AllowedFeatures
import utils.S
import java.util.stream.Collectors

class PortfolioPagesEditActivity : BasePageEditActivity2<PortfolioPageEditRow>(), IAwayNavigationActivity,
        IPageConfigurable {

    companion object {

        /**
         * Action of the local broadcast sent from onSaveAndExit, only after a changed page list
         * was written.
         */
        const val EDITOR_CLOSED = "PortfolioPagesEditorClosed"

        @JvmStatic
        fun createStartIntent(ctx: Context): Intent {
            return Intent(ctx, PortfolioPagesEditActivity::class.java)
        }
    }

    /**
     * Null until fillAdapter runs; while it is null onSaveAndExit logs an error and saves nothing.
     */
    private var m_adapter : PortfolioPagesEditAdapter? = null
    override fun adapter(): PageEditTableAdapter? = m_adapter

    /**
     * When allPositionSymbols is given, visible must be non-null and at least as long. Symbols
     * unknown to bySymbol are skipped, so a row's index can differ from its index in the input
     * arrays.
     */
    override fun fillAdapter(savedInstanceState: Bundle?,
                             user_positions: String?,
                             allPositionSymbols: Array<String>?,
                             visible: BooleanArray?) {
        val rows: ArrayList<PortfolioPageEditRow> = ArrayList()

        if (allPositionSymbols == null) {
            //no symbols given: build rows from the default tab list and remember their order
            val rowsIds: ArrayList<String> = ArrayList()
            PortfolioPages.itemsForManageTabs().map { PortfolioPageEditRow(it.first, it.second)}.forEach { row ->
                rows.add(row)
                rowsIds.add(row.getKey())
            }
            // Only this branch records an original order.
            originalOrder(rowsIds.toTypedArray())
        }
        else {
            allPositionSymbols.indices.forEach { i ->
                val page = PortfolioPages.bySymbol(allPositionSymbols[i])
                if (page != null) {
                    // The row flag is the inverse of the stored flag, e.g. visible[i] = true gives
                    // m_selected = false.
                    val selected = !visible!![i]
                    rows.add(PortfolioPageEditRow(page, selected))
                }
            }
        }
        m_adapter = PortfolioPagesEditAdapter(rows, this)
    }

    override fun dismissPageConfigurationDialog() {
        super<BasePageEditActivity2>.dismissPageConfigurationDialog()
    }


    /**
     * Reports a change unconditionally; onSaveAndExit compares with storage itself before writing.
     */
    override fun isChanged(): Boolean {
        return true
    }

    override fun supportsTheming(): Boolean {
        return true
    }

    override fun titleResId(): Int {
        return R.string.MANAGE_TABS
    }

    override fun contentRes(): Int {
        return R.layout.quote_page_edit
    }

    override fun customTitleLayoutId(): Int {
        return R.layout.window_title_nofyi_back
    }

    override fun needSaveConfirmation(): Boolean {
        return false
    }
    /**
     * Runs the continuation at once with no confirmation; a null runner is ignored.
     */
    override fun navigateAway(runner: Runnable?) {
        runner?.run()
    }

    override fun itemMoveCallback(): ItemMoveCallback {
        return ItemMoveCallback(adapter())
    }

    /**
     * Configuration items are offered only when feedback is an allowed feature.
     */
    override fun configItemsPresent(): Boolean {
        return AllowedFeatures.allowFeedback()
    }

    class PortfolioPagesEditAdapter(rows : ArrayList<PortfolioPageEditRow>, listener: RowListener) : PageEditTableAdapter(rows, listener) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.column_editor_row, parent, false)
            return TabRowViewHolder(view, listener())
        }

        /**
         * Swipes are ignored, so swiping never removes a tab.
         */
        override fun onRowSwiped(position: Int, viewHolder: RowViewHolder) {
        }

        /**
         * A drop onto position 0 is redirected to 1, e.g. dragging row 3 to the top calls
         * super.onRowMoved(3, 1).
         */
        override fun onRowMoved(fromPosition: Int, toPosition: Int) {
            val to = when {
                (toPosition == 0) -> 1 //nothing may be moved to the first position
                else -> toPosition
            }
            super.onRowMoved(fromPosition, to)
        }

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            holder.bind(getRowItem(position) as PortfolioPageEditRow)
        }

        /**
         * The overloads taking IDeletableRow cast to PortfolioPageEditRow, so the adapter must
         * hold only such rows.
         */
        inner class TabRowViewHolder(view: View, listener: RowListener?) : RowViewHolder(view, listener) {
            @JvmField val m_textView: TextView = view.findViewById<View>(R.id.row_text) as TextView
            @JvmField val m_checkBox: CheckBox = view.findViewById<View>(R.id.check_id) as CheckBox

            override fun bind(row: DeleteButtonColumn.IDeletableRow) {
                bind(row as PortfolioPageEditRow)
            }

            override fun rowClick(rowItem: DeleteButtonColumn.IDeletableRow) {
                rowClick(rowItem as PortfolioPageEditRow)
            }

            override fun showHandlerImage(rowItem: DeleteButtonColumn.IDeletableRow): Boolean {
                return showHandlerImage(rowItem as PortfolioPageEditRow?)
            }

            fun showHandlerImage(row: PortfolioPageEditRow?) : Boolean {
                // The handle needs both a draggable row and the base class's consent; a null row
                // defers to the base class alone.
                return (row == null || row.draggable()) && super.showHandlerImage(row)
            }

            fun bind(rowItem: PortfolioPageEditRow) {
                super.bind(rowItem)
                m_textView.text = rowItem.caption()
                // For non-removable rows the checked state is left as it was and the box is
                // hidden. INVISIBLE keeps its layout space.
                if (rowItem.removable()) m_checkBox.isChecked = !rowItem.toDelete()
                m_checkBox.visibility = if (rowItem.removable() ) View.VISIBLE else View.INVISIBLE
            }

            fun rowClick(rowItem: PortfolioPageEditRow) {
                super.rowClick(rowItem)
                // Flips only the checkbox view; this line does not touch the row object.
                m_checkBox.isChecked = !m_checkBox.isChecked
            }
        }
    }

    override fun onSaveAndExit(intent: Intent?) {
        val adapter = m_adapter
        if (adapter != null) {
            val storage = UserPersistentStorage.instance()
            if (storage != null) {
                // Rows with visibility parameter
                val pairsFromAdapter = adapter.rows().stream().map { row ->
                    val r: PortfolioPageEditRow = row as PortfolioPageEditRow
                    // Saved visibility is the negation of toDelete, so non-removable rows are
                    // always saved as visible.
                    Pair(r.getKey(), !r.toDelete())
                }.collect(Collectors.toList<Pair<String, Boolean>>()) as List<Pair<String, Boolean>>

                // Stored order, used to recover pages absent from the table together with their
                // stored flags.
                val allPages = PortfolioPages.userOrderedPages().collect(Collectors.toList())

                // A size mismatch is only logged, and saving goes on with whatever storage
                // returned.
                if (allPages.size != PortfolioPages.values().size) {
                    //should not happen
                    S.err("Not all portfolio pages are in storage. Should reinstall or clear shared prefs.")
                }

                // Pages that are not present in adapter go to the end of the list
                val updatedAllPages: MutableList<Pair<String, Boolean>> = ArrayList()
                // Table rows come first in displayed order, then absent pages in stored order,
                // e.g. table [A, B] and storage [C, A, B] give [A, B, C].
                updatedAllPages.addAll(pairsFromAdapter)

                val columnSymbols = pairsFromAdapter.map { it.first }.toSet()
                val tailPages = allPages.filter {
                    !columnSymbols.contains(it.first.symbol())
                }.map {
                    Pair(it.first.symbol(), it.second)
                }
                updatedAllPages.addAll(tailPages)

                //check if we need storage update (and notify listeners)
                val save_order = storage.userOrderedPortfolioPages().collect(Collectors.toList())
                // Compares pair by pair in order, so a pure reorder also counts as a change.
                if (save_order != updatedAllPages) {
                    storage.userOrderedPortfolioPages(updatedAllPages.stream())
                    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(EDITOR_CLOSED))
                }
            } else {
                logger().err(".onSaveAndExit values were not saved. Storage is not initialized")
            }
        } else {
            logger().err(".onSaveAndExit values were not saved. Adapter is not initialized")
        }
        // The screen closes in every case, even when nothing was saved.
        finish()
    }

    override fun loggerName(): String {
        return "PortfolioPagesEditActivity"
    }

}
