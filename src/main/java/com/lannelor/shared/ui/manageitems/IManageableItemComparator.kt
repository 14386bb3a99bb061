package com.lannelor.shared.ui.manageitems

import androidx.recyclerview.widget.DiffUtil

/**
 * Lets DiffUtil match manageable items by id and compare their content by data equality for each
 * item type.
 */
object IManageableItemComparator: DiffUtil.ItemCallback<IManageableItem>()
{
	override fun areItemsTheSame(oldItem: IManageableItem, newItem: IManageableItem): Boolean 
	{
		return oldItem.id == newItem.id
	}

	/**
	 * DiffUtil calls this only after areItemsTheSame has matched the ids, and the casts assume
	 * both items also have the type of oldItem.
	 */
	override fun areContentsTheSame(oldItem: IManageableItem, newItem: IManageableItem): Boolean 
	{
		return when(oldItem.type())
		{
			IManageableItem.ManageableItemType.HEADER -> (oldItem as ManageableHeaderItem) == (newItem as ManageableHeaderItem)
			IManageableItem.ManageableItemType.REGULAR -> (oldItem as ManageableRegularItem) == (newItem as ManageableRegularItem)
			IManageableItem.ManageableItemType.RESET_TO_DEFAULT -> (oldItem as ManageableResetToDefaultItem) == (newItem as ManageableResetToDefaultItem)
			else -> false
		}
	}

}
