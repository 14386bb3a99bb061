/*
 * Customises the warning panel of the close-currency bottom sheet. It fills in a title and a
 * residual-amount warning that both name the currencies to close, and it wires the
 * do-not-show-again check box and the continue button to request a preview. initWarningContainer
 * must run before updateWarningMessage, because it binds the two text views that
 * updateWarningMessage rewrites. The title names the base currency when
 * AvailableCurrenciesDataManager has one, and otherwise uses the generic base-currency wording.
 */
package com.lannelor.impact.converter

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lannelor.activity.beltevia.BaseCloseCurrencyBottomSheetFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import com.lannelor.shared.msg.Suppressible
import control.Control
import beltevia.AvailableCurrenciesDataManager

class ImpactCloseCurrencyBottomSheetFragment : BaseCloseCurrencyBottomSheetFragment() {
    override fun layoutResource() = R.layout.impact_close_currency_bottom_sheet

    /**
     * Assigned in initWarningContainer. Reading either field earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var m_warningTitle: TextView
    private lateinit var m_warningDescription : TextView

    override fun initWarningContainer() {
        super.initWarningContainer()
        m_warningTitle = m_warningContainer.findViewById(R.id.close_currency_warning_title)
        m_warningDescription = m_warningContainer.findViewById(R.id.close_currency_warning_description)
        val currencies: String = BaseCloseCurrencyBottomSheetFragment.symbolsToDisplay(m_currenciesToClose)
        m_warningTitle.text = getCloseCurrencyWarningTitle(currencies)
        m_warningDescription.text = L.getString(R.string.THERE_MAY_BE_A_SMALL_RESIDUAL_WARNING, currencies)
        val dialogCheckBox = m_warningContainer.findViewById<View>(R.id.dialog_check_box)
        // The check box is hidden or kept by the base rule before its click handler is attached.
        hideDoNotShowAgainViewIfNeeded(dialogCheckBox)
        dialogCheckBox.setOnClickListener {
            // The warning is suppressed for later times only when always-warn is not allowed. In
            // both cases the click goes on to request the preview.
            if (!Control.instance().allowedFeatures().allowAlwaysWarn()) Suppressible.setDialogHidden(144)
            requestPreview()
        }
        m_warningContainer.findViewById<Button>(R.id.continue_button).setOnClickListener { requestPreview() }
    }

    override fun updateWarningMessage() {
        // Recomputes the currency text, so the title and description stay in step after the set of
        // currencies to close changes.
        val currencies: String = symbolsToDisplay(m_currenciesToClose)
        m_warningTitle.text = getCloseCurrencyWarningTitle(currencies)
        m_warningDescription.text = L.getString(R.string.THERE_MAY_BE_A_SMALL_RESIDUAL_WARNING, currencies)
    }

    private fun getCloseCurrencyWarningTitle(symbols : String): String =
            with(AvailableCurrenciesDataManager.INSTANCE) {
                if (hasBaseCurrency())
                    // Both !! operators throw if the string lookup returns null.
                    L.getString(R.string.THIS_REQUEST_WILL_CONVERT_X_TO_Y, symbols, baseCurrency())!!
                else
                    L.getString(R.string.THIS_REQUEST_WILL_CONVERT_X_TO_BASE_CURRENCY, symbols)!!
            }

    override fun currencyRowLayout() = R.layout.impact_close_currency_row
}
