/*
 * Shows a bottom-sheet dialog with the details of one option contract or a multi-leg combination,
 * built around a Record that Control resolves from the contract id in the fragment arguments. The
 * companion factories fill the argument bundle. onCreate runs initData to read the arguments and
 * resolve the record, and onViewCreated runs initUI to bind views, build the leg list, wire the
 * buttons and add the performance child fragment. After that, the subscription pushes updates into
 * the three update methods. Order buttons start the order-edit activity through an Intent, while
 * strategy and leg actions are passed back to the host through m_fragmentListener.
 * reinitializeWithNewData merges new arguments and reruns both init steps on the existing view.
 */
package com.lannelor.impact.options.details

import amc.persistent.QuotePersistentItem
import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.BaseFragmentLogic
import com.lannelor.activity.base.IBaseFragment
import com.lannelor.activity.base.ISharedBaseActivity
import com.lannelor.activity.quotes.QuotesSubscription
import com.lannelor.handydsa.R
import com.lannelor.handydsa.SubscriptionMgr
import com.lannelor.impact.options.ImpactOptionChainSubscription
import com.lannelor.impact.options.details.ImpactOptionChainDetailsLegAdapter.Leg
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.activity.base.IRoRwSwitchContextProvider
import com.lannelor.shared.activity.base.RoRwSwitchLogic
import com.lannelor.shared.activity.quotes.QuotePageType
import com.lannelor.shared.activity.selectcontract.ContractSelectedParcelable
import com.lannelor.shared.activity.storage.WatchlistSyncHelper
import com.lannelor.shared.fenlemex.WatchlistToCcpStorageMgr
import com.lannelor.shared.i18n.L
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.persistent.QuotePagePersistentItem
import com.lannelor.shared.ui.ImpactOptionDetailDividendView
import com.lannelor.shared.ui.ImpactOptionGreekView
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.FAQUtils
import com.lannelor.shared.util.ImpactUtils
import com.lannelor.util.UIUtil
import com.connection.util.BaseUtils
import contract.ConidEx
import contract.SecType
import control.Control
import control.Record
import utils.ICallback
import utils.NumberUtils
import utils.S
import kotlin.math.abs

/**
 * Lifecycle callbacks are forwarded to m_logic after the super call, and IBaseFragment ties the
 * fragment to its ImpactOptionDetailSubscription through getSubscription and
 * createSubscriptionKey.
 */
class ImpactOptionDetailBottomSheetFragment: TwsBottomSheetDialogFragment(), IBaseFragment {
    /**
     * Created in onCreate before anything else, so the lifecycle forwards below must not run
     * before onCreate.
     */
    private lateinit var m_logic: BaseFragmentLogic
    private lateinit var m_titleTV: TextView
    private lateinit var m_addToWatchListIV: ImageView
    private lateinit var m_minInvestmentTV: TextView
    private lateinit var m_minInvestmentStampTV:TextView

    private lateinit var m_strategyMinInvestmentTV: TextView
    private lateinit var m_strategyMinInvestmentStamp :TextView

    private lateinit var m_comboTotalPriceTV: TextView
    private lateinit var m_priceTV: TextView
    private lateinit var m_changePercentTV: TextView
    private lateinit var m_ivPercentileValueTV: TextView
    private lateinit var m_volumeTodayValueTV: TextView
    private lateinit var m_openInterestValueTV: TextView
    private lateinit var m_impliedVolatilityTV: TextView
    private lateinit var m_legListAdapter: ImpactOptionChainDetailsLegAdapter
    private lateinit var m_greekView: ImpactOptionGreekView
    private lateinit var m_dividendView: ImpactOptionDetailDividendView
    /**
     * Resolved in initData from m_conIdEx. updateFromRecordUi ignores any record that does not
     * equal this one.
     */
    private lateinit var m_record: Record
    /**
     * Parsed from ARG_CON_ID_EX. For combinations, its getLeg supplies each leg's signed ratio
     * when initUI builds the leg list.
     */
    private lateinit var m_conIdEx: ConidEx
    /**
     * Filled lazily by getSubscription. locateSubscription returns it without creating one, so it
     * may still be null there.
     */
    private var m_subscription: ImpactOptionDetailSubscription? = null
    private lateinit var m_bottomOrderSectionContainer: View
    /**
     * Remembered so that a second initUI call (from reinitialize) removes the previous listener
     * before adding a new one, instead of stacking listeners on the same observer.
     */
    private var m_bottomSectionLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * BUY, SELL or null. Only the multi-leg factory can pass null. Any value other than SELL
     * produces order side 'B' and makes the minimum investment use the bid price unless the value
     * is BUY.
     */
    private var m_mode: ImpactOptionChainSubscription.Mode? = null
    /**
     * Assigned only for the single-leg layout, or for the multi-leg layout when the record has no
     * legs. Its enabled state follows whether the record's sec type is NULL.
     */
    private var m_createOrderBtn: View? = null

    /**
     * Read from the theme in initUI. The title getter uses it, so it is 0 until the view has been
     * set up.
     */
    @ColorInt
    private var m_buyColor = 0

    @ColorInt
    private var m_sellColor = 0

    /**
     * Host callbacks. The clear-all, add-to-strategy and leg adapter handlers dereference it with
     * !!, so the host must set it before those controls can be used. dismissAndClearSelection
     * tolerates null.
     */
    var m_fragmentListener: OnOptionDetailBottomSheetFragmentListener? = null

    /**
     * Filled only by the single-leg factory's symbol argument. The order methods fall back to the
     * record's underlying when this is null or empty.
     */
    private var m_underlying: String? = null

    private var m_singleLegMode = true
    /**
     * Always stored as an absolute value by initData. Sell direction is carried by m_mode instead
     * of the sign.
     */
    private var m_singleLegSize = 1
    private var m_rollOverOption = false
    private var m_rolloverSize = 1

    /**
     * True only when m_orderOriginator equals "SingleSidedOptionsChain". It gates the
     * add-to-strategy button, the add-another-leg and clear-all buttons, and the adapter's
     * strip-only flag.
     */
    private var m_optionChainOrderOriginator: Boolean = true
    private lateinit var m_orderOriginator: String

    /**
     * Called with every updated record, but acts only when the record equals m_record. It
     * refreshes the order button state, the greeks, the statistics, price, change, title and the
     * minimum-investment rows.
     */
    fun updateFromRecordUi(record: Record) {
        if (m_record == record) {
            m_createOrderBtn?.isEnabled = !SecType.isNULL(m_record.secTypeObj())
            m_greekView.updateUiFromRecord(m_record)
            val askPrice = m_record.askPrice()
            // The combo total row is only visible when initUI built more than one leg. It shows
            // the ask price of the combination record, with currency, inside the TOTAL_PRICE
            // string.
            if (m_comboTotalPriceTV.visibility == View.VISIBLE && !askPrice.isNullOrEmpty()) {
                var price = NumberUtils.formatBalance(askPrice.toDouble())
                price = ImpactUtils.combineValueAndCurrency(price, m_record.currency())
                m_comboTotalPriceTV.text = L.getString(R.string.TOTAL_PRICE, price)
            }

            m_openInterestValueTV.text = m_record.openInterest()
            m_volumeTodayValueTV.text = m_record.volume()
            m_impliedVolatilityTV.text = m_record.impliedVolatility()
            m_priceTV.text = ImpactUtils.combineValueAndCurrency(m_record.lastPrice(), m_record.currency())
            // Reads from the parameter rather than m_record. The two are equal inside this branch,
            // so both give the same value.
            val percentMarketValueStr = record.changePercent()

            if (BaseUtils.isNotNull(percentMarketValueStr)) {
                // prepend a plus sign when the value starts with a digit
                var markerValue = percentMarketValueStr!!
                // A leading digit means an unsigned positive value, so "1.5%" becomes "+1.5%",
                // while "-2.1%" is left unchanged. The whole text, including the localized "today"
                // suffix, then receives one colour chosen by isMarketValueDown.
                if (markerValue.first().isDigit()){
                    markerValue = '+' + markerValue
                }
                val ss = SpannableString("$markerValue ${L.getString(R.string.TODAY_LOWERCASE)}")
                val color = if (BaseUIUtil.isMarketValueDown(markerValue)) {
                    BaseUIUtil.getColorFromTheme(context, R.attr.negative)
                } else {
                    BaseUIUtil.getColorFromTheme(context, R.attr.positive)
                }
                val fcs = ForegroundColorSpan(color)
                ss.setSpan(fcs, 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                m_changePercentTV.text = BaseUIUtil.forceLTRTextDirection(ss)
            }

            // Recomputed on each update because the title depends on the record's
            // contractDescription2, which may arrive after the sheet opens.
            m_titleTV.text = title

            // Minimum investment is the multiplier times the ask price for BUY, or the bid price
            // otherwise. For example, a multiplier of 100 and an ask of 2.35 give 235.0 before
            // formatting.
            val multiplier = NumberUtils.parseLong(BaseUtils.notNull(m_record.multiplier()))
            val priceString = if (m_mode == ImpactOptionChainSubscription.Mode.BUY) m_record.askPrice() else m_record.bidPrice()
            val price = NumberUtils.parseDouble(BaseUtils.notNull(priceString))
            // Both rows are shown only when the multiplier and the chosen price both parse.
            // Otherwise the else branch hides them.
            if (!S.isNull(multiplier) && price != null) {
                try {
                    val minInvestmentValue = multiplier.toDouble().times(price)
                    val minInvestment = NumberUtils.formatBalance(minInvestmentValue)
                    val currency = BaseUIUtil.forceLTRTextDirection(
                        ImpactUtils.combineValueAndCurrency(minInvestment, m_record.currency())
                    )
                    val displayText =
                        L.getString(R.string.MIN_INVESTMENT)

                    // Create a SpannableString and apply a StyleSpan to change the font weight
                    val valueText = SpannableString("$displayText $currency")

                    // bold the amount
                    val boldSpan = StyleSpan(Typeface.BOLD)
                    // The span starts at displayText.length, which is the index of the separating
                    // space, so the space and the whole currency amount are bold while the label
                    // stays normal.
                    valueText.setSpan(
                        boldSpan,
                        displayText.length,
                        valueText.length,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    )

                    m_minInvestmentStampTV.visibility = View.VISIBLE

                    // The single-leg stamp gets its debit or credit tag from BaseUIUtil using the
                    // side character. The strategy stamp below decides by sign alone: a negative
                    // value such as -50 is CREDIT, and zero or positive is DEBIT.
                    val debitOrCreditTip = BaseUIUtil.getDebitOrCreditTip(
                        if (m_mode == ImpactOptionChainSubscription.Mode.BUY) 'B' else 'S',
                        minInvestmentValue
                    )
                    applyDebitCreditStyle(m_minInvestmentStampTV, debitOrCreditTip)

                    m_minInvestmentTV.visibility = View.VISIBLE
                    m_minInvestmentTV.text = valueText

                    m_strategyMinInvestmentStamp.visibility = View.VISIBLE

                    val tip = if(minInvestmentValue<0) {
                        BaseUIUtil.DebitCreditTip.CREDIT
                    } else {
                        BaseUIUtil.DebitCreditTip.DEBIT
                    }
                    applyDebitCreditStyle(m_strategyMinInvestmentStamp, tip)

                    m_strategyMinInvestmentTV.visibility = View.VISIBLE
                    m_strategyMinInvestmentTV.text = currency
                } catch (e: NumberFormatException) {
                    S.err("ImpactOptionDetailBottomSheetFragment.updateFromRecordUi can't parse string to double. multiplier: $multiplier price: $price")
                }
            } else {
                // The single-leg rows are collapsed with GONE, while the strategy rows use
                // INVISIBLE and so keep their space in the layout.
                m_minInvestmentStampTV.visibility = View.GONE
                m_minInvestmentTV.visibility = View.GONE

                m_strategyMinInvestmentStamp.visibility = View.INVISIBLE
                m_strategyMinInvestmentTV.visibility = View.INVISIBLE

            }
        }
    }

    /**
     * Runs from onViewCreated and again from reinitialize, always after initData, because it reads
     * m_record, m_mode and the leg, rollover and originator flags. Every view reference is looked
     * up again from the given root.
     */
    private fun initUI(
        view: View,
        savedInstanceState: Bundle?
    ) {
        m_titleTV = view.findViewById(R.id.title)
        m_minInvestmentTV = view.findViewById(R.id.min_investment)
        m_minInvestmentStampTV = view.findViewById(R.id.min_investment_stamp)
        m_ivPercentileValueTV = view.findViewById(R.id.iv_percentile_value)
        m_volumeTodayValueTV = view.findViewById(R.id.volume_today_value)
        m_openInterestValueTV = view.findViewById(R.id.open_interest_value)
        m_impliedVolatilityTV = view.findViewById(R.id.implied_volatility_value)
        m_addToWatchListIV = view.findViewById(R.id.add_to_watchlist)
        m_greekView = view.findViewById(R.id.greek_section)
        m_dividendView = view.findViewById(R.id.dividend_section)

        m_bottomOrderSectionContainer = view.findViewById(R.id.bottom_order_section)

        m_bottomSectionLayoutListener?.let {
            m_bottomOrderSectionContainer.viewTreeObserver.removeOnGlobalLayoutListener(it)
        }
        // Keeps the scrolling view's bottom margin equal to the height of the bottom order section
        // so content is not hidden under it. For example, a 180px section sets the margin to 180.
        // The margin is written only when it differs, which avoids triggering a new layout pass on
        // every callback.
        val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val bottomHeight = m_bottomOrderSectionContainer.height
            val scrollingView = view.findViewById<View>(R.id.scrolling_view)
            val sl = scrollingView.layoutParams as ViewGroup.MarginLayoutParams
            if (bottomHeight != sl.bottomMargin) {
                sl.bottomMargin = bottomHeight
                scrollingView.layoutParams = sl
            }
        }
        m_bottomSectionLayoutListener = layoutListener
        m_bottomOrderSectionContainer.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)


        //strategy min investment
        m_strategyMinInvestmentTV = view.findViewById(R.id.min_investment_strategy_value)
        m_strategyMinInvestmentStamp = view.findViewById(R.id.min_investment_strategy_stamp)

        val addAnotherLegBtn = view.findViewById<View>(R.id.add_another_leg)
        val clearAllLegsBtn = view.findViewById<View>(R.id.clear_all_legs)

        // Strategy editing is offered only outside rollover and only when the option chain opened
        // the sheet. "Add another leg" simply dismisses the sheet, while "clear all" notifies the
        // host first and then dismisses.
        if (!m_rollOverOption && m_optionChainOrderOriginator) {
            addAnotherLegBtn.setOnClickListener { dismiss() }
            clearAllLegsBtn.setOnClickListener {
                m_fragmentListener!!.onClearAllButtonClicked()
                dismiss()
            }
        } else {
            //hides the strategy buttons
            addAnotherLegBtn.visibility = View.GONE
            clearAllLegsBtn.visibility = View.GONE
            //hides the divider below strategy buttons
            view.findViewById<View>(R.id.clear_all_leg_divider).visibility = View.GONE
        }
        m_comboTotalPriceTV = view.findViewById(R.id.combo_total_price)
        m_priceTV = view.findViewById(R.id.price)
        m_changePercentTV = view.findViewById(R.id.change_percent)

        initAddToWatchList()

        m_buyColor = BaseUIUtil.getColorFromTheme(view, R.attr.impact_blue)
        m_sellColor = BaseUIUtil.getColorFromTheme(view, R.attr.impact_red)
        val legsRV = view.findViewById<RecyclerView>(R.id.leg_list)
        // This is the exact negation of the strategy-button condition above, so the adapter shows
        // the reduced strip whenever those buttons are hidden.
        val criticalDetailsStripOnly = m_rollOverOption || !m_optionChainOrderOriginator
        m_legListAdapter = ImpactOptionChainDetailsLegAdapter(
            criticalDetailsStripOnly,
            deleteLeg(),
            changeLegSize()
        )
        legsRV.itemAnimator = null
        legsRV.adapter = m_legListAdapter
        // Clears any legs from a previous initUI call. The single-leg path leaves the list empty,
        // and the multi-leg path fills it below.
        m_legListAdapter.setData(emptyList())
        // The count check stops a repeated initUI call from adding a second divider decoration to
        // the same RecyclerView.
        if (legsRV.itemDecorationCount < 1) {
            val dividerItemDecoration = DividerItemDecoration(legsRV.context, RecyclerView.VERTICAL)
            dividerItemDecoration.setDrawable(
                AppCompatResources.getDrawable(
                    view.context,
                    R.drawable.impact_preference_list_divider
                )!!
            )
            legsRV.addItemDecoration(dividerItemDecoration)
        }
        val singleLegDivider = view.findViewById<View>(R.id.single_leg_divider)
        // In multi-leg mode, a record with no legs is shown as one leg built from the record
        // itself, m_mode (which must be non-null here) and m_singleLegSize. Otherwise, each record
        // leg found in m_conIdEx is added with its mode taken from the ratio's sign and its size
        // from the absolute ratio, so a ratio of -2 becomes SELL with size 2. Legs that getLeg
        // cannot match are skipped.
        if (!m_singleLegMode) {
            val orderedLegs: MutableList<Leg> = ArrayList()
            val conIdExList = m_record.legsList as List<Record>
            if (conIdExList.isEmpty()) {
                orderedLegs.add(Leg(m_record, m_mode!!, m_singleLegSize))
            } else {
                for (leg in conIdExList) {
                    val conIdEx = leg.conidExchObj()
                    val contractLeg = m_conIdEx.getLeg(conIdEx)
                    if (contractLeg != null) {
                        // negative ratio is sell
                        val mode =
                            if (contractLeg.ratio() < 0) ImpactOptionChainSubscription.Mode.SELL else ImpactOptionChainSubscription.Mode.BUY
                        val ratio = abs(contractLeg.ratio())
                        orderedLegs.add(Leg(leg, mode, ratio))
                    }
                }
            }
            m_legListAdapter.setData(orderedLegs)
            view.findViewById<View>(R.id.multi_leg_container).visibility = View.VISIBLE
            singleLegDivider.visibility = View.GONE
            m_bottomOrderSectionContainer.visibility = View.VISIBLE
            // The choice between order and orderCombo is made at click time, based on whether the
            // record currently has legs.
            val strategyCreateOrderBtn = m_bottomOrderSectionContainer.findViewById<View>(R.id.strategy_create_order)
            strategyCreateOrderBtn.setOnClickListener {
                if (m_record.legsList.isEmpty()) {
                    order()
                } else {
                    orderCombo()
                }
            }
            if (m_record.legsList.isEmpty()) {
                m_createOrderBtn = strategyCreateOrderBtn
            }
            // Shown only for real combinations. A multi-leg sheet with a single leg keeps it
            // hidden, which also stops updateFromRecordUi from filling it.
            m_comboTotalPriceTV.visibility = if (orderedLegs.size > 1) View.VISIBLE else View.GONE
        } else {
            view.findViewById<View>(R.id.single_leg_header_container).visibility = View.VISIBLE
            singleLegDivider.visibility = View.VISIBLE
            m_bottomOrderSectionContainer.visibility = View.GONE
            val createOrderBtn = view.findViewById<View>(R.id.create_order)
            createOrderBtn.setOnClickListener { order() }
            m_createOrderBtn = createOrderBtn
        }
        // Disabled when the record's sec type is NULL. updateFromRecordUi re-evaluates this once
        // data arrives, and order() relies on the sec type being present.
        m_createOrderBtn?.isEnabled = !SecType.isNULL(m_record.secTypeObj())
        if (m_optionChainOrderOriginator) {
            val addToStrategyBtn = view.findViewById<View>(R.id.add_to_strategy)
            addToStrategyBtn.visibility = View.VISIBLE
            addToStrategyBtn.setOnClickListener {
                m_fragmentListener!!.onAddToStrategyButtonClicked(m_conIdEx.toString())
                dismiss()
            }
        }

        // With saved state, the fragment manager restores the existing child, so a new one is only
        // added on fresh creation or from reinitialize. Any child with the same tag is removed
        // first so a reinitialized sheet does not end up with two performance fragments.
        if (savedInstanceState == null) {
            var performanceDetailFragment = childFragmentManager.findFragmentByTag(IMPACT_OPT_PERFORMANCE_DETAILS_TAG)
            if (performanceDetailFragment != null) {
                // Remove the old fragment and add a new one to the same container
                childFragmentManager.beginTransaction().remove(performanceDetailFragment).commit()
            }
            performanceDetailFragment = ImpactOptPerfDetailFragment()

            // The quantity given to the performance view is 1 for a combination. For a single
            // contract it carries the side as a sign, so size 3 in SELL mode becomes -3.
            val storedQty: Int = if (m_conIdEx.isCombo) {
                1
            } else {
                if (m_mode == ImpactOptionChainSubscription.Mode.SELL) -abs(m_singleLegSize) else m_singleLegSize
            }

            performanceDetailFragment.setData(m_record, storedQty)

            childFragmentManager.beginTransaction()
                .add(
                    R.id.opt_performance_container,
                    performanceDetailFragment,
                    IMPACT_OPT_PERFORMANCE_DETAILS_TAG
                )
                .commit()
        }

        FAQUtils.setupViewForFAQ_WL(view.findViewById(R.id.perf_infoSign),"options_profit_probability_performance_graph")
        FAQUtils.setupViewForFAQ_WL(view.findViewById(R.id.infoSign),"options_greeks")

    }

    /**
     * m_logic must exist before any lifecycle forward, and initData runs here so the record and
     * flags are ready before onViewCreated calls initUI.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        m_logic = BaseFragmentLogic(this)
        initData()
    }

    /**
     * Reads the arguments written by the companion factories. The contract id and the order-origin
     * string are required (!!). Keys a factory did not write fall back to Bundle defaults, so a
     * single-leg sheet reads rollover as false and a rollover size of 0.
     */
    private fun initData() {
        val args = requireArguments()
        m_mode =
            args.getSerializable(ARG_LEG_MODE) as ImpactOptionChainSubscription.Mode?

        val conIdExStr = args.getString(ARG_CON_ID_EX)
        m_conIdEx = ConidEx(conIdExStr!!)
        m_record = Control.instance().getRecord(m_conIdEx)
        m_underlying = args.getString("com.lannelor.activity.symbol")

        m_singleLegMode = args.getBoolean(ARG_SINGLE_LEG_MODE)
        // abs drops the sign so the size is always non-negative. The sell direction is restored
        // from m_mode where it is needed.
        m_singleLegSize = abs(args.getInt(ARG_SINGLE_LEG_SIZE))
        m_rollOverOption = args.getBoolean(ARG_ROLL_OVER_OPTION)
        m_rolloverSize = args.getInt(ARG_ROLLOVER_SIZE)
        m_orderOriginator =
            args.getString("com.lannelor.act.contractdetails.orderOrigin")!!
        m_optionChainOrderOriginator =
            m_orderOriginator == "SingleSidedOptionsChain"
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflated without attaching to the container, leaving attachment to the dialog machinery.
        return inflater.inflate(
            R.layout.impact_option_details_bottom_sheet_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI(view, savedInstanceState)
    }

    /**
     * Merges the new keys into the existing arguments, overwriting matching keys and keeping the
     * rest, so the updated state also survives recreation. The view must already exist, because
     * reinitialize calls requireView.
     */
    fun reinitializeWithNewData(newArgs: Bundle) {
        val args = requireArguments()
        args.putAll(newArgs)
        reinitialize()
    }

    /**
     * Runs the same two init steps as first creation, but always with null saved state, so the
     * performance child fragment is rebuilt.
     */
    private fun reinitialize() {
        initData()
        val view = requireView()
        initUI(view, null)

        // call after init record is ready
        (subscription as ImpactOptionDetailSubscription?)?.m_record = m_record
    }

    override fun locateSubscription(): BaseSubscription? {
        return m_subscription
    }

    /**
     * Adapter callback that turns the leg's ConidEx into its string form before passing the size
     * change to the host.
     */
    private fun changeLegSize() : (s:ConidEx,i:Int)-> Unit = { legConidEx: ConidEx, size: Int ->
        m_fragmentListener!!.onLegSizeChange(legConidEx.toString(), size)
    }

    private fun deleteLeg(): (s:String)-> Unit = {
        m_fragmentListener!!.onDeleteLegButtonClicked(it)
    }

    /**
     * Opens the order editor for the single contract with the stored size and side, but only when
     * the host activity implements IRoRwSwitchContextProvider. Otherwise nothing happens and the
     * sheet stays open. After launching, the sheet closes and the host is told to clear its
     * selection.
     */
    private fun order() {
        val secType = m_record.secTypeObj()
        val underlying =
            if (!m_underlying.isNullOrEmpty()) m_underlying else m_record.underlying()
        val builder = QuotePersistentItem.Builder(ConidEx(m_record.conidExch()))
            .underlying(underlying)
            .secType(secType!!.key())
        val quotePageItem = builder.build()
        val contractSelectedParcelable = ContractSelectedParcelable(quotePageItem)
        val activity = getActivity()
        if (activity is IRoRwSwitchContextProvider) {
            val orderSide = if (m_mode == ImpactOptionChainSubscription.Mode.SELL) 'S' else 'B'

            val orderActivity = SharedFactory.getClassProvider().orderEditActivity
            val intent = Intent(activity, orderActivity)
            intent.putExtra("com.lannelor.contractdetails.data", contractSelectedParcelable)
            intent.putExtra("com.lannelor.act.contractdetails.orderSize", m_singleLegSize.toDouble())
            intent.putExtra("com.lannelor.act.contractdetails.orderSide", orderSide)
            intent.putExtra("com.lannelor.act.contractdetails.orderOrigin",m_orderOriginator)

            RoRwSwitchLogic.startActivityRwMode(activity, intent, null)
            dismissAndClearSelection()
        }
    }

    /**
     * Opens the order editor for the whole combination as a BAG contract keyed by m_conIdEx, with
     * the underlying as its symbol. The size is the rollover size in rollover mode, so 5 becomes
     * 5.0, and 0.0 otherwise.
     */
    private fun orderCombo() {
        val underlying =
            if (!m_underlying.isNullOrEmpty()) m_underlying else m_record.underlying()
        val builder = QuotePersistentItem.Builder(m_conIdEx)
            .underlying(underlying)
            .secType(SecType.BAG.key())
            .symbol(underlying)
        val quotePageItem = builder.build()
        val contractSelectedParcelable = ContractSelectedParcelable(quotePageItem)
        val activity = getActivity()
        if (activity is IRoRwSwitchContextProvider) {
            val orderSide = if (m_mode == ImpactOptionChainSubscription.Mode.SELL) 'S' else 'B'
            var orderSize = if (m_rollOverOption) m_rolloverSize.toDouble() else 0.0

            val orderActivity = SharedFactory.getClassProvider().orderEditActivity
            val intent = Intent(activity, orderActivity)
            intent.putExtra("com.lannelor.contractdetails.data", contractSelectedParcelable)
            intent.putExtra("com.lannelor.act.contractdetails.orderSize", orderSize)
            intent.putExtra("com.lannelor.act.contractdetails.orderSide", orderSide)
            intent.putExtra("com.lannelor.act.contractdetails.orderOrigin",m_orderOriginator)

            RoRwSwitchLogic.startActivityRwMode(activity, intent, null)
            dismissAndClearSelection()

        }
    }

    /**
     * Dismisses first, then tells the host to clear all legs, so every successful order launch
     * also empties the strategy.
     */
    private fun dismissAndClearSelection() {
        dismiss()
        m_fragmentListener?.onClearAllButtonClicked()
    }

    /**
     * In rollover mode the title is a fixed summary string. Otherwise a localized BUY or SELL word
     * is prepended and coloured over its own length only. A null description gives the mode word
     * plus a trailing space, and a null mode returns the uncoloured description, which may itself
     * be null.
     */
    private val title: CharSequence?
        get() {
            if (m_rollOverOption) return L.getString(R.string.ROLLOVER_SUMMARY)

            @ColorInt var color = 0
            var modeValue: String? = null

            when (m_mode) {
                ImpactOptionChainSubscription.Mode.BUY -> {
                    color = m_buyColor
                    modeValue = L.getString(R.string.BUY)
                }
                ImpactOptionChainSubscription.Mode.SELL -> {
                    color = m_sellColor
                    modeValue = L.getString(R.string.SELL)
                }
                else -> {
                }
            }
            val spannableStr: CharSequence?
            if (modeValue == null) {
                spannableStr = m_record.contractDescription2()
            } else {
                var contractDescription = m_record.contractDescription2()
                if (contractDescription == null) contractDescription = ""
                val titleText = "$modeValue $contractDescription"
                val ss = SpannableString(titleText)
                val fcs = ForegroundColorSpan(color)
                ss.setSpan(fcs, 0, modeValue.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                spannableStr = ss
            }
            return spannableStr
        }

    /**
     * The toggle icon is set up only when the first quote page is an editable watchlist. It shows
     * the checked image when that page already holds this contract. In other cases the icon keeps
     * the visibility it has in the layout.
     */
    private fun initAddToWatchList() {
        val quotePageItem = firstQuotePage
        val item = ConidEx(m_conIdEx.toString())

        val qItem = QuotePersistentItem(item)
        if (isQuotePageAllowed(quotePageItem)) {
            val dataList: List<QuotePersistentItem> =
                quotePageItem!!.quotes() as List<QuotePersistentItem>
            val containsQuote = S.isNotNull(dataList) && WatchlistSyncHelper.containsQuote(
                qItem,
                dataList
            )
            m_addToWatchListIV.setImageResource(
                if (containsQuote)
                    R.drawable.ic_select_checked else R.drawable.ic_select_add
            )
            m_addToWatchListIV.setOnClickListener { onAddToWatchlist() }
            m_addToWatchListIV.visibility = View.VISIBLE
        }
    }


    /**
     * Leg records are passed straight to the adapter, which matches them against its own leg list.
     */
    fun updateLegsFromRecordUi(record: Record) {
        m_legListAdapter.updateUiFromRecord(record)
    }

    /**
     * Fed with the underlying's record rather than the option's, for the IV percentile row and the
     * dividend section.
     */
    fun updateUiFromUnderlyingRecord(record: Record) {
        m_ivPercentileValueTV.text = record.optImpVol()
        m_dividendView.updateUiFromRecord(record)
    }

    /**
     * Any tag other than DEBIT is styled as a credit, so this method has only two visual outcomes.
     */
    private fun applyDebitCreditStyle(
        stamp: TextView,
        tag: BaseUIUtil.DebitCreditTip
    ) {
        if (tag == BaseUIUtil.DebitCreditTip.DEBIT) {
            stamp.text = L.getString(R.string.DEBIT)
            stamp.setBackgroundResource(R.drawable.min_investment_debit_bg)
            stamp.setTextColor(
                BaseUIUtil.getColorFromTheme(
                    stamp,
                    R.attr.common_red_100
                )
            )
        } else {
            stamp.setBackgroundResource(R.drawable.min_investment_credit_bg)
            stamp.setTextColor(
                BaseUIUtil.getColorFromTheme(
                    stamp,
                    R.attr.buy_blue_100
                )
            )
            stamp.text = L.getString(R.string.CREDIT)
        }
    }
    /**
     * Returns the first page of the current watchlist storage, or null when there is no storage or
     * it has no pages.
     */
    private val firstQuotePage: QuotePagePersistentItem?
        get() {
            val qss = WatchlistSyncHelper.currentStorage()
            if (qss != null) {
                val qPages: List<QuotePagePersistentItem> = qss.quotePages() as List<QuotePagePersistentItem>
                if (qPages.isNotEmpty()) {
                    return qPages[0]
                }
            }
            return null
        }

    /**
     * The first page is checked again at click time because storage may have changed since the
     * icon was set up. A local-only empty watchlist is first saved remotely through
     * addEmptyWatchlist, and the toggle continues in its callback. Any other page continues
     * immediately through done(null). A failure only shows an error snackbar.
     */
    private fun onAddToWatchlist() {
        val firstPage = firstQuotePage
        if (isQuotePageAllowed(firstPage)) {
            val finalCb: ICallback = object : ICallback {
                override fun done(result: Any?) {
                    onAddToWatchlistInt(firstPage!!)
                }

                override fun fail(error: String) {
                    val message = L.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST)
                    showSnackbar(message)
                    S.err("callback fail reason=$error")
                }
            }
            if (firstPage!!.isLocalEmptyWatchlist) {
                // if we have a New (local only) watchlist we need to call
                // cloudCc to save (to cloud) this watchlist
                // w/o "real"  content
                WatchlistToCcpStorageMgr.addEmptyWatchlist(firstPage.pageName(), finalCb)
            } else {
                finalCb.done(null)
            }
        }
    }



    /**
     * The page is looked up again in the current storage and synced before saving. Then, on the UI
     * thread, the page is resolved once more, the contract is toggled on it, and the storage is
     * saved if needed. The icon is updated only after the save callback and only when the toggle
     * returned a non-null result.
     */
    private fun onAddToWatchlistInt(pageReceived: QuotePagePersistentItem) {
        val pagesFromCloudOrLocalCache =
            listOf(WatchlistSyncHelper.findPagePersItem(pageReceived))
        WatchlistToCcpStorageMgr.syncWatchlistWithFenleMexBeforeSave(pagesFromCloudOrLocalCache as MutableList<QuotePagePersistentItem?>) {
            BaseUIUtil.invokeInUiThreadIfNeeded {
                val pagesForQuoteAdd = ArrayList<QuotePagePersistentItem>()
                for (pageFromCloudOrLocal in pagesFromCloudOrLocalCache) {
                    val page = WatchlistSyncHelper.findPagePersItem(pageFromCloudOrLocal)
                    if (page != null) {
                        pagesForQuoteAdd.add(page)
                    }
                }
                if (pagesForQuoteAdd.isNotEmpty()) {
                    // add quote to the result page
                    val mResult = addOrRemoveQuoteToPage(pagesForQuoteAdd[0])
                    if (mResult != null) {
                        // save the storage
                        WatchlistSyncHelper.currentStorage().saveQuotePagesIfNeeded {
                            // update buttons ui
                            BaseUIUtil.invokeInUiThreadIfNeeded {
                                m_addToWatchListIV.setImageResource(
                                    if (mResult) R.drawable.ic_select_checked else R.drawable.ic_select_add
                                )
                            }
                        }
                    }
                }
            }
        }
    }



    /**
     * Returns true when the contract was added, false when it was removed, and null when the
     * helper could not change the page. On a change, the root quotes subscription, if one exists,
     * is flagged for a page refresh so other screens pick up the edit.
     */
    private fun addOrRemoveQuoteToPage(pageToUpdate: QuotePagePersistentItem): Boolean? {
        val item = ConidEx(m_conIdEx.toString())

        val persistentItem = QuotePersistentItem(item)
        val result: Boolean? = WatchlistSyncHelper.addOrRemoveQuoteToPage(persistentItem, pageToUpdate)
        if (result != null) {
            // we handled the change, refresh the quote subscription
            val quoteSubsKey = SubscriptionMgr.ROOT_CONTAINER

            val subKey = SubscriptionMgr.createQuoteSubscriptionKey().parentKey(quoteSubsKey)
            val qs: QuotesSubscription? =
                SubscriptionMgr.getSubscriptionByKey(subKey) as QuotesSubscription?

            qs?.needPageRefresh(true)
            val message =
                if (result) {
                    L.getString(R.string.IMPACT_ADDED_TO_WATCHLIST)
                } else {
                    L.getString(R.string.IMPACT_CONTRACT_REMOVED_FROM_WATCHLIST)
                }
            showSnackbar(message)
        } else {
            val message = L.getString(R.string.IMPACT_ERROR_ADDING_TO_WATCHLIST)
            showSnackbar(message)
        }

        return result
    }

    /**
     * Uses the fragment's root view as the snackbar parent, so it relies on that view being a
     * ViewGroup.
     */
    private fun showSnackbar(message: String){
        UIUtil.showSnackbar(view as ViewGroup?, message)
    }


    /**
     * A page qualifies only when it exists, is not read-only and is of WATCHLIST type. Both the
     * initial icon setup and the click handler use this same check.
     */
    private fun isQuotePageAllowed(quotePage: QuotePagePersistentItem?): Boolean {
        return (quotePage != null
                && !quotePage.pageReadOnly()
                && quotePage.pageType() == QuotePageType.WATCHLIST)
    }

    /**
     * Each lifecycle override calls super first and then forwards the event to m_logic.
     */
    override fun onPause() {
        super.onPause()
        m_logic.onPause()
    }

    override fun onResume() {
        super.onResume()
        m_logic.onResume()
    }

    override fun onStop() {
        super.onStop()
        m_logic.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        m_logic.onSaveInstanceState()
    }

    override fun onDestroy() {
        super.onDestroy()
        m_logic.onDestroy()
    }

    /**
     * Reuses a subscription already registered under this fragment's key. If none exists, it
     * creates one bound to the current m_record. The result is cached in m_subscription for later
     * calls.
     */
    override fun getSubscription(): BaseSubscription {
        if (m_subscription == null) {
            m_subscription = SubscriptionMgr.getSubscriptionByKey(createSubscriptionKey()) as ImpactOptionDetailSubscription?
        }
        if (m_subscription == null) {
            val subKey = createSubscriptionKey()
            m_subscription = ImpactOptionDetailSubscription(subKey, m_record)
        }
        return m_subscription!!
    }

    /**
     * The key is the class name, nested under the host activity's key when the fragment is
     * attached. That path requires the activity to implement ISharedBaseActivity, or the cast
     * fails.
     */
    override fun createSubscriptionKey(): BaseSubscription.SubscriptionKey {
        val activity = activity

        if (activity != null) {
            val parentKey = (activity as ISharedBaseActivity).createSubscriptionKey()
            return BaseSubscription.SubscriptionKey(
                ImpactOptionDetailBottomSheetFragment::class.java.name,
                parentKey
            )
        }
        return BaseSubscription.SubscriptionKey(ImpactOptionDetailBottomSheetFragment::class.java.name)
    }

    /**
     * Always returns null, so callers working through IBaseFragment get no views from this method.
     */
    override fun findViewById(id: Int): View? {
        return null
    }

    override fun getFragment(): Fragment {
        return this
    }

    override fun onPrepareDialog(id: Int, dialog: Dialog?, args: Bundle?): Boolean {
        return false
    }

    /**
     * Implemented by the host so that strategy edits made in the sheet are applied to its own leg
     * selection, using contract ids passed as strings.
     */
    interface OnOptionDetailBottomSheetFragmentListener {
        fun onClearAllButtonClicked()

        fun onDeleteLegButtonClicked(id: String)

        fun onAddToStrategyButtonClicked(id: String)

        fun onLegSizeChange(conIdEx: String, size: Int)
    }

    companion object{

        @JvmField
        val TAG = ImpactOptionDetailBottomSheetFragment::class.java.simpleName

        /**
         * These keys are used only within this class. The symbol and order-origin keys are written
         * as literals because the order intents use the same key strings.
         */
        private const val ARG_LEG_MODE = "ARG_LEG_MODE"
        private const val ARG_SINGLE_LEG_MODE = "ARG_SINGLE_LEG_MODE"
        private const val ARG_SINGLE_LEG_SIZE = "ARG_SINGLE_LEG_SIZE"
        private const val ARG_CON_ID_EX = "ARG_CON_ID_EX"
        private const val ARG_ROLL_OVER_OPTION = "ARG_ROLL_OVER_OPTION"
        private const val ARG_ROLLOVER_SIZE = "ARG_ROLLOVER_SIZE"
        private const val IMPACT_OPT_PERFORMANCE_DETAILS_TAG = "TAG_PERFORMANCE_DETAILS"


        /**
         * Builds a single-leg sheet with a fixed size of 1 and the underlying symbol. No rollover
         * arguments are written, so initData reads them as false and 0.
         */
        @JvmStatic
        fun newSingleLegInstance(
            mode: ImpactOptionChainSubscription.Mode,
            conIdEx: String,
            underlying: String?,
            orderOriginator: String
        ): ImpactOptionDetailBottomSheetFragment {
            val fragment = ImpactOptionDetailBottomSheetFragment()
            val args = Bundle()
            args.putSerializable(ARG_LEG_MODE, mode)
            args.putString(ARG_CON_ID_EX, conIdEx)
            args.putString("com.lannelor.activity.symbol", underlying)
            args.putBoolean(ARG_SINGLE_LEG_MODE, true)
            args.putInt(ARG_SINGLE_LEG_SIZE, 1)
            args.putString("com.lannelor.act.contractdetails.orderOrigin",orderOriginator)

            fragment.arguments = args
            return fragment
        }

        @JvmStatic
        @JvmOverloads
        fun newMultiLegInstance(
            mode: ImpactOptionChainSubscription.Mode? = null,
            conIdEx: String,
            rollOverOption: Boolean = false,
            rolloverSize: Int = 1,
            singleLegDefaultSize: Int = 1,
            orderOriginator: String
        ): ImpactOptionDetailBottomSheetFragment {
            val fragment = ImpactOptionDetailBottomSheetFragment()
            fragment.arguments = createNewMultiLegInstanceArgs(
                mode,
                conIdEx,
                rollOverOption,
                rolloverSize,
                singleLegDefaultSize,
                orderOriginator
            )
            return fragment
        }

        /**
         * Sets the multi-leg flag and writes no symbol key. A bundle from here passed to
         * reinitializeWithNewData therefore keeps any symbol that the earlier arguments already
         * held.
         */
        fun createNewMultiLegInstanceArgs(
            mode: ImpactOptionChainSubscription.Mode?=null,
            conIdEx: String,
            rollOverOption: Boolean = false,
            rolloverSize: Int = 1,
            singleLegDefaultSize: Int = 1,
            orderOriginator: String
        ): Bundle {
            val args = Bundle()
            args.putString(ARG_CON_ID_EX, conIdEx)
            args.putSerializable(ARG_LEG_MODE, mode)
            args.putBoolean(ARG_SINGLE_LEG_MODE, false)
            args.putBoolean(ARG_ROLL_OVER_OPTION, rollOverOption)
            args.putInt(ARG_ROLLOVER_SIZE, rolloverSize)
            args.putInt(ARG_SINGLE_LEG_SIZE, singleLegDefaultSize)
            args.putString("com.lannelor.act.contractdetails.orderOrigin",orderOriginator)
            return args
        }
    }
}
