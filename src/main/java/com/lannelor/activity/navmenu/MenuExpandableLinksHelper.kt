/*
 * Keeps the LinkData list for an expandable nav-menu links section. setAdapterData stores the list
 * and notifies the provider, and getItem and adapterCount read it back, giving a size of 0 while
 * no list is set.
 */
package com.lannelor.activity.navmenu

import com.lannelor.shared.activity.links.BaseLinksLogic
import links.LinkData

open class MenuExpandableLinksHelper : BaseLinksLogic() {

    val staticItems = mutableListOf<Any>()
    var list: List<LinkData>? = null

    override fun allowNseLinks(): Boolean = false

    /**
     * A non-empty stored list counts as cached, so the base cache check is consulted only when the
     * list is null or empty.
     */
    override fun loadFromCache(): Boolean = !list.isNullOrEmpty() || super.loadFromCache()

    open fun getItem(i: Int): LinkData? = list?.get(i)

    open fun adapterCount(): Int = list?.size ?: 0

    override fun setAdapterData(list: MutableList<Any?>?) {
        this.list = list as List<LinkData>?
        provider()?.notifyChange()
    }

    open fun showDynamicLinks(): Boolean = true

    override fun setEmptyTextViewData(idx: Int) {}

}
