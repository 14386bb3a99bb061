/*
 * Shows an option chain for one underlying: a strip of expiry dates, buy/sell and call/put tabs, a
 * panel of market data that can be expanded, and a quotes table whose rows are tinted by the
 * subscription's current selection. Tab changes, expiry clicks, exchange broadcasts and row clicks
 * are forwarded to ImpactOptionChainSubscription. The subscription calls back into
 * updateFromRecord, onExpirationsLoaded, reloadContracts and
 * displayMultiLegOptionDetailBottomSheet, and most of these post their UI work to m_handler. That
 * handler must be created in onCreateViewGuarded before any of those callbacks arrive. In rollover
 * mode a row click builds a two-leg combo with the rolled contract; otherwise it opens a
 * single-leg detail sheet or adds a leg, and that sheet reports edits back through a listener that
 * toggles rows and refreshes the legs button.
 */
package com.lannelor.impact.options

import android.app.Activity
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.RelativeSizeSpan
import android.text.style.SuperscriptSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import chain.ComboIdentifier
import chain.OptionChainComboLegIdentifier
import chain.OptionChainDataModel
import chain.OptionChainExpirationData

import com.lannelor.activity.base.ITwsToolbarAccessor
import com.lannelor.activity.quotes.QuotesAdapter
import com.lannelor.handydsa.R
import com.lannelor.impact.app.base.ImpactActivityLogic
import com.lannelor.impact.options.details.ImpactOptionDetailBottomSheetFragment
import com.lannelor.impact.options.wizard.ImpactOptionChainDisclaimerBottomSheet
import com.lannelor.impact.options.wizard.ImpactOptionsWizardWebAppActivity
import com.lannelor.impact.quotes.ImpactQuotesFragment
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.quotes.QuotePage
import com.lannelor.shared.activity.quotes.QuotesTableRow
import amc.table.BaseTableRow
import com.lannelor.shared.i18n.L
import com.lannelor.shared.persistent.Config
import com.lannelor.shared.ui.SelectableAdapter
import com.lannelor.shared.ui.TwsToolbar
import com.lannelor.shared.ui.table.FixedColumnTableLayoutManager
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.FAQUtils
import com.lannelor.shared.util.ImpactUtils
import com.connection.util.BaseUtils
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout

import contract.ConidEx

import control.Control
import control.Record

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Timer
import java.util.TimerTask

import mktdata.MktDataField

import portfolio.PositionUtils

import utils.DateFormatHelper
import utils.S
import utils.StringUtils
import utils.TimeUtilities
import utils.TwsPrivacyModeSnackbar

class ImpactOptionChainFragment : ImpactQuotesFragment<ImpactOptionChainSubscription>() , ITwsToolbarAccessor {

    /**
     * ASK_MODE and BID_MODE are the values passed to the adapter's currentColumnMode;
     * MKT_DATA_EXPANDED and PRICE_DECORATION_SCROLLED are bundle keys written in
     * onSaveInstanceGuarded and read back in onCreateViewGuarded.
     */
    companion object {
        const val BUNDLE_ROLLED_CONTRACT_MODE = "BUNDLE_ROLLED_CONTRACT_MODE"
        const val SETTINGS_TAG = "settings"
        const val FAIL_DIALOG_TEXT_KEY = "fail_dialog_text_key"
        val ASK_MODE = 0
        val BID_MODE = 1
        private val MKT_DATA_EXPANDED = "mkt_data_expanded"
        private val PRICE_DECORATION_SCROLLED = "price_decoration_scrolled"
    }

    /**
     * ADDED means the table may still auto-scroll to the row nearest the last price; SCROLLED
     * means that scroll has already happened. reloadContracts(true) moves the state back to ADDED.
     */
    enum class PriceItemDecoratorState {
        ADDED,
        SCROLLED
    }

    private var m_priceItemDecorationState: PriceItemDecoratorState = PriceItemDecoratorState.ADDED

    var m_twsToolBar: TwsToolbar? = null

    lateinit var m_expiryAdapter: ExpiryAdapter
    lateinit var m_expiryRecycler: RecyclerView
    var m_symbolText: TextView? = null
    var m_lastPriceText: TextView? = null
    var m_changePriceText: TextView? = null
    var m_marketHoursText: TextView? = null
    lateinit var m_buySellSelector: TabLayout
    lateinit var m_buyTab: TabLayout.Tab
    lateinit var m_sellTab: TabLayout.Tab
    lateinit var m_callsPutsSelector: TabLayout
    lateinit var m_callsTab: TabLayout.Tab
    lateinit var m_putsTab: TabLayout.Tab
    lateinit var m_marketDataExpander: View
    lateinit var m_marketDataChevron: View
    lateinit var m_marketDataScroll: View
    lateinit var m_priceItemDecoration: ImpactOptionChainPriceItemDecorator
    /**
     * Created lazily by updateFromOptionRecord and cancelled and nulled in onStop, so the next
     * option record after a restart schedules a fresh timer.
     */
    private var m_mktOpenTimer : Timer? = null
    /**
     * Latest option record, read by the timer task on every tick; replacing it changes what the
     * countdown shows without rescheduling the timer.
     */
    private var m_optionsRecord: Record? = null
    /**
     * Created in onCreateViewGuarded; timer ticks and subscription callbacks post through it so
     * view changes run on the thread that created it.
     */
    lateinit var m_handler: Handler
    private lateinit var m_legFab: ExtendedFloatingActionButton
    /**
     * A null SELECTED_EXCH_KEY extra is only logged; a non-null value switches the subscription's
     * exchange. The receiver is registered in onResumeGuarded and unregistered in onPauseGuarded.
     */
    private val m_exchangeBCastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            val selectedExchange = intent?.getStringExtra(ExchangeSelectorLogic.SELECTED_EXCH_KEY)
            if (BaseUtils.isNotNull(selectedExchange)) {
                getOrCreateSubscription().switchExchange(selectedExchange!!)
            } else {
                S.err("ImpactOptionChainFragment Broadcast receiver. Exchange was not switched. Empty value")
            }
        }
    }
    /**
     * Set only when the toolbar holds a view tagged "exchange_chooser"; while it is null,
     * onExpirationsLoaded skips the exchange chooser update.
     */
    internal var m_exchangeSelectorLogic: ExchangeSelectorLogic? = null
    /**
     * Holds exactly the views added through addToolbarCustomToolView, so clearToolbarToolViews
     * removes those and no other toolbar views.
     */
    val m_toolBarCustomViews: ArrayList<View> = ArrayList()
    /**
     * Filled once in onCreateViewGuarded; each entry is refreshed from every record passed to
     * updateFromRecord.
     */
    val m_expanderMdValues: ArrayList<ExpanderMdValue> = ArrayList()
    /**
     * Unit suffixes appended to the hour and minute numbers in the countdown text built by the
     * timer task.
     */
    private val m_hoursTxt = L.getString(R.string.H)
    private val m_minsTxt = L.getString(R.string.M)
    val m_transparentColor = L.getColor(R.color.transparent_black)
    /**
     * Row backgrounds for BUY and SELL selections, resolved from the theme in onCreateViewGuarded;
     * they stay 0 until then.
     */
    var m_buyBgColor: Int = 0
    var m_sellBgColor: Int = 0


    /**
     * Saves whether the market data panel is open and whether the auto-scroll has already run, so
     * a recreated fragment restores the panel and does not jump to the price row a second time.
     */
    override fun onSaveInstanceGuarded(outState: Bundle) {
        super.onSaveInstanceGuarded(outState)
        outState.putBoolean(MKT_DATA_EXPANDED, m_marketDataScroll.visibility == View.VISIBLE)
        outState.putBoolean(PRICE_DECORATION_SCROLLED, m_priceItemDecorationState == PriceItemDecoratorState.SCROLLED)
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        val view = super.onCreateViewGuarded(inflater, container, savedInstanceState)
        // Must exist before showProgressBar at the end of this method and before any subscription
        // callback, because all of them post through it.
        m_handler = Handler()

        m_twsToolBar = view.findViewById(R.id.twsToolbar0)
        m_twsToolBar?.getNavigationView()?.setOnClickListener {
            this.activity?.onBackPressed()
        }
        m_symbolText = view.findViewById(R.id.symbol_exchange)
        // The symbol from the arguments is shown only until updateHeader replaces it with the
        // record's underlying and exchange.
        m_symbolText?.setText(arguments?.getString("com.lannelor.activity.symbol"))
        m_lastPriceText = view.findViewById(R.id.last_price)
        m_changePriceText = view.findViewById(R.id.change_price)
        if (isRollOverMode()) {
            m_twsToolBar?.setTitleText(L.getString(R.string.SELECT_A_NEW_OPTION))
        }
        m_priceItemDecoration = ImpactOptionChainPriceItemDecorator(requireContext())
//        colors used for row background view when it is selected
        m_buyBgColor = BaseUIUtil.getColorFromTheme(context, R.attr.impact_ask_background)
        m_sellBgColor = BaseUIUtil.getColorFromTheme(context, R.attr.impact_bid_background)

        m_expiryRecycler = view.findViewById(R.id.expiry_date_selector)
        m_expiryRecycler.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        // The adapter keeps the subscription so setExpiries can ask it whether weekly expiries are
        // hidden.
        m_expiryAdapter = ExpiryAdapter(requireContext(), getOrCreateSubscription())
        m_expiryRecycler.adapter = m_expiryAdapter
        m_expiryAdapter.setOnItemClickListener(object : SelectableAdapter.OnItemClickListener<Any?> {
            override fun onItemClick(adapter: SelectableAdapter<*, *>?, item: Any?, v: View?) {
                // Items come from setExpiries, so the cast holds; selectExpiration triggers a
                // reload that arrives back through onExpirationsLoaded and reloadContracts.
                getSubscription()?.selectExpiration(item as OptionChainExpirationData)
            }
        })

        m_buySellSelector = view.findViewById(R.id.buy_sell_selector)
        m_callsPutsSelector = view.findViewById(R.id.calls_puts_selector)
        // Rollover mode hides both selectors: the mode comes from the arguments below and the side
        // is selected later by reloadContracts.
        if (isRollOverMode()) {
            m_buySellSelector.visibility = View.GONE
            m_callsPutsSelector.visibility = View.GONE
        }
        // The layout must supply tabs at index 0 and 1 in this order (buy, sell and calls, puts);
        // the when blocks in the listeners compare against these exact Tab objects.
        m_buyTab = m_buySellSelector.getTabAt(0)!!
        m_sellTab = m_buySellSelector.getTabAt(1)!!
        m_callsTab = m_callsPutsSelector.getTabAt(0)!!
        m_putsTab = m_callsPutsSelector.getTabAt(1)!!

        // The rollover mode is pushed into the subscription only on first creation; on recreation
        // the subscription's current mode is kept.
        if(savedInstanceState == null && isRollOverMode()) {
            getOrCreateSubscription().mode(requireArguments().getSerializable(BUNDLE_ROLLED_CONTRACT_MODE) as ImpactOptionChainSubscription.Mode)
        }

        // The initial tabs are selected before the listeners are attached, so these calls do not
        // push the mode or side back into the subscription.
        m_buySellSelector.selectTab(if (getSubscription()?.mode() == ImpactOptionChainSubscription.Mode.BUY) m_buyTab else m_sellTab)
        m_callsPutsSelector.selectTab(if (getSubscription()?.side() == ImpactOptionChainSubscription.Side.CALL) m_callsTab else m_putsTab)

        // Buy shows the ask column and sets BUY mode; sell shows the bid column and sets SELL
        // mode. updateFromRecord reapplies the same column choice on each record.
        m_buySellSelector.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab) {
                    m_buyTab -> {
                        getCurrentAdapter()?.currentColumnMode(ASK_MODE)
                        getSubscription()?.mode(ImpactOptionChainSubscription.Mode.BUY)
                    }
                    m_sellTab -> {
                        getCurrentAdapter()?.currentColumnMode(BID_MODE)
                        getSubscription()?.mode(ImpactOptionChainSubscription.Mode.SELL)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

        })

        // The side is stored twice: m_toShowContractSide is what reloadContracts later reselects,
        // and side() applies the side to the subscription.
        m_callsPutsSelector.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab) {
                    m_callsTab -> {
                        getSubscription()?.m_toShowContractSide = ImpactOptionChainSubscription.Side.CALL
                        getSubscription()?.side(ImpactOptionChainSubscription.Side.CALL)
                    }
                    m_putsTab -> {
                        getSubscription()?.m_toShowContractSide = ImpactOptionChainSubscription.Side.PUT
                        getSubscription()?.side(ImpactOptionChainSubscription.Side.PUT)
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

        })

        m_marketDataExpander = view.findViewById(R.id.market_data_expander)
        m_marketDataScroll = view.findViewById(R.id.market_data_scroll)
        m_marketDataChevron = view.findViewById(R.id.chevron)
        m_marketHoursText = view.findViewById(R.id.market_hours_text)

        // The IV percentile value lives on the expander row itself, so it stays visible while the
        // panel is collapsed; all the others sit inside the scroll panel.
        m_expanderMdValues.add(OptionIvPercentileMdValue(m_marketDataExpander))
        m_expanderMdValues.add(OpenCloseMdValue(m_marketDataScroll.findViewById(R.id.open_close)))
        m_expanderMdValues.add(VolumeAvgMdValue(m_marketDataScroll.findViewById(R.id.volume_avg)))
        m_expanderMdValues.add(DividendMdValue(m_marketDataScroll.findViewById(R.id.dividend)))
        m_expanderMdValues.add(ExDateMdValue(m_marketDataScroll.findViewById(R.id.ex_dividend)))
        m_expanderMdValues.add(VwapMdValue(m_marketDataScroll.findViewById(R.id.vwap)))
        m_expanderMdValues.add(ImpliedVolatilityMdValue(m_marketDataScroll.findViewById(R.id.iv)))
        m_expanderMdValues.add(IvLastHistVolPctMdValue(m_marketDataScroll.findViewById(R.id.iv_hv)))
        m_expanderMdValues.add(OpenInterestMdValue(m_marketDataScroll.findViewById(R.id.open_interest)))

        // Toggles the panel; the chevron's activated state always mirrors whether the panel is
        // visible.
        m_marketDataExpander.setOnClickListener {
            if (m_marketDataScroll.visibility == View.VISIBLE) {
                m_marketDataScroll.visibility = View.GONE
                m_marketDataChevron.isActivated = false
            } else {
                m_marketDataScroll.visibility = View.VISIBLE
                m_marketDataChevron.isActivated = true
            }
        }
        // Restores an expanded panel; with no saved state the panel keeps its layout visibility.
        if (savedInstanceState != null && savedInstanceState.getBoolean(MKT_DATA_EXPANDED, false)) {
            m_marketDataScroll.visibility = View.VISIBLE
            m_marketDataChevron.isActivated = true
        }

        view.findViewById<View>(R.id.infoSign).setOnClickListener {
            FAQUtils.openFaq("options_popular_data_definition", R.string.OPTIONS)
        }

        // The settings button exists only outside rollover mode, and it is shown only when Control
        // allows option chain settings.
        if (!isRollOverMode()) {
            view.findViewById<View>(R.id.settings).let {
                it.visibility = if (Control.instance().allowedFeatures().allowOptionChainSettings()) View.VISIBLE else View.GONE
                it.setOnClickListener { showSettings() }
            }
        }
        // With no saved state the default ADDED stays, so the first price update may auto-scroll
        // the table.
        if (savedInstanceState != null) {
            m_priceItemDecorationState = if (savedInstanceState.getBoolean(PRICE_DECORATION_SCROLLED, false)) PriceItemDecoratorState.SCROLLED else PriceItemDecoratorState.ADDED
        }
        // The progress bar stays up until reloadContracts hides it after contracts load.
        showProgressBar()
        return view
    }

    /**
     * Hides the legs button when nothing is selected. One leg shows ONE_LEG; any other count fills
     * LEGS_COUNT, for example 3 selections give LEGS_COUNT with 3. m_legFab is bound in
     * onViewCreatedGuarded, so this must not run before that.
     */
    fun updateSelectedCount() {
        val size = getSubscription()?.selectedContracts()?.size ?: 0
        m_legFab.visibility = if (size > 0) View.VISIBLE else View.GONE
        m_legFab.text = if (size == 1) L.getString(R.string.ONE_LEG) else L.getString(R.string.LEGS_COUNT, size)
    }

    /**
     * Rollover mode uses its own layout, which the view lookups in onCreateViewGuarded must match.
     */
    override fun layoutId() : Int {
        return if (isRollOverMode()) R.layout.impact_option_chain_rollover else R.layout.impact_option_chain_common
    }

    /**
     * Returns the detailed layout only when a column mode is stored and differs from SIMPLE's code
     * name; a null value or SIMPLE gives the simple layout. Both the subscription and the quotes
     * adapter receive this value.
     */
    override fun layoutType(): String {
        return if (!BaseUtils.isNull(Config.INSTANCE.impactOptionsColumnMode()) && ImpactOptionSettingFragment.ColumnMode.SIMPLE.codeName() !=
            Config.INSTANCE.impactOptionsColumnMode() ) "IMPACT_OPTION_CHAIN_DETAILED" else "IMPACT_OPTION_CHAIN_SIMPLE"
    }

    /**
     * Only the presence of the key matters here; its value is read separately as the mode.
     */
    private fun isRollOverMode(): Boolean {
        return arguments != null && arguments!!.containsKey(BUNDLE_ROLLED_CONTRACT_MODE)
    }

    /**
     * showSettings removes this flag, so a later resume does not open settings again.
     */
    private fun isOpenSettings(): Boolean {
        return arguments != null && arguments!!.getBoolean("com.lannelor.impact.options.ImpactOptionChainActivity.open_settings")
    }

    /**
     * Reuses a located subscription when there is one; otherwise builds one from the arguments
     * (rolled contracts, their size, contract to show). The passed key is not used;
     * createSubscriptionKey supplies the key.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any) : ImpactOptionChainSubscription {
        return locateSubscription() ?: ImpactOptionChainSubscription(
            createSubscriptionKey(),
            layoutType(),
            requireArguments().getString("com.lannelor.activity.WebAppComboActivity.rolled_contracts"),
            requireArguments().getInt("com.lannelor.activity.WebAppComboActivity.rolled_contract_size"),
            requireArguments().getString("com.lannelor.impact.options.ImpactOptionChainActivity.contract_to_show"))
    }

    override fun createSpecificSubscriptionKey(): Boolean {
        return false
    }

    override fun onStop() {
        super.onStop()
        m_mktOpenTimer?.cancel()
        m_mktOpenTimer = null
    }
    /**
     * A detail sheet restored by the fragment manager is a new instance with no listener, so after
     * recreation the listener is attached again.
     */
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        if (savedInstanceState != null) {
           val fragment = findDetailsBottomSheetFragment()
           fragment?.m_fragmentListener = createOnOptionDetailFragmentListener()
        }
           m_legFab = view.findViewById(R.id.legs_fab)
           m_legFab.setOnClickListener{ showLegDetails() }
           // Adds the exchange chooser to the toolbar; onResumeGuarded later finds it by the
           // "exchange_chooser" tag.
           ImpactActivityLogic.addExchangeToToolbar(accessor())
    }

    override fun addConfigureToToolbar() {}

    override fun onResumeGuarded() {
        super.onResumeGuarded()
        // A new ExchangeSelectorLogic is built and its receiver registered on every resume,
        // matching the unregister in onPauseGuarded.
        m_twsToolBar?.findViewWithTag<View?>("exchange_chooser")?.let {
            val exchangeSelectorLogic = ExchangeSelectorLogic(it, childFragmentManager)
            exchangeSelectorLogic.registerBroadCastReceiver(m_exchangeBCastReceiver)
            m_exchangeSelectorLogic = exchangeSelectorLogic
        }
        if (isOpenSettings()) {
            showSettings()
        }
        // showIfNeeded returns true when the privacy snackbar is shown; then the disclaimer waits
        // for the snackbar's dismissal and appears only if the fragment is still at least STARTED.
        // Otherwise the disclaimer check runs at once.
        if (!TwsPrivacyModeSnackbar().showIfNeeded(this, view, object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
                override fun onDismissed(transientBottomBar: Snackbar, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        showDisclaimerIfNeeded()
                    }
                }
            }))
        {
            showDisclaimerIfNeeded()
        }
    }

    override fun onPauseGuarded() {
        // Pairs with the registration in onResumeGuarded so the receiver is not left registered
        // while paused.
        m_exchangeSelectorLogic?.unregisterBroadCaseReceiver(m_exchangeBCastReceiver)
        super.onPauseGuarded()
    }

    override fun onCreateDialog(dialogId: Int, bundle: Bundle?, activity: Activity): Dialog? {
        // Dialog id 193 shows the text stored under FAIL_DIALOG_TEXT_KEY; it cannot be cancelled,
        // and its button finishes the activity.
        if (dialogId == 193) {
            return BaseUIUtil.createMessageDialog(activity, BaseUtils.notNull(bundle?.get(FAIL_DIALOG_TEXT_KEY))) {
                activity.finish()
            }.also { it.setCancelable(false) }
        }
        return super.onCreateDialog(dialogId, bundle, activity)
    }

    /**
     * Shows the disclaimer only while attached, only if the subscription has not recorded it as
     * shown, and only if no sheet with that tag already exists; the flag is set immediately after
     * show.
     */
    private fun showDisclaimerIfNeeded() {
        if (isAdded && !getOrCreateSubscription().isDisclaimerShown()) {
            childFragmentManager.let { fragmentManager ->
                val fragment = fragmentManager.findFragmentByTag(ImpactOptionChainDisclaimerBottomSheet.TAG)
                if (fragment == null) {
                    ImpactOptionChainDisclaimerBottomSheet.newInstance().show(fragmentManager, ImpactOptionChainDisclaimerBottomSheet.TAG)
                    getOrCreateSubscription().disclaimerShown(true)
                }
            }
        }
    }

    /**
     * Any count other than one (including zero) asks the subscription for a combo identifier,
     * which comes back through displayMultiLegOptionDetailBottomSheet with NEW_MULTI_LEG. One leg
     * opens the sheet directly, the ratio's sign picks the mode, and the signed ratio becomes the
     * default size.
     */
    private fun showLegDetails() {
        val mode: ImpactOptionChainSubscription.Mode
        val comboLegsList = getSelectedComboLegsList()
        if (comboLegsList.size != 1) {
            getOrCreateSubscription().requestComboIdentifier(comboLegsList, ImpactOptionChainSubscription.ComboDisplayMode.NEW_MULTI_LEG)
        } else {
            val ratio = comboLegsList[0].size()!!
            mode = if (ratio > 0) ImpactOptionChainSubscription.Mode.BUY else ImpactOptionChainSubscription.Mode.SELL
            ImpactOptionDetailBottomSheetFragment
                .newMultiLegInstance(
                    mode, comboLegsList[0].conidex()!!, singleLegDefaultSize = ratio, orderOriginator = "SingleSidedOptionsChain")
                .apply {
                    m_fragmentListener = createOnOptionDetailFragmentListener()
                }.show(childFragmentManager, ImpactOptionDetailBottomSheetFragment.TAG)
        }
    }

    /**
     * Turns each selection into a signed leg: BUY keeps its size, SELL negates it, so SELL of 3
     * becomes ratio -3.
     */
    private fun getSelectedComboLegsList(): List<OptionChainComboLegIdentifier> {
        val selectedContracts = getOrCreateSubscription().selectedContracts()
        return selectedContracts.map {
            val (key, value) = it
            val ratio = if (value.mode == ImpactOptionChainSubscription.Mode.BUY) value.size else value.size * -1
            OptionChainComboLegIdentifier(key.toString(), ratio)
        }
    }

    /**
     * Keeps an open detail sheet in step with the selection: zero legs dismiss it, one leg
     * reinitializes it in place, and more legs request a combo that returns with
     * RE_INITIALIZE_CURRENT.
     */
    fun updateDetailsBottomSheet() {
        val comboLegsList = getSelectedComboLegsList()
        when (comboLegsList.size) {
            0 -> {
                findDetailsBottomSheetFragment()?.dismiss()
            }
            1 -> {
                val ratio = comboLegsList[0].size()!!
                val mode =
                    if (ratio > 0) ImpactOptionChainSubscription.Mode.BUY else ImpactOptionChainSubscription.Mode.SELL
                val conidex = comboLegsList[0].conidex()!!
                findDetailsBottomSheetFragment()?.reinitializeWithNewData(
                    ImpactOptionDetailBottomSheetFragment
                        .createNewMultiLegInstanceArgs(mode, conidex, singleLegDefaultSize = ratio, orderOriginator = "SingleSidedOptionsChain"))
            }
            else -> {
                getOrCreateSubscription()
                    .requestComboIdentifier(comboLegsList, ImpactOptionChainSubscription.ComboDisplayMode.RE_INITIALIZE_CURRENT)
            }
        }
    }

    /**
     * Does nothing unless the fragment is RESUMED, so no sheet is shown or changed while paused or
     * stopped.
     */
    fun displayMultiLegOptionDetailBottomSheet(comboIdentifier: ComboIdentifier, comboLegs: List<OptionChainComboLegIdentifier>, displayMode: ImpactOptionChainSubscription.ComboDisplayMode, currentRollOverPrice: Int = 1) {
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
        when (displayMode) {
            // Reinitializes only a sheet that is already open; if none is found, the result is
            // dropped.
            ImpactOptionChainSubscription.ComboDisplayMode.RE_INITIALIZE_CURRENT -> {
                findDetailsBottomSheetFragment()?.reinitializeWithNewData(
                    ImpactOptionDetailBottomSheetFragment
                        .createNewMultiLegInstanceArgs(conIdEx = adjustComboLegRatios(comboIdentifier, comboLegs), orderOriginator = "SingleSidedOptionsChain"))
            }
            // The combo key from the subscription gets each leg's ratio replaced by the user's
            // signed sizes before the new sheet is built.
            ImpactOptionChainSubscription.ComboDisplayMode.NEW_MULTI_LEG -> {
                ImpactOptionDetailBottomSheetFragment
                    .newMultiLegInstance(conIdEx = adjustComboLegRatios(comboIdentifier, comboLegs), orderOriginator = "SingleSidedOptionsChain")
                    .apply {
                        m_fragmentListener = createOnOptionDetailFragmentListener()
                    }.show(childFragmentManager, ImpactOptionDetailBottomSheetFragment.TAG)
            }
            // Roll combos use the returned combo key unchanged, with rolloverSize taken from
            // currentRollOverPrice (1 by default).
            ImpactOptionChainSubscription.ComboDisplayMode.ROLL_OVER -> {
                ImpactOptionDetailBottomSheetFragment
                    .newMultiLegInstance(
                        conIdEx = comboIdentifier.conidex(), rollOverOption = true, rolloverSize = currentRollOverPrice, orderOriginator = "SingleSidedOptionsChain")
                    .apply {
                        m_fragmentListener = createOnOptionDetailFragmentListener()
                    }.show(childFragmentManager, ImpactOptionDetailBottomSheetFragment.TAG)
            }
            else -> {}
        }
    }

    /**
     * Parses the combo key, swaps each matching leg for one carrying the selected signed size, and
     * rebuilds the key. For example, a returned leg with ratio 1 whose selection is SELL 2 ends up
     * with ratio -2.
     */
    private fun adjustComboLegRatios(comboIdentifier: ComboIdentifier, comboLegs: List<OptionChainComboLegIdentifier>): String {
        val conidEx = ConidEx(comboIdentifier.conidex(), false)
        val legs = conidEx.legs()
        comboLegs.forEach { leg ->
            val messageLeg = ConidEx(leg.conidex())
            // Every leg built by getSelectedComboLegsList has a size, which this non-null
            // assertion requires.
            val size = leg.size()?.toInt()!!
            replaceLeg(legs!!, messageLeg, size)
        }
        return ConidEx.createComboConIdExchangeKey(conidEx)
    }

    /**
     * first throws NoSuchElementException when no leg matches; the replacement is inserted at the
     * removed leg's index, so leg order in the rebuilt key is kept.
     */
    private fun replaceLeg(legs: MutableList<ConidEx.ComboLeg>, messageLeg: ConidEx, size: Int) {
        legs.first { it.legConidEx() == messageLeg }.let {
            val index = legs.indexOf(it)
            legs.remove(it)
            legs.add(index, ConidEx.ComboLeg(messageLeg, size))
        }
    }

    private fun findDetailsBottomSheetFragment(): ImpactOptionDetailBottomSheetFragment? {
        return childFragmentManager.findFragmentByTag(ImpactOptionDetailBottomSheetFragment.TAG) as ImpactOptionDetailBottomSheetFragment?
    }

    /**
     * Each callback that names a contract flips the matching row's selected flag and redraws it,
     * then updates the subscription and the legs button; the sheet calls these when the user edits
     * legs.
     */
    private fun createOnOptionDetailFragmentListener(): ImpactOptionDetailBottomSheetFragment.OnOptionDetailBottomSheetFragmentListener {
        val listener =  object : ImpactOptionDetailBottomSheetFragment.OnOptionDetailBottomSheetFragmentListener {
     override fun onDeleteLegButtonClicked(conIdEx: String) {
         // The cast requires the current adapter to be the QuotesAdapter built by
         // createQuotesAdapter.
         val adapter = getCurrentAdapter() as QuotesAdapter
         modifySelection(adapter, conIdEx) {
             getSubscription()?.selectOrDeselectContract(it)
             updateSelectedCount()
         }
        }

        // Flips every selected row with no callback, then clears the whole selection and refreshes
        // the legs button once.
        override fun onClearAllButtonClicked() {
            val conIDs = getOrCreateSubscription().selectedContracts().asSequence().map{it.key}
            val adapter = getCurrentAdapter() as QuotesAdapter
            conIDs.forEach { conidEx ->
                modifySelection(adapter, conidEx.toString(), null)
            }
            getSubscription()?.removeAllSelection()
            updateSelectedCount()
        }

        // The row flag is flipped here as in the other callbacks; markRowSelected recomputes it
        // from the subscription's selection when the row is next bound.
        override fun onLegSizeChange(conIdEx: String, legSize: Int) {
            val adapter = getCurrentAdapter() as QuotesAdapter
            modifySelection(adapter, conIdEx) {
                getSubscription()?.changeSelectionSize(it, legSize)
                updateSelectedCount()
            }
        }

        override fun onAddToStrategyButtonClicked(conIdEx: String) {
            val adapter = getCurrentAdapter() as QuotesAdapter
            modifySelection(adapter, conIdEx) {
                getSubscription()?.selectOrDeselectContract(it)
                updateSelectedCount()
            }
        }
        // Looks up the record for the key and flips the row showing it, if the current adapter has
        // one. The callback runs whether or not a row was found.
        fun modifySelection(adapter: QuotesAdapter, conidEx: String, selectCallback: ((ConidEx) -> Unit)?){
                Control.instance().getRecord(conidEx).let { record ->
                    adapter.findRow(record)?.let { row ->
                        row.selected(!row.selected())
                        adapter.notifyChange(row)
                    }
                    selectCallback?.invoke(ConidEx(conidEx))
                }
        }
    }
        return listener
    }

    /**
     * Builds the table adapter with the option chain row, placeholder and header layouts, and the
     * same layoutType used by the subscription.
     */
    override fun createQuotesAdapter(page: QuotePage, isPagingEnabled: Boolean): QuotesAdapter {
        return object : QuotesAdapter(
            this,
            page,
            isPagingEnabled,
            m_tableRowListener,
            quotesSubscription(),
            R.layout.impact_option_chain_row,
            R.layout.impact_option_chain_row_fake,
            R.layout.impact_table_header_row,
            layoutType()
        ) {
            /**
             * Requests POSITION along with the column fields; markRowSelected reads the record's
             * position for the position marker.
             */
            override fun getColumnsMktDataField(): MutableList<Any?> {
                val mdFields = super.getColumnsMktDataField()
                mdFields.add(MktDataField.POSITION)
                return mdFields
            }

            /**
             * The rolled contract's row is marked and returns early, skipping the position marker
             * and the background. Other rows get a position marker when the position is non-zero
             * or the row is the contract to show, then a BUY, SELL or transparent background, and
             * row.selected is synced to the subscription's selection.
             */
            override fun markRowSelected(convertView: View, rowItem: BaseTableRow) {
                val row = rowItem as QuotesTableRow
                val roll = getOrCreateSubscription().getItemToRollOver()
                val toShow = getOrCreateSubscription().getItemToShow()
                val decorator = convertView.findViewById<ImpactOptionsRolledContractRowLayout>(R.id.rolled_contract_decoration)
                val mode = getOrCreateSubscription().mode()
                if (roll != null && roll.conidEx() == row.conidEx()) {
                    decorator.decorateRolledContract(true, mode)
                    return
                } else {
                    decorator.decorateRolledContract(false, mode)
                }
                val position = row.record.position()
                // The position number is passed only when non-zero, so a contract-to-show row with
                // no position gets the marker without a number.
                val showPositionDecoration =  PositionUtils.positionNotZero(position) || (toShow != null && toShow.conidEx() == row.conidEx())
                decorator.decorateContract(showPositionDecoration, if(PositionUtils.positionNotZero(position)) position else null)
                when(getOrCreateSubscription().selection(row.conidEx())?.mode) {
                    ImpactOptionChainSubscription.Mode.BUY -> {
                        convertView.setBackgroundColor(m_buyBgColor).also {
                            row.selected(true)
                        }
                    }
                    ImpactOptionChainSubscription.Mode.SELL -> {
                        convertView.setBackgroundColor(m_sellBgColor).also {
                            row.selected(true)
                        }
                    }
                    null -> convertView.setBackgroundColor(m_transparentColor).also {
                        row.selected(false)
                    }
                }
            }
        }
    }

    /**
     * The base class uses this as the list's divider, so the last-price marker is drawn as a row
     * decoration.
     */
    override fun divider() : ImpactOptionChainPriceItemDecorator {
        return m_priceItemDecoration
    }

    /**
     * Clicks on the rolled contract's own row are ignored. In rollover mode the rolled contract
     * gets ratio -1 under BUY and +1 under SELL, the clicked contract gets the opposite sign, and
     * the pair is requested as a ROLL_OVER combo.
     */
    override fun onListItemClick(position: Int, adapter: RecyclerView.Adapter<*>) {
        ((adapter as QuotesAdapter).getSortedRowItem(position) as QuotesTableRow?)?.let { selectedItem ->
            if (selectedItem.conidEx() != getOrCreateSubscription().getItemToRollOver()?.conidEx()) {
                getOrCreateSubscription().m_rolledContractConIdEx?.let { contract ->
                    val selectedComboLegsList = mutableListOf<OptionChainComboLegIdentifier>()
                    val sideRatio = if (getOrCreateSubscription().mode() == ImpactOptionChainSubscription.Mode.BUY) -1 else 1
                    // When the rolled contract has no exchange but the clicked row has one, the
                    // rolled leg uses the subscription's current exchange; in every other case it
                    // keeps its own key.
                    val callConidEx = if (contract.exchange().isNullOrEmpty()) {
                        if (!selectedItem.conidEx().exchange().isNullOrEmpty()) {
                            StringUtils.conidEx(getOrCreateSubscription().m_rolledContractConIdEx!!.conid(), getOrCreateSubscription().currentExchange())
                        } else getOrCreateSubscription().m_rolledContractConIdEx!!.conIdExchange()
                    } else getOrCreateSubscription().m_rolledContractConIdEx!!.conIdExchange()
                    selectedComboLegsList.add(OptionChainComboLegIdentifier(
                        callConidEx,
                        sideRatio))
                    // Always the opposite sign of the rolled leg's ratio, so under BUY the pair is
                    // rolled -1 and clicked +1.
                    val putRatio = if (getOrCreateSubscription().mode() == ImpactOptionChainSubscription.Mode.BUY) 1 else -1
                    selectedComboLegsList.add(OptionChainComboLegIdentifier(selectedItem.conidEx().toString(), putRatio))
                    getOrCreateSubscription().requestComboIdentifier(
                        selectedComboLegsList,
                        ImpactOptionChainSubscription.ComboDisplayMode.ROLL_OVER)
                } ?: run {
                    // Outside rollover mode: a selected row opens the leg details; with nothing
                    // selected a single-leg sheet opens; with 1 to 5 selections the row is added
                    // as a leg; at 6 or more a toast is shown instead, so at most six legs can be
                    // selected.
                    if(selectedItem.selected()) {
                        showLegDetails()
                    } else {
                        val selectedSize = getSubscription()?.selectedContracts()?.size ?: 0
                        val listener = createOnOptionDetailFragmentListener()
                        if (selectedSize == 0) {
                        ImpactOptionDetailBottomSheetFragment
                            .newSingleLegInstance(getOrCreateSubscription().mode(), selectedItem.conidEx().conIdExchange(), requireArguments().getString("com.lannelor.activity.symbol")!!, "SingleSidedOptionsChain")
                            .apply { m_fragmentListener = listener }
                            .show(childFragmentManager, ImpactOptionDetailBottomSheetFragment.TAG)
                        } else if (selectedSize < 6) {
                            listener.onAddToStrategyButtonClicked(selectedItem.conidEx().conIdExchange())
                        } else {
                            Toast.makeText(context, R.string.IMPACT_MAX_LEGS_AMOUNT_SELECTED, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Stores the record and, once the market is closed or a close time is known, starts a single
     * timer that ticks immediately and then every 1000 ms until onStop cancels it.
     */
    fun updateFromOptionRecord(record: Record) {
        if (isAdded) {
            m_optionsRecord = record
            if (m_mktOpenTimer == null
                && (record.marketTradingHourStatus() == Record.MktOpenStatus.CLOSED || record.marketTimeTillClose() != null)) {
                    m_mktOpenTimer = Timer()
                    m_mktOpenTimer!!.scheduleAtFixedRate(
                        object : TimerTask() {
                            override fun run() {
                                var show = false
                                m_optionsRecord?.apply {
                                    var curTime  = System.currentTimeMillis()
                                    // Closed market: shows the hours and minutes left until the
                                    // open time, and only while that time is still in the future.
                                    if (marketTradingHourStatus() == Record.MktOpenStatus.CLOSED) {
                                        val marketOpen = marketTimeTillOpen()
                                        if (marketOpen != null) {
                                            val tillOpen = marketOpen - curTime
                                            if (tillOpen > 0) {
                                                val h = TimeUtilities.hoursOfDuration(tillOpen)
                                                val min = TimeUtilities.minutesOfDuration(tillOpen)
                                                val txt = L.getString(R.string.MKT_OPENS_OPTION_CHAIN_2, h.toString() + m_hoursTxt + " " + min.toString() + m_minsTxt)
                                                setMarketHours(R.attr.primary_text, R.attr.colorOnPrimary, txt)
                                                show = true
                                            }
                                        }
                                    } else {
                                        val marketClose = marketTimeTillClose()
                                        if (marketClose != null) {
                                            val tillClose = marketClose - curTime
                                            // Converts milliseconds to hours; the warning shows
                                            // only in the last 0.25 h. For example, 600000 ms
                                            // gives about 0.167 and shows it, while 1800000 ms
                                            // gives 0.5 and hides it.
                                            val hoursLeft = (tillClose / 3600000.0)
                                            /*Close mkt data timer - 15 minutes*/
                                            if (tillClose > 0 && hoursLeft <= 0.25) {
                                                val min = TimeUtilities.minutesOfDuration(tillClose)
                                                val txt = L.getString(R.string.MKT_CLOSES_OPTION_CHAIN, min.toString() + m_minsTxt)
                                                setMarketHours(R.attr.impact_warning, R.attr.colorOnWarning, txt)
                                                show = true
                                            }
                                        }
                                    }
                                }
                                // Visibility is set on every tick, so the banner hides again once
                                // neither countdown applies.
                                m_handler.post {
                                    m_marketHoursText?.visibility = if(show) View.VISIBLE else View.GONE
                                }
                            }
                        },
                        0,
                        1000
                    )
                }
        }
    }

    /**
     * Posts the change and restyles only when the text differs, so ticks within the same minute
     * leave the view untouched.
     */
    private fun setMarketHours(bgAttr: Int, txtAttr: Int, text: CharSequence) {
        m_handler.post {
            m_marketHoursText?.let {
                if (text != it.text) {
                    it.setBackgroundColor(BaseUIUtil.getColorFromTheme(it, bgAttr))
                    it.setTextColor(BaseUIUtil.getColorFromTheme(it, txtAttr))
                    it.text = text
                }
            }
        }
    }

    /**
     * Refreshes the header and market data values, moves the last-price marker to the closest
     * contract row, and reapplies the ask or bid column for the current mode.
     */
    fun updateFromRecord(record: Record) {
        updateHeader(record)
        m_expanderMdValues.forEach {
            it.update(record)
        }
        record.lastPrice()?.apply {
            try {
                getSubscription()?.let { subscription ->
                    val closestPosition = subscription.searchClosestContract(toDouble())
                    // searchClosestContract gives the row nearest the last price; the marker's
                    // label puts the underlying first, or the price first in right-to-left
                    // layouts.
                    m_priceItemDecoration.update (closestPosition,
                        if (BaseUIUtil.isInRtl()) {
                            "${ImpactUtils.combineValueAndCurrency(this, getSubscription()?.currency())} :${record.underlying()}"
                        } else {
                            "${record.underlying()}: ${ImpactUtils.combineValueAndCurrency(this, getSubscription()?.currency())}"
                        }
                    )
                    currPageControlHolder?.apply {
                        listView()?.let { listView ->
                            listView.invalidateItemDecorations()
                            if (m_priceItemDecorationState == PriceItemDecoratorState.ADDED) {
                                val layoutManager = listView.layoutManager as FixedColumnTableLayoutManager
                                // Centers the price row once. For example, closest row 40 with 10
                                // visible rows scrolls to 35; a result of 0 or less leaves the
                                // state ADDED, so a later update tries again.
                                val posToMove = closestPosition - (layoutManager.visibleRowCount()/2)
                                if(posToMove > 0) {
                                    listView.scrollToRow(posToMove)
                                    m_priceItemDecorationState = PriceItemDecoratorState.SCROLLED
                                }
                            }
                        }
                    }
                }
            } catch (e: NumberFormatException) {
                S.err("Last price is not a double")
            }
        }
        getCurrentAdapter()?.currentColumnMode(
            if (getSubscription()?.mode() == ImpactOptionChainSubscription.Mode.BUY) ASK_MODE else BID_MODE)
    }

    /**
     * Header text: the underlying with an exchange span when showExchange allows it, else the
     * underlying alone; the last price and change colour both depend on the market data show mode.
     */
    private fun updateHeader(record: Record) {
        m_symbolText?.let { textView ->
            textView.text = if (ImpactUtils.showExchange(record))
                ImpactUtils.symbolExchangeSpannableForImpact(
                    textView.context,
                    record.underlying(),
                    BaseUIUtil.getExchangeForDisplayWithOvernightTrading(requireContext(), record))
            else record.underlying()
        }
        val mode = BaseUIUtil.getMktDataShowMode(record, record.exchangeOrListingExchange, false)
        m_lastPriceText?.let { lastPriceText ->
            lastPriceText.text =
                BaseUIUtil.formatLastPriceIfNeeded(mode, record.lastPrice())
        }
        m_changePriceText?.setTextColor(BaseUIUtil.getMarketTextColor(record.changePercent(), (mode == 6), context))

        m_changePriceText?.text = record.changePercent()
    }

    /**
     * Throws when the conidExchange argument is missing; showWizard depends on it.
     */
    fun conidEx(): String {
        return requireArguments().getString("com.lannelor.activity.conidExchange")
            ?: throw IllegalArgumentException("Mandatory argument CONID_EXCHANGE missed")
    }

    /**
     * Posted to the handler. Sets the expiries, which may filter out weeklies, then scrolls to the
     * selection; getPosition gives -1 when the selection is not in the list.
     */
    fun onExpirationsLoaded(expirations: List<OptionChainExpirationData>, selection: OptionChainExpirationData?,
                            dataModel: OptionChainDataModel?) {
        m_handler.post {
            with(m_expiryAdapter) {
                setExpiries(expirations)
                setSelection(selection)
            }
            m_expiryRecycler.scrollToPosition(m_expiryAdapter.getPosition(selection))
            m_exchangeSelectorLogic?.apply {
                val defExch = dataModel?.currentExchange()
                val exchanges = dataModel?.exchanges()
                val lstSize = exchanges?.size ?: 0
                // The exchange chooser is visible only with more than one exchange and outside
                // rollover mode, and it is updated only when a default exchange is known.
                updateVisibility( lstSize > 1 && !isRollOverMode())
                if (lstSize > 1 && BaseUtils.isNotNull(defExch)) {
                    update(defExch!!, exchanges ?: ArrayList())
                }
            }
        }
    }

    /**
     * Runs the base progress bar on the handler's thread whatever thread calls it.
     */
    override fun showProgressBar() {
        m_handler.post {
            super.showProgressBar()
        }
    }

    /**
     * Posted: hides progress and reloads the page. reloadExpirViews resets the decoration state so
     * the next price update may scroll again.
     */
    fun reloadContracts(reloadExpirViews: Boolean) {
        m_handler.post {
            hideProgressBar()
            currentAdapter?.reloadCurrentPage()
            if (reloadExpirViews) {
                m_priceItemDecorationState = PriceItemDecoratorState.ADDED
            }
            // The rolled side is selected first and the side to show second, so when both are set
            // the side to show wins; a tab change here fires the call/put listener.
            if (getOrCreateSubscription().m_rolledContractSide != null) {
                m_callsPutsSelector.selectTab(if (
                    getOrCreateSubscription().m_rolledContractSide == ImpactOptionChainSubscription.Side.CALL) m_callsTab
                else m_putsTab)
            }
            if (getOrCreateSubscription().m_toShowContractSide != null) {
                m_callsPutsSelector.selectTab(if (
                    getOrCreateSubscription().m_toShowContractSide == ImpactOptionChainSubscription.Side.CALL) m_callsTab
                else m_putsTab)
            }
        }
    }

    fun toolbar(): TwsToolbar? {
        return m_twsToolBar
    }

    /**
     * The fragment acts as its own toolbar accessor, which addExchangeToToolbar receives.
     */
    override fun accessor(): ITwsToolbarAccessor? {
        return this
    }

    override fun setTitle(text: String, simpleTitleMode: Int) {
        m_twsToolBar?.setTitleText(text)
    }

    override fun setNavigationType(type: TwsToolbar.NavDefaultDrawable?) {
        m_twsToolBar?.setNavigationType(type)
    }

    /**
     * Returns a list of zero or one view, empty when there is no toolbar or no view with that id.
     */
    override fun findViewInToolbar(id: Int): MutableList<View> {
        return mutableListOf<View>().apply { m_twsToolBar?.findViewById<View>(id)?.let { add(it) } }
    }

    /**
     * Same lookup by tag; an empty list when the toolbar is null.
     */
    override fun findViewInToolbar(tag: String): MutableList<View> {
        m_twsToolBar?.apply {
            return mutableListOf<View>().apply {
                findViewWithTag<View>(tag)?. let{ add(it) }
            }
        }
        return mutableListOf()
    }

    /**
     * Removes only the tracked custom views; with no toolbar the tracking list is left as is.
     */
    override fun  clearToolbarToolViews() {
        m_twsToolBar?.apply {
            m_toolBarCustomViews.forEach { removeToolView(it) }
            m_toolBarCustomViews.clear()
        }
    }

    /**
     * Inflates without attaching, tags the view, adds it to the toolbar and tracks it; returns an
     * empty list when there is no toolbar.
     */
    override fun addToolbarCustomToolView(
            viewLayoutId: Int,
            drawableResId: Int,
            drawableResTintColor: Int,
            contentDescriptionResId: Int,
            marginTop: Int,
            marginEnd: Int,
            tag: String?): MutableList<View> {
        return mutableListOf<View>().apply {
                m_twsToolBar?.let {
                    val container = layoutInflater.inflate(viewLayoutId, it, false)
                    container.tag = tag
                    it.addToolView(container, drawableResId, drawableResTintColor, contentDescriptionResId, marginTop, marginEnd)
                    m_toolBarCustomViews.add(container)
                    add(container)
                }
            }
    }

    /**
     * Adds settings only if none is present by tag, clears the open_settings flag, and puts it on
     * the back stack so onBackPressed pops it.
     */
    private fun showSettings() {
        if(childFragmentManager.findFragmentByTag(SETTINGS_TAG) == null){
            arguments?.remove("com.lannelor.impact.options.ImpactOptionChainActivity.open_settings")
            childFragmentManager.beginTransaction().let {
                it.add(R.id.coordinator, ImpactOptionSettingFragment(), SETTINGS_TAG)
                it.addToBackStack(SETTINGS_TAG)
                it.commit()
            }
        }
    }

    /**
     * Reloads expirations unless hasWeeklies() returns false; with no subscription the call does
     * nothing.
     */
    fun reloadTabs() {
        if (getSubscription()?.hasWeeklies() != false) {
            getSubscription()?.reloadExpirations()
        }
    }

    /**
     * Recreating the activity rebuilds the fragment, so layoutType and layoutId are evaluated
     * again.
     */
    fun reloadColumns() {
        activity().recreate()
    }

    /**
     * Starts the wizard for this contract with CLEAR_TOP and SINGLE_TOP, then finishes this
     * activity.
     */
    fun showWizard() {
        activity?.let { currentActivity ->
            startActivity(ImpactOptionsWizardWebAppActivity.getStartActivityIntent(currentActivity, conidEx())!!.also {
                it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            })
            activity?.finish()
        }
    }

    /**
     * Pops a child entry such as settings first; only when the child back stack is empty is the
     * press handed to the base class.
     */
    override fun onBackPressed(): Boolean {
        if (!childFragmentManager.popBackStackImmediate()) {
            return super.onBackPressed()
        }
        return true
    }

    /**
     * Each subclass supplies value(record); the label is set once at construction. When
     * m_hideOnNoValue is true, a null value hides the whole container.
     */
    abstract class ExpanderMdValue(@StringRes nameRes: Int, val m_container: View, val m_hideOnNoValue: Boolean = true) {
        val m_value = m_container.findViewById<TextView>(R.id.market_data_value)

        init {
            m_container.findViewById<TextView>(R.id.market_data_name).setText(nameRes)
        }

        abstract fun value(record: Record): String?

        fun update(record: Record) {
            val txt = value(record)
            m_value.setText(txt)
            if (m_hideOnNoValue) {
                BaseUIUtil.visibleOrGone(m_container, BaseUtils.isNotNull(txt))
            }
        }
    }

    /**
     * Holds the expiry list shown in the date strip; selection handling comes from
     * SelectableAdapter.
     */
    class ExpiryAdapter(context: Context, val subscription: ImpactOptionChainSubscription) : SelectableAdapter<OptionChainExpirationData, SelectableAdapter.ViewHolder>(1, 1) {

        val m_inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        var m_expiries: List<OptionChainExpirationData> = ArrayList()

        fun setExpiries(expiries: List<OptionChainExpirationData>) {
            // Weeklies are filtered when the list is set, so a change to hideWeeklies shows only
            // after setExpiries runs again.
            m_expiries = if (subscription.hideWeeklies()) expiries.filter { it.regular() } else expiries
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return m_expiries.size
        }

        override fun getData(position: Int): OptionChainExpirationData {
            return m_expiries[position]
        }

        /**
         * indexOf returns -1 for null or for an expiry filtered out as weekly.
         */
        override fun getPosition(item: OptionChainExpirationData?): Int {
            return m_expiries.indexOf(item)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SelectableAdapter.ViewHolder {
            return SelectableAdapter.ViewHolder(
                    m_inflater.inflate(R.layout.impact_transaction_history_page_item,
                            parent, false), this)
        }

        override fun onBindViewHolder(viewHolder: SelectableAdapter.ViewHolder, position: Int) {
            super.onBindViewHolder(viewHolder, position)
            val item = getData(position)
            // The expiry string is parsed with YYYYMMDD_FORMAT; the non-null assertion below
            // requires it to parse.
            val date = DateFormatHelper.YYYYMMDD_FORMAT.parse(item.date())
            val calendar = Calendar.getInstance().apply {
                time = date!!
            }
            // Dates outside the current year append an apostrophe and a two-digit year, since ''
            // in SimpleDateFormat is a literal quote; dates in the current year show only month
            // and day.
            val expDate = if (calendar[Calendar.YEAR] != Calendar.getInstance()[Calendar.YEAR]) {
                SimpleDateFormat("MMM d''yy").format(calendar.time)
            } else {
                SimpleDateFormat("MMM d").format(calendar.time)
            }

            // Weeklies get a half-size superscript "W" whose spans cover only that letter; the
            // trading class, when present, is appended in parentheses for both kinds.
            if (!item.regular()) {
                val weeklyIndicator = "W"
                val text = "$expDate$weeklyIndicator"
                val superText = SpannableStringBuilder(text)
                superText.setSpan(SuperscriptSpan(), expDate.length, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                superText.setSpan(RelativeSizeSpan(0.5f), expDate.length, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                if (BaseUtils.isNotNull(item.tradingClass())) {
                    superText.append(" (${item.tradingClass()}" + ")")
                }
                (viewHolder.itemView as TextView).text = superText
            } else {
                val title = if (BaseUtils.isNotNull(item.tradingClass())) "$expDate (${item.tradingClass()})" else expDate
                (viewHolder.itemView as TextView).text = title
            }
        }
    }
}
