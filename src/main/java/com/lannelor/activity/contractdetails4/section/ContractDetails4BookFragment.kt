/*
 * Shows the order book section of contract details in a level table and ties that table to a
 * subscription's bind and unbind cycle. onCreateViewGuarded inflates the layout and builds an
 * AlraFenActLogic around the subscription from getOrCreateSubscription. The fragment also acts as
 * the IAlraFenProvider that the subscription's provider() casts back to. The nested subscription
 * registers itself with the section's subscription manager when it is constructed. On bind it may
 * resubscribe order rules, then it binds the table through the fragment's m_logic, and on unbind
 * it unbinds the table. Before the view is created, m_logic is null and the table calls do
 * nothing.
 */
package com.lannelor.activity.contractdetails4.section

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.alrafen.AlraFenSubscription
import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails4.ContractDetails4BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.alrafen.AlraFenActLogic
import com.lannelor.shared.activity.alrafen.IAlraFenProvider
import com.lannelor.shared.app.DefaultTradeAccountManager
import com.connection.util.BaseUtils

import utils.Optional

/**
 * Book section of contract details. The fragment acts as its own IAlraFenProvider, so the
 * subscription's provider() cast relies on this interface.
 */
class ContractDetails4BookFragment : ContractDetails4BaseFragment<ContractDetails4BookFragment.ContractDetails4BookSubscription>(), IAlraFenProvider {

    /**
     * Keys the subscription on the record's conidExch value; extraData is accepted but not read
     * here.
     */
    override fun createSubscriptionImpl(key: BaseSubscription.SubscriptionKey,
                                        fragLogic:ContractDetails4SectionFragLogic,
                                        contractDetailsData:ContractDetailsData,
                                        vararg extraData: kotlin.Any?): ContractDetails4BookSubscription {
        val record = contractDetailsData.record()
        return ContractDetails4BookSubscription(key, fragLogic, record.conidExch())
    }

    class ContractDetails4BookSubscription(key: BaseSubscription.SubscriptionKey,
                                           fragLogic:ContractDetails4SectionFragLogic,
                                           conidExch:String): AlraFenSubscription(key, conidExch) {
        /**
         * Registration uses the carousel index of the section. Without a manager the subscription
         * is still built but only logs an error, so the manager will not track it.
         */
        init {
            val manager = fragLogic.subscriptionManager()
            if (manager != null) {
                manager.registerSubscription(this, fragLogic.carouselIndex)
            } else {
                logger().err(".constructor can't register subscription. CD subscription manager was not found")
            }
        }

        override fun loggerName(): String {
            return "ContractDetails4BookSubscription"
        }

        override fun provider(): IAlraFenProvider {
            // Throws if the bound fragment is not an IAlraFenProvider;
            // ContractDetails4BookFragment satisfies this.
            return fragment() as IAlraFenProvider
        }

        /**
         * The base preBind runs first, so subscribed() and orderRules() reflect the base class
         * state before the account check.
         */
        override fun preBind(fragment: IBaseFragment) {
            super.preBind(fragment)

            // If default account has been changed we will receive different order rules for new default account,
            // so we will need to resubscribe order rules.
            DefaultTradeAccountManager.instance().ifPresent { manager ->
                if (subscribed()) {
                    // Order rules may be absent, so they are wrapped in Optional.ofNullable. In
                    // that case the safe calls below compare the account against null.
                    val ordRules = orderRules();
                    val accountData = manager.getDefaultAccountData(Optional.ofNullable(ordRules));
                    //don't need to resubscribe if order rules already use the default account
                    if ((accountData == DefaultTradeAccountManager.INVALID_ACC_DATA)
                            || !BaseUtils.equals(accountData.account(), ordRules?.orderPresets()?.defaultAccount())) {
                        resubscribeOrderRules()
                    }
                }
            }

            // Only this fragment type owns an AlraFenActLogic, so table binding is skipped for any
            // other bound fragment.
            if (fragment is ContractDetails4BookFragment) {
                fragment.m_logic?.bindTable()
            }
        }

        /**
         * Mirrors preBind: the base unbind runs first, then the table is unbound on the same
         * fragment.
         */
        override fun postUnbind(fragment: IBaseFragment) {
            super.postUnbind(fragment)
            if (fragment is ContractDetails4BookFragment) {
                fragment.m_logic?.unbindTable()
            }
        }

        /**
         * The model is cleaned up only after the base cleanup has finished.
         */
        override fun cleanup(fragment: IBaseFragment) {
            super.cleanup(fragment)
            cleanupModel()
        }
    }

    /**
     * Set in onCreateViewGuarded and shared with the subscription, which binds and unbinds its
     * table.
     */
    private var m_logic:AlraFenActLogic?=null

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        // Both lookups are null-safe, so a layout without these panels is left unchanged.
        view.findViewById<View>(R.id.contract_panel)?.visibility = View.GONE
        view.findViewById<View>(R.id.watermark_sub_panel_id)?.visibility = View.GONE
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.alrafen_levels_new, container, false)
        // Passing getOrCreateSubscription() gives the logic the same subscription instance that
        // later drives bindTable and unbindTable.
        m_logic = AlraFenActLogic(this, rootView, inflater, getOrCreateSubscription())
        return rootView
    }

    override fun openLiveOrders() {
        // no op
    }

    override fun startActivityRWMode(intent: Intent) {
        roRwSwitchLogic().startActivityRwMode(intent)
    }

    override fun closeScreenWhenError(): Boolean {
        return false
    }

    /**
     * Does nothing until the view has been created and m_logic is set.
     */
    override fun recenterTable(index: Int) {
        m_logic?.recenterTable(index)
    }

    /**
     * Returns null when the fragment is not attached to an activity.
     */
    override fun getIntent() = activity?.intent
}
