/*
 * Shows a reorderable list of manageable items in a RecyclerView, backed by an AsyncListDiffer
 * whose list is rebuilt from model.manageableList after every change. Rows are headers, regular
 * items and a reset-to-default row. Only rows inside visibleGroupIntRange can be dragged, and
 * tapping a regular row moves it between the visible and available lists. Each change mutates the
 * model's lists first and then resubmits buildItemList(), so the differ computes and dispatches
 * the row updates. The constructor wires the adapter into the passed RecyclerView, so creating it
 * is enough to display it.
 */
package com.lannelor.shared.ui.manageitems

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.AsyncListDiffer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.shared.R
import com.lannelor.shared.util.BaseUIUtil

import utils.move

class ManageItemsAdapter(
    recyclerView: RecyclerView,
    val model: BaseManageItemsModel
) : RecyclerView.Adapter<ManageItemsAdapter.BaseManageItemsViewHolder>() {

    val inflater = LayoutInflater.from(recyclerView.context)
    /**
     * Holds the displayed rows; every position-based lookup in this adapter reads currentList, so
     * positions refer to the last list the differ applied.
     */
    val asyncListDiffer = AsyncListDiffer(this, IManageableItemComparator)
    /**
     * Drags start only from a row's drag handle because long-press drag is off, and zero swipe
     * flags disable swiping.
     */
    val touchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // Rows outside the visible group get no movement flags and so cannot be dragged.
            return if (inInsideVisibleGroup(viewHolder.bindingAdapterPosition)) {
                makeMovementFlags(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
            } else {
                0
            }
        }

        override fun isLongPressDragEnabled(): Boolean {
            return false
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            // Returning false below means ItemTouchHelper does not treat this as a completed move;
            // the reorder reaches the screen through the model and the resubmitted list instead.
            val fromPosition = viewHolder.bindingAdapterPosition
            val toPosition = target.bindingAdapterPosition
            if (inInsideVisibleGroup(fromPosition) && inInsideVisibleGroup(toPosition)) {
                moveItemInsideVisibleGroup(fromPosition, toPosition)
            } else {
                // Cancel the drag once it leaves the visible group
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0f, 0f, 0).also {
                    // Feeding a synthetic ACTION_CANCEL into the RecyclerView ends the active drag
                    // gesture.
                    recyclerView.onTouchEvent(it)
                }
            }
            return false
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        }

    })

    /**
     * The first list is submitted before the touch helper is attached and the adapter is set, so
     * the RecyclerView starts out with model data.
     */
    init {
        asyncListDiffer.submitList(model.manageableList.buildItemList())

        touchHelper.attachToRecyclerView(recyclerView)
        recyclerView.adapter = this
    }

    fun inInsideVisibleGroup(position: Int): Boolean {
        // NO_POSITION, for a holder not currently bound to a position, is rejected before the
        // range check.
        return position != RecyclerView.NO_POSITION && position in model.manageableList.visibleGroupIntRange
    }

    fun moveItemInsideVisibleGroup(fromPosition: Int, toPosition: Int) {
        // Adapter positions become visibleItems indices by subtracting the range start; for
        // example, with the range starting at 1, dragging from position 2 to 4 moves visibleItems
        // index 1 to 3.
        val from = fromPosition - model.manageableList.visibleGroupIntRange.first
        val to = toPosition - model.manageableList.visibleGroupIntRange.first
        model.manageableList.visibleItems.move(from, to)
        asyncListDiffer.submitList(model.manageableList.buildItemList())
    }

    override fun getItemViewType(position: Int): Int {
        // The view type is the id of the item's ManageableItemType, which onCreateViewHolder maps
        // back to a holder class.
        return (asyncListDiffer.currentList[position] as IManageableItem).type().id
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseManageItemsViewHolder {
        // Unknown type ids fall back to a regular row.
        return when (viewType) {
            IManageableItem.ManageableItemType.REGULAR.id -> RegularItemViewHolder(parent)
            IManageableItem.ManageableItemType.HEADER.id -> HeaderItemViewHolder(parent)
            IManageableItem.ManageableItemType.RESET_TO_DEFAULT.id -> ResetToDefaultItemViewHolder(
                parent
            )

            else -> RegularItemViewHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: BaseManageItemsViewHolder, position: Int) {
        val item = asyncListDiffer.currentList[position] as IManageableItem
        // Each holder class is created only for its own type id, so these casts match the item;
        // the reset row needs no item data.
        when (holder) {
            is RegularItemViewHolder -> holder.bind(item as ManageableRegularItem)
            is HeaderItemViewHolder -> holder.bind(item as ManageableHeaderItem)
            is ResetToDefaultItemViewHolder -> holder.bind()
        }
    }

    override fun getItemCount(): Int {
        return asyncListDiffer.currentList.count()
    }

    /**
     * Inflates the given layout without attaching it, since RecyclerView adds the view itself.
     */
    abstract inner class BaseManageItemsViewHolder(
        parent: ViewGroup,
        @LayoutRes itemRes: Int
    ) : RecyclerView.ViewHolder(inflater.inflate(itemRes, parent, false))

    inner class HeaderItemViewHolder(parent: ViewGroup) :
        BaseManageItemsViewHolder(parent, R.layout.manage_items_header_item) {

        val tvHeaderLabel: TextView = itemView.findViewById(R.id.tvHeaderLabel)

        fun bind(headerItem: ManageableHeaderItem) {
            tvHeaderLabel.text = headerItem.label
        }
    }

    inner class RegularItemViewHolder(parent: ViewGroup) :
        BaseManageItemsViewHolder(parent, R.layout.manage_items_regular_item) {

        val ivAddOrRemove: ImageView = itemView.findViewById(R.id.ivAddOrRemove)
        val tvLabel: TextView = itemView.findViewById(R.id.tvLabel)
        val dragIconContainer: ViewGroup = itemView.findViewById(R.id.dragIconContainer)

        fun bind(manageableRegularItem: ManageableRegularItem) {
            // Items that cannot be hidden show no add/remove icon, and a click on them is ignored
            // while they are in the visible group.
            ivAddOrRemove.visibility = if (manageableRegularItem.canBeHidden) View.VISIBLE else View.GONE
            // Visible items get the minus icon tinted with fg_red_100, and available items get the
            // plus icon tinted with fg_blue_100.
            ivAddOrRemove.setImageResource(
                if (manageableRegularItem.isInVisibleGroup) {
                    R.drawable.ic_minus_circled_cropped
                } else {
                    R.drawable.ic_add_circled_cropped
                }
            )
            ivAddOrRemove.imageTintList = BaseUIUtil.getColorStateListFromTheme(
                itemView.context,
                if (manageableRegularItem.isInVisibleGroup) {
                    R.attr.fg_red_100
                } else {
                    R.attr.fg_blue_100
                }
            )
            tvLabel.text = manageableRegularItem.label

            // Only visible items show a drag handle, which matches getMovementFlags allowing drags
            // only inside the visible group.
            dragIconContainer.visibility =
                if (manageableRegularItem.isInVisibleGroup) View.VISIBLE else View.GONE

            // Touching the handle starts the drag at once on ACTION_DOWN; returning true consumes
            // the events, so the touch does not also reach the row's click listener.
            dragIconContainer.setOnTouchListener { v, event ->
                v.performClick()
                if (event.action == MotionEvent.ACTION_DOWN) {
                    touchHelper.startDrag(this)
                }
                true
            }
        }

        /**
         * The listener is set once per holder and reads the current position on each click,
         * because the holder is rebound to different items.
         */
        init {
            itemView.setOnClickListener {
                val position = bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }
                // Only regular rows carry this listener, so the cast holds for the bound item.
                val item = asyncListDiffer.currentList[position] as ManageableRegularItem
                if (inInsideVisibleGroup(position)) {
                    if (!item.canBeHidden) {
                        return@setOnClickListener
                    }
                    // Hiding is refused when the visible list size equals model.minVisibleItems().
                    if (model.minVisibleItems() == model.manageableList.visibleItems.size) {
                        return@setOnClickListener
                    }
                    // first throws NoSuchElementException if no entry has the id, so the clicked
                    // item must be present in the list its group implies.
                    val itemInVisibleList =
                        model.manageableList.visibleItems.first { it.id == item.id }
                    model.manageableList.visibleItems.remove(itemInVisibleList)
                    // A hidden item goes to the front of the available list, while a shown item is
                    // appended to the end of the visible list.
                    model.manageableList.availableItems.add(
                        0,
                        itemInVisibleList.copy(isInVisibleGroup = false)
                    )
                } else {
                    val itemInAvailableList =
                        model.manageableList.availableItems.first { it.id == item.id }
                    model.manageableList.availableItems.remove(itemInAvailableList)
                    model.manageableList.visibleItems.add(
                        itemInAvailableList.copy(
                            isInVisibleGroup = true
                        )
                    )
                }
                // The range must be recomputed before rebuilding, because the visible list size
                // changed and both drag flags and click handling depend on it.
                model.manageableList.visibleGroupIntRange =
                    model.getVisibleGroupIntRange(model.manageableList.visibleItems)
                asyncListDiffer.submitList(model.manageableList.buildItemList())
            }
        }
    }

    inner class ResetToDefaultItemViewHolder(parent: ViewGroup) :
        BaseManageItemsViewHolder(parent, R.layout.manage_items_reset_to_default_item) {

        val tvResetToDefault: TextView = itemView.findViewById(R.id.tvResetToDefault)

        fun bind() {

        }

        init {
            tvResetToDefault.setOnClickListener {
                // The model resets its own state, and the adapter then only resubmits the rebuilt
                // list.
                model.onResetToDefaultClicked()
                asyncListDiffer.submitList(model.manageableList.buildItemList())
            }
        }
    }
}
