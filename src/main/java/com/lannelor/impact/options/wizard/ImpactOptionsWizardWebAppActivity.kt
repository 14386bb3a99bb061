/*
 * Option wizard activity variant. It builds its own launch intent with the conid-exchange extra
 * and swaps in a toolbar holder that uses a different text color attribute. It also turns a
 * market-data record into an intent for the Impact option chain screen, returning null when the
 * record lacks a conid-exchange or an underlying symbol.
 */
package com.lannelor.impact.options.wizard

import android.content.Context
import android.content.Intent

import com.lannelor.handydsa.R
import com.lannelor.impact.options.ImpactOptionChainActivity
import com.lannelor.shared.ui.TwsToolbar
import com.connection.util.BaseUtils

import control.Record

import mktdata.FlagsHolder
import mktdata.MktDataField

import utils.S

class ImpactOptionsWizardWebAppActivity : OptionWizardWebAppActivity() {

    companion object {
        @JvmStatic
        fun getStartActivityIntent(context: Context, conid: String?): Intent {
            return Intent().apply {
                putExtra("com.lannelor.activity.conidExchange", conid)
                setClass(context, ImpactOptionsWizardWebAppActivity::class.java)
            }
        }
    }

    override fun customTitleLayoutId() = R.layout.window_title_impact_option_wizard

    /**
     * twsToolbar!! throws if the toolbar is null when the holder is requested.
     */
    override fun toolbarHolder(): OptionWizardWebAppActivity.ToolbarHolder = ImpactToolbarHolder(twsToolbar!!, context)

    override fun debounceActivityIntents() = true

    /**
     * The subscription's missing-link fallback listens with these flags, so only SYMBOL updates
     * trigger the option chain attempt.
     */
    override fun optionChainFlags() = FlagsHolder(MktDataField.SYMBOL)

    override fun optionChainIntent(record: Record?): Intent? {
        // A null record throws at record!!.
        val conid = record!!.conidExch()
        val symbol = record.underlying()
        // Both values must pass BaseUtils.isNotNull; otherwise the error is logged and null is
        // returned instead of an intent.
        return if (BaseUtils.isNotNull(conid) && BaseUtils.isNotNull(symbol)) {
            ImpactOptionChainActivity.getCommonStartIntent(context, conid, symbol!!)
        } else {
            S.err("Can't open option chain screen. Not enought data. ConidEx: $conid symbol: $symbol")
            null
        }
    }

    class ImpactToolbarHolder(twsToolbar: TwsToolbar, context: Context?) : OptionWizardWebAppActivity.ToolbarHolder(twsToolbar, context) {
        override fun textColorAttrId() = R.attr.impact_fg_light
    }
}
