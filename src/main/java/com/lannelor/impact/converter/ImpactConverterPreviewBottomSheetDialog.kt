/*
 * Previews a currency conversion order in a bottom sheet before it is sent. On attach it takes the
 * subscription and the from/to currencies from the host activity. When its view is built it fills
 * in the account, order type, amounts and flags, then shows the impact response held by the
 * subscription or requests a new one. updatePreview and previewFailed pass results to the balance
 * table adapter, whose visibility callback shows or hides the convert button. The flag download
 * callback lives between onViewCreated and onDestroyView, and impact data is cleared only when the
 * dialog is being removed.
 */
package com.lannelor.impact.converter

import account.Account
import account.AllocationDataHolder

import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.lannelor.activity.converter.ImpactCurrencyBalanceAdapter
import com.lannelor.handydsa.R
import com.lannelor.shared.app.BaseClient
import com.lannelor.shared.beltevia.FlagImageLoader
import com.lannelor.shared.ui.TwsBottomSheetDialogFragment
import com.lannelor.shared.util.BaseUIUtil

import control.Control
import control.LinksCache

import beltevia.CurrencyBalance

import links.ILinksProcessor
import links.LinkData

import orders.OrderTypeToken
import orders.preview.OrderPreviewMessage

import ixrivik.BaseRemoteFileDownloader

import utils.S

class ImpactConverterPreviewBottomSheetDialog : TwsBottomSheetDialogFragment() {
    private lateinit var m_subscription: ImpactConverterSubscription
    private lateinit var m_balanceTableAdapter: ImpactCurrencyBalanceAdapter
    private lateinit var m_convert: View
    private lateinit var m_fromCurrencyFlag: ImageView
    private lateinit var m_toCurrencyFlag: ImageView
    /**
     * Any finished download, whatever file it was for, re-runs setFlags, so both flag views are
     * refreshed from the cache.
     */
    private val m_imageDownloadCallback = BaseRemoteFileDownloader.IRemoteFileDownloadCallback { _, _ -> setFlags() }
    private var m_fromCurrency: CurrencyBalance? = null
    private var m_toCurrency: CurrencyBalance? = null
    private lateinit var m_estimatedLabel: View
    private lateinit var m_estimatedValue: TextView
    private lateinit var m_rates: View

    /**
     * A null response is still passed to the adapter. The estimated fields change only when the
     * amount array has exactly three elements; otherwise they keep their current visibility, which
     * starts as INVISIBLE.
     */
    fun updatePreview(impactResponse: OrderPreviewMessage.OrderPreviewMessageResponse?) {
        m_balanceTableAdapter.update(impactResponse)
        impactResponse?.let {
            if (it.amount()?.size == 3) {
                // Only the middle element of the three-part amount is shown
                m_estimatedValue.text = it.amount()!![1] as CharSequence?
                m_estimatedValue.visibility = View.VISIBLE
                m_estimatedLabel.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The host must be ImpactCurrencyConverterActivity, or the cast throws. When either currency
     * is missing, dismiss is requested and an error is logged; later code reads the currencies
     * through safe calls, so null values do not crash it.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        m_subscription = (activity as ImpactCurrencyConverterActivity).getSubscription()
        m_fromCurrency = m_subscription.fromCurrency()
        m_toCurrency = m_subscription.toCurrency()
        if (m_fromCurrency == null || m_toCurrency == null) {
            dismiss()
            S.err("Converter preview bottom sheet is missing from or to currency data.")
        }
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_converter_preview_bottom_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.cancel).setOnClickListener { dismiss() }

        m_fromCurrencyFlag = view.findViewById(R.id.from_currency_flag)
        val fromAmount = view.findViewById<TextView>(R.id.from_balance)
        val fromCode = view.findViewById<TextView>(R.id.from_currency_code)

        m_toCurrencyFlag = view.findViewById(R.id.to_currency_flag)
        val toAmount = view.findViewById<TextView>(R.id.to_balance)
        val toCode = view.findViewById<TextView>(R.id.to_currency_code)

        val account = view.findViewById<TextView>(R.id.account_value)
        // The lookup tries the alloc id first, then the same string as an account name. If neither
        // matches, the raw id is shown, so an unmatched id "U123" is displayed as "U123".
        var ac: Account? = AllocationDataHolder.findAccountByAllocId(Control.instance().account()!!.accountOrAllocId())
        if (ac == null) {
            ac = AllocationDataHolder.findAccountByName(Control.instance().account()!!.accountOrAllocId())
        }
        val accountName = if (ac != null) ac.name else Control.instance().account()!!.accountOrAllocId()
        account.text = accountName

        // The order type shown is always market; its key is looked up again through getByKey to
        // get the display name.
        view.findViewById<TextView>(R.id.order_type_value).text = OrderTypeToken.getByKey(OrderTypeToken.MARKET.key()).displayName()

        m_estimatedValue = view.findViewById(R.id.estimated_value)
        // INVISIBLE rather than GONE keeps the layout space reserved until updatePreview fills the
        // value.
        m_estimatedValue.visibility = View.INVISIBLE

        m_estimatedLabel = view.findViewById(R.id.estimated_label)
        m_estimatedLabel.visibility = View.INVISIBLE

        m_rates = view.findViewById(R.id.rates)
        // The rates view keeps its layout visibility until the links callback attaches a click
        // handler and shows it.
        requestCommissionRatesLinkIfNeeded()

        m_convert = view.findViewById(R.id.convert)
        m_convert.setOnClickListener { m_subscription.transmitOrder() }

        // This must follow the m_convert lookup, because the adapter's callback toggles that view.
        m_balanceTableAdapter = ImpactCurrencyBalanceAdapter(view) { visible: Boolean -> BaseUIUtil.visibleOrInvisible(m_convert, visible) }
        fromCode.text = m_fromCurrency?.currencyName()
        toCode.text = m_toCurrency?.currencyName()
        val fmt = ImpactConverterFragment.currencyFormatter()
        fromAmount.text = fmt.format(m_subscription.m_displayedFromAmount)
        toAmount.text = fmt.format(m_subscription.m_displayedToAmount)

        // The callback is registered before the downloads start so that completions are not
        // missed. The setFlags call below at once shows any images that are already cached.
        FlagImageLoader.instance().registerCallback(m_imageDownloadCallback)
        m_fromCurrency?.currencyName()?.let {
            FlagImageLoader.instance().downloadImage(FlagImageLoader.fileName(it))
        }
        m_toCurrency?.currencyName()?.let {
            FlagImageLoader.instance().downloadImage(FlagImageLoader.fileName(it))
        }
        setFlags()

        // A response already held by the subscription is shown at once; otherwise a new impact
        // request is started.
        m_subscription.impactResponse()?.let {
            updatePreview(it)
        } ?: m_subscription.requestImpact()

        BaseUIUtil.setWatermark(view.findViewById(R.id.watermark_text))
    }

    override fun onResume() {
        super.onResume()
        // This re-applies whatever response the subscription holds when the dialog returns to the
        // foreground.
        m_subscription.impactResponse()?.let {
            updatePreview(it)
        }
    }

    private fun requestCommissionRatesLinkIfNeeded() {
        LinksCache.instance().requestLinks("fx_commission_rates_url", object : ILinksProcessor {
            override fun onLinks(linksList: Map<*, *>) {
                // Only the first link's URL is used, and an absent or empty list leaves the rates
                // view untouched.
                val links = (linksList as Map<String, List<LinkData>>).get("fx_commission_rates_url")
                if (links != null && !links.isEmpty()) {
                    val url = links[0].url()
                    // The UI change is posted to the main thread; if the fragment has no activity
                    // by then, nothing happens.
                    activity?.runOnUiThread {
                        m_rates.setOnClickListener { BaseClient.instance().openUrl(url) }
                        m_rates.visibility = View.VISIBLE
                    }
                }
            }

            override fun fail(error: String) {
                S.err("Failed to get " + "fx_commission_rates_url")
            }
        })
    }

    /**
     * Each currency with a name fetches its cached flag into the matching image view; a null
     * currency leaves its flag unchanged.
     */
    private fun setFlags() {
        m_fromCurrency?.currencyName()?.let { currency ->
            FlagImageLoader.instance().getCachedImage(FlagImageLoader.fileName(currency), m_fromCurrencyFlag.hashCode()) { b: Bitmap? -> m_fromCurrencyFlag.setImageBitmap(b) }
        }
        m_toCurrency?.currencyName()?.let { currency ->
            FlagImageLoader.instance().getCachedImage(FlagImageLoader.fileName(currency), m_toCurrencyFlag.hashCode()) { b: Bitmap? -> m_toCurrencyFlag.setImageBitmap(b) }
        }
    }

    /**
     * The error text is shown through the balance table adapter, so this must not be called before
     * onViewCreated has created it.
     */
    fun previewFailed(message: String?) {
        m_balanceTableAdapter.displayErrorMessage(message)
    }


    override fun onDestroyView() {
        // The callback is unregistered here so later downloads no longer touch this destroyed
        // view.
        FlagImageLoader.instance().unregisterCallback(m_imageDownloadCallback)
        // isRemoving is false when only the view is torn down, such as on recreation, so impact
        // data survives that and is cleared only on real removal.
        if (isRemoving) {
            m_subscription.clearImpactData()
        }
        super.onDestroyView()
    }

    companion object {
        const val TAG = "com.lannelor.impact.converter.ImpactConverterPreviewBottomSheetDialog"
        fun newInstance(): TwsBottomSheetDialogFragment = ImpactConverterPreviewBottomSheetDialog()
    }
}
