/*
 * Caches a map of menu items, keyed by string, that a subclass builds on first request. Clearing
 * drops the cache on the UI thread and tells every registered listener through cleaned(), so the
 * next getMenuItems call rebuilds it. The createItem overloads chain from the shortest to the
 * longest, and the last one wraps an Intent into a MenuItemDataHolder.
 */
package com.lannelor.activity.navmenu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils
import java.util.concurrent.CopyOnWriteArrayList

abstract class BaseMenuItemsProvider {
	/**
	 * Null means the map is not built yet or was cleared.
	 */
	private var m_menuItems: Map<String, MenuItemDataHolder>? = null
	/**
	 * Copy-on-write lets notifyListeners iterate while listeners are added or removed.
	 */
	private val m_listeners = CopyOnWriteArrayList<IEventsListener>()

	fun clearMenuItems() {
		BaseUIUtil.invokeInUiThreadIfNeeded {
			m_menuItems = null
			notifyListeners()
		}
	}

	fun addListener(listener: IEventsListener) {
		// Duplicates are skipped, so each listener gets one cleaned() per clear.
		if (!m_listeners.contains(listener)) {
			m_listeners.add(listener)
		}
	}

	fun removeListener(listener: IEventsListener) {
		m_listeners.remove(listener)
	}

	fun notifyListeners() {
		m_listeners.forEach { it.cleaned() }
	}

	fun getMenuItems(context: Context, rebuild: Boolean = false): Map<String, MenuItemDataHolder> {
		// Passing rebuild = true replaces a cached map even when one exists.
		if (m_menuItems == null || rebuild) {
			m_menuItems = buildMenuItems(context)
		}
		return m_menuItems as Map<String, MenuItemDataHolder>
	}

	abstract fun buildMenuItems(context: Context): Map<String, MenuItemDataHolder>

	interface IEventsListener {
		fun cleaned()
	}

	companion object {
		fun createItem(context: Context, title: String, shortTitle: String?, iconResId: Int,
		               activity: Class<*>?, tag: String? = null,
		               fragment: Class<*>? = null, isRoot: Boolean = true, selectedIcon: Int? = null): MenuItemDataHolder
		{
			// This overload passes no badge accessor, no extras and null for
			// cannotStartMoreThanOnce, pageTag and contentSrcResId.
			return createItem(context, title, shortTitle, iconResId, null, activity, null, null, tag, fragment, isRoot, null, null, null, selectedIcon)
		}

		fun createItem(context: Context, title: String, shortTitle: String?, iconResId: Int,
		               badgeAccessor: MenuItemDataHolder.ICounterAccessor?, activity: Class<*>?,
		               extraName: String? = null, extraValue: String? = null, tag: String? = null,
		               fragment: Class<*>? = null, isRoot: Boolean = true, cannotStartMoreThanOnce: String? = null,
		               pageTag: String? = null, contentSrcResId: Int? = null, selectedIcon: Int? = null,
		               ): MenuItemDataHolder
		{
			// A single-entry Bundle is built only when BaseUtils.isNotNull accepts both the name
			// and the value; otherwise no arguments are passed on.
			val arguments = if (BaseUtils.isNotNull(extraName) && BaseUtils.isNotNull(extraValue)) {
				Bundle()
				.also {
					it.putString(extraName, extraValue)
				}
			} else {
				null
			}
			// The arguments map by position onto differently named parameters: tag becomes
			// contentDescription, fragment becomes destinationClass, isRoot becomes openInRoot,
			// cannotStartMoreThanOnce becomes collapseGroups, pageTag becomes contentTitle and
			// selectedIcon becomes contentSrcIndicatorResId.
			return createItem(context, title, shortTitle, iconResId, badgeAccessor, activity, arguments, tag, fragment, isRoot, cannotStartMoreThanOnce, pageTag,contentSrcResId, selectedIcon)
		}

		fun createItem(context: Context, caption: String, id: String?, srcIndicator: Int,
		               counterAccessor: MenuItemDataHolder.ICounterAccessor?, targetClass: Class<*>?,
		               arguments: Bundle? = null, contentDescription: String? = null,
		               destinationClass: Class<*>? = null, openInRoot: Boolean = true, collapseGroups: String? = null,
		               contentTitle: String? = null, contentSrcResId: Int? = null, contentSrcIndicatorResId: Int? = null
		): MenuItemDataHolder
		{
			// Without a target class, an empty Intent still carries the extras.
			val intent = if (targetClass != null) {
				BaseUIUtil.createIntent(context, targetClass)
			} else {
				Intent()
			}.also {
				it.putExtra("open_in_root", openInRoot)
				if (collapseGroups != null) {
					it.putExtra("no_collapse", collapseGroups)
				}
				if (arguments != null) {
					// The arguments are put after "open_in_root", so an argument with that same
					// key overrides openInRoot.
					it.putExtras(arguments)
				}
			}
			// The names shift again here: contentDescription becomes optionalLinkCaption,
			// contentSrcResId becomes optionalItemId, contentTitle becomes
			// optionalPageFragmentConfig and contentSrcIndicatorResId becomes
			// optionalSelectedIconId.
			return MenuItemDataHolder(caption, id, srcIndicator, intent, counterAccessor, destinationClass, null, optionalLinkCaption = contentDescription,
					optionalItemId = contentSrcResId, optionalPageFragmentConfig = contentTitle, optionalSelectedIconId = contentSrcIndicatorResId)
		}
	}

}
