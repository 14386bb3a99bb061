/*
 * Shows a bottom sheet of actions for one cash currency, whose code arrives as the "SYMBOL"
 * fragment argument. onCreate reads the code and starts the flag download, and onViewCreated binds
 * the views and leaves both action buttons disabled. While the sheet is resumed it is subscribed
 * to cash positions, and each update looks up the currency, stores it, shows its balance and
 * enables the buttons its state allows. The download callback is registered in onViewCreated and
 * removed in onDestroyView, so the flag is redrawn only while the view exists.
 */
package com.lannelor.impact.converter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.beltevia.BaseCloseCurrencyBottomSheetFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.beltevia.FlagImageLoader
import com.lannelor.shared.i18n.L
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil

import beltevia.CashPositionsDataManager
import beltevia.CurrencyBalance

import ixrivik.BaseRemoteFileDownloader

import utils.NumberUtils
import utils.S

class ImpactConversionOptionsBottomSheetDialog : TwsBottomSheetDialogFragment() {

    private lateinit var m_currencyFlag: ImageView
    private lateinit var m_availableAmount: TextView
    private lateinit var m_currencyCodeLabel: TextView
    private lateinit var m_closeMultipleCurrencies: View
    private lateinit var m_closeBalance: Button
    private lateinit var m_convertTo: Button

    /**
     * Null when the argument is missing, and then no flag is requested or drawn.
     */
    private var m_currencyCode: String ?= null // current currency selected
    /**
     * Replaced on every cash-position update, so it becomes null again when the latest map has no
     * entry for m_currencyCode.
     */
    private var m_currency: CurrencyBalance ?= null // current currency selected

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            m_currencyCode = it.getString("SYMBOL")
        }
        // Starting the download here, before any view exists, gives it a head start; the
        // registered callback redraws the flag once the file arrives.
        m_currencyCode?.let { FlagImageLoader.instance().downloadImage(FlagImageLoader.fileName(it)) }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_conversion_options_bottom_sheet_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        m_currencyFlag = view.findViewById(R.id.currency_flag)
        m_availableAmount = view.findViewById(R.id.currency_available_amount)
        m_currencyCodeLabel = view.findViewById(R.id.currency_code)
        m_closeMultipleCurrencies = view.findViewById(R.id.close_multiple_currencies)
        m_closeBalance = view.findViewById(R.id.close_current_balance)
        m_convertTo = view.findViewById(R.id.convert_balance)

        // Stays blank until the first cash-position update finds this currency.
        m_availableAmount.text = ""
        m_currencyCodeLabel.text = BaseUIUtil.getSymbolStringForCashRow(m_currencyCode)

        // The cast requires the host activity to be a BaseActivity; the sheet closes once the
        // other screen is started.
        m_closeMultipleCurrencies.setOnClickListener {
            ImpactCloseCurrenciesActivity.startActivity(activity as BaseActivity<*>, "clspcsh")
            dismiss()
        }
        m_closeBalance.text = L.getString(R.string.CLOSE_X_BALANCE, m_currencyCode)
        m_closeBalance.setOnClickListener {
            BaseCloseCurrencyBottomSheetFragment.openCloseCurrencyBottomSheet(activity, m_currency?.currencyName(), "cls1pch")
            dismiss()
        }
        // Both action buttons stay disabled until the onResume subscription delivers a balance for
        // this currency.
        m_closeBalance.isEnabled = false

        m_convertTo.setOnClickListener {
            // Clicks that come before any balance is known are ignored.
            val currency = m_currency ?: return@setOnClickListener
            activity?.let { activity ->
                ImpactCurrencyConverterActivity.startActivity(activity as BaseActivity<*>, m_currencyCode, currency.hasPositiveBalance())
                dismiss()
            }
        }
        m_convertTo.isEnabled = false

        // setFlag runs right away for an image already cached, and the callback runs it again
        // whenever a download finishes.
        FlagImageLoader.instance().registerCallback(imageDownloadCallback)
        setFlag()
    }

    override fun onResume() {
        super.onResume()

        // Subscribes on every resume, paired with the unsubscribe in onPause, so updates arrive
        // only while the sheet is in front.
        CashPositionsDataManager.INSTANCE.subscribeToCashPositions(object : CashPositionsDataManager.CashPositionsCallback() {
            override fun done(result: Any?) {
                @Suppress("UNCHECKED_CAST") val map = result as Map<String?, CurrencyBalance?>
                // Views may only be changed on the main thread, and when the sheet has no activity
                // the update is dropped.
                activity?.runOnUiThread updateUi@{
                    val curr = map[m_currencyCode]

                    m_currency = curr
                    if (curr == null) return@updateUi
                    m_availableAmount.text = NumberUtils.CASH_BALANCE_FORMATTER.format(curr.balance())

                    // Closing is offered only for a non-base, supported currency that holds a
                    // balance.
                    if (!curr.isBase && curr.hasBalance() && !curr.isNonSupported())
                        m_closeBalance.isEnabled = true

                    if (!curr.isNonSupported() && curr.hasBalance()) {
                        // A positive balance reads as converting this currency to another; any
                        // other nonzero balance reads as converting into this currency.
                        val strTransact = if (curr.hasPositiveBalance()) R.string.CONVERT_X_BALANCE_TO else R.string.CONVERT_TO_X_BALANCE
                        m_convertTo.text = L.getString(strTransact, m_currencyCode)
                        m_convertTo.isEnabled = true
                    }
                }
            }

            override fun fail(errorMessage: String) {
                S.err("currency data failed to retrieve")
            }
        })
    }

    override fun onPause() {
        super.onPause()
        CashPositionsDataManager.INSTANCE.unsubscribeFromCashPositions()
    }

    /**
     * Ignores both callback arguments, so any finished download triggers a flag redraw.
     */
    private val imageDownloadCallback = BaseRemoteFileDownloader.IRemoteFileDownloadCallback { _, _ -> setFlag() }

    private fun setFlag() {
        m_currencyCode?.let {
            // The view's hash code is passed alongside the file name, and the bitmap is set only
            // when the loader calls back.
            FlagImageLoader.instance().getCachedImage(FlagImageLoader.fileName(it), m_currencyFlag.hashCode()) {
                m_currencyFlag.setImageBitmap(it)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The callback touches m_currencyFlag, so it must not outlive the view.
        FlagImageLoader.instance().unregisterCallback(imageDownloadCallback)
    }

    companion object {

        @JvmStatic
        fun newInstance(currencyCode: String): ImpactConversionOptionsBottomSheetDialog {
            val fragment = ImpactConversionOptionsBottomSheetDialog()
            val bundle = Bundle()
            bundle.putString("SYMBOL", currencyCode)
            fragment.arguments = bundle
            return fragment
        }
    }
}
