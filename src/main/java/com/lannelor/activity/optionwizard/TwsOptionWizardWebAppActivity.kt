/*
 * Opens the option wizard web app with toolbar, option chain fields and layout choices specific to
 * this app. The static factory packs the wizard parameters into an explicit intent for this
 * activity. The overrides supply the base class with the toolbar holder, the market data flags for
 * the option chain and the intent that opens the chain for a record.
 */
package com.lannelor.activity.optionwizard

import android.content.Context
import android.content.Intent

import com.lannelor.handydsa.R
import com.lannelor.impact.options.wizard.OptionWizardWebAppActivity
import com.lannelor.shared.interfaces.SharedFactory
import com.lannelor.shared.options.OptionChainParams
import com.lannelor.shared.options.OptionsWizardParams
import com.lannelor.shared.ui.TwsToolbar

import control.Record

import mktdata.FlagsHolder
import mktdata.MktDataField

class TwsOptionWizardWebAppActivity : OptionWizardWebAppActivity() {
    /**
     * The non-null assertion throws if the toolbar does not exist yet, so this is only valid once
     * the toolbar is created.
     */
    override fun toolbarHolder(): ToolbarHolder = TwsToolbarHolder(twsToolbar!!, context)

    companion object {
        @JvmStatic
        fun getStartActivityIntent(context: Context, params: OptionsWizardParams): Intent = Intent().apply {
            putExtra("com.lannelor.activity.conidExchange", params.conidex)
            putExtra("com.lannelor.optionswizard.leg_sec_type", params.legSecType)
            putExtra("com.lannelor.optionswizard.symbol", params.symbol)

            setClass(context, TwsOptionWizardWebAppActivity::class.java)
        }
    }

    /**
     * The option chain lookup asks only for the symbol and security type fields.
     */
    override fun optionChainFlags(): FlagsHolder = FlagsHolder(MktDataField.SYMBOL, MktDataField.SEC_TYPE)
    /**
     * Config items are present exactly when feedback is allowed.
     */
    override fun configItemsPresent(): Boolean = allowFeedback()

    override fun optionChainIntent(record: Record?): Intent? {
        // Throws on a null record even though the parameter is nullable.
        val optParams = OptionChainParams.fromRecord(record!!)
        return SharedFactory.getOptionsHelper().getOptionChainIntent(context, optParams)
    }

    override fun customTitleLayoutId(): Int = R.layout.window_title_option_wizard

    /**
     * Differs from the base holder only in the text colour attribute.
     */
    class TwsToolbarHolder(twsToolbar: TwsToolbar, context: Context) : ToolbarHolder(twsToolbar, context) {
        override fun textColorAttrId(): Int = R.attr.secondary_text_header
    }
}
