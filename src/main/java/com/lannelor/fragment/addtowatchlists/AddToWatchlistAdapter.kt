/*
 * Shows one checkbox row per SelectableItem and writes each checkbox change straight back into
 * that item's isSelected, so the items themselves carry the user's choices. A row whose item is
 * neither selectable nor selected is greyed out, and tapping it shows a snackbar instead of
 * toggling. Rows are bound through bind, which sets the checkbox and title and reapplies the
 * greyed state.
 */
package com.lannelor.fragment.addtowatchlists

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.SelectableItem
import com.lannelor.shared.util.BaseUIUtil

class AddToWatchlistAdapter : ListAdapter<SelectableItem,AddToWatchlistAdapter.AddToWatchlistViewHolder>(
    SelectableItem.SelectableItemComparator){

    /**
     * Created from the first parent's context and reused for every later row.
     */
    private var layoutInflater: LayoutInflater? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddToWatchlistViewHolder {
        if (layoutInflater == null)
            layoutInflater = LayoutInflater.from(parent.context)
        val itemView = layoutInflater!!.inflate(R.layout.selectable_item, parent, false)
        return AddToWatchlistViewHolder(itemView)
    }

     override fun onBindViewHolder(holder: AddToWatchlistViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
     }


    inner class AddToWatchlistViewHolder(val view: View) : RecyclerView.ViewHolder(view){
        val checkBox: CheckBox = itemView.findViewById(R.id.checkbox)


        val titleView: TextView = itemView.findViewById(R.id.title)
        var disabled = false
        /**
         * Captured before any greying, so updateDisabling can restore the original look;
         * newDrawable gives each restore its own drawable.
         */
        private val defaultBackground = itemView.background?.constantState
        init {
            // Fires for direct taps and for programmatic changes too, including those made by bind
            // and by the row click below.
            checkBox.setOnCheckedChangeListener { _, isChecked ->
                val position = bindingAdapterPosition
                // Skips events while the holder has no adapter position, for example during
                // removal.
                if (position != RecyclerView.NO_POSITION) {
                    val item = getItem(position)
                    item.isSelected = isChecked
                    // Unchecking an item whose isSelectable is false greys the row at once, so it
                    // cannot be checked again.
                    updateDisabling(item)
                }
            }

            // A row tap toggles the checkbox, which runs the listener above.
            itemView.setOnClickListener {
                if(!disabled)
                    checkBox.isChecked = !checkBox.isChecked
                else
                BaseUIUtil.showSnackbarWithCheckMark(this@AddToWatchlistViewHolder.itemView.context, itemView,
                    L.getString(R.string.WATCHLIST_FULL),false)

            }
        }

        fun bind(item : SelectableItem){
            checkBox.isChecked = item.isSelected
            titleView.text = item.title
            updateDisabling(item)
        }

        fun updateDisabling(item: SelectableItem){
            // Disabled only when both flags are false; an unselectable but already selected item
            // stays enabled so it can be unchecked.
            if(!item.isSelectable && !item.isSelected){ //before selection
                disabled = true
                // Blocks taps on the box itself; taps on the row are blocked by the disabled flag.
                checkBox.isClickable = false
                itemView.setBackgroundColor(BaseUIUtil.getColorFromTheme(itemView, R.attr.fg_disabled))

            } else {
                disabled = false
                checkBox.isClickable = true
                itemView.background = defaultBackground?.newDrawable()
            }
        }
    }

}
