/*
 * Shows a web app inside a contract-details section. The fragment gives
 * ContractDetails4BaseWebappFragment its layout, webapp type and focus setting, and creates a
 * HotNewsSubscription. That subscription builds the URL logic. The URL logic picks the record's
 * conid or its underlying's, marks the source as "CD" and adds compact=true. showHotNews hides or
 * shows the whole section view.
 */
package com.lannelor.activity.contractdetails4.section

import com.lannelor.activity.contractdetails.BaseContractDetailsUrlLogic
import com.lannelor.activity.contractdetails.ContractDetailsActUtils
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.web.RestWebAppDataHolder

import control.Record

import ssoserver.RestWebAppSsoParamsMgr

import utils.BaseUrlLogic

import melneno.WebAppType

class ContractDetails4HotNewsFragment : ContractDetails4BaseWebappFragment<ContractDetails4HotNewsFragment.HotNewsSubscription>() {
    override fun loggerName(): String {
        return "ContractDetails4HotNewsFragment"
    }

    override fun getWebDrivenLayout(): Int {
        return R.layout.web_driven_layout_webview_wrap_content
    }

    /**
     * Returns false for this section, unlike a focusable web section.
     */
    override fun focusable(): Boolean {
        return false
    }

    override fun webappType(): WebAppType {
        return WebAppType.RestApi_HideContainer
    }

    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey, fragLogic: ContractDetails4SectionFragLogic,
                                            sectionDescriptor: ContractDetails4SectionDescriptor, record: Record, hasViewToUI: Boolean): HotNewsSubscription {
        // All arguments are passed unchanged to the subscription constructor.
        return HotNewsSubscription(key, sectionDescriptor, record, fragLogic, hasViewToUI)
    }

    class HotNewsSubscription constructor(key: BaseSubscription.SubscriptionKey, sectionDescriptor: ContractDetails4SectionDescriptor,
                                          record: Record, fragLogic: ContractDetails4SectionFragLogic, hasViewToUI: Boolean) :
            ContractDetails4BaseWebappSubscription(key, sectionDescriptor, record, fragLogic, hasViewToUI) {
        override fun loggerName(): String {
            return "HotNewsSubscription"
        }

        override fun newLogicInstance(): RestWebAppUrlLogic {
            // Each call builds a new URL logic from the inherited m_webAppInitData.
            return HotNewsContractDetailsWebappUlrLogic(m_webAppInitData)
        }

        override fun showHotNews(show: Boolean) {
            // Toggles the section's whole content view, not only the web view; contextProvider()
            // or its contentView may be null and is passed on as is.
            val view = contextProvider()?.contentView()
            BaseUIUtil.visibleOrGone(view, show)
        }

        inner class HotNewsContractDetailsWebappUlrLogic(webAppInitData: RestWebAppDataHolder) : BaseContractDetailsUrlLogic(webAppInitData, this@HotNewsSubscription) {
            override fun conid(): Int? {
                // Resolves from the record, the inherited conid and underlyingMode whether the
                // contract's own conid or its underlying's is used; the result may be null.
                return ContractDetailsActUtils.conidOrUnderlyingConid(this@HotNewsSubscription.logger(), record, super.conid(), underlyingMode)
            }

            override fun addFrom(): Boolean {
                return true
            }

            override fun from(): String {
                // Used together with addFrom() returning true, so the base logic gets "CD" as the
                // from value.
                return "CD"
            }

            override fun composeURL(objParams: RestWebAppSsoParamsMgr.SsoResponseParamsHolder): StringBuilder {
                // also returns the same builder after appending, so everything the base composed
                // is kept and compact=true is added last.
                return super.composeURL(objParams).also { urlBuilder -> BaseUrlLogic.appendParam(urlBuilder, "compact", true) }
            }
        }
    }
}
