/*
 * Concrete fragment for the main fundamentals section. When the page asks to customize, its
 * subscription opens the web sections editor for FUNDAMENTALS_MAIN under the CUSTOMIZE_QUOTE
 * title. The page reloads through the parent subscription's editor-closed broadcast handling, not
 * through this code. The fragment is not focusable and uses a WebView layout that wraps its
 * content.
 */
package com.lannelor.activity.contractdetails4.section

import com.lannelor.activity.contractdetails4.ContractDetails4OverflowMenuUtils
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import control.Record

class ContractDetails4FundamentalsMainWebappFragment
    : ContractDetails4FundamentalsCustWebappFragment<ContractDetails4FundamentalsMainWebappFragment.ContractDetails4FundamentalsMainWebappSubscription>() {

    class ContractDetails4FundamentalsMainWebappSubscription(key: BaseSubscription.SubscriptionKey,
                                                             sectionDescriptor: ContractDetails4SectionDescriptor,
                                                             record: Record,
                                                             fragLogic: ContractDetails4SectionFragLogic,
                                                             stocksMode: Boolean)
        : ContractDetails4FundamentalsCustWebappFragment.ContractDetails4FundamentalsCustWebappSubscription(key, sectionDescriptor, record, fragLogic, stocksMode) {

        override fun openCustomizeMenu() {
            // The fragment can be gone, or its activity unavailable, when the page message
            // arrives. In that case the editor is not opened and only an error is logged.
            val activity = fragment()?.activityIfSafe
            if (activity != null) {
                // The editor is opened with a fixed section descriptor rather than the
                // subscription's own sectionDescriptor.
                ContractDetails4OverflowMenuUtils.openWebSectionsEditor(activity,
                    R.string.CUSTOMIZE_QUOTE, ContractDetails4SectionDescriptor.FUNDAMENTALS_MAIN)
            } else {
                logger().err(".openCustomizeMenu can't open editor. Activity is null")
            }
        }

        override fun loggerName() = "ContractDetails4FundamentalsMainWebappSubscription"
    }

    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey,
                                            fragLogic: ContractDetails4SectionFragLogic,
                                            sectionDescriptor: ContractDetails4SectionDescriptor,
                                            record: Record,
                                            stocksMode: Boolean): ContractDetails4FundamentalsMainWebappSubscription {
        // The factory takes fragLogic before sectionDescriptor, while the constructor expects
        // sectionDescriptor, record, fragLogic, so the arguments are reordered here.
        return ContractDetails4FundamentalsMainWebappSubscription(key,
            sectionDescriptor, record, fragLogic, stocksMode)
    }

    // Returning false keeps this section out of focus handling.
    override fun focusable() = false

    override fun getWebDrivenLayout() = R.layout.web_driven_layout_webview_wrap_content

    override fun loggerName() = "ContractDetails4FundamentalsMainWebappFragment"

}
