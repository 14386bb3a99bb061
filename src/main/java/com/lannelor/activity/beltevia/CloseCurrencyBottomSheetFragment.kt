/*
 * Provides the close-currency warning sheet, built on a base sheet that supplies
 * m_warningContainer and m_currenciesToClose. initWarningContainer fills the warning texts and
 * wires the continue button, and it must run before updateWarningMessage, which rewrites the
 * stored warning view.
 */
package com.lannelor.activity.beltevia

import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView

import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.msg.Suppressible

import control.Control

import beltevia.AvailableCurrenciesDataManager

class CloseCurrencyBottomSheetFragment : BaseCloseCurrencyBottomSheetFragment() {

    private lateinit var m_closeCurrencyWarning: TextView

    override fun initWarningContainer() {
        super.initWarningContainer()

        // The view is kept in a field so that updateWarningMessage can rewrite its text later
        // without looking it up again.
        m_closeCurrencyWarning = m_warningContainer.findViewById(R.id.close_currency_warning)

        val fxPositionsWarning: TextView =  m_warningContainer.findViewById(R.id.fx_positions_warning)
        val symbols = symbolsToDisplay(m_currenciesToClose)

        m_closeCurrencyWarning.text = getCloseCurrencyWarningText(symbols)
        fxPositionsWarning.text = L.getString(R.string.CLOSE_CURRENCY_FX_POSITIONS_WARNING, symbols)

        val doNotShowAgain = m_warningContainer.findViewById<CheckBox>(R.id.dialog_check_box)
        hideDoNotShowAgainViewIfNeeded(doNotShowAgain)

        m_warningContainer.findViewById<Button>(R.id.continue_button).setOnClickListener {
            // The "do not show again" choice is saved only when the box is ticked and the account
            // features do not require always warning; the preview is requested in either case.
            if (doNotShowAgain.isChecked && !Control.instance().allowedFeatures().allowAlwaysWarn()) {
                Suppressible.setDialogHidden(144)
            }
            requestPreview()
        }
    }

    override fun updateWarningMessage() {
        // The text is rebuilt from the current m_currenciesToClose, so it follows any change to
        // the selection made after initWarningContainer.
        val symbols = symbolsToDisplay(m_currenciesToClose)
        m_closeCurrencyWarning.text = getCloseCurrencyWarningText(symbols)
    }

    private fun getCloseCurrencyWarningText(symbolsToDisplay : String): String {
        val currencyMgr = AvailableCurrenciesDataManager.INSTANCE
        // With a known base currency, the message names it as the third argument; otherwise only
        // the symbols are passed to the other string.
        return if(currencyMgr.hasBaseCurrency()) {
            L.getString(R.string.CLOSE_CURRENCY_WARNING, symbolsToDisplay, currencyMgr.baseCurrency())
        } else
            L.getString(R.string.CLOSE_CURRENCY_WARNING_WITH_BASE_CURRENCY, symbolsToDisplay)
    }

    override fun currencyRowLayout(): Int  = R.layout.close_currency_row
    override fun layoutResource(): Int = R.layout.close_currency_bottom_sheet
}
