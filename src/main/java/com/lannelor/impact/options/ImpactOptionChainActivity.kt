/*
 * Hosts one ImpactOptionChainFragment and hands it the launch Intent's extras as its arguments.
 * The activity passes toolbar lookup and back handling to that fragment. Every companion builder
 * starts from getCommonStartIntent, which sets the contract id, the symbol and the launch flags.
 * Each builder then adds extras for its case: an option contract to show, a rollover (contract,
 * size and mode), or whether to open settings.
 */
package com.lannelor.impact.options

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lannelor.activity.base.BaseSingleFragmentActivity
import com.lannelor.shared.control.AExtReportTelemetryManager
import com.lannelor.shared.ui.TwsToolbar

class ImpactOptionChainActivity : BaseSingleFragmentActivity<ImpactOptionChainFragment>() {

    override fun enableImpactTradeLaunchpad(): Boolean = false

    override fun supportsTheming(): Boolean = true

    override fun screenNameForFeedback() = "Impact Option Chain"

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        setFeatureFullscreen()
        super.onCreateGuarded(savedInstanceState)
        // Telemetry is reported after the base creation has run.
        AExtReportTelemetryManager.INSTANCE.reportOptionsToolsOpened()
    }

    /**
     * The list is empty when there is no fragment yet or it has no toolbar.
     */
    override fun getTwsToolbars(): MutableList<TwsToolbar?> {
        val toolBar = fragment()?.toolbar()
        val list = ArrayList<TwsToolbar?>()
        toolBar?.let { list.add(it) }
        return list
    }

    override fun createFragment(): ImpactOptionChainFragment {
        return ImpactOptionChainFragment().apply {
            // Extras are forwarded unchanged, so the fragment sees exactly the keys written by the
            // companion builders.
            arguments = intent.extras
        }
    }

    override fun getTwsToolbar(): TwsToolbar? = (fragment as ImpactOptionChainFragment?)?.m_twsToolBar

    override fun onBackPressed() {
        // If there is no fragment, or it returns false, the back press goes to the default
        // activity handling.
        val isBackLogicHandledInsideFragment = fragment()?.onBackPressed() ?: false
        if (!isBackLogicHandledInsideFragment) {
            super.onBackPressed()
        }
    }

    override fun allowShowNavMenu(): Boolean = false

    override fun showHeaderFyiButton() = false

    companion object {
        @JvmStatic
        fun getStartActivityIntentForOption(context: Context, underlyingConidEx: String, symbol: String, optionConidEx: String): Intent {
            val startActivityIntent = getCommonStartIntent(context, underlyingConidEx, symbol)
            startActivityIntent.putExtra("com.lannelor.impact.options.ImpactOptionChainActivity.contract_to_show", optionConidEx)
            return startActivityIntent
        }

        @JvmStatic
        fun getStartActivityIntentRollover(context: Context, conidExch: String, symbol: String, rolledContractConIdEx: String, rolledContractSize: Int = 1, rollOverMode: ImpactOptionChainSubscription.Mode): Intent {
            val startActivityIntent = getCommonStartIntent(context, conidExch, symbol)
            startActivityIntent.putExtra("com.lannelor.activity.WebAppComboActivity.rolled_contracts", rolledContractConIdEx)
            startActivityIntent.putExtra("BUNDLE_ROLLED_CONTRACT_MODE", rollOverMode)
            startActivityIntent.putExtra("com.lannelor.activity.WebAppComboActivity.rolled_contract_size", rolledContractSize)
            return startActivityIntent
        }

        @JvmStatic
        fun getStartActivityIntentRollover(context: Context, conidExch: String, symbol: String, rolledContractConIdEx: String, rollOverMode: ImpactOptionChainSubscription.Mode): Intent {
            return getStartActivityIntentRollover(context, conidExch, symbol, rolledContractConIdEx, 1, rollOverMode)
        }

        @JvmStatic
        fun getStartActivityIntentWithOpenSettings(context: Context, conidExch: String, symbol: String, openSettings: Boolean): Intent {
            val startActivityIntent = getCommonStartIntent(context, conidExch, symbol)
            startActivityIntent.putExtra("com.lannelor.impact.options.ImpactOptionChainActivity.open_settings", openSettings)
            return startActivityIntent
        }

        @JvmStatic
        fun getCommonStartIntent(context: Context, conidExch: String, symbol: String): Intent {
            val startActivityIntent = Intent(context, ImpactOptionChainActivity::class.java)
            // With CLEAR_TOP and SINGLE_TOP, an instance already in the task has the activities
            // above it cleared and receives the Intent through onNewIntent, instead of a second
            // copy being created.
            startActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            startActivityIntent.putExtra("com.lannelor.activity.conidExchange", conidExch)
            startActivityIntent.putExtra("com.lannelor.activity.symbol", symbol)
            return startActivityIntent
        }
    }
}
