/*
 * Shows security types as a flat RecyclerView list in two sections, added and available, using the
 * groups kept by FilterResultLogic. Each non-empty group takes one header position followed by one
 * position per security type. An empty group takes no positions. Every position lookup walks the
 * groups and adds up groupSize to find which group it falls in. Tapping a row or a header's
 * show-all link changes the logic's storage and then redraws the whole list, because items move
 * between groups.
 */
package com.lannelor.activity.selectcontract

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.handydsa.R
import com.lannelor.shared.util.BaseUIUtil

import utils.inflate

class FilterResultAdapter(val logic: FilterResultLogic): RecyclerView.Adapter<FilterResultAdapter.BaseFilterResultViewHolder>() {
    companion object {
        private const val VIEW_TYPE_GROUP_HEADER = 0
        private const val VIEW_TYPE_ROW = 1
    }

    /**
     * Worked example: groups of sizes 3 and 2 give a header at 0, rows at 1 and 2, a header at 3
     * and a row at 4. If the first group is empty, position 0 still hits it and returns a header,
     * which is correct because the next group's header is also at 0.
     */
    override fun getItemViewType(position: Int): Int {
        var sum = 0
        logic.groups.forEach { group ->
            if (sum == position) {
                return VIEW_TYPE_GROUP_HEADER
            }
            sum += group.groupSize()
        }

        return VIEW_TYPE_ROW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseFilterResultViewHolder {
        return when (viewType) {
            VIEW_TYPE_GROUP_HEADER -> FilterResultHeaderViewHolder(parent)
            VIEW_TYPE_ROW -> FilterResultViewHolder(parent)
            else -> throw IllegalArgumentException("$viewType does not exist.")
        }
    }

    override fun getItemCount(): Int {
        var count = 0
        logic.groups.forEach {
            count += it.groupSize()
        }
        return count
    }

    override fun onBindViewHolder(holder: BaseFilterResultViewHolder, position: Int) {
        when (holder) {
            is FilterResultHeaderViewHolder -> holder.bind(isNotAdded(position))
            is FilterResultViewHolder -> holder.bind(getItem(position))
        }
    }

    /**
     * Returns the isHidden flag of the group whose header sits at this position. The groupSize
     * check skips an empty group that shares its starting position with the next group. For
     * example, with the first group empty, position 0 resolves to the second group, which is
     * hidden, so it returns true.
     */
    fun isNotAdded(position: Int): Boolean {
        var sum = 0
        logic.groups.forEach { group ->
            val groupSize = group.groupSize()
            if (sum == position) {
                if (groupSize != 0) {
                    return group.isHidden
                }
            }
            sum += groupSize
        }

        throw IllegalArgumentException("Item for $position does not exist.")
    }

    /**
     * Only row holders call this, never header positions. The +1 steps past the group's header.
     * For example, with group sizes 3 and 2, position 4 fails 4<3, then sets sum to 3 and returns
     * index 4-(3+1)=0 of the second group.
     */
    fun getItem(position: Int): FilterResultLogic.FilterSecType {
        var sum = 0
        logic.groups.forEach { group ->
            val rightBorder = sum + group.groupSize()

            if (position < rightBorder) {
                return group.secTypes[position - (sum + 1)]
            }

            sum = rightBorder
        }

        throw IllegalArgumentException("Item for $position does not exist.")
    }

    inner class FilterResultViewHolder(parent: ViewGroup): BaseFilterResultViewHolder(parent, R.layout.filter_row) {
        fun bind(filterSecType: FilterResultLogic.FilterSecType) {
            with(itemView) {
                setOnClickListener {
                    logic.switchSecTypeAllowedInSearch(filterSecType.secType)
                    // Toggling moves the row into the other group and shifts positions in both
                    // sections, so the whole data set is refreshed.
                    notifyDataSetChanged()
                }

                val title = findViewById<TextView>(R.id.title)
                val icon = findViewById<ImageView>(R.id.ic_state)

                title.text = filterSecType.title
                // Rows that are not added show an accent-tinted plus icon. Added rows show a minus
                // icon tinted with fg_red_100.
                if (filterSecType.isNotAdded) {
                    icon.setImageResource(R.drawable.circle_outlined_plus)
                    icon.imageTintList = BaseUIUtil.getColorStateListFromTheme(icon.context, R.attr.colorAccent)
                } else {
                    icon.setImageResource(R.drawable.circle_outlined_minus)
                    icon.imageTintList = BaseUIUtil.getColorStateListFromTheme(icon.context, R.attr.fg_red_100)
                }
            }
        }
    }

    inner class FilterResultHeaderViewHolder(parent: ViewGroup): BaseFilterResultViewHolder(parent, R.layout.filter_header) {
        fun bind(isNotAdded: Boolean) {
            with(itemView) {
                findViewById<TextView>(R.id.title).setText(if (isNotAdded) R.string.AVAILABLE else R.string.ADDED)
                findViewById<TextView>(R.id.show_all).let { showAll ->
                    showAll.isVisible = (isNotAdded && !logic.hasAddedSecTypes()) || (!isNotAdded && logic.hasNotAddedSecTypes())
                    showAll.setOnClickListener {
                        // Marks every security type as allowed, which moves them all into the
                        // added group before the redraw.
                        logic.showAll()
                        notifyDataSetChanged()
                    }
                }
            }
        }
    }

    abstract inner class BaseFilterResultViewHolder(parent: ViewGroup, layoutRes: Int): RecyclerView.ViewHolder(parent.inflate(layoutRes))
}
