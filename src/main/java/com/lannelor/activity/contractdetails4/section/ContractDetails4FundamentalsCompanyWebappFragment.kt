/*
 * Shows company fundamentals as a web app section built on the custom fundamentals web app base
 * classes. The fragment only creates its subscription type and names its logger. The subscription
 * changes one behaviour: it opens the web sections editor with the company customize title and the
 * FUNDAMENTALS_COMPANY descriptor.
 */
package com.lannelor.activity.contractdetails4.section

import com.lannelor.activity.contractdetails4.ContractDetails4OverflowMenuUtils
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription

import control.Record

class ContractDetails4FundamentalsCompanyWebappFragment :
    ContractDetails4FundamentalsCustWebappFragment<ContractDetails4FundamentalsCompanyWebappFragment.ContractDetails4FundamentalsCompanyWebappSubscription>() {

    /**
     * As in the other sections, fragLogic moves from second place to after record when passed to
     * the subscription constructor.
     */
    override fun createSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        handlesSSO: Boolean,
    ) =
        ContractDetails4FundamentalsCompanyWebappSubscription(
            key,
            sectionDescriptor,
            record,
            fragLogic,
            handlesSSO
        )

    class ContractDetails4FundamentalsCompanyWebappSubscription(
        key: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        fragLogic: ContractDetails4SectionFragLogic,
        handlesSSO: Boolean,
    ) : ContractDetails4FundamentalsCustWebappSubscription(
        key,
        sectionDescriptor,
        record,
        fragLogic,
        handlesSSO,
    ) {
        // Needs an activity from the bound fragment. activityIfSafe, reached through a safe call
        // on fragment(), decides whether the editor can be opened.
        override fun openCustomizeMenu() {
            val activity = fragment()?.activityIfSafe
            if (activity != null) {
                ContractDetails4OverflowMenuUtils.openWebSectionsEditor(
                    activity,
                    R.string.CUSTOMIZE_COMPANY,
                    ContractDetails4SectionDescriptor.FUNDAMENTALS_COMPANY,
                )
            } else {
                // Nothing is shown to the user when no activity is available; the failure is only
                // logged.
                logger().err(".openCustomizeMenu can't open editor. Activity is null")
            }
        }

        override fun loggerName() = "ContractDetails4FundamentalsCompanyWebappSubscription"
    }

    override fun loggerName() = "ContractDetails4FundamentalsCompanyWebappFragment"
}
