/*
 * Supplies the URL logic for the discover web app and passes the container id down so that it
 * becomes a query parameter of the initial URL. prepareInitData takes the holder already prepared
 * by the parent logic, adds the container, feature and font-size parameters to its query map, and
 * returns that same holder.
 */
package com.lannelor.activity.melneno.restapiwebapp.discover

import com.lannelor.activity.melneno.restapiwebapp.LinkRequesterURLLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.i18n.L
import com.lannelor.shared.web.RestWebAppDataHolder
import utils.FeaturesHelper
import melneno.RestWebAppType

class DiscoverSubscription(
    key: BaseSubscription.SubscriptionKey,
    initDataHolder: RestWebAppDataHolder?,
    @JvmField val containerId: String,
) : RestWebAppSubscription(key, initDataHolder) {
    /**
     * Each call builds a new logic object, with this subscription acting as its web app provider.
     */
    override fun newLogicInstance(): RestWebAppUrlLogic = DiscoverURLLogic(this, containerId)

    class DiscoverURLLogic(
        webappProvider: RestWebAppUrlLogic.IRestWebappProvider,
        @JvmField val containerId: String,
    ) : LinkRequesterURLLogic(
        webappProvider, RestWebAppType.DISCOVER,
    ) {
        override fun addUpgradeState(): Boolean = true

        override fun addCustomParams(): Boolean = true

        override fun prepareInitData(initData: RestWebAppDataHolder): RestWebAppDataHolder {
            // super runs first, so these parameters are added on top of whatever the parent logic
            // placed in the holder.
            val dataHolder = super.prepareInitData(initData)
            // An existing query map is reused and changed in place, and put overwrites any entries
            // already under these keys. Otherwise a new map with initial capacity 2 is created,
            // and it grows to hold the three entries.
            val param = (dataHolder.uriQuery() as MutableMap<String, String>? ?: HashMap<String, String>(2)).apply {
                put("container_id", containerId)
                put("abfeatures", FeaturesHelper.instance().writeAllowedAbFeatures())
                // The dimension is turned into a decimal string because the query map holds only
                // strings.
                put("font_size", L.getDimensionPixels(R.dimen.window_title_text_size).toString())
            }
            // Writing the map back is needed when it was newly created; for an existing map this
            // sets the same instance again.
            dataHolder.uriQuery(param)
            return dataHolder
        }

        companion object
    }
}
