/*
 * Shows the screen that follows a completed currency conversion. When attached, it reads the last
 * from and to currencies and the displayed amounts from the hosting converter activity's
 * subscription. Once the view exists, it renders them as two flag images and a formatted sentence.
 * Flag bitmaps come from the shared flag image loader through a callback that is registered in
 * onViewCreatedGuarded and unregistered in onDestroyViewGuarded. One button closes the activity,
 * and the other closes it and then starts a new converter activity.
 */
package com.lannelor.impact.converter

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.BaseFragmentActivity
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.beltevia.FlagImageLoader
import com.lannelor.shared.i18n.L
import beltevia.CurrencyBalance
import ixrivik.BaseRemoteFileDownloader

class ImpactConverterPostTradeFragment : ImpactConverterBaseFragment() {

    private lateinit var m_fromCurrencyFlag: ImageView
    private lateinit var m_toCurrencyFlag: ImageView
    private lateinit var m_description: TextView
    private lateinit var m_secondaryAction: View
    private lateinit var m_finishConversion: View

    /**
     * Assigned only when the host is ImpactCurrencyConverterActivity, but onViewCreatedGuarded
     * reads it without a check, so this fragment must be hosted by that activity.
     */
    private lateinit var m_subscription: ImpactConverterSubscription

    private var m_fromCurrency: CurrencyBalance? = null
    private var m_toCurrency: CurrencyBalance? = null

    /**
     * Both arguments are ignored and both flags are re-read from the cache, so any notification
     * from the loader refreshes both images.
     */
    private val m_imageDownloadCallback = BaseRemoteFileDownloader.IRemoteFileDownloadCallback { extra, stage ->
        setFlags()
    }

    override fun onAttachGuarded(context: Context) {
        super.onAttachGuarded(context)

        val activity: BaseActivity<*>? = baseActivity

        if (activity is ImpactCurrencyConverterActivity) {
            m_subscription = activity.subscription
            m_fromCurrency = m_subscription.lastFromCurrency()
            m_toCurrency = m_subscription.lastToCurrency()
        }
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
        // Empty override.
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.impact_converter_post_trade_fragment, container, false)
    }

    override fun onViewCreatedGuarded(view: View, savedInstanceState: Bundle?) {
        super.onViewCreatedGuarded(view, savedInstanceState)

        // The lateinit view fields are valid only between here and onDestroyViewGuarded.
        m_fromCurrencyFlag = view.findViewById(R.id.from_currency_flag)
        m_toCurrencyFlag = view.findViewById(R.id.to_currency_flag)
        m_description = view.findViewById(R.id.description)
        m_secondaryAction = view.findViewById(R.id.secondary_action)
        m_finishConversion = view.findViewById(R.id.finish_conversion)

        m_finishConversion.setOnClickListener {
            activity?.finish()
        }

        // Registered before the downloads are requested so that no notification raised during
        // those calls is missed; the direct setFlags call below covers images that are already
        // cached.
        FlagImageLoader.instance().registerCallback(m_imageDownloadCallback)

        m_fromCurrency?.currencyName()?.also {
            FlagImageLoader.instance().downloadImage(FlagImageLoader.fileName(it))
        }

        m_toCurrency?.currencyName()?.also {
            FlagImageLoader.instance().downloadImage(FlagImageLoader.fileName(it))
        }

        setFlags()

        // Each argument is an amount followed by its currency name, giving text like "<formatted
        // amount> <currency name>".
        val format = ImpactConverterFragment.currencyFormatter()
        m_description.text = L.getString(
                R.string.YOU_CONVERTER_X_TO_Y,
                "${format.format(m_subscription.m_displayedFromAmount)} ${m_fromCurrency?.currencyName()}",
                "${format.format(m_subscription.m_displayedToAmount)} ${m_toCurrency?.currencyName()}")

        m_secondaryAction.setOnClickListener {
            val closeToStart: FragmentActivity? = activity

            // The finished activity is still a usable Context for launching the new converter, so
            // the user lands on a fresh start screen instead of returning here.
            if (closeToStart != null) {
                closeToStart.finish()
                ImpactCurrencyConverterActivity.startActivity(closeToStart)
            }
        }

        val baseActivity: BaseActivity<*>? = baseActivity

        // Hides every toolbar navigation view so this screen is left only through its two buttons.
        if (baseActivity is ImpactCurrencyConverterActivity) {
            for (toolbar in baseActivity.twsToolbars) {
                toolbar.navigationView?.visibility = View.GONE
            }
        }
    }

    override fun onResumeGuarded() {
        super.onResumeGuarded()

        (activity as ImpactCurrencyConverterActivity?)?.hideAccountSelector()
    }

    /**
     * Unregistered before the view is torn down, because the callback writes into the flag
     * ImageViews.
     */
    override fun onDestroyViewGuarded() {
        FlagImageLoader.instance().unregisterCallback(m_imageDownloadCallback)

        super.onDestroyViewGuarded()
    }

    override fun title(): String? {
        return ""
    }

    override fun toolbarBehavior(): BaseFragmentActivity.ToolbarBehavior {
        return BaseFragmentActivity.ToolbarBehavior.NONE
    }

    override fun type(): Type {
        return Type.POST
    }

    override fun refreshData() {
        // Empty override.
    }

    /**
     * Returns the null subscription because all data for this screen comes from the activity's
     * subscription.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    /**
     * Each flag is requested by its currency's file name along with the target ImageView's
     * hashCode, and the bitmap is set in the loader's callback; a null currency or name leaves
     * that flag unset.
     */
    private fun setFlags() {
        m_fromCurrency?.currencyName()?.also {
            FlagImageLoader.instance()
                    .getCachedImage(FlagImageLoader.fileName(it), m_fromCurrencyFlag.hashCode()) { bitmap: Bitmap? -> m_fromCurrencyFlag.setImageBitmap(bitmap) }
        }

        m_toCurrency?.currencyName()?.also {
            FlagImageLoader.instance()
                    .getCachedImage(FlagImageLoader.fileName(it), m_toCurrencyFlag.hashCode()) { bitmap: Bitmap? -> m_toCurrencyFlag.setImageBitmap(bitmap) }
        }
    }
}
