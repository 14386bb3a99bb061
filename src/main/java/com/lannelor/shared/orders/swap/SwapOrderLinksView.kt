/*
 * Horizontal row that holds an estimate-amounts view, a separator, a plain disclaimer view and a
 * disclaimer link, all looked up once while the view is constructed. The parent calls
 * initFromParent to decide which of these are visible. Only the plain disclaimer receives the
 * parent's click listener, while the link is set up by BaseUIUtil. setEnabled passes the enabled
 * state on to all four children.
 */
package com.lannelor.shared.orders.swap

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lannelor.shared.R
import com.lannelor.shared.util.BaseUIUtil
import utils.inflate

// linear layout providing the estimate amounts and disclaimer actions
class SwapOrderLinksView: LinearLayout {

    /**
     * The two-argument constructor is the one used when the view is inflated from XML, and it
     * wires up the children immediately.
     */
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        initialize()
    }

    lateinit var m_estimateAmounts: View
    lateinit var m_disclaimer: View
    lateinit var m_disclaimerSeparator: View
    lateinit var m_disclaimerLink: TextView

    fun initialize() {
        // The layout must be inflated before the findViewById calls below, or the lateinit fields
        // would stay unset and throw on first use.
        inflate(R.layout.swap_links_view, true)
        orientation = HORIZONTAL

        m_estimateAmounts = findViewById(R.id.estimate_amounts)
        m_disclaimer = findViewById(R.id.disclaimer)
        m_disclaimerSeparator = findViewById(R.id.disclaimer_separator)
        m_disclaimerLink = findViewById(R.id.disclaimer_link)
    }


    /**
     * Exactly one of the two disclaimer views is shown: the link for the international case, the
     * plain view otherwise.
     */
    fun initDisclaimer(isInternational: Boolean) {
        m_disclaimer.visibility = if (isInternational) GONE else VISIBLE
        m_disclaimerLink.visibility = if (isInternational) VISIBLE else GONE
        if (isInternational) {
            //Setting the international disclaimer link
            BaseUIUtil.initHsbcDisclaimerLink(m_disclaimerLink, null)
        }
    }

    // init links and touch interactions
    fun initFromParent(isBuyOrder: Boolean, isSwapExchange: Boolean, hasDisclaimerLink: Boolean, disclaimerClickListener: OnClickListener) {

        // the estimate amount is hidden for buy orders and swap exchanges
        isEstimateAmountVisible(isBuyOrder == false && isSwapExchange == false)

        // Swap exchanges are treated as the international case. For example, isBuyOrder=false,
        // isSwapExchange=true and hasDisclaimerLink=true hide the estimate, show the link and hide
        // the plain disclaimer.
        if (hasDisclaimerLink == true) {
            initDisclaimer(isSwapExchange == true)
        } else {
            m_disclaimer.visibility = GONE
            m_disclaimerLink.visibility = GONE
        }
        // The listener is attached even when the view is GONE; Android delivers no clicks to a
        // gone view.
        m_disclaimer.setOnClickListener(disclaimerClickListener)
    }

    /**
     * The separator's visibility follows the estimate amounts, so no separator is left standing on
     * its own.
     */
    fun isEstimateAmountVisible(visible: Boolean) {
        m_estimateAmounts.visibility = if (visible) VISIBLE else GONE
        m_disclaimerSeparator.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * The children's enabled state is mirrored so that they dim and stop reacting together with
     * the row.
     */
    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        m_estimateAmounts.setEnabled(enabled)
        m_disclaimerSeparator.setEnabled(enabled)
        m_disclaimer.setEnabled(enabled)
        m_disclaimerLink.setEnabled(enabled)
    }
}
