/*
 * Editor for the web sections inside one contract-details section. The user reorders rows and
 * ticks or unticks them. The section id is read from the launching intent in fillAdapter. Rows
 * list the saved sections first as checked, then the remaining configured sections as unchecked.
 * On save, the tags of checked rows are stored comma-separated under that id, the same string that
 * savedWebAppSectionsForCD4 reads back. A "SECTIONS_EDITOR_CLOSED" broadcast carrying the id is
 * then sent and the activity finishes.
 */
package com.lannelor.activity.contractdetails4

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lannelor.activity.main.IAwayNavigationActivity
import com.lannelor.activity.quotes.edit.BasePageEditActivity2
import com.lannelor.activity.quotes.edit.ItemMoveCallback
import com.lannelor.activity.quotes.edit.PageEditTableAdapter
import com.lannelor.shared.ui.table.DeleteButtonColumn
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.configmenu.IPageConfigurable
import com.lannelor.shared.persistent.UserPersistentStorage

class ContractDetails4WebSectionEditActivity : BasePageEditActivity2<ContractDetails4WebSectionEditRow>(),
                                               IPageConfigurable, IAwayNavigationActivity {

    private var m_adapter: ContractDetails4QuotePageEditorAdapter? = null

    /**
     * Set at the start of fillAdapter. Both loading and saving key their storage and config
     * lookups on it.
     */
    private var m_sectionId: String? = null

    override fun adapter(): PageEditTableAdapter? { return m_adapter }

    override fun customTitleLayoutId() = R.layout.window_title_nofyi_back

    override fun contentRes() = R.layout.quote_page_edit

    override fun configItemsPresent() = allowFeedback()

    override fun needSaveConfirmation() = false

    override fun dismissPageConfigurationDialog() { super<BasePageEditActivity2>.dismissPageConfigurationDialog() }

    override fun navigateAway(action: Runnable?) { action?.run() }

    /**
     * Reports a change unconditionally, whatever the rows contain.
     */
    override fun isChanged() = true

    override fun loggerName() = "ContractDetails4WebSectionEditActivity"

    override fun supportsTheming() = true

    /**
     * The title resource comes from the intent, or 0 when the extra is absent.
     */
    override fun titleResId() = intent.getIntExtra("com.lannelor.activity.title", 0)

    override fun itemMoveCallback() = ItemMoveCallback(adapter())

    override fun onSaveAndExit(intent: Intent?) {
        val builder = StringBuilder()
        for (row in m_adapter!!.rows() as java.util.ArrayList<ContractDetails4WebSectionEditRow>) {
            // Unchecked rows are left out but the order is kept. For example, a checked, b
            // unchecked, c checked stores "a,c".
            if (!row.toDelete()) {
                builder.append(row.getKey())
                builder.append(",")
            }
        }
        // Removes the trailing comma. If no row is checked, an empty string is stored, which the
        // section helper later reads as [""], so only a forced crypto "profile" would remain
        // visible.
        if (builder.isNotEmpty()) {
            builder.setLength(builder.length - 1)
        }

        UserPersistentStorage.instance()?.quoteDetailsWebSections(m_sectionId, builder.toString())

        // Unlike the tab editor's broadcast, this one names the edited section, so receivers can
        // refresh just that section.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("SECTIONS_EDITOR_CLOSED").putExtra("com.lannelor.contractdetails4.sectionId", m_sectionId))

        finish()
    }

    override fun fillAdapter(state: Bundle?, title: String?, tags: Array<String>?, flags: BooleanArray?) {
        // Must come first, since loadAllItems and the lookup in the else branch both use the
        // section id.
        m_sectionId = intent.getStringExtra("com.lannelor.contractdetails4.sectionId")

        val rows = java.util.ArrayList<ContractDetails4WebSectionEditRow>()

        if (tags == null) {
            val items = loadAllItems()
            val keys = mutableListOf<String>()
            for (pair in items) {
                rows.add(makeRow(pair.first, pair.second))
                keys.add(pair.first.tag)
            }
            originalOrder(keys.toTypedArray())
        } else {
            val items = mutableMapOf<String, WebAppSection>()
            allPossibleWebAppSectionsForCD4(m_sectionId).forEach {
                items[it.tag] = it
            }
            // tags and flags are parallel arrays. A true flag means the row was marked for
            // deletion, so it is rebuilt as unselected.
            for (i in 0..tags.size - 1) {
                rows.add(makeRow(items[tags[i]]!!, !flags!![i]))
            }
        }
        m_adapter = ContractDetails4QuotePageEditorAdapter(rows, this)
    }

    private fun makeRow(item: WebAppSection, selected: Boolean) =
            ContractDetails4WebSectionEditRow(item.name, item.tag, selected)

    /**
     * Builds (section, selected) pairs. With configured [a,b,c] and saved "c,a", the result is
     * (c,true), (a,true), (b,false). Saved tags missing from the config are dropped.
     */
    fun loadAllItems(): List<Pair<WebAppSection, Boolean>> {
        val allSections = allPossibleWebAppSectionsForCD4(m_sectionId)

        val allSectionsMap = mutableMapOf<String, WebAppSection>()
        allSections.forEach {
            allSectionsMap[it.tag] = it
        }
        val selectedSectionsList = savedWebAppSectionsForCD4(m_sectionId)

        val envelopedSelectedSectionsList = mutableListOf<Pair<WebAppSection, Boolean>>()

        for (selectedSection in selectedSectionsList) {
            if (allSectionsMap.containsKey(selectedSection))
                envelopedSelectedSectionsList.add(Pair(allSectionsMap[selectedSection]!!, true))
        }

        for (section in allSections) {
            // When nothing is saved, the saved list falls back to every configured tag, so this
            // loop adds nothing and all rows start checked.
            if (!selectedSectionsList.contains(section.tag))
                envelopedSelectedSectionsList.add(Pair(section, false))
        }

        return envelopedSelectedSectionsList
    }

    class ContractDetails4QuotePageEditorAdapter(rows: java.util.ArrayList<ContractDetails4WebSectionEditRow>,
                                                 listener: RowListener)
        : PageEditTableAdapter(rows, listener) {

        inner class TabRowViewHolder(itemView: View, listener: RowListener) : RowViewHolder(itemView, listener) {

            private val m_textView: TextView = itemView.findViewById(R.id.row_text)
            private val m_checkBox: CheckBox = itemView.findViewById(R.id.check_id)


            override fun bind(row: DeleteButtonColumn.IDeletableRow) {
                val web = row as ContractDetails4WebSectionEditRow
                super.bind(web)
                m_textView.text = web.caption()

                // removable() is always true for these rows, so the checkbox is always shown and
                // reflects the selection.
                if (web.removable()) {
                    m_checkBox.isChecked = !web.toDelete()
                }
                m_checkBox.visibility = if (web.removable()) View.VISIBLE else View.GONE
            }

            /**
             * After the base click handling, the visible checkbox is flipped. The row's selection
             * itself changes only through toDelete(Boolean).
             */
            override fun rowClick(row: DeleteButtonColumn.IDeletableRow) {
                super.rowClick(row)

                m_checkBox.isChecked = !m_checkBox.isChecked
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowViewHolder {
            val row = LayoutInflater.from(parent.context).inflate(R.layout.column_editor_row, parent, false)
            return TabRowViewHolder(row, listener())
        }

        override fun onBindViewHolder(holder: RowViewHolder, position: Int) {
            (holder as TabRowViewHolder).bind(getRowItem(position) as ContractDetails4WebSectionEditRow)
        }

        override fun onRowSwiped(position: Int, holder: RowViewHolder) {
            // stub implementation, there is no swipe effect here
        }
    }

}
