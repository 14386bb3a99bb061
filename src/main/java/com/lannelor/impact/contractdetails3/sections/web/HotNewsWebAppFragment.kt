/*
 * Provides the hot-news web section of contract details. The fragment only creates its
 * subscription. The subscription builds URL logic that tags requests with a "from" value of "CD".
 * When the web app asks to show news, the subscription reaches back to its fragment through
 * contextProvider() and asks the fragment's container to show the section stored under the
 * fragment's tag.
 */
package com.lannelor.impact.contractdetails3.sections.web

import com.lannelor.activity.contractdetails.BaseContractDetailsUrlLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.impact.contractdetails3.IContractDetailsFragmentsContainer
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder

class HotNewsWebAppFragment : ContractDetailsWebappFragment<HotNewsWebAppFragment.HotNewsContractDetailsWebappSubscription>() {
    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?): HotNewsContractDetailsWebappSubscription =
            HotNewsContractDetailsWebappSubscription(key, holder)

    override fun loggerName() = "HotNewsWebAppFragment"

    class HotNewsContractDetailsWebappSubscription(key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?) :
            ContractDetailsWebappSubscription(key, holder) {

        override fun showHotNews(show: Boolean) {
            (contextProvider() as HotNewsWebAppFragment?)?.let {
                if (show) {
                    val container: IContractDetailsFragmentsContainer? = it.container()
                    // tag!! throws if the fragment was added without a tag.
                    container?.showSection(it.tag!!)
                }
            }
        }

        override fun newLogicInstance(): RestWebAppUrlLogic = HotNewsContractDetailsWebappUlrLogic(m_webAppInitData)

        inner class HotNewsContractDetailsWebappUlrLogic(holder: RestWebAppDataHolder?) : BaseContractDetailsUrlLogic(holder, this@HotNewsContractDetailsWebappSubscription) {
            // Makes the base logic include the "from" value returned below in the URL it builds.
            override fun addFrom() = true

            override fun from() = "CD"
        }
    }
}
