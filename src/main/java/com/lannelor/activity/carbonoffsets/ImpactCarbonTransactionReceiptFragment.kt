/*
 * Builds a read-only receipt for one carbon offset transaction from two JSON strings in its
 * arguments: the transaction and the carbon library. The title is a sentence with the status word
 * colored. When the category is "OTHER" or has no entry in the library, the icon and both
 * descriptions are hidden; otherwise they show the category icon, a unit count and the cash and
 * tons. A tinted status icon follows, then a label/value table filled row by row through addRow.
 * createSubscription returns BaseSubscription.NULL_SUBSCRIPTION.
 */
package com.lannelor.activity.carbonoffsets

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lannelor.activity.base.BaseActivity
import com.lannelor.activity.base.SharedBaseFragment
import com.lannelor.handydsa.R
import com.lannelor.shared.activity.base.ActivityStateMask
import com.lannelor.shared.activity.base.BaseSubscription
import com.lannelor.shared.carbonoffsets.CarbonOffsetsDataManager
import com.lannelor.shared.columnchooser.ServerIconManager
import com.lannelor.shared.i18n.L
import com.lannelor.shared.orderstrades.TransactionStatus
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.util.TransactionStatusHelper
import com.connection.util.BaseUtils
import control.Control
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONException

class ImpactCarbonTransactionReceiptFragment: SharedBaseFragment<BaseSubscription>() {

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription = BaseSubscription.NULL_SUBSCRIPTION

    /**
     * The host's state mask is returned only when the fragment sits in a BaseActivity; any other
     * host gives null.
     */
    override fun activityStateMask(): ActivityStateMask? {
        val activity = activity
        if (activity is BaseActivity<*>) {
            return activity.states()
        }
        return null
    }

    override fun onCreateGuarded(savedInstanceState: Bundle?) {
    }

    @Throws(ParseException::class, JSONException::class)
    override fun onCreateViewGuarded(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.impact_carbon_transaction_receipt, container, false)

        // Both extras must be present, because !! throws NullPointerException when either key is
        // missing.
        val transactionJson = requireArguments().getString("impact.carbon.transaction.receipt.data")!!
        val libraryJson = requireArguments().getString("impact.carbon.transaction.receipt.library")!!
        val transaction = CarbonOffsetsDataManager.Transaction(transactionJson)
        val library = CarbonOffsetsDataManager.CarbonLibrary(libraryJson)
        // The lookup is by the transaction's category code. A null result sends the code into the
        // plain-title branch below.
        val category = library.categories[transaction.category]

        // !! throws if the request state code maps to no TransactionStatus.
        val transactionStatus = TransactionStatus.getByCode(transaction.retailRequestState)!!
        // The status name is lowercased with the default locale so it reads inside the title
        // sentence. This same lowercased text is passed to getColoredString with the status color.
        val formattedTransactionStatus = transactionStatus.displayName.lowercase(Locale.getDefault())
        val transactionTitleString = L.getString(R.string.CARBON_OFFSET_TRANSACTION_RECEIPT_OTHER_CATEGORY_TITLE, transaction.amountTons, formattedTransactionStatus)
        val transactionTitle = TransactionStatusHelper.getColoredString(requireContext(), transactionTitleString, formattedTransactionStatus, transactionStatus.iconColor)
        if (transaction.category == "OTHER" || category == null) {
            view.findViewById<TextView>(R.id.ct_title).text = transactionTitle

            view.findViewById<ImageView>(R.id.ct_category_icon).visibility = View.GONE
            view.findViewById<TextView>(R.id.ct_description_1).visibility = View.GONE
            view.findViewById<TextView>(R.id.ct_description_2).visibility = View.GONE
        } else {
            val categoryName = L.getString(category.categoryShortNameId!!)
            // The amount goes through toString so the decimal is built from the printed value. For
            // example, 2.5 tons against a category amount of 0.5 gives 5.000 at scale 3 with
            // HALF_DOWN.
            val amount = BigDecimal(transaction.amountTons.toString())
                .divide(BigDecimal(category.amountTons.toString()), 3, RoundingMode.HALF_DOWN)
            view.findViewById<TextView>(R.id.ct_title).text = transactionTitle

            val categoryIcon = view.findViewById<ImageView>(R.id.ct_category_icon)
            // The icon is fetched by category code; when none is returned, the image view is
            // hidden instead of showing an empty slot.
            val iconDrawable = ServerIconManager.getIcon(categoryIcon.context, transaction.category)
            if (iconDrawable != null) {
                categoryIcon.setImageDrawable(iconDrawable)
            } else {
                categoryIcon.visibility = View.GONE
            }

            val categoryDescription = view.findViewById<TextView>(R.id.ct_description_1)
            // toBigInteger drops the fraction, so 1.0 / 0.4 = 2.500 shows as x2. LTR layout gives
            // "name (x2)", while RTL puts "(2x)" before the name.
            val categoryDescriptionString = if (BaseUIUtil.isInRtl()) "(${amount.toBigInteger()}x) $categoryName" else "$categoryName (x${amount.toBigInteger()})"
            categoryDescription.text = categoryDescriptionString

            view.findViewById<TextView>(R.id.ct_description_2).text = L.getString(
                R.string.AMOUNT_WITH_CURRENCY_AND_TONS, transaction.totalCashWithCurrency, transaction.amountTons)
        }

        getOrCreateSubscription() // trigger subscription
        val statusIcon = view.findViewById<ImageView>(R.id.ct_status_icon)
        statusIcon.setImageResource(transactionStatus.iconResource)
        // The status icon is tinted with the theme color resolved for this status.
        statusIcon.setColorFilter(BaseUIUtil.getColorFromTheme(statusIcon, transactionStatus.iconColor))

        val dataTable = view.findViewById<LinearLayout>(R.id.ct_data_table)
        val accountLabel = L.getString(R.string.ACCOUNT)
        // The account can be null. A TextView given null text shows it empty, so the row is still
        // added.
        val accountValue = Control.instance().account()?.displayName()
        addRow(accountLabel, accountValue, dataTable, inflater)

        val dateLabel = L.getString(R.string.DATE)
        // The date and time rows both format the same creation timestamp, using the shared
        // formatters below.
        val dateValue = DATE_FORMAT.format(transaction.retailRequestCreationDate)
        addRow(dateLabel, dateValue, dataTable, inflater)

        val timeLabel = L.getString(R.string.TIME)
        val timeValue = TIME_FORMAT.format(transaction.retailRequestCreationDate)
        addRow(timeLabel, timeValue, dataTable, inflater)

        val priceLabel = L.getString(R.string.PRICE_PER_TON)
        val priceValue = BaseUtils.notNull(transaction.priceWithCurrency)
        addRow(priceLabel, priceValue, dataTable, inflater)

        val amountLabel = L.getString(R.string.AMOUNT)
        val amountValue = L.getString(R.string.X_TONS, BaseUtils.notNull(transaction.amountTons.toString()))
        addRow(amountLabel, amountValue, dataTable, inflater)

        val feeLabel = L.getString(R.string.FEE)
        val feeValue = BaseUtils.notNull(transaction.commissionWithCurrency)
        addRow(feeLabel, feeValue, dataTable, inflater)

        val totalCostLabel = L.getString(R.string.TOTAL_COST)
        val totalCostValue = BaseUtils.notNull(transaction.totalCostWithCurrency)
        addRow(totalCostLabel, totalCostValue, dataTable, inflater)

        return view
    }

    /**
     * The row is inflated with attachToRoot false so it takes the container's layout params, then
     * it is added explicitly. Rows appear in the order addRow is called.
     */
    private fun addRow(
        label: String,
        value: String?,
        container: LinearLayout,
        inflater: LayoutInflater
    ) {
        val row = inflater.inflate(R.layout.impact_carbon_transaction_data_row, container, false)
        row.findViewById<TextView>(R.id.ct_label).text = label
        row.findViewById<TextView>(R.id.ct_value).text = value
        container.addView(row)
    }

    override fun notifyRootContainerIfNeeded() {
    }

    override fun activitySupportsWideScreen(): Boolean = false

    override fun loggerName(): String = "ImpactCarbonTransactionReceiptFragment"

    companion object {
        /**
         * These SimpleDateFormat instances use the default locale and are not thread-safe. Here
         * they are used only from onCreateViewGuarded. "h:mm a" gives 12-hour times such as 3:07
         * PM.
         */
        private val TIME_FORMAT = SimpleDateFormat("h:mm a")
        private val DATE_FORMAT = SimpleDateFormat("MMM dd, yyyy")
    }

}
