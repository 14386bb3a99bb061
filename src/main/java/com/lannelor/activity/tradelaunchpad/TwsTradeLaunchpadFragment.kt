/*
 * Builds the trade launchpad screen: a symbol search entry, a list of recently viewed or most
 * active contracts with company logos, a grid of tool shortcuts and daily P&L figures. The
 * subscription drives it by calling onRecentListUpdated, onPopularListUpdated, updateFromRecord
 * and onPortfolioTotals, which push data into the views created in initUI. Logo downloads go
 * through CompanyLogoLoader, and its callback redraws the recent list, but only between onResume
 * and onPause, when it is registered. View references are set in initUI and cleared in
 * onDestroyViewGuarded, so later calls reach them through null-safe calls and do nothing once the
 * view is gone.
 */
package com.lannelor.activity.tradelaunchpad

import account.IAccountRecInvDataUpdateListener

import amc.persistent.QuotePersistentItem

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.doOnLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseFragment
import com.lannelor.activity.calendar.CalendarActivity
import com.lannelor.activity.fenlemex.ScannersWebAppActivity
import com.lannelor.activity.main.RootContainerActivity
import com.lannelor.activity.mta.MtaActivity
import com.lannelor.activity.portfolio.BaseTradeLaunchpadFragment
import com.lannelor.activity.portfolio.BaseTradeLaunchpadSubscription
import com.lannelor.activity.portfolio.IBaseTradeLaunchpadFragment
import com.lannelor.activity.scanners.ScannerFiltersActivity
import com.lannelor.activity.trades.TradingSettingsActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.RoRwSwitchLogic
import com.lannelor.shared.activity.combo.OptionChainComboUtils
import com.lannelor.shared.activity.ibbot.IBBotHelper
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.app.AWorker
import com.lannelor.shared.app.BaseTwsPlatform
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.logos.CompanyLogoLoader
import com.lannelor.shared.recurringinvestment.RecurringInvestmentManager
import com.lannelor.shared.selectcontract.RedirectTarget
import com.lannelor.shared.ssoserver.AssoAuthenticator
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.IBaseCallBack
import com.lannelor.shared.util.QueryContractStarter
import com.connection.util.BaseUtils

import contract.OptionsWizardMode
import contract.SecType

import control.Record

import portfolio.Partition

import ixrivik.BaseRemoteFileDownloader

import ssoserver.SsoAction

import utils.S

/**
 * Fragment for the trade tab; toolbox clicks start the matching search, scanner, calendar, SSO
 * browser or settings screen, and some of them first pass through RoRwSwitchLogic authentication.
 */
class TwsTradeLaunchpadFragment : BaseFragment<TwsTradeLaunchpadSubscription>(), IBaseTradeLaunchpadFragment,
        RootContainerActivity.IRootContainerFragment {

    private var recentPanel: View? = null
    private var recentLabel: TextView? = null
    private var recentRecycler: RecyclerView? = null
    private var toolboxGrid: GridLayout? = null
    private var dailyPnl: TextView? = null
    private var dailyPnlPerc: TextView? = null
    private var recentAdapter: TwsRecentAdapter? = null

    /**
     * Records which conidExch keys already had a logo download requested, so a record that updates
     * repeatedly does not trigger a new download each time; updateFromRecord checks it before
     * downloading and both download paths set it to true.
     */
    private val logoRequested: MutableMap<String, Boolean> = java.util.Collections.synchronizedMap(mutableMapOf<String, Boolean>())
    /**
     * The callback ignores which file finished and redraws the whole recent list, so any completed
     * logo download becomes visible.
     */
    private val companyLogoCallback: BaseRemoteFileDownloader.IRemoteFileDownloadCallback =
            BaseRemoteFileDownloader.IRemoteFileDownloadCallback { _, file ->
                recentAdapter?.notifyDataSetChanged()
            }

    /**
     * The listener posts to the UI thread and rebuilds the toolbox only while getActivityIfSafe
     * returns an activity, so a late notification after detach leaves the views alone.
     */
    private val recInvListener: IAccountRecInvDataUpdateListener = IAccountRecInvDataUpdateListener {
        BaseTwsPlatform.invokeInUIThread {
            if (getActivityIfSafe() != null) {
                initToolbox()
            }
        }
    }

    /**
     * The subscription is made to exist before inflation because initUI builds the recent adapter
     * from getOrCreateSubscription.
     */
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        getOrCreateSubscription()
        val layout = inflater.inflate(R.layout.tws_trade_launchpad_fragment, container, false)
        initUI(layout)
        return layout
    }

    private fun initUI(layout: View) {
        val activity = activity
        // With no activity, initUI returns before any view field is assigned, so the recycler,
        // toolbox and P&L fields all stay null.
        if (activity == null) {
            logger().err("FragmentActivity was null inside " + loggerName())
            return
        }

        layout.findViewById<View>(R.id.search_symbols).setOnClickListener {
            startActivity(QueryContractStarter.simpleQueryContractIntent(activity))
        }

        recentRecycler = layout.findViewById(R.id.recents_list)
        val tabletView = BaseUIUtil.isTablet()
        val isPortrait = BaseUIUtil.isPortraitMode(activity)
        recentPanel = layout.findViewById(R.id.recent_panel)
        recentLabel = layout.findViewById(R.id.recent_label)
        recentRecycler?.setHasFixedSize(true)
        recentRecycler?.setItemAnimator(null)
        // No layout manager is set here; setRecentLayoutManagerIfNeeded sets it after layout. Rows
        // come from the subscription the adapter is given.
        recentAdapter = TwsRecentAdapter(getOrCreateSubscription(), requireContext())
        // The clicked item is cast to Record, so the adapter must hand Record objects to this
        // listener.
        recentAdapter?.setOnItemClickListener { _, record, _ -> openContractDetails(record as Record) }
        recentRecycler?.adapter = recentAdapter

        toolboxGrid = layout.findViewById(R.id.toolbox_grid_layout)
        // && binds tighter than ||, so a tablet in landscape or a phone in portrait gets 2 columns
        // (the PORTRAIT constant), and a tablet in portrait or a phone in landscape gets 4. For
        // example, a phone held upright makes the test true and yields 2.
        toolboxGrid?.columnCount = if (tabletView && !isPortrait || !tabletView && isPortrait) TOOLBOX_COLUMNS_COUNT_PORTRAIT else TOOLBOX_COLUMNS_COUNT_LANDSCAPE
        initToolbox()

        dailyPnl = layout.findViewById(R.id.daily_pnl)
        dailyPnlPerc = layout.findViewById(R.id.daily_pnl_perc)
    }

    override fun allowGlobalSearch(): Boolean {
        return false
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey,
                                    vararg extraData: Any?): TwsTradeLaunchpadSubscription {
        return TwsTradeLaunchpadSubscription(key)
    }

    override fun getCounterCallback(): BaseTradeLaunchpadSubscription.ICounterCallback? {
        return null
    }

    override fun getTitle(): String = L.getString(R.string.TRADE_VERB)

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        //no-op
    }

    /**
     * Registration here is paired with removal in onPauseGuarded, so logo and recurring investment
     * callbacks only reach a resumed fragment.
     */
    override fun onResumeGuarded() {
        super.onResumeGuarded()
        CompanyLogoLoader.instance().registerCallback(companyLogoCallback)
        RecurringInvestmentManager.instance().addRecurringInvestmentsAccountListener(recInvListener)

        // The layout manager is set once the view is laid out, instead of in initUI, because the
        // tablet-landscape branch needs the parent's measured width.
        view?.doOnLayout { setRecentLayoutManagerIfNeeded() }
    }

    /**
     * Both removals happen before super.onPauseGuarded, the reverse of the order used on resume.
     */
    override fun onPauseGuarded() {
        CompanyLogoLoader.instance().unregisterCallback(companyLogoCallback)
        RecurringInvestmentManager.instance().removeRecurringInvestmentsAccountListener(recInvListener)
        super.onPauseGuarded()
    }

    /**
     * The adapter is detached from the recycler and every view field is cleared, so callbacks
     * arriving after the view is destroyed find nulls and do nothing.
     */
    override fun onDestroyViewGuarded() {
        super.onDestroyViewGuarded()
        recentAdapter = null
        recentRecycler?.adapter = null
        recentRecycler = null
        recentPanel = null
        recentLabel = null
        toolboxGrid = null
        dailyPnl = null
        dailyPnlPerc = null
    }

    /**
     * Left empty; recInvListener rebuilds the toolbox when recurring investment data changes.
     */
    override fun updateRecurringInvestmentData() {}

    /**
     * Forwards the record to the adapter, then requests a logo only for records that have an
     * underlying and whose conidExch is not yet marked in logoRequested.
     */
    override fun updateFromRecord(record: Record) {
        recentAdapter?.updateFromRecord(record)
        if (BaseUtils.isNotNull(record.underlying())
                && !S.safeUnbox(logoRequested[record.conidExch()], false)) {
            CompanyLogoLoader.instance().downloadLogo(record, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE)
            logoRequested[record.conidExch()] = true
        }
    }

    /**
     * The context passed in is the clicked item's context and is used by the browser and helper
     * launches. The other branches use requireActivity or requireContext, which throw if the
     * fragment is detached.
     */
    private fun onToolboxItemClick(context: Context, toolType: ToolboxToolType) {
        when (toolType) {
            // 'B' and 'S' are the order action characters that startSearchScreenForOrder passes to
            // the order search intent.
            ToolboxToolType.BUY -> startSearchScreenForOrder('B')

            ToolboxToolType.SELL -> startSearchScreenForOrder('S')

            // The option chain and option wizard branches build the same inline search and differ
            // only in the title and the wizard mode extra, DO_NOT_ADD versus REPLACE_OPTION_CHAIN.
            ToolboxToolType.OPTION_CHAIN -> {
                val inlineUtilIntent = OptionChainComboUtils.createInlineSearchIntentForOptCombo(requireActivity())
                inlineUtilIntent.putExtra("no_collapse", "true")
                inlineUtilIntent.putExtra("com.lannelor.intent.option.wizard.mode", OptionsWizardMode.DO_NOT_ADD.id)
                startActivity(inlineUtilIntent)
            }

            ToolboxToolType.OPTION_WIZARD -> {
                val utilIntent = OptionChainComboUtils.createInlineSearchIntentForOptCombo(requireActivity(), L.getString(R.string.SEARCH_TITTLE_OPTION_WIZARD))
                utilIntent.putExtra("no_collapse", "true")
                utilIntent.putExtra("com.lannelor.intent.option.wizard.mode", OptionsWizardMode.REPLACE_OPTION_CHAIN.id)
                startActivity(utilIntent)
            }

            ToolboxToolType.STOCK_SCANNER -> {
                ScannerFiltersActivity.startStockScanner(requireContext())
            }

            ToolboxToolType.ADVANCED_SCANNER -> {
                startActivity(Intent(requireContext(), ScannersWebAppActivity::class.java))
            }

            ToolboxToolType.EVENT_CALENDAR -> {
                CalendarActivity.startCalendarActivity(requireContext())
            }

            ToolboxToolType.BOOK_TRADER -> {
                // Passes a fixed list of sec types and an encoded list from
                // alraFenSearchableSecTypes, with BOOK_TRADER as the screen to go to after a
                // contract is picked.
                val alraFenIntent = QueryContractStarter.queryContractIntentWithRedirect(
                        requireActivity(),
                        arrayOf<String>(SecType.IND.toString(), SecType.BAG.toString(), SecType.BOND.toString(), SecType.BILL.toString(), SecType.FIXED.toString(), SecType.FUND.toString()),
                        SecType.encodeFromList(SecType.alraFenSearchableSecTypes()),
                        RedirectTarget.BOOK_TRADER)
                alraFenIntent.putExtra("no_collapse", "true")
                startActivity(alraFenIntent)
            }

            ToolboxToolType.RECURRING_INVESTMENT -> {
                AssoAuthenticator.openBrowser(context, RecurringInvestmentManager.prepareSSOAction())
            }

            ToolboxToolType.EVENT_TRADER -> {
                AssoAuthenticator.openBrowser(context, SsoAction.eventTrader())
            }

            ToolboxToolType.TAX_OPTIMIZER -> {
                startSearchScreenForTaxOptimizer()
            }

            ToolboxToolType.CRYPTO_PLUS -> {
                AssoAuthenticator.openBrowser(context, SsoAction.CRYPTO)
            }

            ToolboxToolType.IPO_SUBSCRIPTIONS -> {
                AssoAuthenticator.openBrowser(context, SsoAction.IPO_SUBSCRIPTION)
            }

            ToolboxToolType.ASK_IBOT -> {
                IBBotHelper.openIBotInFYIMode(context)
            }

            ToolboxToolType.TRADING_ASSISTANT -> {
                startActivity(Intent(context, MtaActivity::class.java))
            }

            ToolboxToolType.TRADING_SETTINGS -> {
                TradingSettingsActivity.openMainScreen(requireActivity() as BaseActivity<*>,
                        L.getString(R.string.TRADING_PRESETS))
            }
            ToolboxToolType.IA_PORTFOLIOS -> {
                // activity!! throws if the fragment is no longer attached when this runs.
                SharedFactory.getIADisclosureHelper().startActivity(activity!!, "mobile_trade")
            }
        }
    }

    /**
     * Clears the grid before re-adding, so calls from initUI and from recInvListener rebuild the
     * toolbox rather than appending duplicates. Only the tools returned by activeTools() are
     * shown, in that order.
     */
    fun initToolbox() {
        toolboxGrid?.removeAllViews()
        for (type in ToolboxToolType.activeTools()) {
            // BUY and SELL have their own item layouts; every other tool shares one generic
            // layout.
            var viewLayout = when (type) {
                ToolboxToolType.BUY -> R.layout.tws_trade_launchpad_toolbox_buy_item
                ToolboxToolType.SELL -> R.layout.tws_trade_launchpad_toolbox_sell_item
                else -> R.layout.tws_trade_launchpad_toolbox_tool_item
            }

            val itemView = layoutInflater.inflate(viewLayout, toolboxGrid, false)
            // Text and icon are only set when the tool supplies them, otherwise the layout's
            // defaults stay.
            type.getString()?.let {
                itemView.findViewById<TextView>(R.id.text)?.setText(it)
            }
            type.iconRes?.let {
                itemView.findViewById<ImageView>(R.id.icon)?.setImageResource(it)
            }

            itemView.setOnClickListener {
                onToolboxItemClick(itemView.context, type)
            }
            toolboxGrid?.addView(itemView)
        }
    }

    /**
     * Both list callbacks share the same panel and adapter and differ only in the label. Checking
     * getSubscription avoids creating a subscription here when none exists.
     */
    fun onRecentListUpdated() {
        recentLabel?.setText(L.getString(R.string.RECENTLY_VIEWED))
        if (getSubscription() != null) {
            updateRecentList()
        }
    }

    fun onPopularListUpdated() {
        recentLabel?.setText(L.getString(R.string.MOST_ACTIVE))
        if (getSubscription() != null) {
            updateRecentList()
        }
    }

    /**
     * Hides the panel when the list is empty, starts logo downloads for the listed records and
     * redraws the adapter.
     */
    private fun updateRecentList() {
        val downloadList = getOrCreateSubscription().recentList()
        showRecentPanel(downloadList.size)
        downloadIcons(downloadList)
        recentAdapter?.notifyDataSetChanged()
    }

    private fun showRecentPanel(size: Int) {
        BaseUIUtil.visibleOrGone(recentPanel, size != 0)
    }

    /**
     * Builds a QuotePersistentItem from the record's conidExch, sec type and underlying and opens
     * the contract details activity that SharedFactory's class provider names.
     */
    private fun openContractDetails(record: Record) {
        val item = QuotePersistentItem(record.conidExchObj())
        item.secType(record.secType())
        item.underlying(record.underlying())

        val appContext = requireActivity()
        val intent = Intent(appContext, SharedFactory.getClassProvider().contractDetailsActivity)
        intent.putExtra("com.lannelor.contractdetails.data",
                ContractSelectedParcelable(item))
        appContext.startActivity(intent)
    }

    /**
     * The list is copied so the worker task iterates a snapshot that later changes to the
     * subscription's list cannot affect. If AWorker has no instance, no logos are requested and
     * nothing is marked in logoRequested.
     */
    private fun downloadIcons(downloadList: List<Record>) {
        val list = ArrayList(downloadList)
        val worker = AWorker.instance()
        if (worker != null) {
            worker.addTask {
                for (item in list) {
                    if (BaseUtils.isNotNull(item.underlying())) {
                        CompanyLogoLoader.instance().downloadLogo(item, BaseTradeLaunchpadFragment.RECENT_COMPANY_LOGO_TYPE)
                        // This map is written from the worker task while updateFromRecord reads
                        // and writes it, so it is a synchronized map.
                        logoRequested[item.conidExch()] = true
                    }
                }
            }
        }
    }

    /**
     * The callback runs after RoRwSwitchLogic finishes any required authentication, and receives a
     * Context to start the order search from. Without an activity nothing happens.
     */
    private fun startSearchScreenForOrder(orderAction: Char) {
        val callBack = IBaseCallBack<Any?> { arg ->
            val c = arg as Context
            var searchContractIntent = QueryContractStarter.searchIntentForOrderCreation(c, orderAction, null, false)
            c.startActivity(searchContractIntent)
        }
        activity?.let {
            RoRwSwitchLogic.startFullAuthIfNeeded(it, callBack)
        }
    }

    /**
     * Like the order search, but redirects the picked contract to the tax optimizer, limited to
     * its supported sec types.
     */
    private fun startSearchScreenForTaxOptimizer() {
        val callBack = IBaseCallBack<Any?> { arg ->
            val ctx = arg as Context
            val taxOptIntent = QueryContractStarter.queryContractIntentWithRedirect(ctx,
                    arrayOf<String>(SecType.IND.toString(), SecType.BAG.toString(), SecType.CASH.toString()),
                    SecType.encodeFromList(SecType.taxOptimizerSupportedSecTypes()),
                    RedirectTarget.TAX_OPTIMIZER)
            ctx.startActivity(taxOptIntent)
        }
        activity?.let {
            RoRwSwitchLogic.startFullAuthIfNeeded(it, callBack)
        }
    }

    /**
     * A null summary or allocation leaves the previous P&L text and colors unchanged.
     */
    fun onPortfolioTotals(summary: Partition?) {
        summary?.partitionAllocation()?.let {
            setTextAndColor(dailyPnl, it.dailyPnl())
            setTextAndColor(dailyPnlPerc, it.dailyPnlPct())
        }
    }

    /**
     * The color comes from the raw value string, so null or empty values get whatever color
     * getMarketTextColor gives them, while the text shows notNull of the value.
     */
    private fun setTextAndColor(tv: TextView?, item: String?) {
        tv?.text = BaseUtils.notNull(item)
        tv?.setTextColor(BaseUIUtil.getMarketTextColor(item, context))
    }

    /**
     * Only the first successful call sets a layout manager; later resumes return early until the
     * view is recreated, so a rotation is handled by the new view, not by this check.
     */
    private fun setRecentLayoutManagerIfNeeded() {
        if (recentRecycler == null) {
            return
        }

        if (recentRecycler?.layoutManager != null) {
            return
        }

        val tabletView = BaseUIUtil.isTablet()
        val isPortrait = BaseUIUtil.isPortraitMode(activity)

        if (recentRecycler != null) {
            val layoutManager: RecyclerView.LayoutManager
            if (tabletView && !isPortrait) {
                val itemWidth = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_width)
                val itemMargin = resources.getDimensionPixelSize(R.dimen.trade_launchpad_recent_item_margin)
                // If the parent has not been measured, is too narrow for one column or is not a
                // ViewGroup, no layout manager is set, so the next resume tries again.
                val containerWidth = (recentRecycler?.parent as? ViewGroup)?.measuredWidth ?: return
                // Columns is the container width divided by one item plus margins on both sides.
                // For example, a 1000px parent with 200px items and 10px margins gives 1000 / 220
                // = 4 columns, and the adapter is capped at 2 * 4 = 8 items.
                val columns = containerWidth / (itemWidth + 2 * itemMargin)
                if (columns < 1) return
                recentAdapter?.maxItemsCount = MAX_RECENT_ROWS_COUNT * columns
                recentAdapter?.notifyDataSetChanged()
                layoutManager = GridLayoutManager(activity, columns)
            } else {
                // Phones and portrait tablets get a single horizontal row, and the item limit set
                // by the grid branch is cleared.
                recentAdapter?.maxItemsCount = null
                recentAdapter?.notifyDataSetChanged()
                layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL,
                        false)
            }
            recentRecycler?.layoutManager = layoutManager
        }
    }

    companion object {

        /**
         * The PORTRAIT count is used for phone portrait and tablet landscape, so the names follow
         * the screen shape rather than the orientation alone.
         */
        private const val TOOLBOX_COLUMNS_COUNT_LANDSCAPE = 4
        private const val TOOLBOX_COLUMNS_COUNT_PORTRAIT = 2
        /**
         * Rows of recent items allowed in the tablet-landscape grid; multiplied by the column
         * count to give the adapter's item limit.
         */
        private const val MAX_RECENT_ROWS_COUNT = 2
    }
}
