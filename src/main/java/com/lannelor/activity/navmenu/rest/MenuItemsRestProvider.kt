/*
 * Holds the REST-provided menu items process-wide in one LiveData and fetches them from the server
 * at most once. observeForever triggers the request on first use, then registers the observer.
 * MenuItemsCallback parses the response into MenuItemRestHolder objects, or posts an empty list on
 * failure. Observers must later be removed through removeObserver, because the singleton otherwise
 * keeps them for the life of the process.
 */
package com.lannelor.activity.navmenu.rest

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import com.lannelor.activity.navmenu.MenuItemDataHolder
import com.lannelor.shared.web.ImpactRemoteAPI

import org.json.JSONException
import org.json.JSONObject

import utils.ICallback
import utils.S
import utils.iterator

object MenuItemsRestProvider {
    /**
     * Never reset, so after a failed request the empty list stays until the process restarts.
     */
    private var isRequested = false
    private val menuItems = MutableLiveData<List<MenuItemDataHolder>>()

    /**
     * Null until the first response or failure has been posted.
     */
    val value: List<MenuItemDataHolder>?
        get() = menuItems.value

    fun observeForever(context: Context, observer: Observer<List<MenuItemDataHolder>>) {
        requestMenuItemsIfNeeded(context)
        menuItems.observeForever(observer)
    }

    fun requestMenuItemsIfNeeded(context: Context) {
        if ( !isRequested ) {
            // The flag is set right after the call, so a second caller during the request does not
            // issue another one.
            ImpactRemoteAPI.requestDiscoverMenuItems(context, MenuItemsCallback(context))
            isRequested = true
        }
    }

    fun removeObserver(observer: Observer<List<MenuItemDataHolder>>) {
        menuItems.removeObserver(observer)
    }

    class MenuItemsCallback(val context: Context) : ICallback {
        private val CONTAINER_ARRAY: String = "containers"

        override fun done(result: Any?) {
            // postValue lets the callback run off the main thread; observers receive the list on
            // the main thread.
            menuItems.postValue(parseMenuItems(result as JSONObject))
        }

        override fun fail(reason: String) {
            S.warning("REST MenuItem's request is failed. Reason: $reason")
            menuItems.postValue(emptyList())
        }

        /**
         * Builds one holder per element of the containers array; an element missing display_name
         * or container_id throws JSONException in the holder constructor and only that element is
         * dropped. For example, three containers with one lacking container_id give a list of two.
         * A missing containers array gives an empty list.
         */
        fun parseMenuItems(json: JSONObject): List<MenuItemDataHolder> {
            var list: List<MenuItemDataHolder>

            try {
                val menuItemsJson = json.getJSONArray(CONTAINER_ARRAY)
                val map = ArrayList<MenuItemDataHolder>(menuItemsJson.length())

                menuItemsJson.iterator().forEach { toConsume ->
                    try {
                        val menuItem = toConsume
                        map.add(MenuItemRestHolder(context, menuItem))
                    }
                    catch (e: JSONException) {
                        S.err("A REST Menu item from incoming JSON is dropped.", e)
                    }
                }

                list = map
            }
            catch (e: JSONException) {
                S.err("CONTAINER_ARRAY is missing from REST MenuItem's incoming JSON.", e)
                list = emptyList<MenuItemDataHolder>()
            }

            return list
        }
    }
}
