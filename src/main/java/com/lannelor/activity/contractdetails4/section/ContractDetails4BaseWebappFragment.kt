/*
 * A base for contract details sections that a REST web app renders in a web view inside a nested
 * scroll view. The fragment logic is created from the arguments in onAttach, and fragmentLogic()
 * throws until then, so key building and subscription creation need attach to have run.
 * newSubscriptionInstance picks underlying mode from the record's security type and leaves
 * building the subscription to subclasses. The nested subscription registers itself with the
 * activity's subscription manager. In underlying mode it also runs a market data logic that marks
 * the subscription subscribed when record updates arrive.
 */
package com.lannelor.activity.contractdetails4.section

import android.content.Context
import android.os.Bundle
import android.view.View

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails.ICDSubscriptionsManager
import com.lannelor.activity.contractdetails4.IContractDetailsFragment4
import com.lannelor.activity.contractdetails4.MktDataSubscriptionLogic
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppFragment
import com.lannelor.activity.melneno.restapiwebapp.RestWebAppSubscription
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.web.RestWebAppDataHolder
import com.connection.util.BaseUtils

import contract.ConidEx
import contract.SecType

import control.Control
import control.MktDataChangesSet
import control.Record

import java.util.concurrent.ConcurrentHashMap

import mktdata.FlagsHolder
import mktdata.MktDataField

import org.json.JSONException

import melneno.WebAppType

abstract class ContractDetails4BaseWebappFragment<SubsT : ContractDetails4BaseWebappFragment.ContractDetails4BaseWebappSubscription>
    : RestWebAppFragment<SubsT>(), IContractDetailsFragment4 {

    private var fragLogic: ContractDetails4SectionFragLogic? = null

    fun fragmentLogic() : ContractDetails4SectionFragLogic = fragLogic ?: throw IllegalStateException("Fragment logic was not initialized")

    override fun webappType(): WebAppType = WebAppType.RestApi_SSO

    override fun getWebDrivenLayout(): Int = R.layout.web_driven_layout_webview_in_nestedscrollview

    override fun isWebViewHScrollVisible(): Boolean = false

    override fun isWebViewVScrollVisible(): Boolean = false

    override fun supportsAccountChange(): Boolean = false

    override fun onAttach(context: Context) {
        // Assigned before super.onAttach; any call to fragmentLogic() before this line throws
        // IllegalStateException.
        fragLogic = ContractDetails4SectionFragLogic(arguments, this)
        super.onAttach(context)
    }

    @Throws(JSONException::class)
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // On a fresh create (savedInstanceState is null), a subscription found already subscribed
        // is reset to unsubscribed; on a restore its state is kept.
        getOrCreateSubscription().let {subscription ->
            if (savedInstanceState == null && subscription.subscribed()) {
                (subscription as BaseSubscription).setSubscribed(false)
            }
        }
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        fragmentLogic().onViewCreatedGuarded(view)
    }

    final override fun newSubscriptionInstance(key: BaseSubscription.SubscriptionKey, holder: RestWebAppDataHolder?): SubsT =
        fragmentLogic().run {
            val record = getRecord()
            val secType = record.secTypeObj()
            // Underlying mode applies to security types that have an underlying and to BAG.
            val underlyingMode = secType.hasUnderlying() || (secType == SecType.BAG)
            createSubscriptionInstance(key, this, sectionDescriptor, record, underlyingMode)
        }

    override fun createSubscriptionKeyImpl(className: String, key: BaseSubscription.SubscriptionKey?, index: Int): BaseSubscription.SubscriptionKey =
        super.createSubscriptionKeyImpl("${className}_${fragmentLogic().conidEx}", key, index)

    /**
     * Null when the hosting activity does not implement ICDSubscriptionsManager.
     */
    override fun subscriptionManager(): ICDSubscriptionsManager? = activity as? ICDSubscriptionsManager

    override fun onBackPressed(): Boolean = false

    abstract fun createSubscriptionInstance(
        key: BaseSubscription.SubscriptionKey,
        fragLogic: ContractDetails4SectionFragLogic,
        sectionDescriptor: ContractDetails4SectionDescriptor,
        record: Record,
        underlyingMode: Boolean): SubsT

    abstract class ContractDetails4BaseWebappSubscription(
            key: BaseSubscription.SubscriptionKey,
            val sectionDescriptor: ContractDetails4SectionDescriptor,
            val record: Record,
            fragLogic: ContractDetails4SectionFragLogic,
            val underlyingMode: Boolean) : RestWebAppSubscription(key, sectionDescriptor.restWebAppDataHolder(record)) {

        /**
         * Kotlin runs initialisers in declaration order, so this block runs before cdData,
         * positionContext and mktLogic are assigned; a missing manager only logs an error.
         */
        init {
            fragLogic.subscriptionManager()?.registerSubscription(this, fragLogic.carouselIndex)
                ?: run {
                    logger().err(".constructor can't register subscription. CD subscription manager was not found")
                }
        }

        private val cdData: ContractDetailsData = fragLogic.cdData()
        private val positionContext: String? = fragLogic.recordPositionContext

        /**
         * Declared after cdData because createMktDataSubscriptionLogic reads cdData when it builds
         * the flags.
         */
        private val mktLogic: MktDataSubscriptionLogic? = createMktDataSubscriptionLogic()

        override fun resolveRecordByConidEx(conidEx: String): Record =
            Control.instance().getRecord(ConidEx(conidEx), positionContext)


        /**
         * The market logic is bound to the fragment and then subscribed, after the base preBind.
         */
        override fun preBind(fragment: IBaseFragment) {
            super.preBind(fragment)
            mktLogic?.onBind(fragment as IContractDetailsFragment4)
            mktLogic?.onSubscribe()
        }

        /**
         * Undoes preBind in reverse order: the market logic is unbound before the base postUnbind.
         */
        override fun postUnbind(fragment: IBaseFragment) {
            mktLogic?.onUnBind()
            super.postUnbind(fragment)
        }

        override fun isReadyToSubscribe(): Boolean {
            // In underlying mode, subscribing waits until the record has an ultimate underlying
            // conid.
            if (underlyingMode && BaseUtils.isNull(record.ultimateUnderlyingConid())) {
                return false
            }
            return super.isReadyToSubscribe()
        }

        override fun cleanup(fragment: IBaseFragment?) {
            // Both cleanup and onUnsubscribe unsubscribe the market logic, so either exit path
            // stops its updates.
            mktLogic?.onUnSubscribe()
            super.cleanup(fragment)
        }

        override fun onUnsubscribe() {
            mktLogic?.onUnSubscribe()
            super.onUnsubscribe()
        }

        /**
         * Returns null outside underlying mode, so every mktLogic call then does nothing.
         */
        fun createMktDataSubscriptionLogic(): MktDataSubscriptionLogic? {
            if (!underlyingMode) {
                return null
            }
            return object : MktDataSubscriptionLogic(record,
                    sectionDescriptor.sectionMktDataFlags(cdData)) {
                override fun updateUiFromRecord(fragment: IContractDetailsFragment4, record: Record, changes: MktDataChangesSet?) {
                    // The first record update marks the web app subscription as subscribed. Market
                    // UI updates are forwarded only when needsMktUpdates returns true, which is
                    // false by default.
                    if (underlyingMode && !this@ContractDetails4BaseWebappSubscription.subscribed()) {
                        this@ContractDetails4BaseWebappSubscription.setSubscribed(true)
                    }
                    if (this@ContractDetails4BaseWebappSubscription.needsMktUpdates()) {
                        super.updateUiFromRecord(fragment, record, changes)
                    }
                }
            }
        }

        override fun cacheRequestedMktDataFlag(record: Record, flagsHolder: FlagsHolder) {
            val secType: SecType = record.secTypeObj()
            // Adds the flags to the holder already stored for this security type; if there is
            // none, it stores a new FlagsHolder built from the given one.
            cachedWebappFlags[secType]?.addAll(flagsHolder) ?: run {
                cachedWebappFlags[secType] = FlagsHolder(flagsHolder)
            }
        }

        /**
         * Subclasses override this to have record updates passed on to the market data UI.
         */
        open fun needsMktUpdates(): Boolean = false

        companion object {
            private val defaultFields = FlagsHolder(MktDataField.UTILIZATION, MktDataField.LISTING_EXCHANGE_ONLY)
            /**
             * Shared by all subscriptions and keyed by security type; STK starts out with the
             * default utilization and listing-exchange-only fields.
             */
            val cachedWebappFlags: ConcurrentHashMap<SecType, FlagsHolder> =
                ConcurrentHashMap<SecType, FlagsHolder>().apply {
                put(SecType.STK, defaultFields)
            }
        }
    }
}
