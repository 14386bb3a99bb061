/*
 * Drives the data behind the trade launchpad screen. While subscribed, it listens for portfolio
 * partition totals and requests the "trade" links. When there are no recent records, it also fills
 * a popular-instruments list from a top-volume request. Listener callbacks post their work to the
 * UI thread and update the bound TwsTradeLaunchpadFragment, and any other fragment type is
 * ignored. The popular list is shared state: it is filled once, reused on later subscribes, and
 * stands in for an empty recent list.
 */
package com.lannelor.activity.tradelaunchpad

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.portfolio.BaseTradeLaunchpadSubscription
import com.lannelor.activity.portfolio.PortfolioTotalsManager
import com.lannelor.impact.search.MostActiveCommand
import com.lannelor.impact.search.MostActiveSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.uar.UARDataManager
import com.connection.util.BaseUtils

import contract.ConidEx
import contract.ContractDetailsOpenLogic
import contract.TopVolumeMessage

import control.Control
import control.Record

import links.ILinksProcessor

import mktdata.FlagsHolder
import mktdata.MktDataField

import portfolio.Partition
import portfolio.PartitionAllocationDataAdapter

class TwsTradeLaunchpadSubscription(key: BaseSubscription.SubscriptionKey) : BaseTradeLaunchpadSubscription(key) {
    /**
     * PortfolioTotalsManager may call back off the UI thread, so the fragment update is posted to
     * the UI thread; the safe cast drops it when no launchpad fragment is bound.
     */
    private val portfolioTotalsListener: PortfolioTotalsManager.PortfolioTotalsListener = object : PortfolioTotalsManager.PortfolioTotalsListener {
        override fun onPartition(partition: Partition) {
            BaseTwsPlatform.invokeInUIThread(Runnable {
                (fragment() as? TwsTradeLaunchpadFragment)?.onPortfolioTotals(partition)
            }
            )
        }
    }


    /**
     * When the links arrive, the fragment rebuilds its toolbox on the UI thread; a failure is only
     * logged and the toolbox stays as it was.
     */
    private val linksListener = object : ILinksProcessor {
        override fun onLinks(linksMap: Map<*, *>) {
            BaseTwsPlatform.invokeInUIThread {
                (fragment() as? TwsTradeLaunchpadFragment)?.initToolbox()
            }
        }

        override fun fail(reason: String?) {
            logger().err(".onSubscribe Failed to get links for trade. Reason: ${BaseUtils.notNull(reason)}")
        }

    }

    /**
     * Adds last price and every field that ContractDetailsOpenLogic reports as mandatory on top of
     * the base flags, so subscribed records carry that data too.
     */
    override fun createFlags(): FlagsHolder {
        val flagsHolder = super.createFlags()
        flagsHolder.add(MktDataField.LAST_PRICE)
        flagsHolder.addAll(ContractDetailsOpenLogic.mandatoryDataFlags())
        return flagsHolder
    }


    override fun onSubscribe() {
        super.onSubscribe()
        // The listener is registered here and removed in onUnsubscribe, so totals flow only while
        // the subscription is active.
        PortfolioTotalsManager.INSTANCE.addListener(portfolioTotalsListener, PartitionAllocationDataAdapter.ATWS_PORTFOLIO_TOTALS_TRADE_FLAGS)
        // Popular companies are loaded only for a launchpad fragment with no recents; otherwise no
        // top-volume request is sent.
        if (fragment() is TwsTradeLaunchpadFragment && recentsList.isEmpty()) {
            loadPopularCompanies()
        }
        UARDataManager.getOrRequestLinks("trade", linksListener)
    }


    /**
     * Listener removal and popular-record unsubscription run before the base teardown, the reverse
     * of onSubscribe, which runs the base setup first.
     */
    override fun onUnsubscribe() {
        PortfolioTotalsManager.INSTANCE.removeListener(portfolioTotalsListener)
        unsubscribePopularList()
        super.onUnsubscribe()
    }

    /**
     * Returns the live popularList itself when the base recent list is empty, so callers see
     * popular records as the fallback.
     */
    override fun recentList(): MutableList<Record> {
        val list = super.recentList()
        return if (list.isEmpty()) popularList else list
    }

    /**
     * Hands the last known partition to a fragment as it binds, so totals appear without waiting
     * for the next listener callback.
     */
    override fun preBind(fragment: IBaseFragment) {
        super.preBind(fragment)
        PortfolioTotalsManager.INSTANCE.getLastPartition()?.let {
            (fragment as? TwsTradeLaunchpadFragment)?.onPortfolioTotals(it)
        }
    }

    override fun updateAdapter() {
        (fragment() as? TwsTradeLaunchpadFragment)?.apply {
            // Uses super.recentList() because the override is non-empty whenever popular records
            // exist and could not tell real recents from the fallback.
            if (super.recentList().isNotEmpty()) onRecentListUpdated()
            else onPopularListUpdated()
        }
    }

    /**
     * Holds at most five records; an empty list means a top-volume request is still needed.
     */
    private val popularList = mutableListOf<Record>()
    fun loadPopularCompanies() {
        // A non-empty list is reused by resubscribing its records, which avoids a second
        // top-volume request.
        if (popularList.isEmpty()) {
            val topVolumeMessage = TopVolumeMessage.createClientRequest()
            Control.instance().sendMessage(topVolumeMessage, MostActiveCommand(object : MostActiveCommand.MostActiveProcessor {
                override fun onInstrumentsReceivedFailure(reason: String?) {

                }

                override fun onInstrumentsReceivedSuccess(instruments: ArrayList<MostActiveSubscription.Instrument>) {
                    tryToRunInUI {
                        // keep at most five of the most active instruments
                        instruments.forEach {
                            if (popularList.size < 5) {
                                val symbol = Control.instance().getRecord(ConidEx(it.conidEx))
                                popularList.add(symbol)
                            }
                        }
                        // New records are subscribed before the fragment is told, so market data
                        // is requested for them at once.
                        subscribePopularList()
                        (fragment() as? TwsTradeLaunchpadFragment)?.onPopularListUpdated()
                    }
                }
            }))
        } else subscribePopularList()
    }

    /**
     * Only records whose subscribe call returns true are passed to requestMktData;
     * unsubscribePopularList mirrors this with unsubscribe.
     */
    fun subscribePopularList() {
        popularList.filter { it.subscribe(m_recordListener, true) }.let {
            requestMktData(it)
        }
    }

    fun unsubscribePopularList() {
        popularList.filter { it.unsubscribe(m_recordListener, true) }.let {
            requestMktData(it)
        }
    }

    companion object
}
