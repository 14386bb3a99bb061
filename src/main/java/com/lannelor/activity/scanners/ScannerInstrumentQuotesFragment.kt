/*
 * Extends the predefined quotes list with row selection for scanner results. It adds a select-all
 * checkbox and a save button that passes the selected quote items to the add-to-watchlists bottom
 * sheet. On save, each row's selected flag goes into a boolean array in the bundle and is also
 * copied onto its quote item. The array is read back in onCreateViewGuarded and
 * onViewStateRestoredGuarded, applied to the rows in onResumeGuarded, then cleared. Each row's
 * select callback keeps the select-all checkbox in step with the rows.
 */
package com.lannelor.activity.scanners

import amc.persistent.QuotePersistentItem

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast

import com.lannelor.activity.quotes.QuotesPredefinedFragment
import com.lannelor.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.quotes.QuotesTableRow

class ScannerInstrumentQuotesFragment : QuotesPredefinedFragment() {
    /**
     * Selection flags restored from saved state, indexed like the adapter rows; null once applied
     * or when nothing was saved.
     */
    private var m_selectedItems: BooleanArray? = null
    private var selectAllCheckBox: CheckBox? = null

    override fun onCreateViewGuarded(
        inflater    : LayoutInflater,
        parent      : ViewGroup?,
        savedState  : Bundle?
    ): View {
        val root = inflater.inflate(R.layout.scanner_instrument_quotes, parent, false)

        selectAllCheckBox = root.findViewById(R.id.select_all)
        selectAllCheckBox?.setOnClickListener {
            if (selectAllCheckBox?.isChecked == true) {
                selectAll()
            } else {
                deSelectAll()
            }
        }

        root.findViewById<Button>(R.id.save_to)?.apply {
            setOnClickListener {
                // The selection is rebuilt from the adapter on each tap; with no selected row a
                // toast is shown instead of the dialog.
                if (selection.isEmpty()) {
                    Toast.makeText(this@ScannerInstrumentQuotesFragment.context, R.string.NO_CONTRACT_IS_SELECTED, Toast.LENGTH_LONG).show()
                } else {
                    AddToWatchlistsBottomSheetDialogFragment.showDialog(
                        selection, parentFragmentManager
                    )
                }
            }
        }

        m_selectedItems = savedState?.getBooleanArray("com.lannelor.selected_items")
        return root
    }

    override fun onViewStateRestoredGuarded(savedInstanceState: Bundle?) {
        super.onViewStateRestoredGuarded(savedInstanceState)
        // Read again at view state restoration; a null bundle here clears any value read in
        // onCreateViewGuarded.
        m_selectedItems = savedInstanceState?.getBooleanArray("com.lannelor.selected_items")
    }

    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)

        // Without an adapter or rows nothing is saved, and resume then leaves row selection as it
        // is.
        val adapter = currentAdapter ?: return
        val rows = adapter.rows() ?: return

        val size = rows.size
        val selections = BooleanArray(size)
        for (i in 0 until size) {
            selections[i] = (rows[i] as QuotesTableRow).selected()
        }
        outState.putBooleanArray("com.lannelor.selected_items", selections)

        for (row in rows) {
            (row as QuotesTableRow).quoteItem().selected(row.selected())
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        val rows    = currentAdapter?.rows()

        if (rows != null) {
            if (m_selectedItems != null) {
                // Only the shorter length is applied: with 5 saved flags and 3 rows, rows 0 to 2
                // are set and the other flags are dropped.
                val count = rows.size.coerceAtMost(m_selectedItems!!.size)
                for (i in 0 until count) {
                    (rows[i] as QuotesTableRow).selected(m_selectedItems!![i])
                }
                // Cleared so a later resume does not reapply old flags over the user's current
                // choices.
                m_selectedItems = null
            }

            for (row in rows) {
                row.onSelectCallback { updateSelectAllCheckBox() }
            }
        }

        updateSelectAllCheckBox()
    }

    private fun updateSelectAllCheckBox() {
        val adapter = currentAdapter    ?: return
        val checkbox= selectAllCheckBox ?: return
        val rows    = adapter.rows()
        // Checked when no selectable row is left unselected; rows that are not selectable are
        // ignored, and an empty list leaves it checked.
        checkbox.isChecked = !rows.any { (it as QuotesTableRow).selectable() && !it.selected() }
    }

    private fun selectAll() {
        val adapter = currentAdapter ?: return
        adapter.rows().forEach {
            // Only selectable rows are selected here, whereas deSelectAll clears every row.
            if ((it as QuotesTableRow).selectable()) {
                it.selected(true)
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun deSelectAll() {
        val adapter = currentAdapter ?: return
        adapter.rows().forEach {
            it.selected(false)
        }
        adapter.notifyDataSetChanged()
    }

    /**
     * Built fresh on each read from rows whose selected flag is set; empty when there is no
     * adapter.
     */
    val selection: List<QuotePersistentItem>
        get() {
            val selected = mutableListOf<QuotePersistentItem>()
            val adapter = currentAdapter
            if (adapter != null) {
                for (row in adapter.rows()) {
                    if (row.selected()) {
                        selected.add((row as QuotesTableRow).quoteItem())
                    }
                }
            }
            return selected
        }
}
