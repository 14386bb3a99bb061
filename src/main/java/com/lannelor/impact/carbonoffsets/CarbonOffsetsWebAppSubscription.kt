/*
 * Backs the carbon offsets web app: it stores the given account at construction and supplies a URL
 * logic that requests the link as RestWebAppType.CARBON_OFFSETS, asking to include the account,
 * the user state and, when the display rules allow it, custom input.
 */
package com.lannelor.impact.carbonoffsets

import account.Account

import com.lannelor.activity.melneno.restapiwebapp.CombinatorLinkRequesterURLLogic
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.impact.give.GiveDisplayRule
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder

import melneno.RestWebAppType

class CarbonOffsetsWebAppSubscription(
    key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?,
    account: Account?
) : RestWebAppSubscription(key, holder) {
    override fun newLogicInstance(): RestWebAppUrlLogic {
        return URLLogic(webAppInitData())
    }

    inner class URLLogic(initData: RestWebAppDataHolder?) :
        CombinatorLinkRequesterURLLogic(
            this@CarbonOffsetsWebAppSubscription,
            RestWebAppType.CARBON_OFFSETS, initData
        ) {
        override fun accountCodeForAllAccounts(account: Account): String {
            // When all accounts are selected, the literal "unsupported" is sent as the account
            // code.
            return "unsupported"
        }

        override fun addAccount(): Boolean {
            return true
        }

        override fun addInputSupport(): Boolean {
            // The outer subscription's init data is read on each call; when it is null, null
            // display rules go to GiveDisplayRule.
            val initData: RestWebAppDataHolder? = this@CarbonOffsetsWebAppSubscription.webAppInitData()
            return GiveDisplayRule.displayCustomInput(initData?.displayRules())
        }

        override fun addUserState(): Boolean {
            return true
        }
    }

    /**
     * Runs after the superclass constructor, and the account may be null.
     */
    init {
        account(account)
    }
}
