/*
 * Binds the transactions container to the TRANSACTIONS SSO action and narrows fragment() to
 * TransactionsContainerFragment. Before binding, if no SSO auth is needed and a read-only paid
 * user has finished logging in, it switches the fragment's prompt to the authenticate message.
 */
package com.lannelor.activity.liveorders

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.melneno.restapiwebapp.am.Gen2WebViewFragmentContainerSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.app.BaseClient

import ssoserver.SsoAction

class TransactionsContainerSubscription(key: BaseSubscription.SubscriptionKey) :
    Gen2WebViewFragmentContainerSubscription(SsoAction.TRANSACTIONS, key) {
    override fun fragment(): TransactionsContainerFragment? {
        return super.fragment() as TransactionsContainerFragment?
    }

    override fun preBind(fragment: IBaseFragment) {
        super.preBind(fragment)
        if(!needSsoAuth() &&
            BaseClient.instance().isReadOnlyPaidUser &&
            BaseClient.instance().isLoginDone)
            fragment()?.onLoginCanceled()
    }
}
