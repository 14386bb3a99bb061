/*
 * Base for contract-details fundamentals sections shown as a web app. A subscription builds the
 * page URL through FundamentalsURLLogic. That logic supplies the conid (or the underlying's
 * conid), the account appended to the URL, the addShowFinLens flag, and a widgets list of the
 * section's visible web sections with their params. While subscribed, the subscription listens on
 * the in-process local broadcast channel for SECTIONS_EDITOR_CLOSED and resubscribes when the
 * broadcast names its own section. The receiver is registered after the parent's subscribe work
 * and removed before the parent's unsubscribe work, so the two always come in pairs.
 */
package com.lannelor.activity.contractdetails4.section

import account.Account
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lannelor.activity.contractdetails.BaseContractDetailsUrlLogic
import com.lannelor.activity.contractdetails.ContractDetailsActUtils
import com.lannelor.activity.contractdetails4.visibleWebSectionsAndParamsForCD4SectionStr
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.activity.melneno.WebDrivenSubscription
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppUrlLogic
import com.lannelor.handydsa.TwsApp
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.util.MobileTool
import com.connection.util.BaseUtils
import contract.ContractInfo
import control.Record
import ssoserver.RestWebAppSsoParamsMgr
import utils.BaseUrlLogic

abstract class ContractDetails4FundamentalsWebappFragment
    : ContractDetails4BaseWebappFragment<ContractDetails4FundamentalsWebappFragment.FundamentalsWebappSubscription>() {

    open class FundamentalsWebappSubscription(key: BaseSubscription.SubscriptionKey,
                                              sectionDescriptor: ContractDetails4SectionDescriptor,
                                              record: Record,
                                              fragLogic: ContractDetails4SectionFragLogic,
                                              stocksMode: Boolean)
        : ContractDetails4BaseWebappFragment.ContractDetails4BaseWebappSubscription(key, sectionDescriptor, record, fragLogic, stocksMode) {

        /**
         * Server code name of this section, fixed at construction. It is compared with the section
         * id carried by the editor-closed broadcast.
         */
        val thisSectionId: String
        private val sectionsListChangedReceiver: BroadcastReceiver

        init {
            // Read from fragLogic's descriptor, not from the sectionDescriptor constructor
            // parameter.
            thisSectionId = fragLogic.sectionDescriptor.iServerCodeName()
            // Resubscribes when the sections editor was closed for this section
            sectionsListChangedReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) {
                    // Broadcasts that arrive while the subscription is not active are ignored, so
                    // resubscribe only runs for a live subscription.
                    if (intent != null && subscribed()) {
                        val sectionId = intent.getStringExtra("com.lannelor.contractdetails4.sectionId")
                        // Only a broadcast naming this section's id triggers resubscribe. A
                        // broadcast for any other section leaves this subscription alone.
                        if (BaseUtils.equals(sectionId, thisSectionId)) {
                            resubscribe()
                        }
                    }
                }
            }
        }

        override fun onSubscribeImpl() {
            super.onSubscribeImpl()
            // Registration happens on every subscribe. onUnsubscribe is its counterpart, so a
            // subscribe with no matching unsubscribe would leave the receiver registered.
            registerBroadcastReceiver()
        }

        override fun onUnsubscribe() {
            // Removed before the parent's teardown, so no editor-closed broadcast can start a
            // resubscribe while unsubscribing is in progress.
            unregisterBroadcastReceiver()
            super.onUnsubscribe()
        }

        fun registerBroadcastReceiver() {
            // Uses the application context, so the registration is not tied to an activity. Only
            // broadcasts sent through LocalBroadcastManager inside this process reach the
            // receiver.
            LocalBroadcastManager.getInstance(TwsApp.instance().applicationContext).registerReceiver(
                sectionsListChangedReceiver, IntentFilter("SECTIONS_EDITOR_CLOSED")
            )
        }

        fun unregisterBroadcastReceiver() {
            LocalBroadcastManager.getInstance(TwsApp.instance().applicationContext)
                .unregisterReceiver(sectionsListChangedReceiver)
        }

        override fun newLogicInstance(): RestWebAppUrlLogic {
            return FundamentalsURLLogic()
        }

        /**
         * Gives mobile tools the subscription's own record. The title is the contract description
         * built from that record's conid/exchange, sec type, underlying, description fields and
         * event-trading flag.
         */
        override fun mobileToolDataProvider(conidExList: MutableList<Any?>?, key: String?): MobileTool.IMobileToolDataProvider {
            return object : WebDrivenSubscription.BaseMobileToolDataProvider(key, conidExList) {
                override fun getRecord(): Record =
                    this@FundamentalsWebappSubscription.record
                override fun getTitle(): String =
                    ContractInfo.getDescription(
                        this@FundamentalsWebappSubscription.record.conidExchObj(),
                        this@FundamentalsWebappSubscription.record.secType(),
                        this@FundamentalsWebappSubscription.record.underlying(),
                        this@FundamentalsWebappSubscription.record.contractDescription1(),
                        this@FundamentalsWebappSubscription.record.contractDescription2(),
                        this@FundamentalsWebappSubscription.record.contractDescription4(),
                        this@FundamentalsWebappSubscription.record.isEventTrading()
                    ).toString()
            }
        }

        override fun loggerName() = "FundamentalsWebappSubscription"

        /**
         * Declared as an inner class so it can read the enclosing subscription's record, logger,
         * underlyingMode, account and sectionDescriptor. It hands m_webAppInitData and the
         * subscription itself to the base URL logic.
         */
        open inner class FundamentalsURLLogic : BaseContractDetailsUrlLogic(m_webAppInitData, this@FundamentalsWebappSubscription) {

            override fun conid(): Int? {
                // conidOrUnderlyingConid receives the base conid and underlyingMode and makes the
                // choice between the contract's own conid and its underlying's.
                return ContractDetailsActUtils.conidOrUnderlyingConid(
                    this@FundamentalsWebappSubscription.logger(),
                    this@FundamentalsWebappSubscription.record,
                    super.conid(),
                    this@FundamentalsWebappSubscription.underlyingMode)
            }

            /**
             * Always uses the subscription's current account. Together with supportsAccountChange
             * this ties the URL to the selected account.
             */
            override fun account(): Account {
                return this@FundamentalsWebappSubscription.account()
            }

            /**
             * The account goes into the URL with the APPEND inject method.
             */
            override fun injectAccountMethod(): RestWebAppUrlLogic.UrlParamInjectMethod {
                return RestWebAppUrlLogic.UrlParamInjectMethod.APPEND
            }

            override fun addShowFinLens(): Boolean {
                return true
            }

            @Throws(RestWebAppUrlLogic.URLComposeException::class)
            override fun composeURL(holder: RestWebAppSsoParamsMgr.SsoResponseParamsHolder): StringBuilder {
                // The parent URL is built first. widgets is appended last, so subclasses can add
                // parameters after it, as the customizable subclass does with allowCustomize.
                val builder = super.composeURL(holder)

                // Visible web sections of this section with their params go to the `widgets` url param
                val webSections = visibleWebSectionsAndParamsForCD4SectionStr(
                    this@FundamentalsWebappSubscription.record,
                    this@FundamentalsWebappSubscription.sectionDescriptor.iServerCodeName()
                )
                return BaseUrlLogic.appendParam(builder, "widgets", webSections)
            }
        }
    }

    // Default factory. Subclasses override it to return their own subscription type.
    override fun createSubscriptionInstance(key: BaseSubscription.SubscriptionKey,
                                            fragLogic: ContractDetails4SectionFragLogic,
                                            sectionDescriptor: ContractDetails4SectionDescriptor,
                                            record: Record,
                                            stocksMode: Boolean): FundamentalsWebappSubscription {
        return FundamentalsWebappSubscription(
            key,
            sectionDescriptor,
            record,
            fragLogic,
            stocksMode
        )
    }

    // Returning true declares that this section supports account changes; the URL logic takes its
    // account from the subscription.
    override fun supportsAccountChange(): Boolean {
        return true
    }

}
