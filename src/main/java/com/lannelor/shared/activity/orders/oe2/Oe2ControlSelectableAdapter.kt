/*
 * Base list adapter that shows Oe2ControlSelectableItem rows from m_selectableItems, with
 * subclasses supplying the view holder type. Binding a row fills its title, description and icon
 * from the item. The row's radio button mirrors the activated state set through setActivated.
 * Ticking the button clicks the row, so selection follows the row's normal click path. While
 * activation is copied into the button, the listener is detached so the two cannot trigger each
 * other.
 */
package com.lannelor.shared.activity.orders.oe2

import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.SelectableAdapter
import utils.inflate

abstract class Oe2ControlSelectableAdapter<VH : Oe2ControlSelectableAdapter.ViewHolder>: SelectableAdapter<Oe2ControlSelectableItem, VH>() {
    /**
     * Every count, lookup and position comes from this list. getPosition uses indexOf, so an item
     * not in the list gives -1.
     */
    val m_selectableItems = mutableListOf<Oe2ControlSelectableItem>()

    override fun getItemCount(): Int {
        return m_selectableItems.size
    }

    override fun getData(position: Int): Oe2ControlSelectableItem {
        return m_selectableItems[position]
    }

    override fun getPosition(item: Oe2ControlSelectableItem): Int{
        return m_selectableItems.indexOf(item)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        super.onBindViewHolder(holder, position)
        // The base class binds first, then the row content is filled from the item at the same
        // position.
        holder.bind(getData(position))
    }

    open class ViewHolder(parent: ViewGroup, adapter: Oe2ControlSelectableAdapter<*>): SelectableAdapter.ViewHolder(parent.inflate(R.layout.oe2_editor_selectable_item), adapter) {
        private val m_title = itemView.findViewById<TextView>(R.id.label)
        val m_description = itemView.findViewById<TextView>(R.id.description)
        private val m_checkBox = itemView.findViewById<RadioButton>(R.id.checkbox)
        private val m_icon = itemView.findViewById<ImageView>(R.id.icon)

        //attach a listener on checkbox to let user click on checkbox
        private val m_checkListener = CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
            if(!itemView.isActivated){ //only do this when current item is not activated to prevent recursive loop here
                itemView.performClick()
            }
        }

        fun bind(selectableItem: Oe2ControlSelectableItem){
            m_title.text = selectableItem.title
            // Set by resource id, so descriptionResource must name a string resource.
            m_description.setText(selectableItem.descriptionResource)
            // Asks the item with the icon view's context. The default interface implementation
            // ignores the context and returns iconResource.
            val iconResource = selectableItem.getIconResource(m_icon.context)
            m_icon.setImageResource(iconResource)
            // The same listener instance is attached on every bind, so a reused holder never keeps
            // a stale listener.
            m_checkBox.setOnCheckedChangeListener(m_checkListener)
        }

        override fun setActivated(activated: Boolean) {
            super.setActivated(activated)
            // Detaching first means setting isChecked does not reach m_checkListener. Otherwise,
            // clearing the button on a row that was just deactivated would click that row again.
            m_checkBox.setOnCheckedChangeListener(null)
            m_checkBox.isChecked = activated
            m_checkBox.setOnCheckedChangeListener(m_checkListener)

            // The accessibility text is rebuilt after every activation change.
            setContentDescription()
        }

        fun setContentDescription() {
            val builder = StringBuilder()
            builder.append(m_title.text)
            builder.append(" ")
            builder.append(m_description.text)
            builder.append(" ")
            // The final word depends on m_checkBox.isActivated, giving text such as "title
            // description selected".
            builder.append(L.getString(if (m_checkBox.isActivated) R.string.SELECTED else R.string.UNSELECTED))

            itemView.contentDescription = builder.toString()
        }
    }
}
