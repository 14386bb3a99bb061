/*
 * Edit-list row for one bottom-navigation item, looked up by id from TwsMenuItemProvider's cached
 * menu map, where being selected also means being marked for deletion.
 */
package com.lannelor.activity.navmenu

import amc.table.NonActionableTableRow
import android.content.Context
import com.lannelor.shared.activity.quotes.edit.IRow

class BottomNavigationEditRow(context: Context, id: String, initiallySelected: Boolean) : NonActionableTableRow(), IRow {

	private var m_id: String = id

	private var m_menuItem: MenuItemDataHolder? = null

	init {
		selected(initiallySelected)
		// An id missing from the map leaves the item null, so caption() and imgRes() return null.
		m_menuItem = TwsMenuItemProvider.getMenuItems(context)[m_id]
	}

	// deletion state follows the selection
	override fun toDelete(): Boolean = selected()

	/**
	 * Deletion cannot be set directly; it changes only through selection.
	 */
	override fun toDelete(delete: Boolean) {
	}

	val isSelected: Boolean
		get() = selected()

	fun caption(): String? {
		return m_menuItem?.caption()
	}

	fun imgRes(): Int? {
		return m_menuItem?.srcResId()
	}

	override fun getKey(): String = m_id

	fun id(): String {
		return m_id
	}


}
