/*
 * Keeps one totals-only portfolio subscription for the current account and fans its partition and
 * visibility updates out to registered listeners. Each listener registers the row flags it needs,
 * and the union of all flags is encoded into the row-types string of the request. init opens the
 * subscription and listens for account changes, cleanup tears it down, and selecting an account
 * runs both in turn. Incoming partitions are cached so that a listener added later, with no change
 * in flags, gets the cached data at once.
 */
package com.lannelor.activity.portfolio

import account.Account
import account.IAccountListener

import com.lannelor.shared.persistent.Config
import com.lannelor.shared.zalbevio.ZalbeVioBaseLogic

import control.AppType
import control.Control

import portfolio.Partition
import portfolio.PartitionAllocationFlagsHolder

import zalbevio.IUPortfolioListener
import zalbevio.ZalbeVio
import zalbevio.ZalbeVioType

import utils.NamedLogger

/**
 * A common implementation of Portfolio Totals data.
 */
enum class PortfolioTotalsManager : IAccountListener, IUPortfolioListener {
    INSTANCE;

    private val logger = NamedLogger(PortfolioTotalsManager::class.java.simpleName)

    /**
     * Null means not initialised; init returns early while it is set.
     */
    private var portfolioTotals: ZalbeVio? = null
    private var partition: Partition? = null
    /**
     * Null until the first visibility event or partition arrives.
     */
    private var isVisible: Boolean? = null
    /**
     * Map from each listener to its required flags, including the dummy listener's entry when one
     * is set.
     */
    private val listenerToFlagsMap = mutableMapOf<PortfolioTotalsListener, List<String>>()
    // Flags held by the dummy listener; set only for ATWS without the legacy menu.
    private var dummyListenerFlags: List<String>? = null
    private val dummyListener = object : PortfolioTotalsListener {}

    fun init() {
        if (portfolioTotals != null) {
            return
        }

        val control = Control.instance()
        val account = control.account()
        if (account == null) {
            logger.warning(".init skip due to missing account")
            return
        }

        val currentApp = AppType.currentApp()
        dummyListenerFlags = if (currentApp == AppType.ATWS && !Config.INSTANCE.showLegacyMenu()) {
            currentApp.portfolioTotalsFlags()
        } else {
            null
        }

        portfolioTotals = control.zalbeVio(account, ZalbeVioType.TOTALS_ONLY).apply {
            addPortfolioListener(this@PortfolioTotalsManager)
        }

        control.addAccountListener(this)
        // Listeners can outlive a cleanup(false), so a fresh subscription re-requests with their
        // flags straight away.
        if (listenersPresent()) {
            requestPortfolioTotalsWithCurrentFlags()
        }
    }

    fun cleanup(clearState: Boolean) {
        Control.instance().removeAccountListener(this)
        portfolioTotals?.removePortfolioListener(this)
        portfolioTotals = null
        partition = null
        // Listeners get an empty Partition, so they clear what they show instead of keeping the
        // old account's data.
        listenerToFlagsMap.keys.forEach {
            it.onPartition(Partition())
        }

        // With clearState false, the listeners and isVisible are kept so the following init can
        // request data for them again.
        if (clearState) {
            isVisible = null
            listenerToFlagsMap.clear()
        }
    }

    /**
     * A listener whose flag list is empty does not count as present.
     */
    private fun listenersPresent() = listenerToFlagsMap.values.any { it.isNotEmpty() }

    /**
     * Duplicates collapse, so ["A","B"] and ["B"] give a set of size 2.
     */
    private fun getCurrentFlags() = listenerToFlagsMap.values.flatten().toSet()

    private fun getRowTypesFlag(flags: Collection<String>): String? {
        return if (flags.isEmpty()) {
            null
        } else {
            val flagsHolder = PartitionAllocationFlagsHolder()
            flags.forEach { flag -> flagsHolder.addFlag(flag) }
            val encodedFlags = flagsHolder.encodedFlags.substring(1) // skip the first character
            "1,$encodedFlags" // prefix encoded flags with row type 1
        }
    }

    fun addListener(listener: PortfolioTotalsListener, requiredFlags: List<String>) {
        if (portfolioTotals == null) {
            init()
        }

        // Size of the flag union before this listener is inserted, for comparison after it.
        val currentFlagsSize = getCurrentFlags().size
        dummyListenerFlags?.let { dummyFlags ->
            // The first listener added is preceded by a dummy listener carrying the dummy flags.
            if (listenerToFlagsMap.isEmpty()) {
                listenerToFlagsMap[dummyListener] = dummyFlags
            }
        }
        listenerToFlagsMap[listener] = requiredFlags

        if (listenersPresent()) {
            // Only the size is compared. With a union of {A,B}, a new listener needing [B] keeps
            // the size at 2 and gets the cached partition instead of a new request.
            if (getCurrentFlags().size != currentFlagsSize) {
                requestPortfolioTotalsWithCurrentFlags()
            } else { // row flags unchanged: pass any cached data through
                partition?.let { parti ->
                    listener.onPartition(parti)
                    // An unknown visibility is passed on as false.
                    listener.onVisibilityChanged(isVisible() ?: false)
                }
            }
        }
    }

    fun removeListener(listener: PortfolioTotalsListener) {
        val currentFlagsSize = getCurrentFlags().size
        listenerToFlagsMap.remove(listener)

        val newFlagsSize = getCurrentFlags().size
        // When no flags remain, the subscription is dropped, but the remaining map entries are
        // kept.
        if (newFlagsSize == 0) {
            cleanup(false)
        } else if (newFlagsSize != currentFlagsSize) {
            requestPortfolioTotalsWithCurrentFlags()
        }
    }

    fun resubscribeDataIfNeeded() {
        if (listenersPresent()) {
            requestPortfolioTotalsWithCurrentFlags()
        }
    }

    private fun requestPortfolioTotalsWithCurrentFlags() {
        portfolioTotals.let {
            if (it == null) {
                // Reached when no subscription exists, for example when init skipped because there
                // was no account.
                logger.err(".requestPortfolioTotalsWithCurrentFlags Attempted to get portfolio totals data without row type flags.")
                return
            }
            requestPortfolioTotalsWithFlags(it, getRowTypesFlag(getCurrentFlags()))
        }
    }

    private fun requestPortfolioTotalsWithFlags(totals: ZalbeVio, rowsFlag: String?) {
        // The capability string is built only when there are row flags. An empty flag union sends
        // null for both arguments.
        val uFlags = rowsFlag?.let { flags ->
            StringBuilder().let {
                ZalbeVioBaseLogic.getCashRowCapability(it)
                ZalbeVioBaseLogic.getZeroPositionsCapability(it)
                ZalbeVioBaseLogic.getMetalsRowCapability(it)
                ZalbeVioBaseLogic.getFxPortfolioCapability(it)
                it
            }
        }

        totals.requestPortfolioTotals(rowsFlag, uFlags?.toString())
    }

    override fun onPartitionChanged(portfolio: ZalbeVio?, partition: Partition?) {
        // The first partition is stored as given. Later ones are merged into it, so listeners keep
        // receiving the same instance.
        when (this.partition) {
            null -> this.partition = partition
            else -> this.partition?.update(partition)
        }

        // A partition arriving before any visibility event marks the totals visible.
        if (isVisible == null) {
            onVisibilityChanged(portfolio, true)
        }

        this.partition?.let {
            listenerToFlagsMap.keys.forEach { listener ->
                listener.onPartition(it)
            }
        }
    }

    override fun onVisibilityChanged(portfolio: ZalbeVio?, visibility: Boolean) {
        // Listeners are told only on an actual change of value.
        if (isVisible != visibility) {
            isVisible = visibility
            listenerToFlagsMap.keys.forEach { it.onVisibilityChanged(visibility) }
        }
    }

    override fun accountSelected(acc: Account?) {
        // cleanup(false) keeps the listeners, so init subscribes for the new account with their
        // flags.
        cleanup(false)
        init()
    }

    fun isVisible(): Boolean? = isVisible

    fun getLastPartition(): Partition? = partition

    interface PortfolioTotalsListener {
        fun onPartition(partition: Partition) {}
        fun onVisibilityChanged(visible: Boolean) {}
    }
}
