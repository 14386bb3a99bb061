/*
 * An abstract screen that hosts the options-wizard web fragment with the nav menu and trade
 * launchpad turned off, and reports an options-tools-opened telemetry event when it is created.
 * Subclasses supply the toolbar holder, the option-chain intent and its flags. The holder is
 * captured after base creation. Record updates from any thread are posted to the UI thread, where
 * the holder writes the symbol and the formatted last price into the toolbar title. When a link is
 * missing, the screen can hand off to the option chain and then always closes itself.
 */
package com.lannelor.impact.options.wizard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.widget.TextView

import com.lannelor.activity.contractdetails.BaseMarketColoredWrapper
import com.lannelor.activity.melneno.WebDrivenFragmentActivity
import com.lannelor.shared.activity.orders.OrderUtils
import com.lannelor.shared.control.AExtReportTelemetryManager
import com.lannelor.shared.ui.TwsToolbar
import com.lannelor.shared.util.BaseUIUtil
import com.connection.util.BaseUtils

import control.Record

import mktdata.FlagsHolder

abstract class OptionWizardWebAppActivity : WebDrivenFragmentActivity<ImpactOptionsWizardWebAppFragment>() {

    override fun allowShowNavMenu(): Boolean = false

    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun isNavigationRoot(): Boolean = false

    override fun screenNameForFeedback(): String = "OptionsWizard"

    override fun createFragment(): ImpactOptionsWizardWebAppFragment {
        val impactOptionsWizardWebAppFragment = ImpactOptionsWizardWebAppFragment()
        // The launching intent's extras become the fragment's arguments unchanged; if there is no
        // intent, the arguments stay null.
        impactOptionsWizardWebAppFragment.arguments = this.intent?.extras
        return impactOptionsWizardWebAppFragment
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        super.onCreateGuarded(savedInstanceState)
        // The holder is read only after base creation. Until then, or if the subclass returns
        // null, updateFromRecordUi does nothing.
        m_toolbarHolder = toolbarHolder()
        AExtReportTelemetryManager.INSTANCE.reportOptionsToolsOpened()
    }

    abstract fun toolbarHolder(): ToolbarHolder?

    abstract class ToolbarHolder(twsToolbar: TwsToolbar, val context: Context?) : BaseMarketColoredWrapper(context) {
        // The toolbar's title view must be a TextView, or this cast throws while the holder is
        // being built.
        private val m_symbolLastPrice: TextView = twsToolbar.titleView as TextView

        abstract fun textColorAttrId(): Int

        fun updateFromRecordUi(record: Record) {
            val symbol = record.underlying()
            val currency = record.currency()
            val lastPrice = record.lastPrice()
            // The title is replaced only when the underlying, currency and last price are all
            // non-null; otherwise the previous text stays.
            if (!BaseUtils.isNull(lastPrice) && !BaseUtils.isNull(currency) && !BaseUtils.isNull(symbol)) {
                val valueWithCurrency: String? = OrderUtils.formatWithCurrency(currency, true, lastPrice, "")
                val available = SpannableStringBuilder(symbol + " " + valueWithCurrency)
                // Only the symbol is colored. For symbol "XYZ" the span covers indices 0 to 3, so
                // the space and the price keep the default color.
                available.setSpan(ForegroundColorSpan(BaseUIUtil.getColorFromTheme(context, textColorAttrId())), 0, symbol.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                m_symbolLastPrice.text = available
            }
        }
    }

    private var m_toolbarHolder: ToolbarHolder? = null
    fun updateFromRecordUi(record: Record) {
        // This can be called off the UI thread. The null check runs inside the posted runnable, so
        // it sees the holder as it is when the runnable executes.
        runOnUiThread( Runnable { kotlin.run { if (m_toolbarHolder != null) m_toolbarHolder!!.updateFromRecordUi(record) } })
    }

    fun openOptionChainActivityDueToMissingLink(record: Record) {
        val intent: Intent? = optionChainIntent(record)
        if (intent != null) {
            startActivity(intent)
        }
        // The activity finishes whether or not the subclass supplied an intent.
        finish()
    }
    abstract fun optionChainIntent(option: Record?): Intent?

    abstract fun optionChainFlags(): FlagsHolder
}
