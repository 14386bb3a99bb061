/*
 * Manages the balances section of a preview screen. On construction it looks up the progress bar,
 * table group, warning text and section label, and sets the two inherited current-value fields to
 * "0". When a preview response arrives, makeTableVisible hides the progress bar, shows the table
 * and tells the listener whether the response was free of errors. The error paths instead show a
 * warning message and always report false. Numbers are formatted with the converter fragment's
 * currency formatter.
 */
package com.lannelor.activity.converter

import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import com.lannelor.handydsa.R
import com.lannelor.impact.converter.ImpactConverterFragment
import com.lannelor.shared.i18n.L
import com.connection.util.BaseUtils
import java.text.NumberFormat
import orders.preview.OrderPreviewMessage
import utils.S

/**
 * Used to manage the conversion and balance tables.
 */
class ImpactCurrencyBalanceAdapter(view: View, tableChangeListener: (Boolean) -> Unit) : BaseCurrencyImpactTableAdapter(view) {
    
    @JvmField val m_progressBar: View
    @JvmField val m_tableGroup: Group
    @JvmField val m_warningMessage: TextView
    @JvmField val m_sectionLabel: TextView
    /**
     * Receives true only from makeTableVisible when the response has no cqe response, and false
     * from every call to the String error overload.
     */
    @JvmField val m_tableChangedListener: (Boolean) -> Unit


    init {
        m_progressBar = view.findViewById(R.id.balance_progress)
        m_fromTableCurrent.text = "0"
        m_toTableCurrent.text = "0"
        m_tableGroup = view.findViewById(R.id.table_group)
        m_warningMessage = view.findViewById(R.id.warning_message)
        m_sectionLabel = view.findViewById(R.id.balances_label)
        m_tableChangedListener = tableChangeListener
    }

    override fun makeTableVisible(impactResponse: OrderPreviewMessage.OrderPreviewMessageResponse) {
        m_progressBar.visibility = View.GONE
        m_tableGroup.visibility = View.VISIBLE
        m_sectionLabel.setText(R.string.BALANCES)

        // The table is still shown when a cqe response is present, but the listener is then told
        // false, so it must not treat a visible table as a valid one.
        val noErrResponse = impactResponse.cqeResponse() == null
        m_tableChangedListener(noErrResponse)
    }

    override fun displayErrorMessage(response : OrderPreviewMessage.OrderPreviewMessageResponse?) {
        // Only the first of the response's comments is shown, cast to String. A null response or
        // null comments takes the else branch instead.
        if (response != null && S.isNotNull(response.comments())) {
            val first = response.comments().first() as String
            displayErrorMessage(first)
        } else {
            displayErrorMessage("")
        }
    }

    fun displayErrorMessage(errMessage : String?) {
        //display the given message, or a generic error when none is given,
        //in the balances section
        val actualMessage = if (BaseUtils.isNull(errMessage)) L.getString(R.string.ERROR_COMMUNICATING_WITH_SERVER) else errMessage

        m_progressBar.visibility = View.GONE

        m_sectionLabel.setText(R.string.WARNING)

        //tell the listener the table is not available
        m_tableChangedListener(false)

        m_warningMessage.visibility = View.VISIBLE
        m_warningMessage.text = actualMessage
    }

    /**
     * Uses the same currency formatter as ImpactConverterFragment, so amounts in this table match
     * the converter's format.
     */
    override fun createNumberFormat(): NumberFormat {
       return ImpactConverterFragment.currencyFormatter()
    }
}
