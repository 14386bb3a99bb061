/*
 * Carries the data for an order preview header and renders it as localized text. Crypto gets a
 * fixed plain format, and every other type fills a localized template whose placeholder is later
 * replaced by the symbol. The type can be passed through a Parcel, and writeToParcel and CREATOR
 * must use the same string field order.
 */
package com.lannelor.shared.orders

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.lannelor.shared.R
import com.lannelor.shared.activity.orders.OrderDataParcelable
import com.lannelor.shared.i18n.L
import com.lannelor.shared.util.BaseUIUtil
import com.lannelor.shared.util.ImpactUtils
import contract.SecType
import control.Record
import control.Side
import orders.OrderRulesResponse

class OrderPreviewHeaderParams(private val m_secType: SecType, @JvmField val symbol: String?, private val currency: String?, val m_side: Side, @JvmField val size: String?, private val m_isCashQuantity: Boolean?) : Parcelable {

    fun buildOrderPreviewDescription(rules: OrderRulesResponse?, rec: Record?, activity: Context?): CharSequence {
        var symbol: CharSequence? = this.symbol
        // The exchange is appended only when both the context and the record are given and
        // ImpactUtils allows it, giving a symbol such as "XYZ@" followed by the exchange text.
        if (activity != null && rec != null && ImpactUtils.showExchange(rec)) {
            val exch = BaseUIUtil.getExchangeForDisplayWithOvernightTrading(activity, rec)
            symbol = TextUtils.concat(this.symbol + "@", exch)
        }

        // Crypto skips the localized template: cash quantity shows size with currency and no
        // symbol, otherwise size and symbol separated by a space.
        if (SecType.isCrypto(m_secType)) {
            // A null cash flag is treated like false.
            if (m_isCashQuantity == true) {
                // For example, side name BUY, size 0.5 and currency USD give "BUY 0.5 USD".
                return m_side.name() + " " + size + " " + currency
            } else {
                return TextUtils.concat(m_side.name() + " " + size + " ", symbol)
            }
        }

        var quantity: String? = size
        val stringRes: Int
        // A fund buy uses the dollar-amount template with size formatted by the rules' formatter
        // when one exists. A fund sell uses the shares template with the raw size.
        if (SecType.isFund(m_secType)) {
            stringRes = if (m_side.isBuySide) {
                val quantityFormat = rules?.sizeDisplayFormatter()
                quantity = if (quantityFormat == null) size.toString() else String.format(quantityFormat, size)
                R.string.IMPACT_BUY_AMOUNT_OF_X_DOLLARS
            } else {
                R.string.IMPACT_BUY_AMOUNT_OF_X_SHARES_2
            }
        } else if (m_isCashQuantity == true) {
            quantity = size + " " + currency
            stringRes = R.string.IMPACT_BUY_AMOUNT_OF_X_DOLLARS
        } else if (SecType.isOption(m_secType) || SecType.isCombo(m_secType)) {
            stringRes = R.string.IMPACT_BUY_AMOUNT_OF_X_DOLLARS
        } else {
            stringRes = R.string.IMPACT_BUY_AMOUNT_OF_X_SHARES_2
        }
        // The literal "symbolexchange" is passed in so the symbol CharSequence can be spliced in
        // afterwards. The localized string must contain it, or descArray has one element and
        // descArray[1] throws.
        val s = L.getString(stringRes, m_side.name(), quantity, "symbolexchange")!!
        val descArray = s.split("symbolexchange")
        return TextUtils.concat(descArray[0], symbol, descArray[1])
    }

    /**
     * The field order here must match createFromParcel. A null cash flag is written as the string
     * "null".
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(m_secType.key())
        dest.writeString(symbol)
        dest.writeString(currency)
        // The side is stored by its code and restored through Side.get.
        dest.writeString(m_side.code().toString())
        dest.writeString(size)
        dest.writeString(m_isCashQuantity.toString())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        /**
         * Takes the quantity and the in-cash flag from the order data.
         */
        @JvmStatic
        fun createOrderPreviewDescription(secType: SecType, symbol: String?, currency: String?, side: Side, orderData: OrderDataParcelable): OrderPreviewHeaderParams {
            return OrderPreviewHeaderParams(secType, symbol, currency, side, orderData.quantity, orderData.isInCash)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<OrderPreviewHeaderParams> = object : Parcelable.Creator<OrderPreviewHeaderParams> {
            override fun createFromParcel(parcel: Parcel): OrderPreviewHeaderParams {
                val secType = SecType.get(parcel.readString())
                val symbol = parcel.readString()
                val currency = parcel.readString()
                val side = Side.get(parcel.readString())
                val size = parcel.readString()
                val isCashQuantity = parcel.readString()
                // A missing string maps to false, and "null" also parses to false, so a null flag
                // comes back as false after the round trip.
                return OrderPreviewHeaderParams(secType, symbol, currency, side, size, if (isCashQuantity != null) java.lang.Boolean.valueOf(isCashQuantity) else false)
            }

            override fun newArray(i: Int): Array<OrderPreviewHeaderParams?> {
                return arrayOfNulls(i)
            }
        }
    }
}
