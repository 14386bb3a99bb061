/*
 * Base bottom sheet fragment that shows why trading is not allowed. onCreate reads the reason text
 * from the fragment arguments, and the view is inflated from the layout that the subclass
 * supplies. onViewCreated then puts the text into the trading_ineligibility_reason view.
 */
package com.lannelor.activity.contractdetails

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lannelor.shared.R
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment

abstract class BaseTradingRestrictedBottomSheetDialog : TwsBottomSheetDialogFragment() {

    private lateinit var m_tradingIneligibilityReasons: CharSequence

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The arguments must exist and must contain this key; otherwise requireArguments or the !!
        // check throws during creation.
        m_tradingIneligibilityReasons = requireArguments().getCharSequence("TRADING_INELIGIBILITY_REASONS")!!
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutResource(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.trading_ineligibility_reason).text = m_tradingIneligibilityReasons
    }

    /**
     * The returned layout must contain a TextView with id trading_ineligibility_reason, or
     * onViewCreated fails.
     */
    abstract fun layoutResource(): Int
}
