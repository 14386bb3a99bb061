/*
 * Loads and holds the account details model for the account selected in the app, and pushes it to
 * an AccountDetailsFragment. onSubscribe registers the account listener and requests data for the
 * current account, and onUnsubscribe removes the listener again. A selection change sends a new
 * request through doAccountRequest. The reply reaches m_accountDataRequestCommand, which parses
 * the JSON payload into m_model and hands it to the fragment on the UI thread.
 */
package com.lannelor.impact.account.details

import account.Account
import account.AccountDataMessage
import account.AccountsListListener
import android.app.Activity
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.connection.util.BaseUtils
import command.BaseOkFailCommand
import control.Control
import messages.MessageProxy
import messages.tags.FixTags
import org.json.JSONObject
import utils.S

class AccountDetailsSubscription(key: BaseSubscription.SubscriptionKey) : BaseSubscription(key) {
	/**
	 * Account of the last request sent, used to skip repeat requests for the same account.
	 */
	private var m_currentAccount: Account? = null
	private var m_model: AccountDetailsDataModel? = null
	/**
	 * On success a null payload leaves m_model unchanged and updates nothing; on failure the error
	 * is only logged and the old model stays.
	 */
	private val m_accountDataRequestCommand: BaseOkFailCommand = object : BaseOkFailCommand() {
		override fun ok(proxy: MessageProxy?) {
			val jsonPayload: String? = FixTags.JSON_PAYLOAD.get(proxy?.idMap())
			if (BaseUtils.isNotNull(jsonPayload)) {
				val jsonObj = JSONObject(jsonPayload)
				m_model = AccountDetailsDataModel.fromJson(jsonObj)
				val fragment: IBaseFragment? = fragment()
				// update model in the UI
				if (fragment is AccountDetailsFragment) {
					// With no activity bound the UI is not updated, but the new model is still
					// kept and returned by model().
					val baseActivity: BaseActivity<*>? = activity() as BaseActivity<*>?
					if (baseActivity != null) {
						baseActivity
								.runOnUiThread { fragment.updateModel(m_model) }
					}
				}
			}
		}

		override fun fail(errorMsg: String?) {
			S.err("Impact request account details failed: $errorMsg")
		}
	}

	/**
	 * A list change only refreshes the fragment; a selection also requests data, which
	 * doAccountRequest ignores when the account is unchanged.
	 */
	private val m_accountListListener: AccountsListListener = object : AccountsListListener() {
		override fun onAccountListChanged() {
			notifyAccountChanged()
		}

		override fun accountSelected(account: Account?) {
			notifyAccountChanged()
			doAccountRequest(account)
		}
	}

	fun model(): AccountDetailsDataModel? {
		return m_model
	}

	override fun bind(activity: Activity?) {
		bind(activity as BaseActivity<*>?)
	}

	open fun bind(activity: BaseActivity<*>?) {}
	override fun unbind(activity: Activity?) {
		unbind(activity as BaseActivity<*>?)
	}

	open fun unbind(activity: BaseActivity<*>?) {}
	override fun onSubscribe() {
		Control.instance().addAccountListener(m_accountListListener)
		doAccountRequest(Control.instance().account())
	}

	fun doAccountRequest(account: Account?) {
		// A null account, or one equal to m_currentAccount, sends nothing.
		if (account != null && !BaseUtils.equals(account, m_currentAccount)) {
			m_currentAccount = account
			val ambiAccount: String? = account.accountOrAllocId()
			Control.instance().sendMessage(
					AccountDataMessage.createRequest(ambiAccount, "I"), m_accountDataRequestCommand)
		}
	}

	/**
	 * m_currentAccount and m_model are kept, so subscribing again with the same account sends no
	 * new request.
	 */
	override fun onUnsubscribe() {
		Control.instance().removeAccountListener(m_accountListListener)
	}

	fun notifyAccountChanged() {
		val fragment: IBaseFragment? = fragment()
		if (fragment is AccountDetailsFragment) {
			runOnUIThread { fragment.onAccountChanged() }
		}
	}
}
