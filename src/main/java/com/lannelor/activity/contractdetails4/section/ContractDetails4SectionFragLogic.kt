/*
 * Holds the state a contract details 4 section fragment needs, all read from its argument Bundle:
 * contract id, counters, carousel index, section descriptor, UI position and the Record looked up
 * from Control's record manager. If the fragment asks for refresh at construction, the logic also
 * owns a local broadcast receiver. That receiver is registered in onViewCreatedGuarded,
 * unregistered in onDestroyViewGuarded, and passes matching broadcasts to onTabRefresh. After
 * onDestroy the fragment reference is null: subscriptionManager returns null and the receiver
 * forwards nothing.
 */
package com.lannelor.activity.contractdetails4.section

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lannelor.activity.contractdetails.ContractDetailsData
import com.lannelor.activity.contractdetails.ICDSubscriptionsManager
import com.lannelor.activity.contractdetails4.IContractDetailsFragment4
import com.lannelor.activity.contractdetails4.config.ContractDetails4SectionDescriptor
import com.lannelor.handydsa.TwsApp
import com.lannelor.shared.util.ContractDetailsUtils
import contract.ConidEx
import control.Control
import control.Record

class ContractDetails4SectionFragLogic(
    private val arguments: Bundle?,
    fragment: IContractDetailsFragment4?) {

    var fragment: IContractDetailsFragment4? = fragment
        private set
    val conidEx : String? = arguments?.getString("com.lannelor.activity.conidExchange")
    /**
     * Int.MAX_VALUE when either the bundle or the key is missing.
     */
    val activityCounter:Int = arguments?.getInt("com.lannelor.intent.counter", Int.MAX_VALUE) ?: Int.MAX_VALUE
    val carouselIndex = arguments?.getInt("com.lannelor.activity.contractdetails4.carousel_idx", Int.MAX_VALUE) ?: Int.MAX_VALUE
    private var cdData: ContractDetailsData? = null

    private val section: ContractDetails4SectionDescriptor? = (arguments?.getString("contract_detail4_section_name")?.let {
        ContractDetails4SectionDescriptor.byCodeName(it)
    })

    /**
     * Decided once, during construction, from the fragment passed in. Later answers from
     * notifyRefresh have no effect.
     */
    private val refreshEventReceiver: BroadcastReceiver? = if (this.fragment?.notifyRefresh() == true)
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == refreshTabsActionName()) this@ContractDetails4SectionFragLogic.fragment?.onTabRefresh()
            }
        }
    else null

    val recordPositionContext: String? = arguments?.getString("com.lannelor.activity.legs.position")
    /**
     * Looked up once, during construction. With no conidEx it stays null, and getRecord then
     * throws.
     */
    private val record = conidEx?.let {
        Control.instance().recordManager().getRecord(ConidEx(it), null, recordPositionContext)
    }

    /**
     * The one-argument getInt gives 0 when the key is absent. So this is null only when there are
     * no arguments at all, and a missing key yields the action "cd4_tabs_refresh0".
     */
    private val fragmentCounter: Int? = arguments?.getInt("com.lannelor.intent.counter")

    fun onViewCreatedGuarded(rootView: View) {
        // Without a section descriptor the margins stay as they are.
        section?.let { ContractDetailsUtils.updateMargins(rootView, it.sideMargins(), section.topBottomMargins()) }
        refreshEventReceiver?.let {
            val broadcastManager = LocalBroadcastManager.getInstance(TwsApp.instance().applicationContext)
            broadcastManager.registerReceiver(it, IntentFilter(refreshTabsActionName()))
        }
    }

    fun onDestroyViewGuarded() {
        refreshEventReceiver?.let {
            val broadcastManager = LocalBroadcastManager.getInstance(TwsApp.instance().applicationContext)
            broadcastManager.unregisterReceiver(it)
        }
    }

    /**
     * Built on first call and cached after that. With null arguments it throws
     * IllegalArgumentException.
     */
    fun cdData(): ContractDetailsData {
        return cdData ?: arguments?.let {
            ContractDetailsData(it).apply { cdData = this }
        } ?: throw IllegalArgumentException("ContractDetailsData object can't be created. Fragment has no arguments")
    }

    val sectionDescriptor: ContractDetails4SectionDescriptor
        get() = this.section ?: throw IllegalStateException("Section descriptor was not found")

    fun getRecord(): Record {
        return this.record ?: throw IllegalStateException("Record was not found")
    }

    /**
     * Returns the fragment's context only if that context implements ICDSubscriptionsManager. It
     * returns null after onDestroy or when the fragment has no context.
     */
    fun subscriptionManager(): ICDSubscriptionsManager? = this.fragment?.context?.let {
        if (it is ICDSubscriptionsManager) it
        else null
    }

    fun position(): ContractDetails4SectionDescriptor.SectionPosition {
        return ContractDetails4SectionDescriptor.SectionPosition.byCodeName(this.arguments?.getString("CD4_FRAGMENT_UI_POSITION"))
    }

    fun onDestroy() {
        this.fragment = null
    }

    /**
     * The receiver's filter and its onReceive check both use this name, so a sender must use the
     * same counter. For example, counter 7 gives "cd4_tabs_refresh7".
     */
    fun refreshTabsActionName(): String {
        return (fragmentCounter?.let { "cd4_tabs_refresh$fragmentCounter" } ?: "cd4_tabs_refresh")
    }
}
