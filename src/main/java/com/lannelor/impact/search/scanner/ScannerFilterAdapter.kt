/*
 * Backs a RecyclerView in which each row is one filter, shown as a group of chips with one chip
 * per option. setFilters wraps every incoming filter in a FilterItem, which keys the selection by
 * a generated view id per option and seeds it from the given option ids. The view holder inflates
 * or removes chips to match the option count, then copies labels and checked state from that
 * FilterItem. Chip taps flow through the holder's listener to the adapter's onCheckedChanged,
 * which updates the FilterItem; getSelectedOptionIds and getSelectedOptions then read the
 * selection across all filters, in filter order.
 */
package com.lannelor.impact.search.scanner

import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.handydsa.R
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

class ScannerFilterAdapter: RecyclerView.Adapter<ScannerFilterAdapter.FilterViewHolder>() {

    private lateinit var m_inflater: LayoutInflater
    private var m_filters: Array<FilterItem> = arrayOf()

    class OptionItem(val option: ScannerFiltersSubscription.Option) {
        // Generated once per OptionItem and used as the chip's id, so the chip that fires a change
        // maps back to this option; each new FilterItem yields new ids.
        val viewId = View.generateViewId()

        fun getDataId(): String = option.m_id
        fun getSimpleLabel(): String = option.m_simpleLabel
        fun getStructuredLabel(): String = option.m_structuredLabel
    }

    class FilterItem(private val filter: ScannerFiltersSubscription.Filter, preselectedOptionIds: List<String>?) {

        private val options: Array<OptionItem> = Array(filter.m_options.size) { i ->
            OptionItem(filter.m_options[i])
        }
        /**
         * Holds only options that were preselected or touched; get() returns false for any id that
         * is not present.
         */
        private val selectedOptionViewIds = SparseBooleanArray() // option view id => selected

        init {
            if (!preselectedOptionIds.isNullOrEmpty()) {
                for (option in options) {
                    // Matching is by data id, but the stored key is the view id. For example,
                    // preselected ids ["a"] with options a and b store only a's view id as true.
                    if (preselectedOptionIds.contains(option.getDataId()))
                        selectedOptionViewIds.put(option.viewId, true)
                }
            }
        }

        fun getLabel(): String = filter.m_label
        fun getFaq(): String? = filter.m_faq

        fun getSingleSelection(): Boolean = !filter.m_multiple

        fun getOptions(): Array<OptionItem> = options

        fun getSelectedOptions(): List<ScannerFiltersSubscription.Option> {
            // The result follows the filter's option order, not the order in which the options
            // were picked.
            val options = options.map { item ->
                if (selectedOptionViewIds.get(item.viewId)) item.option else null
            }
            return options.filterNotNull()
        }

        fun getSelectedOptionIds(): List<String> {
            val options = options.map { item ->
                if (selectedOptionViewIds.get(item.viewId)) item.getDataId() else null
            }
            return options.filterNotNull()
        }

        fun onOptionSelectionChanged(viewId: Int, selected: Boolean) {
            // In single selection, earlier picks are dropped first, so at most one true entry
            // remains; deselecting the only chip leaves a single false entry and nothing selected.
            if (getSingleSelection()) {
                selectedOptionViewIds.clear()
            }
            selectedOptionViewIds.put(viewId, selected)
        }

        fun isOptionSelected(viewId: Int): Boolean = selectedOptionViewIds.get(viewId)
    }


    fun getSelectedOptionIds(): List<String> {
        return m_filters.flatMap { option ->
            option.getSelectedOptionIds()
        }
    }

    fun getSelectedOptions(): ArrayList<ScannerFiltersSubscription.Option> {
        val options = m_filters.flatMap { option ->
            option.getSelectedOptions()
        }
        return ArrayList(options)
    }

    override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
        holder.onBindViewHolder(m_filters[position])
    }

    override fun getItemCount(): Int = m_filters.size

    fun setFilters(filters: Array<ScannerFiltersSubscription.Filter>, selectedOptionIds: List<String>?) {
        m_filters = Array(filters.size) { i ->
            FilterItem(filters[i], selectedOptionIds)
        }
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
        // The inflater is taken from the first parent and reused for every later holder.
        if (!this::m_inflater.isInitialized) {
            m_inflater = LayoutInflater.from(parent.context)
        }

        return FilterViewHolder(parent, m_inflater)
    }

    inner class FilterViewHolder(
        parent: ViewGroup,
        val inflater: LayoutInflater
    ): RecyclerView.ViewHolder(
        inflater.inflate(R.layout.scanner_filters_rv_filter, parent, false)
    ) {
        val labelTV: TextView = itemView.findViewById(R.id.labelTextView)
        val infoIcon: View = itemView.findViewById(R.id.infoView)
        val optionCG: ChipGroup = itemView.findViewById(R.id.optionChipGroup)

        private var filterObj: FilterItem? = null

        private val optionCheckedChangeListener = object: CompoundButton.OnCheckedChangeListener {

            private var ignoreChanges = false

            // setChecked inside setChips fires this listener again; the flag stops those calls
            // from re-entering and being counted as user changes.
            override fun onCheckedChanged(button: CompoundButton?, selected: Boolean) {
                if (ignoreChanges) return

                // The model is updated first and every chip is then redrawn from it, so the chips
                // match the FilterItem. For example, in single selection the previously checked
                // chip is unchecked.
                onCheckedChanged(bindingAdapterPosition, button!!.id, selected)
                filterObj?.let { obj ->
                    ignoreChanges = true
                    setChips(obj)
                    ignoreChanges = false
                }
            }

            fun setIgnoreChanges(ignore: Boolean) {
                ignoreChanges = ignore
            }
        }

        fun onBindViewHolder(item: FilterItem) {
            filterObj = item

            labelTV.setText(item.getLabel())

            infoIcon.visibility = if (item.getFaq() != null) View.VISIBLE else View.GONE

            // Binding reassigns ids and checked state, so the listener is muted until the chips
            // match the new item.
            optionCheckedChangeListener.setIgnoreChanges(true)

            optionCG.isSingleSelection = item.getSingleSelection()

            val numOptions = item.getOptions().size
            // Chips are reused across binds. With 5 chips and 3 options, 2 chips are removed from
            // index 3; with 2 chips and 4 options, 2 more are inflated.
            val diffOptions = optionCG.childCount - numOptions

            if (diffOptions > 0) {
                optionCG.removeViews(numOptions, diffOptions)
            } else {
                var extraOptions = diffOptions
                while (extraOptions < 0) {
                    inflater.inflate(R.layout.scanner_filters_option, optionCG, true)
                    ++extraOptions
                }
            }

            setChips(item)

            optionCheckedChangeListener.setIgnoreChanges(false)
        }

        fun setChips(item: FilterItem) {
            item.getOptions().forEachIndexed { index, itemObj ->
                val view = optionCG.getChildAt(index)
                (view as Chip).let { chip ->
                    chip.setOnCheckedChangeListener(optionCheckedChangeListener)
                    // The id is set before setChecked, so any listener call reports the new
                    // option's view id.
                    chip.setId(itemObj.viewId)
                    chip.setText(itemObj.getSimpleLabel())
                    chip.setChecked(item.isOptionSelected(itemObj.viewId))
                    chip.setContentDescription(
                        "${item.getLabel()} ${chip.getText()}"
                    )
                }
            }
        }
    }

    fun onCheckedChanged(position: Int, viewId: Int, selected: Boolean) {
        // NO_POSITION means the holder is no longer bound to an adapter position; the change is
        // then dropped.
        if (position == RecyclerView.NO_POSITION) return
        m_filters[position].onOptionSelectionChanged(viewId, selected)
    }

}
