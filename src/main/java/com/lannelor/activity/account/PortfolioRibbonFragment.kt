/*
 * Shows the portfolio ribbon: it inflates a phone-portrait or tablet/landscape layout, binds its
 * views, and renders every PortfolioRibbonViewState the subscription's flow emits while the view
 * is at least STARTED. Rendering acknowledges one-shot events back to the subscription through its
 * *Received methods, shows or hides the list, rotates the drop-down arrow, fills the collapsed
 * panel from the static element map and submits the active list to a horizontal grid adapter. Taps
 * on the collapsed panel and a local broadcast about saved metric order call back into the
 * subscription, which leads to new states and new render calls.
 */
package com.lannelor.activity.account

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lannelor.activity.base.BaseFragment
import com.lannelor.activity.portfolio.PortfolioTotalsManager
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.ui.AccountAnnotateFieldUtil
import com.lannelor.shared.util.BaseUIUtil
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.json.JSONException
import utils.SharedUtils
import utils.TwsLocalBroadcastObserver

class PortfolioRibbonFragment : BaseFragment<PortfolioRibbonSubscription>() {

    /**
     * These references are nullable because findViewById returns null when the inflated layout
     * lacks the id, and every use goes through a safe call.
     */
    private var fohContainer: ViewGroup? = null
    private var tvFohValue: TextView? = null
    private var ivFohDetails: ImageView? = null

    private var portraitAndNotTabletContainer: ViewGroup? = null

    private var collapsedPanel: ViewGroup? = null
    private var nlvContainer: ViewGroup? = null
    private var tvNLV: TextView? = null
    private var ivNLVDetails: ImageView? = null
    private var ivDropDownArrow: ImageView? = null
    private var tvDailyPnlAndPerc: TextView? = null
    private var tvUnrealizedValue: TextView? = null
    private var tvRealizedValue: TextView? = null

    /**
     * This must exist in both layouts, and it is assigned in applyViewReferences before render can
     * run; reading it earlier throws.
     */
    private lateinit var rvRibbon: RecyclerView
    private lateinit var dropDownAdapter: PortfolioRibbonDropDownAdapter

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    /**
     * The portrait/tablet check here is repeated in onViewCreatedGuarded, so the chosen layout and
     * the flag passed to the subscription agree.
     */
    override fun onCreateViewGuarded(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(
                if (SharedUtils.isPortraitAndNotTablet(inflater.context))
                    R.layout.portfolio_ribbon
                else
                    R.layout.portfolio_ribbon_tablet_landscape,
                container, false)
    }

    /**
     * Only the key is used; any extraData is ignored.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any) : PortfolioRibbonSubscription {
        return PortfolioRibbonSubscription(key)
    }

    private fun applyViewReferences(view: View) {
        fohContainer = view.findViewById(R.id.fohContainer)
        tvFohValue = view.findViewById(R.id.tvFohValue)
        ivFohDetails = view.findViewById(R.id.ivFohDetails)

        portraitAndNotTabletContainer = view.findViewById(R.id.portraitAndNotTabletContainer)

        collapsedPanel = view.findViewById(R.id.collapsedPanel)

        nlvContainer = view.findViewById(R.id.nlvContainer)
        tvNLV = view.findViewById(R.id.tvNLV)
        ivNLVDetails = view.findViewById(R.id.ivNLVDetails)

        tvDailyPnlAndPerc = view.findViewById(R.id.tvDailyPnlAndPerc)
        tvUnrealizedValue = view.findViewById(R.id.tvUnrealizedValue)
        tvRealizedValue = view.findViewById(R.id.tvRealizedValue)

        ivDropDownArrow = view.findViewById(R.id.ivDropDownArrow)

        rvRibbon = view.findViewById(R.id.rvDropDown)

    }

    @SuppressLint("ClickableViewAccessibility")
    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // View references are bound before the adapter, the flow collection and the listeners,
        // which all reach them.
        applyViewReferences(view)

        // If the fragment is detached, this returns before the adapter is created and before
        // collection starts, so render never runs on an uninitialized dropDownAdapter.
        val context = this.context ?: return

        val isPortraitAndNotTablet = SharedUtils.isPortraitAndNotTablet(context)
        orCreateSubscription.updateIsPortraitAndNotTabletIfNeeded(isPortraitAndNotTablet)

        dropDownAdapter = PortfolioRibbonDropDownAdapter(context, orCreateSubscription)
        rvRibbon.adapter = dropDownAdapter
        // With no item animator, resubmitted lists update without the default change animations.
        rvRibbon.itemAnimator = null

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view lifecycle drops below STARTED and is
            // relaunched when it returns, and collectLatest drops a pending state if a newer one
            // arrives.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                orCreateSubscription.flow.collectLatest { state ->
                    render(state)
                }
            }
        }

        // The observer is tied to the view lifecycle and reacts only when the saved storage key
        // matches the ribbon's metrics key; other MANAGE_ITEMS_SAVED broadcasts are ignored.
        viewLifecycleOwner.lifecycle.addObserver(
                TwsLocalBroadcastObserver(listOf("com.lannelor.MANAGE_ITEMS_SAVED"))
                { _: android.content.Context, intent: Intent ->
                    intent.extras?.let { extras ->
                        if ("PORTFOLIO_RIBBON_DYNAMIC_METRICS_ORDER_AND_VISIBILITY" == extras.getString("com.lannelor.MANAGE_ITEMS_SAVED_STORAGE_KEY")) {
                            orCreateSubscription.updateAllowedDynamicElementsAndSort()
                        }
                    }
                })

        if (isPortraitAndNotTablet) {
            // The listener returns true for every event, so the panel consumes all touches, and it
            // toggles only on ACTION_UP.
            collapsedPanel?.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    orCreateSubscription.toggleDropDown()
                }
                true
            }

            portraitAndNotTabletContainer?.setOnClickListener {
                orCreateSubscription.toggleDropDown()
            }
        }

        // In tablet or landscape mode the ribbon starts at its first item.
        if (!isPortraitAndNotTablet) {
            rvRibbon.scrollToPosition(0)
        }

    }

    internal fun render(state: PortfolioRibbonViewState) {

        // Acknowledging the event through the subscription marks it as handled.
        state.ribbonVisibilityChangedEvent?.let {
            orCreateSubscription.ribbonVisibilityChangedEventReceived()
        }

        // This flag is true when the portrait drop-down is closed, and then the
        // list is hidden; in tablet or landscape mode the list is always shown.
        val isListHidden = !state.isDropDownListOpened && state.isPortraitAndNotTablet
        rvRibbon.visibility = if (isListHidden) View.GONE else View.VISIBLE
        // The whole fragment view is hidden unless isVisible() returns exactly true; a null result
        // counts as hidden.
        this.view?.visibility = if (PortfolioTotalsManager.INSTANCE.isVisible() == true) View.VISIBLE else View.GONE

        if (state.isPortraitAndNotTablet) {
            // This is true only when the current state carries a toggle event, so the arrow
            // animates after a user toggle and otherwise snaps to its angle, for example after the
            // view is recreated.
            var anyRotationChanged = false
            state.toggleDropDownEvent?.let {
                anyRotationChanged = true

                TwsLocalBroadcastObserver.sendBroadcastForAction("com.lannelor.PORTFOLIO_RIBBON_DROP_DOWN_TOGGLED")
                orCreateSubscription.toggleDropDownEventReceived()
            }
            ivDropDownArrow?.let {
                val currentRotation = it.rotation
                // Open means 180 degrees and closed means 0. The animated path targets the negated
                // angle, while the direct path sets the angle as is.
                val newRotation = if (state.isDropDownListOpened) 180F else 0F
                if (currentRotation != newRotation) {
                    if (anyRotationChanged) {
                        it.animate().rotation(-newRotation)
                    } else {
                        it.rotation = newRotation
                    }
                }
            }

            // This uses plain let, not ?.let, so a missing key passes null and renderFundsOnHold
            // hides the container.
            state.staticPortraitElementMap[PortfolioRibbonData.FUNDS_ON_HOLD.id].let {
                renderFundsOnHold(it)
            }
            // Each lookup may yield null, and renderCollapsedPanel decides per element whether to
            // update its view.
            state.staticPortraitElementMap[PortfolioRibbonData.NET_LIQUIDATION.id].let { nlv ->
                state.staticPortraitElementMap[PortfolioRibbonData.DAILY_PNL.id].let { dailyPnl ->
                    state.staticPortraitElementMap[PortfolioRibbonData.DAILY_PNL_PCT.id].let { dailyPct ->
                        state.staticPortraitElementMap[PortfolioRibbonData.UNREALIZED_PNL.id].let { unrealized ->
                            state.staticPortraitElementMap[PortfolioRibbonData.REALIZED_PNL.id].let { realized ->
                                renderCollapsedPanel(nlv, dailyPnl, dailyPct, unrealized, realized)
                            }
                        }
                    }
                }
            }
        }

        val list = if (state.isPortraitAndNotTablet)
            state.portraitDropDownList
        else
            state.landScapeTabletList

        // Example: going from 0 to 5 items is a change but not a reorder because the adapter was
        // empty, while going from 5 to 6 items counts as reordered.
        val listItemCountIsChanged = list.size != dropDownAdapter.currentList.size
        var isReordered = listItemCountIsChanged && dropDownAdapter.currentList.size != 0

        state.ribbonElementsReorderedEvent?.let {
            isReordered = true
            orCreateSubscription.ribbonElementsReorderedEventReceived()
        }

        // The grid is rebuilt on the first render and whenever the portrait item count changes.
        // Example: 5 portrait items exceed PORTRAIT_MAX_ITEMS_PER_ROW (4) and get 2 horizontal
        // rows, while 4 items get 1 row.
        if (rvRibbon.layoutManager == null || (state.isPortraitAndNotTablet && listItemCountIsChanged)) {
            rvRibbon.layoutManager =
                    GridLayoutManager(this.context,
                            if (state.isPortraitAndNotTablet)
                                if (list.size > PORTRAIT_MAX_ITEMS_PER_ROW) PORTRAIT_ROW_COUNT_MAX else PORTRAIT_ROW_COUNT_MIN
                            else
                                LANDSCAPE_ROW_COUNT, GridLayoutManager.HORIZONTAL, false)
        }

        dropDownAdapter.submitList(list)

        if (isReordered) {
            rvRibbon.smoothScrollToPosition(-10)
        }
    }

    /**
     * A null element hides the funds-on-hold container; otherwise the value and its annotation
     * icon are applied.
     */
    private fun renderFundsOnHold(fohElement: RibbonElement?) {
        fohContainer?.visibility = if (fohElement == null) View.GONE else View.VISIBLE

        fohElement?.let { holder ->
            tvFohValue?.text = holder.value
            ivFohDetails?.let {
                AccountAnnotateFieldUtil.applyAnnotation(
                        holder.accountAnnotateData, it, it, "Portfolio", null
                )
            }
        }
    }

    /**
     * Null elements leave their views unchanged, except the daily P&L text, which is always
     * rebuilt from both values, even when they are null.
     */
    private fun renderCollapsedPanel(
            nlvElement: RibbonElement?,
            dailyPnlElement: RibbonElement?,
            dailyPctElement: RibbonElement?,
            unrealizedElement: RibbonElement?,
            realizedElement: RibbonElement?) {

        // If the fragment is detached, nothing in the panel is updated.
        val context = this.context ?: return

        nlvElement?.let {
            tvNLV?.text = it.value
            SharedUtils.setupAnnotationIconWithClickableContainer(ivNLVDetails, nlvContainer, it.accountAnnotateData)
        }
        tvDailyPnlAndPerc?.text = SharedUtils.getDailyPnlAndPercSpannable(context, dailyPnlElement?.value, dailyPctElement?.value)
        unrealizedElement?.let {
            tvUnrealizedValue?.text = it.value
            // The text color is derived from the value string itself, and the realized value below
            // is colored the same way.
            tvUnrealizedValue?.setTextColor(BaseUIUtil.getMarketTextColor(it.value, context))
        }
        realizedElement?.let {
            tvRealizedValue?.text = it.value
            tvRealizedValue?.setTextColor(BaseUIUtil.getMarketTextColor(it.value, context))
        }

    }

    /**
     * The row counts apply to the horizontal GridLayoutManager. PORTRAIT_MAX_ITEMS_PER_ROW is
     * public and sets the item count above which portrait mode switches to two rows.
     */
    companion object {
        private const val PORTRAIT_ROW_COUNT_MIN = 1
        private const val PORTRAIT_ROW_COUNT_MAX = 2
        private const val LANDSCAPE_ROW_COUNT = 1

        const val PORTRAIT_MAX_ITEMS_PER_ROW = 4
    }
}
