/*
 * Shows a contract-details web section only when the record has monolith webapp widgets, and
 * passes those widgets to the web app as a URL parameter. The fragment builds its subscription
 * around the current record. The subscription waits to subscribe until widgets exist, and its URL
 * logic adds them to the URL that the base contract-details logic composes. The visibility check
 * and the readiness check both read the same record field, so a record without widgets is neither
 * shown nor subscribed.
 */
package com.lannelor.impact.contractdetails3.sections.web

import com.lannelor.activity.contractdetails.BaseContractDetailsUrlLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import control.Record
import ssoserver.RestWebAppSsoParamsMgr
import utils.BaseUrlLogic

class ContractDetails3MonoWebappFragment : ContractDetailsWebappFragment<ContractDetails3MonoWebappFragment.ContractDetails3MonoWebappSubscription>() {
    override fun canBeVisible(): Boolean {
        // visible only when the record carries monolith webapp widgets
        return record()?.cdMonolithWebappWidgets() != null
    }

    override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?): ContractDetails3MonoWebappSubscription {
        // Throws IllegalStateException when no record is available, so the subscription is always
        // built around a non-null record.
        return ContractDetails3MonoWebappSubscription(key, holder, record() ?: throw IllegalStateException("Record object is missed"))
    }

    override fun loggerName() = "ContractDetails3MonoWebappFragment"

    class ContractDetails3MonoWebappSubscription(key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?,
                                                 val record: Record) : ContractDetailsWebappSubscription(key, holder) {
        override fun isReadyToSubscribe(): Boolean {
            // Both conditions must hold: the base readiness and widgets on the record this
            // subscription was created with.
            return super.isReadyToSubscribe() && record.cdMonolithWebappWidgets() != null
        }

        override fun newLogicInstance(): RestWebAppUrlLogic = object : BaseContractDetailsUrlLogic(m_webAppInitData, this@ContractDetails3MonoWebappSubscription) {
            override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoResponseParamsHolder): StringBuilder {
                // Starts from the URL the base logic composes from the SSO response and adds the
                // widgets value under the parameter name "widgets".
                return BaseUrlLogic.appendParam(super.composeURL(holder), "widgets", record.cdMonolithWebappWidgets())
            }
        }

        override fun loggerName() = "ContractDetails3MonoWebappSubscription"
    }
}
