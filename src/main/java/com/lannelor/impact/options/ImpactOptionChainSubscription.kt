/*
 * Drives an option chain screen for one underlying. When a fragment binds, the subscription
 * resolves the underlying record, attaches market-data listeners and asks a new or cached
 * OptionChainDataModel for expirations. ExpirationsCallback then picks an expiration,
 * selectExpiration requests that page's strike rows, and loadContracts turns the rows for the
 * current call or put side into quote items in the page tracker. A separate map holds up to six
 * user-selected contracts with buy/sell mode and size. Roll-over and contract-to-show ConidEx
 * values can override the side the user picked. Work that needs the subscription is deferred
 * through onBindActionRef until onSubscribe whenever the fragment binds first.
 */
package com.lannelor.impact.options

import amc.persistent.QuotePersistentItem

import android.app.Activity
import android.os.Bundle

import chain.ComboIdentifier
import chain.OptionChainComboLegIdentifier
import chain.IOkFailCallback
import chain.IOptionChainComboIdentifierProcessor
import chain.OptionChainDataModel
import chain.OptionChainDataRequest
import chain.OptionChainExpirationData
import chain.OptionChainPageData
import chain.OptionChainStrikeContractsData

import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.quotes.QuotesSubscription
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.StatefullSubscription
import com.lannelor.shared.activity.quotes.QuotesPageTracker
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.md.IRecordListenable
import com.lannelor.shared.md.RecordListener
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.persistent.UserPersistentStorage
import com.lannelor.shared.util.IBaseCallBack
import com.connection.util.BaseUtils

import contract.ConidEx
import contract.SecType

import control.Control
import control.Record

import java.util.NoSuchElementException
import java.util.concurrent.atomic.AtomicReference

import mktdata.FlagsHolder
import mktdata.MktDataField

import utils.S

/**
 * The two contract strings are parsed into ConidEx only when non-null. The rollover size is handed
 * to the combo bottom sheet, where null becomes 1.
 */
class ImpactOptionChainSubscription(
    subscriptionKey: BaseSubscription.SubscriptionKey,
    name: String?,
    m_rolledContractConidEx: String?,
    m_rolloverSize: Int?,
    m_toShowConidEx: String?
) : QuotesSubscription(subscriptionKey, name) {

    /**
     * Only stored and returned through the disclaimerShown accessors; nothing in this class reads
     * it otherwise.
     */
    private var disclaimerShown = false
    /**
     * Set from the fragment at bind time, and used as the key for persisted chain settings.
     */
    private var m_conidEx: String? = null
    /**
     * Holds the last exchange reported by the model; switchExchange compares against it to skip
     * no-op switches.
     */
    private var m_exchange: String? = null
    private var m_record: Record? = null
    /**
     * Record of one option from the current page, subscribed only for market-hours fields;
     * replaced by setOptionRecord.
     */
    private var m_optionRecord: Record? = null
    /**
     * Replaced each time requestExpirations goes to the network; reused as a cache when
     * requestExpirations is called with a null exchange.
     */
    @JvmField
    var m_optionChainDataModel: OptionChainDataModel? = null

    /**
     * selectExpiration indexes the model's pages() by an expiration's position in this list, so
     * the two lists are expected to share order.
     */
    var m_expirations: MutableList<OptionChainExpirationData> = mutableListOf()
    var m_selectedExpiration: OptionChainExpirationData? = null
    var m_selectedPage: OptionChainPageData? = null
    var m_contracts: MutableList<OptionChainStrikeContractsData> = mutableListOf()
    /**
     * Declared as HashMap but built as LinkedHashMap, so iteration follows the order in which
     * contracts were selected.
     */
    var m_selectedContracts: HashMap<ConidEx, Selection> = LinkedHashMap()
    private var m_selectedSide = Side.CALL
    private var m_selectedMode = Mode.BUY
    private var m_currency: String? = null
    val m_rolledContractConIdEx = if (m_rolledContractConidEx != null) ConidEx(m_rolledContractConidEx) else null
    /**
     * Mutable because ExpirationsCallback fills in the exchange once the model reports one.
     */
    var m_toShowConidEx = if (m_toShowConidEx != null) ConidEx(m_toShowConidEx) else null

    /**
     * Recomputed on every loadContracts from the rows of the current page.
     */
    var m_rolledContractSide: Side? = null
        private set
    var m_toShowContractSide: Side? = null
    /**
     * Set during loadContracts when a row matches the rolled or to-show contract on the chosen
     * side.
     */
    private var itemToRollOver: ImpactOptionChainPersistentItem? = null
    private var itemToShow: ImpactOptionChainPersistentItem? = null
    val m_rolloverSize: Int? = m_rolloverSize

    /**
     * Picks the last strike row's call, or its put when the call is null, as the option whose
     * record supplies market-hours data. The listener moves only when the record actually changes,
     * and the old record is unsubscribed first so just one record feeds m_optionRL. An empty
     * m_contracts makes last() throw; that case is logged and nothing changes.
     */
    fun setOptionRecord() {
        try {
            val lastContract = m_contracts.last()
            val conId = if (BaseUtils.isNull(lastContract.call())) {
                lastContract.put()
            } else {
                lastContract.call()
            }
            if (BaseUtils.isNotNull(conId)) {
               val optRecord = Control.instance().getRecord(ConidEx(conId));
                if (optRecord != null && optRecord != m_optionRecord) {
                    m_optionRecord?.unsubscribe(m_optionRL, false)
                    m_optionRecord = optRecord
                    m_optionRecord!!.subscribe(m_optionRL, false)
                }
            }
        } catch (e: NoSuchElementException) {
            S.err("ImpactOptionChain: No elements in contract, cannot subscribe to market opening time")
        }
    }

    /**
     * Forwards underlying updates to the fragment on the UI thread. The option listenable below
     * calls the fragment directly on whatever thread delivers the record.
     */
    val m_mainIRecordListenable = IRecordListenable { record: Record ->
        BaseTwsPlatform.invokeInUIThread {
            (fragment() as ImpactOptionChainFragment?)?.updateFromRecord(
                record
            )
        }
    }

    /**
     * The listenable is attached at bind and cleared in postUnbind. The record subscription
     * follows onSubscribe and onUnsubscribe.
     */
    private val m_mainRL = RecordListener(
        null, FlagsHolder(
            MktDataField.SYMBOL,
            MktDataField.LISTING_EXCHANGE,
            MktDataField.LAST_PRICE,
            MktDataField.CHANGE_PERCENT,
            MktDataField.OPT_IMPL_VOL,
            MktDataField.OPEN,
            MktDataField.CLOSE,
            MktDataField.VOLUME,
            MktDataField.AVG_DAILY_VOLUME,
            MktDataField.DIVIDEND,
            MktDataField.EX_DATE,
            MktDataField.VWAP,
            MktDataField.IV_LAST,
            MktDataField.IV_LAST_HIST_VOL_PCT,
            MktDataField.OPEN_INTEREST,
            MktDataField.POSITION,
            MktDataField.DIRECTED_EXCHANGE,
            MktDataField.US_OVERNIGHT_TRADING
        )
    )

    private val m_optionIRecordListenable = IRecordListenable { record: Record ->
        (fragment() as ImpactOptionChainFragment?)?.updateFromOptionRecord(
            record
        )
    }


    private val m_optionRL = RecordListener(null, FlagsHolder(MktDataField.MARKET_TRADING_HOUR_STATUS, MktDataField.MARKET_TIME_TILL_CLOSE, MktDataField.MARKET_TIME_TILL_OPEN))

    /**
     * Started before each network expiration request and cleared in both the ok and fail paths of
     * ExpirationsCallback.
     */
    private val m_requiestExpirationsState = HourglassState(true)

    // Hooks the record listeners to the bound chain fragment and starts loading expirations.
    private val onBindAction = IBaseCallBack<IBaseFragment?> { fragment ->
        if (fragment is ImpactOptionChainFragment) {
            m_conidEx = fragment.conidEx()
            m_record = Control.instance().getRecord(ConidEx(m_conidEx))
            m_mainRL.listenable(m_mainIRecordListenable)
            // m_record is asserted non-null here. Pushing the current values at once lets the
            // fragment fill in before the first update arrives.
            m_mainRL.onRecordChanged(m_record!!)
            m_optionRL.listenable(m_optionIRecordListenable)
            // On the first bind no page has loaded yet, so the option record may still be null.
            m_optionRecord?.let { m_optionRL.onRecordChanged(it) }
            // A persisted exchange, or null. With no model yet, null still takes the network path
            // in requestExpirations.
            m_exchange = getSelectedExchange()
            requestExpirations(m_exchange)
            fragment.updateSelectedCount()
        }
    }

    /**
     * Holds the bind action until onSubscribe when the fragment binds before the subscription is
     * active. getAndSet(null) ensures it runs at most once.
     */
    private val onBindActionRef = AtomicReference<IBaseCallBack<IBaseFragment?>?>()

    fun currentExchange(): String? {
        return m_optionChainDataModel?.currentExchange()
    }

    /**
     * Reloads rows without addToSelector. In roll-over mode loadContracts forces the rolled
     * contract's side back, so this choice has no visible effect there.
     */
    fun side(s: Side) {
        m_selectedSide = s
        loadContracts(false)
    }

    /**
     * A different exchange clears the chosen expiration and every selection, then always goes to
     * the network because the exchange is non-null. The choice is persisted under the underlying's
     * conidEx.
     */
    fun switchExchange(exch: String) {
        if (exch != m_exchange) {
            m_selectedExpiration = null
            removeAllSelection()
            (fragment() as ImpactOptionChainFragment?)?.updateSelectedCount()
            requestExpirations(exch)
            val psts = UserPersistentStorage.instance()
            val conid = m_conidEx
            if (psts != null && conid != null) {
                val settings = psts.getChainSettingsByUnderlying(conid)
                settings["exch"] = exch
                psts.storeChainSettingsByUnderlying(conid, settings)
            }
        }
    }

    /**
     * Returns null whenever a contract-to-show is set, so the persisted exchange cannot override
     * that contract's context.
     */
    fun getSelectedExchange(): String? {
        return if (m_toShowConidEx != null) {
            null
        } else {
            val psts = UserPersistentStorage.instance()
            val conid = m_conidEx
            if (psts != null && conid != null) {
                psts.getChainSettingsByUnderlying(conid)["exch"] as String?
            } else {
                null
            }
        }
    }

    /**
     * Passes a null exchange, so an existing model is reused from cache instead of being requested
     * again.
     */
    fun reloadExpirations() {
        m_selectedExpiration = null
        removeAllSelection()
        (fragment() as ImpactOptionChainFragment?)?.updateSelectedCount()
        requestExpirations(null)
    }

    fun hasWeeklies(): Boolean {
        return m_expirations.any { !it.regular() }
    }

    /**
     * Weeklies are never hidden in roll-over mode, whatever the config says.
     */
    fun hideWeeklies(): Boolean {
        return if (rollOverMode()) {
            false

        }else Config.INSTANCE.impactOptionsHideWeeklies()
    }

    /**
     * The tracker is neither persisted nor self-loading. Its current page is filled only by
     * loadContracts.
     */
    override fun createPageTracker(pageKey: String?): QuotesPageTracker {
        return object : QuotesPageTracker(pageKey) {
            override fun isPersistable(): Boolean {
                return false
            }

            override fun loadPages() {}
        }
    }

    /**
     * The bind action runs now if already subscribed; otherwise it is parked for onSubscribe.
     */
    override fun preBind(fragment: IBaseFragment) {
        super.preBind(fragment)
        if (subscribed()) {
            onBindAction.done(fragment)
            onBindActionRef.set(null)
        } else {
            onBindActionRef.set(onBindAction)
        }
    }

    /**
     * The pending bind action sets m_record and may request expirations, so it must run after
     * subscribeImpl and before the record subscriptions below. Otherwise a first bind would leave
     * m_record null and never subscribe m_mainRL.
     */
    override fun onSubscribe() {
        subscribeImpl()
        onBindActionRef.getAndSet(null)
            ?.done(fragment())
        m_record?.subscribe(m_mainRL, false)
        m_optionRecord?.subscribe(m_optionRL, false)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()
        m_record?.unsubscribe(m_mainRL, false)
        m_optionRecord?.unsubscribe(m_optionRL, false)
    }

    override fun postUnbind(fragment: IBaseFragment) {
        super.postUnbind(fragment)
        m_mainRL.listenable(null)
        m_optionRL.listenable(null)
    }

    /**
     * Priority is the user's pick, then the model's current expiration found in m_expirations,
     * then firstAvailableExpiration. A weekly result while weeklies are hidden falls back to the
     * first regular one. This needs a model and a non-empty list, which callers check.
     */
    fun getExpiration(): OptionChainExpirationData {
        val selectedExpiration = m_selectedExpiration ?: if (m_optionChainDataModel!!.currentExpiration() != null) {
            m_expirations[m_expirations.indexOfFirst { it == m_optionChainDataModel!!.currentExpiration() }]
        } else {
            firstAvailableExpiration()
        }
        return if (!selectedExpiration.regular() && hideWeeklies()) {
            firstAvailableExpiration()
        } else selectedExpiration

    }

    /**
     * A null argument only clears the choice. Re-selecting the page already shown skips the
     * request and just reloads the fragment's rows.
     */
    fun selectExpiration(exp: OptionChainExpirationData?) {
        m_selectedExpiration = exp
        if (exp != null) {
            val selPage =
                m_optionChainDataModel!!.pages()[m_expirations.indexOfFirst { it.id() == exp.id() }]
            if (selPage != m_selectedPage) {
                (fragment() as ImpactOptionChainFragment?)?.showProgressBar()
                m_selectedPage = selPage
                selPage.requestContracts(object : IOkFailCallback {
                    override fun ok() {
                        runOnUIThread {
                            // Runs on the UI thread: contracts and currency are replaced before
                            // loadContracts(true), so the contract-to-show side is applied, and
                            // setOptionRecord then sees the new rows.
                            m_contracts = selPage.contractsData()
                            m_currency = selPage.currency()
                            loadContracts(true)
                            setOptionRecord()
                        }
                    }

                    override fun fail(msg: String) {
                        S.err("fail: $msg")
                        runOnUIThread {
                            // The page is cleared only if it is still the selected one, so a newer
                            // selection is not undone and the same expiration can be retried.
                            if (m_selectedPage == selPage) {
                                m_selectedPage = null
                            }
                            (fragment() as ImpactOptionChainFragment?)?.reloadContracts(false)
                        }
                    }
                })
            } else {
                (fragment() as ImpactOptionChainFragment?)?.reloadContracts(false)
            }
        }
    }

    /**
     * Side resolution: the rolled contract's side overrides the user's side. When addToSelector is
     * true, the to-show contract's side overrides both. For example, with rolled PUT and to-show
     * CALL, loadContracts(true) shows CALL, while a later side(CALL) call runs
     * loadContracts(false) and reverts to PUT.
     */
    fun loadContracts(addToSelector: Boolean) {
        val pageData = pageTracker().currPage()
        pageData.clear()
        itemToShow = null
        if (m_rolledContractConIdEx != null) {
            m_rolledContractSide = contractSide(m_rolledContractConIdEx)
        }
        val toShowConidEx = m_toShowConidEx
        if (toShowConidEx != null && addToSelector) {
            m_toShowContractSide = contractSide(toShowConidEx)
        }
        m_selectedSide = m_rolledContractSide ?: m_selectedSide

        if (addToSelector) {
            m_selectedSide = m_toShowContractSide ?: m_selectedSide
        }

        for (contractData in m_contracts) {
            val isRollOverContract = strikeContractMatchToPredefined(contractData,m_rolledContractConIdEx,m_selectedSide)
            val isContractToShow = strikeContractMatchToPredefined(contractData, m_toShowConidEx, m_selectedSide)
            val conidExAsStr = when (m_selectedSide) {
                Side.CALL -> contractData.call()
                Side.PUT -> contractData.put()
            }
            // Strikes with no option on the chosen side get no item, so page positions skip them.
            if (BaseUtils.isNotNull(conidExAsStr)) {
                val option = ConidEx(conidExAsStr)
                val item = ImpactOptionChainPersistentItem(contractData.strike(), BaseUtils.notNull(m_currency), option)
                if(isRollOverContract) this.itemToRollOver = item
                if(isContractToShow) this.itemToShow = item
                // Items are marked from the selection map, so selections survive side switches and
                // reloads.
                item.selected(m_selectedContracts.containsKey(option))
                pageData.addQuote(item)
            }
        }
        (fragment() as ImpactOptionChainFragment?)?.reloadContracts(addToSelector)
    }

    /**
     * Compares conid only, ignoring exchange. Each row is checked call first, then put, and the
     * result is null when no row matches.
     */
    fun contractSide(ex: ConidEx): Side?{
        for (contractData in m_contracts) {
            if(ConidEx(contractData.call()).conid() == ex.conid()) return Side.CALL
            if(ConidEx(contractData.put()).conid() == ex.conid()) return Side.PUT
        }
        return null
    }

    fun strikeContractMatchToPredefined(strikeContractData: OptionChainStrikeContractsData, contractToCompareAgainst: ConidEx?, side: Side): Boolean{
        if(contractToCompareAgainst == null) return false
        return when (side) {
            Side.CALL -> ConidEx(strikeContractData.call()).conid() == contractToCompareAgainst.conid()
            Side.PUT -> ConidEx(strikeContractData.put()).conid() == contractToCompareAgainst.conid()
        }
    }

    /**
     * When not subscribed, the call is only logged. In roll-over mode the rolled contract's
     * conid-exchange stands in for the underlying. The to-show contract is passed as context only
     * when its exchange matches the requested one.
     */
    fun requestExpirations(exchange: String?) {
        if (!subscribed()) {
            logger().err(".requestExpirations failed due subscription is not subscribed");
            return
        }
        if (BaseUtils.isNull(exchange) && m_optionChainDataModel != null) {
            m_expirations = m_optionChainDataModel!!.expirations()
            if (m_expirations.isNotEmpty()) {
                selectExpiration(getExpiration())
            }
            (fragment() as ImpactOptionChainFragment?)?.onExpirationsLoaded(
                m_expirations,
                m_selectedExpiration,
                m_optionChainDataModel
            )
        } else {
            m_requiestExpirationsState.startAction()
            val rollOverMode = rollOverMode()
            val underlyingId = if (rollOverMode) m_rolledContractConIdEx!!.conIdExchange() else m_conidEx
            val contextId = if (BaseUtils.equals(m_toShowConidEx?.exchange(), exchange)) m_toShowConidEx?.toString() else null
            m_optionChainDataModel = OptionChainDataModel(
                underlyingId,
                contextId,
                SecType.OPT.key(),
                exchange
            )
            m_optionChainDataModel!!.requestExpirations(rollOverMode, ExpirationsCallback())
        }
    }

    /**
     * Returns the first regular expiration when weeklies are hidden. Otherwise, or when none is
     * regular, it returns index 0, which throws on an empty list.
     */
    fun firstAvailableExpiration(): OptionChainExpirationData {
        if (hideWeeklies()) {
            for (optionChainExpirationData in m_expirations) {
                if (optionChainExpirationData.regular()) {
                    return optionChainExpirationData
                }
            }
        }
        return m_expirations[0]
    }

    /**
     * Counts the rows up to the first strike above price that have an option on the current side,
     * assuming strikes ascend. For example, strikes 90, 95, 100 and 105 all with calls and a price
     * of 101 give 3, the page index of the 105 row.
     */
    fun searchClosestContract(price: Double): Int {
        var closestInd = 0
        for (sc in m_contracts) {
            val strike = sc.strikeNum()
            if (strike.toDouble() <= price) {
                val optStr = when (m_selectedSide) {
                    Side.CALL -> sc.call()
                    Side.PUT -> sc.put()
                }
                if (BaseUtils.isNotNull(optStr)) {
                    closestInd++
                }
            } else {
                break
            }
        }
        return closestInd
    }

    fun side(): Side {
        return m_selectedSide
    }

    override fun sortingSupported(): Boolean {
        return false
    }

    /**
     * The exchange chosen by the model is stored. A to-show contract without an exchange adopts
     * it, so later requests on that exchange pass it as context.
     */
    inner class ExpirationsCallback : IOkFailCallback {
        override fun ok() {
            m_requiestExpirationsState.clearCurrentState()
            notifyUI()
            m_expirations = m_optionChainDataModel!!.expirations()
            if (m_expirations.isNotEmpty()) {
                selectExpiration(getExpiration())
            }
            m_exchange = m_optionChainDataModel!!.currentExchange()
            val toShowConidEx = m_toShowConidEx
            if (toShowConidEx != null && BaseUtils.isNull(toShowConidEx.exchange())) {
                m_toShowConidEx = ConidEx(toShowConidEx.conid(), m_exchange)
            }
            (fragment() as ImpactOptionChainFragment?)?.onExpirationsLoaded(
                m_expirations,
                m_selectedExpiration,
                m_optionChainDataModel
            )
        }

        /**
         * The failure text goes into the dialog's args, and the dialog is shown on the activity's
         * UI thread; it is skipped when no fragment or activity is attached.
         */
        override fun fail(msg: String) {
            m_requiestExpirationsState.clearCurrentState()
            S.err("fail: $msg")
            val iBaseFragment: IBaseFragment? = fragment()
            if (iBaseFragment != null) {
                val activity: Activity? = iBaseFragment.activity
                if (activity != null) {
                    activity.runOnUiThread {
                        val args = Bundle()
                        args.putString("fail_dialog_text_key", msg)
                        activity.showDialog(193, args)
                    }
                }
            }
        }
    }

    /**
     * Mode is fixed when the contract is selected; only size changes later, through
     * changeSelectionSize.
     */
    class Selection(val mode: Mode, var size: Int)

    enum class Mode {
        BUY, SELL
    }

    enum class Side {
        CALL, PUT
    }

    class ImpactOptionChainPersistentItem(val m_strike: String,  val m_currency: String, conidEx: ConidEx) : QuotePersistentItem(conidEx)


    /**
     * Passed through unchanged to the fragment's bottom sheet.
     */
    enum class ComboDisplayMode(){
        RE_INITIALIZE_CURRENT,
        NEW_MULTI_LEG,
        ROLL_OVER
    }

    /**
     * The result is shown on the UI thread if a fragment is bound and logged otherwise. A failure
     * is only logged.
     */
    fun requestComboIdentifier(comboLegs: List<OptionChainComboLegIdentifier>, displayMode: ComboDisplayMode) {
        val _comboLegs = comboLegs
        val request: OptionChainDataRequest = OptionChainDataRequest.createComboIdentifierRequest(_comboLegs)
        Control.instance().requestOptionChainComboIdentifier(request, object : IOptionChainComboIdentifierProcessor {
            override fun onComboIdentifier(comboIdentifier: ComboIdentifier) {
                runOnUIThread {
                    val fragment = fragment() as ImpactOptionChainFragment?
                    if(fragment != null) {
                        fragment.displayMultiLegOptionDetailBottomSheet(comboIdentifier, _comboLegs, displayMode, m_rolloverSize?:1)
                    }else{
                        logger().err(".requestComboIdentifier.IOptionChainComboIdentifierProcessor.onComboIdentifier ImpactOptionChainFragment is null at onComboIdentifier call.");
                    }
                }
            }

            override fun fail(reason: String?) {
                logger().err(".requestComboIdentifier.IOptionChainComboIdentifierProcessor.fail Option chain combo identifier request failed. Reason: $reason")
            }
        })
    }

    /**
     * Acts as a toggle. A new entry takes the current mode and size 1, and a seventh selection is
     * silently ignored.
     */
    fun selectOrDeselectContract(optionConidEx: ConidEx) {
        if (!m_selectedContracts.containsKey(optionConidEx)) {
            // at most 6 contracts can be selected
            if (m_selectedContracts.keys.size < 6) {
                m_selectedContracts[optionConidEx] =
                    Selection(m_selectedMode, 1)
            }
        } else {
            m_selectedContracts.remove(optionConidEx)
        }
    }

    /**
     * Sizes for contracts that are not selected are ignored.
     */
    fun changeSelectionSize(optionConidEx: ConidEx, newSize: Int) {
        if (m_selectedContracts.containsKey(optionConidEx)) {
            m_selectedContracts[optionConidEx]!!.size = newSize
        }
    }

    fun removeAllSelection() {
        m_selectedContracts.clear()
    }

    fun selection(ex: ConidEx): Selection? {
        return m_selectedContracts[ex]
    }

    fun currency(): String? {
        return m_currency
    }

    fun disclaimerShown(disclaimerShown: Boolean) {
        this.disclaimerShown = disclaimerShown
    }

    fun isDisclaimerShown(): Boolean {
        return disclaimerShown
    }

    fun mode(): Mode {
        return m_selectedMode
    }

    fun mode(mode: Mode) {
        m_selectedMode = mode
    }

    fun rollOverMode(): Boolean {
        return m_rolledContractConIdEx != null
    }

    /**
     * Returns the live map itself, so a caller's changes alter the selection directly.
     */
    fun selectedContracts(): HashMap<ConidEx, Selection> {
        return m_selectedContracts
    }

    /**
     * Set by loadContracts when the rolled contract matches a row on the chosen side.
     */
    fun getItemToRollOver(): ImpactOptionChainPersistentItem?{
        return itemToRollOver;
    }

    fun getItemToShow(): ImpactOptionChainPersistentItem?{
        return itemToShow;
    }
}
