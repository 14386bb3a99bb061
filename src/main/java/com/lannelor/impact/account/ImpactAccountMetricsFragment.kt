/*
 * Shows the account's net liquidation value, daily P&L and unrealized P&L, and opens
 * AccountDetailsActivity when the view is tapped. After the view is created, it looks up its
 * widgets and then collects the subscription's flow while the view lifecycle is at least STARTED.
 * Each view state is passed to render, which fills in the text. Values are colored by
 * BaseUIUtil.getMarketTextColor, and percentages are shown in parentheses.
 */
package com.lannelor.impact.account

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.lannelor.activity.base.BaseFragment
import com.lannelor.handydsa.R
import com.lannelor.impact.account.details.AccountDetailsActivity
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.ui.AccountAnnotateFieldUtil
import com.lannelor.shared.util.AccessibilityUtils
import com.lannelor.shared.util.BaseUIUtil
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class ImpactAccountMetricsFragment : BaseFragment<ImpactAccountMetricsSubscription>() {
    /**
     * These views are assigned in onViewCreatedGuarded before collection starts. That order is
     * what lets render use them without an uninitialized-property error.
     */
    private lateinit var dailyPnLPercent: TextView
    private lateinit var dailyPnLValue: TextView
    private lateinit var ivNetLiqAnnotation: ImageView
    private lateinit var netLiqValue: TextView
    private lateinit var unrealizedPnLPercent: TextView
    private lateinit var unrealizedPnLValue: TextView
    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Nothing
    }

    override fun onCreateViewGuarded(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.impact_portfolio_account_data, container, false)
    }

    /**
     * Builds the subscription from the key alone; any extraData is ignored.
     */
    override fun createSubscription(
        key: BaseSubscription.SubscriptionKey,
        vararg extraData: Any?
    ): ImpactAccountMetricsSubscription {
        return ImpactAccountMetricsSubscription(key)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)
        ivNetLiqAnnotation = view.findViewById(R.id.annotationIcon)
        netLiqValue = view.findViewById(R.id.netLiqValue)
        dailyPnLValue = view.findViewById(R.id.dailyPnLValue)
        dailyPnLPercent = view.findViewById(R.id.dailyPnLPercent)
        unrealizedPnLValue = view.findViewById(R.id.unrealizedPnLValue)
        unrealizedPnLPercent = view.findViewById(R.id.unrealizedPnLPercent)
        // The whole root view is the tap target. If the fragment has no activity, the tap does
        // nothing.
        view.setOnClickListener {
            activity?.also {
                this@ImpactAccountMetricsFragment.startActivity(
                    Intent(
                        it,
                        AccountDetailsActivity::class.java
                    )
                )
            }
        }
        AccessibilityUtils.setOrderedAccessibilityDelegate(view, IDS_ORDER_FOR_SCREEN_READER)

        // repeatOnLifecycle stops collecting when the view drops below STARTED and starts again on
        // return, calling getOrCreateSubscription() each time. collectLatest drops an unfinished
        // collection step when a newer state arrives.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                getOrCreateSubscription().flow.collectLatest { state ->
                    render(state)
                }
            }
        }
    }

    private fun render(state: ImpactAccountMetricsViewState) {
        // A detached fragment has no context, so the whole render is skipped.
        val context = context ?: return
        netLiqValue.text = state.netLiqValue

        // The annotation icon is hidden unless the state carries annotation data. If there is
        // data, the icon is set up through AccountAnnotateFieldUtil.
        ivNetLiqAnnotation.visibility = if (state.netLiqAnnotateData != null) View.VISIBLE else View.GONE
        state.netLiqAnnotateData?.let {
            AccountAnnotateFieldUtil.applyAnnotation(
                it,
                ivNetLiqAnnotation,
                ivNetLiqAnnotation,
                "Portfolio",
                null
            )
        }

        dailyPnLValue.text = state.dailyPnlValue
        // The color comes from the displayed string itself.
        dailyPnLValue.setTextColor(BaseUIUtil.getMarketTextColor(state.dailyPnlValue, context))

        dailyPnLPercent.text = formatValueWithPercentAndParenthesis(state.dailyPnlPercentValue)
        dailyPnLPercent.setTextColor(BaseUIUtil.getMarketTextColor(state.dailyPnlPercentValue, context))

        unrealizedPnLValue.text = state.unrealizedPnlValue
        unrealizedPnLValue.setTextColor(BaseUIUtil.getMarketTextColor(state.unrealizedPnlValue, context))

        unrealizedPnLPercent.text = formatValueWithPercentAndParenthesis(state.unrealizedPnlPercent)
        unrealizedPnLPercent.setTextColor(BaseUIUtil.getMarketTextColor(state.unrealizedPnlPercent, context))
    }

    /**
     * Wraps a percentage in parentheses and adds a percent sign if needed. For example, " 1.25 "
     * becomes "(1.25%)" and "-0.5%" becomes "(-0.5%)". A blank value gives "" instead of empty
     * parentheses.
     */
    private fun formatValueWithPercentAndParenthesis(value: String): String {
        val trimmedValue = value.trim()
        if (trimmedValue.isEmpty()) return ""
        return if (trimmedValue.last() == '%') {
            "($trimmedValue)"
        } else {
            "($trimmedValue%)"
        }
    }

    companion object {
        /**
         * This is the reading order passed to the accessibility delegate. It includes label views
         * that render never changes.
         */
        private val IDS_ORDER_FOR_SCREEN_READER = listOf(
            R.id.title,
            R.id.netLiqValue,
            R.id.dailyPnLLabel,
            R.id.dailyPnLValue,
            R.id.dailyPnLPercent,
            R.id.totalPnLLabel,
            R.id.unrealizedPnLValue,
            R.id.unrealizedPnLPercent,
        )
    }
}
