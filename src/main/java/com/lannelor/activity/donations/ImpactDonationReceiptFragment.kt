/*
 * Renders one donation receipt from a JSON string passed in the fragment arguments. The view setup
 * parses the donation, and only then creates the subscription, because createSubscription reads
 * it. It also binds the views and wires the print button to open the receipt web page with the
 * transaction and account ids. updateUI fills in the message, charity address, EIN and logo, and
 * shows the print button. It runs again whenever the shared image loader reports an image,
 * re-rendering with the subscription's charity.
 */
package com.lannelor.activity.donations

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import download.ImageDownloader

import receipt.ImpactDonationReceiptSubscription

import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.SharedBaseFragment
import com.lannelor.handydsa.R

import strings.ResourceStrings

import weblinks.WebAppLink

import java.util.Locale

import navigation.WebAppLauncher

import subscription.ActivityStateMask
import subscription.Subscription.SubscriptionKey

import utils.ViewUtils

import app.AppRegistry

import formats.DateFormats

import org.json.JSONException

import giving.DonationData
import giving.DonationStatus
import giving.ImpactImages

class ImpactDonationReceiptFragment : SharedBaseFragment<ImpactDonationReceiptSubscription>() {

    /**
     * Initialised in onViewCreatedGuarded; reading it earlier, as createSubscription would, throws
     * because it is lateinit.
     */
    private lateinit var donation: DonationData.Donation

    private lateinit var content: View
    private lateinit var address: TextView
    private lateinit var ein: TextView
    private lateinit var charityLogo: ImageView
    private lateinit var message: TextView
    private lateinit var printReceipt: Button
    private lateinit var receiptContainer: View

    /**
     * Reacts to any image the shared loader reports; if no subscription exists yet, it does
     * nothing.
     */
    private val charityLogoCallback = ImageDownloader.Listener { _, _ ->
        subscription?.let { updateUI(it.charity()) }
    }

    companion object {
        /**
         * URL parameter names used when the print button builds the receipt web link.
         */
        private const val TRANSACTION_ID_PARAM = "transactionId"
        private const val ACCOUNT_ID_PARAM = "ACCTID"
    }

    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = inflater.inflate(R.layout.impact_donation_receipt, container, false)
        content = layout

        return layout
    }

    override fun onDestroyGuarded() {
        // Undoes the registration made in onViewCreatedGuarded so the shared loader stops calling
        // back into a destroyed fragment.
        ImpactImages.LOADER.removeListener(charityLogoCallback)
    }

    override fun createSubscription(key: SubscriptionKey, vararg extraKeys: Any?): ImpactDonationReceiptSubscription {
        // The passed key is ignored; the subscription is built from a fresh key and the parsed
        // donation.
        return ImpactDonationReceiptSubscription(createSubscriptionKey(), donation)
    }

    @Throws(JSONException::class)
    override fun onViewCreatedGuarded(v: View, savedInstanceState: Bundle?) {

        ImpactImages.LOADER.addListener(charityLogoCallback)

        // The !! throws if the arguments lack the donation string.
        val donationString: String = requireArguments().getString("impact.donation.receipt.data")!!

        // Parsing can throw the JSONException this method declares.
        donation = DonationData.Donation(donationString)

        // Must follow the parse above because createSubscription reads donation.
        getOrCreateSubscription()

        receiptContainer = v.findViewById(R.id.receipt_container)
        charityLogo = v.findViewById(R.id.charity_logo)
        address = v.findViewById(R.id.receipt_address_value)
        // The message and EIN views are looked up inside the receipt container rather than the
        // whole layout.
        message = ViewUtils.findTextView(receiptContainer, R.id.receipt_message)
        ein = ViewUtils.findTextView(receiptContainer, R.id.receipt_ein_value)
        printReceipt = v.findViewById(R.id.print_receipt)

        printReceipt.setOnClickListener {

            val account = AppRegistry.instance().account()

            // Without a signed-in account the click is ignored and no page opens.
            if (account == null) {
                return@setOnClickListener
            }

            // Works on a copy so the shared DONATION_RECEIPT link keeps no per-donation params.
            val intent = WebAppLink.DONATION_RECEIPT.copy()

            val urlParams = mutableMapOf<String, String?>()

            // The transaction id is sent as a string, for example 42 becomes "42".
            urlParams.put(TRANSACTION_ID_PARAM, donation.transactionId().toString())
            urlParams.put(ACCOUNT_ID_PARAM, account.accountId())

            intent.setParams(urlParams)

            WebAppLauncher.open(intent, true);
        }

    }


    override fun notifyRootContainerIfNeeded() {}


    override fun activitySupportsWideScreen(): Boolean {
        return false
    }

    override fun activityStateMask(): ActivityStateMask? {
        // Null when the host activity is not a BaseActivity.
        return (activity as? BaseActivity<*>)?.states()
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    override fun loggerName(): String {
        return "ImpactDonationReceiptFragment"
    }

    /**
     * Runs on the UI thread because the image listener may call it from elsewhere; it also makes
     * the receipt container visible.
     */
    fun updateUI(charity: DonationData.Charity?) {

        runOnUiThread {

            receiptContainer.visibility = View.VISIBLE

            val status = DonationStatus.Companion.fromCode(donation.status())

            // For example, a canceled donation uses the failed-donation header with the status
            // label in lowercase, while any other status uses the normal header with the formatted
            // date.
            if (status == DonationStatus.CANCELED || status == DonationStatus.REJECTED) {
                message.text = ResourceStrings.getString(R.string.IMPACT_DONATION_RECEIPT_HEADER_FAILED_DONATION, donation.amount(), donation.charityName(), status.label().lowercase(Locale.getDefault()))
            } else {
                message.text = ResourceStrings.getString(R.string.IMPACT_DONATION_RECEIPT_HEADER, donation.amount(), donation.charityName(), DateFormats.DATE.format(donation.date()))
            }


            // With a null charity, the address, EIN and logo keep their current content.
            charity?.let { charity ->
                address.text = charity.address()
                ein.text = charity.ein()

                if (charity.logoUrl() != null) {

                    // The request is keyed by the logo view's hash code; a null bitmap falls back
                    // to the no-logo drawable.
                    ImpactImages.LOADER.load(charity.logoUrl(), charityLogo.hashCode()) { logo ->
                        if (logo == null) charityLogo.setImageResource(R.drawable.ic_impact_charity_no_logo)
                        else charityLogo.setImageBitmap(logo)
                    }
                } else {
                    charityLogo.setImageResource(R.drawable.ic_impact_charity_no_logo)
                }
            }

            // Printing is offered only for processed donations.
            ViewUtils.setVisible(printReceipt, status == DonationStatus.PROCESSED)


        }
    }
}
