/*
 * Screen that lets the user reorder the contract-details tabs. fillAdapter builds one row per tab
 * descriptor, either in descriptor order or in the order of a given tag array, and stores the
 * adapter that adapter() hands to the base class. On save, the rows' codes are written to user
 * storage in their current order, a local "TABS_EDITOR_CLOSED" broadcast is sent, and the activity
 * finishes. Tabs can only be moved, never removed, and the first row stays pinned at position 0.
 */
package com.lannelor.activity.contractdetails4

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lannelor.activity.contractdetails4.config.ContractDetails4TabDescriptor
import com.lannelor.activity.main.IAwayNavigationActivity
import com.lannelor.activity.quotes.edit.BasePageEditActivity2
import com.lannelor.activity.quotes.edit.ItemMoveCallback
import com.lannelor.activity.quotes.edit.PageEditTableAdapter
import com.lannelor.shared.ui.table.DeleteButtonColumn
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.configmenu.IPageConfigurable
import com.lannelor.shared.persistent.UserPersistentStorage

class ContractDetails4TabEditActivity : BasePageEditActivity2<ContractDetails4TabEditRow>(),
             IPageConfigurable, IAwayNavigationActivity {

    /**
     * Null until fillAdapter runs. onSaveAndExit dereferences it with !!, so saving depends on
     * fillAdapter having been called first.
     */
    private var m_adapter: ContractDetails4TabEditorAdapter? = null

    override fun customTitleLayoutId() = R.layout.window_title_nofyi_back

    override fun contentRes() = R.layout.quote_page_edit

    override fun titleResId() = R.string.REARRANGE_TABS

    override fun adapter(): PageEditTableAdapter? { return m_adapter }

    override fun needSaveConfirmation() = false

    override fun dismissPageConfigurationDialog() { super<BasePageEditActivity2>.dismissPageConfigurationDialog() }

    /**
     * Runs the pending navigation at once, with no prompt about unsaved order changes.
     */
    override fun navigateAway(action: Runnable?) { action?.run() }

    override fun loggerName() = "ContractDetails4TabEditActivity"

    override fun supportsTheming() = true

    override fun itemMoveCallback() = ItemMoveCallback(adapter())

    override fun onSaveAndExit(intent: Intent?) {
        // Codes are appended back to back with no separator. For example, rows with codes 3, 1, 2
        // store "312".
        val builder = StringBuilder()
        for (row in m_adapter!!.rows() as java.util.ArrayList<ContractDetails4TabEditRow>) {
            builder.append(row.code())
        }
        UserPersistentStorage.instance()?.quoteDetailsTabs(builder.toString())

        // The broadcast carries no data, so receivers have to re-read the stored tab order
        // themselves.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("TABS_EDITOR_CLOSED"))

        finish()
    }

    /**
     * A null tags array means no saved editor state, so every descriptor is shown in its default
     * order and that order is passed to originalOrder. Otherwise rows follow the tags array.
     */
    override fun fillAdapter(state: Bundle?, title: String?, tags: Array<String>?, flags: BooleanArray?) {
        val rows = java.util.ArrayList<ContractDetails4TabEditRow>()

        if (tags == null) {
            val items = loadAllItems()
            val keys = mutableListOf<String>()
            items.forEach {
                rows.add(makeRow(it))
                keys.add("${it.code()}")
            }
            originalOrder(keys.toTypedArray())
        } else {
            val items = mutableMapOf<String, ContractDetails4TabDescriptor>()
            loadAllItems().forEach {
                items["${it.code()}"] = it
            }
            for (code in tags) {
                // Null or unknown codes are skipped, and tabs absent from tags get no row. A code
                // repeated in tags yields a repeated row.
                if (code != null && items.containsKey(code)) {
                    items[code]?.let{
                        rows.add(makeRow(it))
                    }
                }
            }
        }
        m_adapter = ContractDetails4TabEditorAdapter(rows, this)
    }

    private fun makeRow(item: ContractDetails4TabDescriptor) =
            ContractDetails4TabEditRow(item)

    private fun loadAllItems(): List<ContractDetails4TabDescriptor> = ContractDetails4TabDescriptor.getTabs()

    /**
     * Adapter whose position 0 uses the header layout. It still binds the tab row at that
     * position, because onBindViewHolder casts every position to a tab row.
     */
    class ContractDetails4TabEditorAdapter(rows: java.util.ArrayList<ContractDetails4TabEditRow>, 
                                           listener: RowListener)
        : PageEditTableAdapter(rows, listener) {

        companion object {}

        inner class TabRowViewHolder(itemView: View, listener: RowListener) : RowViewHolder(itemView, listener) {

            private val m_textView: TextView = itemView.findViewById(R.id.row_text)

            /**
             * The caption shown is the descriptor title, set after the base bind.
             */
            override fun bind(row: DeleteButtonColumn.IDeletableRow) {
                val cd4tab = row as ContractDetails4TabEditRow
                super.bind(cd4tab)
                m_textView.text = cd4tab.caption()
            }
        }

        // the first position holds the header
        override fun getItemViewType(position: Int) = if (position == 0) 1 else 0

        // View type 1 exists only for position 0, as decided by getItemViewType.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            val resource = if (viewType == 1) R.layout.cd_4_tab_edit_header
                           else R.layout.cd_4_tab_edit_row
            val row = LayoutInflater.from(parent.context).inflate(resource, parent, false)
            return TabRowViewHolder(row, listener())
        }

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            (holder as TabRowViewHolder).bind(getRowItem(position) as ContractDetails4TabEditRow)
        }

        override fun onRowSwiped(position: Int, holder: RowViewHolder) {
            // stub implementation, there is no swipe effect here
        }

        // A drop onto the header slot is redirected below it. For example, moving row 3 to
        // position 0 makes the base class move it to position 1.
        override fun onRowMoved(fromPosition: Int, toPosition: Int) {
            // keep rows below the header
            val to = if (toPosition == 0) 1 else toPosition
            super.onRowMoved(fromPosition, to)
        }
    }
}
