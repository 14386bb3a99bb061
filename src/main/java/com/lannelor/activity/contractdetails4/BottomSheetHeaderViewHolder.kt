/*
 * Builds and updates the header of a contract-details bottom sheet by observing LiveData streams
 * on a view model shared through the parent fragment. The constructor registers every observer.
 * `inflate` then binds the views, and each observer null-checks them, so the order matters:
 * construct first, inflate next. The title-mode observer is the main switch: it decides which of
 * the position line, related-positions line, single order row and header container are shown.
 * Height changes reach the bottom sheet through a Runnable handed in via `heightListener`.
 * Subclasses supply layouts, the order-row holder and how orders and market data are shown, and
 * the companion builds coloured P&L text.
 */
package com.lannelor.activity.contractdetails4

import amc.datamodel.orders.BaseOrderRow

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel
import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel.ChangedDataType
import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel.OrderData
import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel.PositionData
import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel.PositionMktData
import com.lannelor.activity.contractdetails.BottomSheetToHeaderViewModel.TitleMode
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.liveorders.LiveOrderRow
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.component.PrivacyDisplayMode
import com.lannelor.shared.ui.component.PrivacyModeTextView
import com.lannelor.shared.ui.table.ViewHolder
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ZigzagUtil
import com.connection.util.BaseUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior

import control.Control

import utils.SharedUtils

abstract class BottomSheetHeaderViewHolder(
    protected val m_parentFragment: Fragment,
    listener: IBottomSheet4HeaderViewHolderListener
) : BottomSheetViewHolder.IBottomSheetHeader {
    /**
     * Bound only in multi-account setups; it stays null when the single-account branch of
     * `inflate` runs.
     */
    protected var m_accLabel: PrivacyModeTextView? = null
    private var m_contentView: View? = null
    private var m_expanderButton: ImageView? = null
    private var m_title: TextView? = null
    private var m_position: TextView? = null
    private var m_relatedPos: TextView? = null
    /**
     * Like the account label, assigned only in multi-account setups, which is why later code
     * null-checks it.
     */
    private var m_posAndPnlPanel: View? = null
    private var m_zigzag: View? = null
    private var m_headerContainer: View? = null
    val m_viewModel: BottomSheetToHeaderViewModel
    /**
     * Last mode seen by the title-mode observer; `showHideSingleOrderRow` reads this copy rather
     * than the LiveData value.
     */
    private var m_titleMode: BottomSheetToHeaderViewModel.TitleMode? = null
    var m_highlightManager: HighlightManager? = null
    protected var m_orderRow: View? = null
    private var m_orderRowHolder: ViewHolder? = null
    /**
     * Supplied by the bottom sheet through `heightListener`; `notifyHeightChange` does nothing
     * until it is set.
     */
    private var m_heightListener: Runnable? = null
    /**
     * Created in the constructor but attached to the order row only in `inflate`, once that row
     * exists.
     */
    private val m_orderRowClickedListener: View.OnClickListener

    init {
        // `ViewModelProvider` scoped to the fragment returns the same instance to anything else
        // using that fragment, so this header sees the data the sheet's other parts publish. The
        // observers below use `viewLifecycleOwner`, which the Android fragment API only provides
        // while the fragment has a view, so this holder must be built after the fragment view is
        // created.
        m_viewModel = ViewModelProvider(m_parentFragment).get(
            BottomSheetToHeaderViewModel::class.java
        )
        m_viewModel.titleModeLiveData.observe(
            m_parentFragment.viewLifecycleOwner,
            Observer<TitleMode?> { titleMode: TitleMode? ->
                m_titleMode = titleMode
                // The whole header is hidden only in mode NONE on a single-account setup;
                // multi-account setups keep it for the account chooser.
                BaseUIUtil.visibleOrGone(
                    m_contentView,
                    titleMode != TitleMode.NONE || !Control.instance().allocatDataHolder().singleAccountSetup()
                )
                // Hides all three mode-specific views first, so that the `when` below only has to
                // reveal the one the new mode needs.
                if (m_position != null) {
                    m_position!!.visibility = View.GONE
                }
                if (m_relatedPos != null) {
                    m_relatedPos!!.visibility = View.GONE
                }
                if (m_orderRow != null) {
                    m_orderRow!!.visibility = View.GONE
                }
                // Decides whether the header container is shown at the end. Multi-account setups
                // start at true; the position and related modes force it to true. Example on a
                // single-account setup in ORDERS mode: with one order it stays false, the
                // container hides and the order row shows. With three orders it becomes true, the
                // container shows and the row stays hidden.
                var heightChanged =
                    !Control.instance().allocatDataHolder().singleAccountSetup()
                setTitle(titleMode!!, m_title)
                var show = true
                when (titleMode) {
                    TitleMode.POSITION, TitleMode.PARTITIONED_POSITION -> {
                        if (m_position != null) {
                            m_position!!.visibility = View.VISIBLE
                        }
                        heightChanged = true
                    }

                    TitleMode.RELATED_POSITIONS -> {
                        if (m_relatedPos != null) {
                            m_relatedPos!!.visibility = View.VISIBLE
                        }
                        heightChanged = true
                    }

                    // Same rule as `showHideSingleOrderRow`: the single order row is shown only
                    // when exactly one order exists and the setup is single-account.
                    TitleMode.ORDERS -> {
                        BaseUIUtil.visibleOrGone(
                            m_orderRow,
                            m_viewModel.ordersCountLiveData
                                .value != null && m_viewModel.ordersCountLiveData
                                .value!!.orders == 1 && Control.instance().allocatDataHolder().singleAccountSetup()
                        )
                        if (heightChanged || m_viewModel.ordersCountLiveData
                                .value == null || m_viewModel.ordersCountLiveData
                                .value!!.orders != 1
                        ) {
                            heightChanged = true
                        }
                    }

                    // In multi-account setups NONE keeps the header for the account label but
                    // hides the expander and the position/P&L panel; in single-account setups the
                    // header is already gone.
                    TitleMode.NONE -> {
                        if (!Control.instance().allocatDataHolder().singleAccountSetup()) {
                            show = false
                        }
                    }

                    else -> {}
                }
                // Called for every mode, not just ORDERS, so the subclass can refresh or clear its
                // order text whenever the mode switches.
                setOrderData(titleMode, m_viewModel.ordersCountLiveData.value)
                BaseUIUtil.visibleOrGone(m_headerContainer, heightChanged)
                if (m_expanderButton != null) {
                    m_expanderButton!!.visibility = if (show) View.VISIBLE else View.GONE
                }
                if (m_posAndPnlPanel != null) {
                    m_posAndPnlPanel!!.visibility = if (show) View.VISIBLE else View.GONE
                }
                // The height is measured on a posted call, after the visibility changes above have
                // been laid out. The panel exists only in multi-account setups, so in
                // single-account setups this observer sends no height notice itself.
                if (m_posAndPnlPanel != null) {
                    m_posAndPnlPanel!!.post(Runnable { this.notifyHeightChange() })
                }
            }
        )

        m_viewModel.changedDataLiveData.observe(
            m_parentFragment.viewLifecycleOwner,
            Observer { ct: ChangedDataType? ->
                if (ct == null) {
                    return@Observer
                }
                when (ct) {
                    // The label is null in single-account setups, so the event is ignored there.
                    // Only an account for which `isAll()` is true is shown unmasked; any other
                    // selection, and no selection, gets the MASK privacy mode.
                    ChangedDataType.SELECTED_ACCOUNT -> if (m_accLabel != null) {
                        val acc = m_viewModel.selectedAccountLiveData.value
                        m_accLabel!!.text = acc?.displayName() ?: L.getString(R.string.SELECT_ACCOUNT)
                        m_accLabel!!.initPrivacyDisplayMode(if ((acc != null && acc.isAll())) PrivacyDisplayMode.NORMAL else PrivacyDisplayMode.MASK)
                    }

                    else -> {}
                }
            }
        )
        m_viewModel.positionLiveData.observe(
            m_parentFragment.viewLifecycleOwner,
            Observer { positionData: PositionData ->
                if (m_position != null) {
                    m_position!!.text = positionData.positionStr
                    m_position!!.post(Runnable { this.notifyHeightChange() })
                }
            }
        )
        m_viewModel.positionMktLiveData.observe(
            m_parentFragment.viewLifecycleOwner,
            Observer { positionData: PositionMktData? ->
                if (positionData != null) {
                    // Null market data is skipped; the current title mode is passed on, and it may
                    // itself be null before any mode has been emitted.
                    setPositionMktData(
                        m_viewModel.titleModeLiveData.value,
                        positionData
                    )
                }
            }
        )
        m_viewModel.relatedPositionsLiveData.observe(
            m_parentFragment.viewLifecycleOwner,
            Observer { relatedPos: Int? ->
                if (m_relatedPos != null) {
                    m_relatedPos!!.text = relatedPos.toString()
                    m_relatedPos!!.post(Runnable { this.notifyHeightChange() })
                }
            }
        )

        // Visibility is settled first, so that `setOrderData` and the posted height notice both
        // see the final layout.
        m_viewModel.ordersCountLiveData.observe(
            m_parentFragment.viewLifecycleOwner,
            Observer { orderData: OrderData ->
                showHideSingleOrderRow()
                setOrderData(
                    m_viewModel.titleModeLiveData.value,
                    orderData
                )
                if (m_orderRow != null) {
                    m_orderRow!!.post(Runnable { this.notifyHeightChange() })
                }
            }
        )

        m_viewModel.singleOrderRowLiveData.observe(
            m_parentFragment.viewLifecycleOwner,
            Observer { orderRow: Any? ->
                if (m_orderRowHolder != null) {
                    // The LiveData is typed loosely, so its value must be a `BaseOrderRow` for
                    // this cast to succeed.
                    m_orderRowHolder!!.update(orderRow as BaseOrderRow)
                }
                if (m_orderRow != null) {
                    m_orderRow!!.post(Runnable { this.notifyHeightChange() })
                }
            }
        )

        // The emitted value must be a `String` account id or null; it is passed straight to the
        // zigzag icon helper.
        m_viewModel.zigzagLiveData.observe(
            m_parentFragment.viewLifecycleOwner,
            Observer { accountId: Any? -> ZigzagUtil.setZigzagIconVisibility(m_zigzag, accountId as String?) }
        )
        // A click forwards whatever single order row is current at click time, which must be a
        // `LiveOrderRow`; with no row the click is dropped.
        m_orderRowClickedListener =
            View.OnClickListener { click: View? ->
                val row = m_viewModel.singleOrderRowLiveData.value
                if (row != null) {
                    listener.onOrderClicked(row as LiveOrderRow)
                }
            }
    }

    /**
     * Must run once, after construction, to bind the views the observers update. The order-row
     * layout is chosen by the subclass and put into the stub before it inflates. That layout must
     * contain `R.id.order_row_container`, or the non-null assertion below throws.
     */
    override fun inflate(parent: ViewGroup): View {
        val inflater = m_parentFragment.layoutInflater
        m_contentView = inflater.inflate(viewResId(), parent, false)

        m_expanderButton = m_contentView!!.findViewById(R.id.bottom_sheet_expander_btn)
        m_title = m_contentView!!.findViewById(R.id.title)
        m_position = m_contentView!!.findViewById(R.id.position)
        m_relatedPos = m_contentView!!.findViewById(R.id.relatedPos)
        m_zigzag = m_contentView!!.findViewById(R.id.zigzagIcon)
        m_headerContainer = m_contentView!!.findViewById(R.id.bottom_header_container)
        val orderContainerStub = m_contentView!!.findViewById<ViewStub?>(R.id.order_row_container_stub)
        orderContainerStub!!.setLayoutResource(this.orderRowResId())
        orderContainerStub.inflate()
        val orderRowContainer = m_contentView!!.findViewById<View?>(R.id.order_row_container)!!
        // The row starts hidden; only the ORDERS-mode rules make it visible later.
        orderRowContainer.visibility = View.GONE
        m_orderRowHolder = orderRowHolder(orderRowContainer)
        orderRowContainer.setOnClickListener(m_orderRowClickedListener)
        m_orderRow = orderRowContainer

        // Single-account setups hide the account chooser and leave the account label and
        // position/P&L panel fields null; multi-account setups bind both.
        if (Control.instance().allocatDataHolder().singleAccountSetup()) {
            val panel = m_contentView!!.findViewById<View?>(R.id.acc_chooser_panel)
            if (panel != null) {
                panel.visibility = View.GONE
            }
        } else {
            m_accLabel = m_contentView!!.findViewById(R.id.account_label)
            m_posAndPnlPanel = m_contentView!!.findViewById(R.id.pos_pnl_panel)
        }
        return m_contentView!!
    }

    /**
     * Has an effect only in ORDERS mode and re-applies the rule after the order count changes. The
     * header container is hidden exactly when the setup is single-account and there is one order,
     * since the single row then stands in for it. Example: count 1 on single-account hides the
     * container, while count 2 or a multi-account setup shows it.
     */
    fun showHideSingleOrderRow() {
        if (m_titleMode == TitleMode.ORDERS) {
            BaseUIUtil.visibleOrGone(
                m_orderRow,
                m_viewModel.ordersCountLiveData
                    .value != null && m_viewModel.ordersCountLiveData
                    .value!!.orders == 1 && Control.instance().allocatDataHolder().singleAccountSetup()
            )
            val singleAccOrderCount =
                (if (Control.instance().allocatDataHolder().singleAccountSetup()) m_viewModel.ordersCountLiveData
                    .value else null)
            val hide = Control.instance().allocatDataHolder().singleAccountSetup()
                    && singleAccOrderCount != null && singleAccOrderCount.orders == 1
            BaseUIUtil.visibleOrGone(m_headerContainer, !hide)
        }
    }

    /**
     * A null view makes every branch return without effect. ORDERS takes its text from the
     * subclass; the other modes use a localized label followed by ": ", and NONE clears the title.
     */
    fun setTitle(item: TitleMode, titleView: TextView?) {
        when (item) {
            TitleMode.ORDERS -> {
                if (titleView == null) {
                    return
                }
                titleView.text = ordersText()
                return
            }

            TitleMode.POSITION -> {
                if (titleView == null) {
                    return
                }
                titleView.text = L.getString(R.string.POSITION) + ": "
                return
            }

            TitleMode.PARTITIONED_POSITION -> {
                if (titleView == null) {
                    return
                }
                titleView.text = L.getString(R.string.ALL_POSITIONS) + ": "
                return
            }

            TitleMode.RELATED_POSITIONS -> {
                if (titleView == null) {
                    return
                }
                titleView.text = L.getString(R.string.RELATED_POSITIONS) + ": "
                return
            }

            TitleMode.NONE -> {
                if (titleView == null) {
                    return
                }
                titleView.text = ""
                return
            }

            else -> return
        }
    }

    /**
     * Posts instead of running directly, so the sheet measures after the pending layout pass.
     * Nothing happens before `inflate` or before a listener is registered.
     */
    fun notifyHeightChange() {
        if (m_heightListener != null && m_contentView != null) {
            m_contentView!!.post(m_heightListener)
        }
    }

    /**
     * Only NONE blocks expanding; a mode that has not been emitted yet (null) still allows it.
     */
    override fun allowExpand(): Boolean {
        return m_viewModel.titleModeLiveData.value != TitleMode.NONE
    }

    /**
     * The expander points one way when fully expanded (0°) and is turned 180° in every other
     * state, including collapsed and dragging.
     */
    override fun onStateChanged(state: Int) {
        val isExpanded = state == BottomSheetBehavior.STATE_EXPANDED
        if (m_expanderButton != null) {
            m_expanderButton!!.rotation = if (isExpanded) 0.0f else 180.0f
        }
    }

    /**
     * Runs the listener at once, so the sheet measures the header as soon as it registers and not
     * only on the next change.
     */
    override fun heightListener(listener: Runnable) {
        m_heightListener = listener
        if (m_heightListener != null) {
            m_heightListener!!.run()
        }
    }

    /**
     * Title text shown in ORDERS mode.
     */
    abstract fun ordersText(): String

    /**
     * Layout inflated as the header; it must contain the ids `inflate` looks up.
     */
    abstract fun viewResId(): Int

    /**
     * Receives the order-row container after stub inflation. Its `update` is later called with
     * each `BaseOrderRow` from the view model.
     */
    abstract fun orderRowHolder(container: View?): ViewHolder

    /**
     * Layout set into the order-row stub before it inflates.
     */
    abstract fun orderRowResId(): Int

    /**
     * Called only with non-null data, from the market-data observer; the title mode may be null.
     */
    abstract fun setPositionMktData(
        item: TitleMode?,
        positionData: PositionMktData?
    )

    /**
     * Called from both the title-mode and order-count observers; from the title-mode observer the
     * order data may be null if no count was emitted yet.
     */
    abstract fun setOrderData(
        titleMode: TitleMode?,
        item: OrderData?
    )

    /**
     * Notified when the single order row is tapped, with the current row.
     */
    interface IBottomSheet4HeaderViewHolderListener {
        fun onOrderClicked(row: LiveOrderRow?)
    }

    companion object {
        /**
         * Returns an empty string when `BaseUtils.isNotNull` rejects the P&L string. Otherwise it
         * builds "<currency amount> <today word>". The text colour covers the whole string, while
         * the show-mode background and the italic/normal style cover only the amount. Example: a
         * 9-character formatted amount gets background and style on indices 0–9, and the space and
         * word get colour only.
         */
        fun pnlText(item: PositionMktData, context: Context?, showMode: Boolean): CharSequence {
            val todayPnl = item.pnlStr
            val displayMode = item.displayMode
            if (BaseUtils.isNotNull(todayPnl)) {
                val todayValWithCurrency = SharedUtils.getFormattedCurrencySymbolAndAmount(item.currency, todayPnl)
                val todayStr = "$todayValWithCurrency " + L.getString(R.string.TODAY_LOWERCASE)
                val result = SpannableString(todayStr)
                val posPnlColor = getForegroundColor(displayMode, todayPnl, context, showMode)
                result.setSpan(
                    ForegroundColorSpan(posPnlColor),
                    0,
                    result.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                if (showMode) {
                    val bgColor = BaseUIUtil.getShowModeBgColor(
                        displayMode,
                        L.getColor(R.color.transparent_black), true, context
                    )
                    result.setSpan(
                        BackgroundColorSpan(bgColor),
                        0,
                        todayValWithCurrency.length,
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }
                result.setSpan(
                    StyleSpan(if (item.hasBaseValueConversion) Typeface.ITALIC else Typeface.NORMAL),
                    0,
                    todayValWithCurrency.length,
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                return result
            }
            return ""
        }

        /**
         * Starts from the market text colour of the P&L string, with a flag set when `displayMode`
         * equals 6. In show mode that colour is then passed through the show-mode foreground
         * helper; otherwise it is returned unchanged.
         */
        fun getForegroundColor(
            displayMode: Int,
            todayPnl: String?,
            context: Context?,
            showMode: Boolean
        ): Int {
            val color =
                BaseUIUtil.getMarketTextColor(todayPnl, displayMode == 6, context)
            return if (showMode) BaseUIUtil.getShowModeFgColorWithoutDelayedAndFrozen(
                displayMode,
                color,
                context
            ) else color
        }
    }
}
