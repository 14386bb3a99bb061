/*
 * Shows a calendar web app as one contract details section. The fragment supplies the web app type
 * and a layout whose webview wraps its content. It creates a subscription whose URL logic is a
 * CalendarURLLogic with an overridden conid. That conid comes from
 * ContractDetailsActUtils.conidOrUnderlyingConid, fed with the record, the default conid and the
 * subscription's underlyingMode. When the subscription subscribes, it also makes the content view
 * visible.
 */
package com.lannelor.activity.contractdetails4.section

import com.lannelor.activity.contractdetails.CalendarURLLogic
import com.lannelor.activity.contractdetails.ContractDetailsActUtils
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.util.BaseUIUtil

import control.Record

import melneno.WebAppType

class ContractDetails4CalendarFragment : ContractDetails4BaseWebappFragment<ContractDetails4CalendarFragment.CalendarFragmentSubscription>() {

    override fun webappType(): WebAppType {
        return WebAppType.RestApi_SSO_HideContainer
    }

    /**
     * The base hook passes fragLogic second, but the subscription constructor takes it after
     * record, so the arguments are reordered here.
     */
    override fun createSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        fragLogic:ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        handlesSSO: Boolean
    ): CalendarFragmentSubscription {
        return CalendarFragmentSubscription(key, sectionDescriptor, record, fragLogic, handlesSSO)
    }

    class CalendarFragmentSubscription(
        key: BaseSubscription.SubscriptionKey,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        fragLogic:ContractDetails4SectionFragLogic,
        handlesSSO: Boolean,
    ) : ContractDetails4BaseWebappSubscription(
        key,
        sectionDescriptor,
        record,
        fragLogic,
        handlesSSO,
    ) {
        override fun newLogicInstance(): RestWebAppUrlLogic {
            return object : CalendarURLLogic(m_webAppInitData, this) {
                /**
                 * Qualified this@ references reach the enclosing subscription, because inside the
                 * anonymous logic object plain logger() or record would resolve to the logic
                 * itself.
                 */
                override fun conid(): Int? {
                    return ContractDetailsActUtils.conidOrUnderlyingConid(
                        this@CalendarFragmentSubscription.logger(),
                        this@CalendarFragmentSubscription.record,
                        super.conid(),
                        this@CalendarFragmentSubscription.underlyingMode
                    )
                }
            }
        }

        override fun onSubscribeImpl() {
            super.onSubscribeImpl()
            // Runs after the base subscribe. If the context provider or its content view is null,
            // the safe call passes null to visibleOrGone.
            BaseUIUtil.visibleOrGone(contextProvider()?.contentView(), true)
        }

        override fun loggerName() = "CalendarFragmentSubscription"
    }

    /**
     * The calendar section does not take focus.
     */
    override fun focusable() = false

    override fun getWebDrivenLayout() = R.layout.web_driven_layout_webview_wrap_content

    override fun loggerName() = "ContractDetails4CalendarFragment"
}
