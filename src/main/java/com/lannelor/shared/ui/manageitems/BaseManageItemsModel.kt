/*
 * Keeps a user's ordered choice of which items are shown and which are only available under one
 * storage key, built from storage into a ManageableList on construction. Subclasses supply labels,
 * allowed and hideable flags and defaults. Ids marked disallowed are hidden from the list but
 * remembered, so saveCurrentStateToStorage writes them back. Reset rewrites storage through the
 * subclass and then refreshes the same list object in place.
 */
package com.lannelor.shared.ui.manageitems

import androidx.core.util.Predicate
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.UserPersistentStorage
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import utils.S

abstract class BaseManageItemsModel(private val storageKey: String)
{
	companion object
	{
		@JvmStatic
		fun parseConfigToString(config: ManageableItemConfig): String 
		{
			return GsonBuilder().create().toJson(config)
		}

		// Falls back to a config with two empty id lists when the JSON is malformed or Gson yields
		// null, for example for empty input, so callers never get null.
		@JvmStatic
		fun parseConfigFromString(json: String): ManageableItemConfig 
		{
			var config: ManageableItemConfig? = null
			try
			{
				config = GsonBuilder().create().fromJson(json, ManageableItemConfig::class.java)
			}
			catch (e: JsonSyntaxException)
			{
				S.err("Failed to parse ManageableItemConfig from json.")
			}

			return config ?: ManageableItemConfig(listOf(), listOf())
		}
	}

	abstract fun idToLabelMap(): Map<String, String>
	abstract fun idToAllowedMap(): Map<String, Boolean>
	abstract fun idToHideableMap(): Map<String, Boolean>

	abstract fun resetStorageToDefaults()
	abstract fun minVisibleItems(): Int
	abstract fun pageTitle(): String

	/**
	 * These are declared before manageableList so that their initializers run first; otherwise
	 * emptyList() would overwrite the ids that the build step records.
	 */
	private var disallowedElementIdsInVisibleGroup: List<String> = emptyList()
	private var disallowedElementIdsInAvailableGroup: List<String> = emptyList()

	val manageableList: ManageableList = buildManageableListFromStorage()

	/**
	 * The storage reset must come first so that the rebuild reads the new defaults; manageableList
	 * is a val, so the new content is copied into it.
	 */
	fun onResetToDefaultClicked()
	{
		resetStorageToDefaults()
		val newList = buildManageableListFromStorage()
		manageableList.updateFrom(newList)
	}

	private fun buildManageableListFromStorage(): ManageableList
	{
		// If there is no storage or no saved config, the result is an empty list and the
		// disallowed ids stay as they were.
		val userPersistentStorage = UserPersistentStorage.instance() ?: return buildList(listOf(), listOf())
		val itemConfig = userPersistentStorage.manageableItemsForKey(storageKey) ?: return buildList(listOf(), listOf())

		val idToLabelMap = this.idToLabelMap()
		val idToAllowedMap = this.idToAllowedMap()
		val idToHideableMap = this.idToHideableMap()

		// Ids missing from the maps get an empty label and are treated as not hideable.
		var visibleItems = itemConfig.visibleItemIdList.map { id -> ManageableRegularItem(id, idToLabelMap[id] ?: "", true, idToHideableMap[id] ?: false) }
		var availableItems = itemConfig.availableItemIdList.map { id -> ManageableRegularItem(id, idToLabelMap[id] ?: "", false, idToHideableMap[id] ?: false) }

		// An empty allowed map means there is no filtering, and the disallowed ids keep their
		// previous values.
		if(idToAllowedMap.isNotEmpty())
		{
			//filter out disallowed element ids from both groups, remembering them so they are kept when saving
			val allowedPredicate = Predicate<ManageableRegularItem> { manageableRegularItem -> !idToAllowedMap.containsKey(manageableRegularItem.id) || idToAllowedMap[manageableRegularItem.id] == true }
			disallowedElementIdsInVisibleGroup = visibleItems.filterNot { allowedPredicate.test(it) }.map { manageableRegularItem -> manageableRegularItem.id }
			disallowedElementIdsInAvailableGroup = availableItems.filterNot { allowedPredicate.test(it) }.map { manageableRegularItem -> manageableRegularItem.id }
			visibleItems = visibleItems.filter { allowedPredicate.test(it) }
			availableItems = availableItems.filter { allowedPredicate.test(it) }
		}

		return buildList(visibleItems, availableItems)
	}

	private fun buildList(visibleItems: List<ManageableRegularItem>, availableItems: List<ManageableRegularItem>): ManageableList
	{
		return ManageableList(
			visibleItems.toMutableList(),
			availableItems.toMutableList(),
			visibleHeaderItem(),
			availableHeaderItem(),
			resetToDefaultItem(),
			getVisibleGroupIntRange(visibleItems)
		)
	}

	/**
	 * Gives the list positions of the visible items, shifted past the header when there is one:
	 * for three items this is 1..3 with a header and 0..2 without.
	 */
	fun getVisibleGroupIntRange(visibleItems: List<ManageableRegularItem>): IntRange
	{
		return if(visibleItems.isNotEmpty())
		{
			val offset = if(visibleHeaderItem() != null) 1 else 0
			val visibleGroupItemsRangeLast = visibleItems.size + (if(offset == 0) -1 else 0)
			IntRange(offset, visibleGroupItemsRangeLast)
		}
		else IntRange.EMPTY
	}

	/**
	 * Disallowed ids are added after the shown ids of their group, so they survive a save even
	 * though the user never saw them.
	 */
	fun saveCurrentStateToStorage()
	{
		UserPersistentStorage.instance()?.manageableItemsForKey(
			storageKey,
			ManageableItemConfig(
				manageableList.visibleItems.map { it.id } + disallowedElementIdsInVisibleGroup,
				manageableList.availableItems.map { it.id } + disallowedElementIdsInAvailableGroup
			)
		)
	}

	protected open fun visibleHeaderLabel(): String { return L.getString(R.string.VISIBLE) }
	protected open fun availableHeaderLabel(): String { return L.getString(R.string.AVAILABLE) }
	/**
	 * Subclasses can return null to drop a header; getVisibleGroupIntRange then starts at 0.
	 */
	protected open fun visibleHeaderItem(): ManageableHeaderItem? { return ManageableHeaderItem("visible", visibleHeaderLabel()) }
	protected open fun availableHeaderItem(): ManageableHeaderItem? { return ManageableHeaderItem("available", availableHeaderLabel()) }
	protected open fun resetToDefaultItem(): ManageableResetToDefaultItem? { return ManageableResetToDefaultItem("reset") }
}
