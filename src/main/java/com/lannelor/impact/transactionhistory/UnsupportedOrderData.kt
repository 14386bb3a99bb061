/*
 * Holds the details of one order as a Parcelable value, so it can be passed between Android
 * components in a Bundle or Intent, and renders its timestamp as a localized "date at time"
 * string. writeToParcel and CREATOR.createFromParcel must write and read the fields in the same
 * order and with the same types. The three nullable descriptions are the only strings read back
 * without a non-null assertion.
 */
package com.lannelor.impact.transactionhistory

import android.os.Parcel
import android.os.Parcelable
import com.lannelor.handydsa.R
import com.lannelor.shared.i18n.L
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UnsupportedOrderData(
    val orderId: Long, val conidEx: String, val secType: String, val symbol: String,
    val description1: String?, val description2: String?, val description4: String?,
    val orderAccount: String, val impactPrimaryDescription: String, val time: Long,
    val status: String, val isEventTrader: Boolean
) : Parcelable {

    /**
     * Formats time, in epoch milliseconds as Date(Long) expects, twice with English-locale
     * patterns: the date as "MMM dd, yyyy" and the time as 24-hour "HH:mm:ss". Both parts fill the
     * IMPACT_DATE_AT_TIME resource string.
     */
    fun formattedTime(): String = L.getString(
        R.string.IMPACT_DATE_AT_TIME, DATE_FORMATTER.format(Date(time)),
        TIME_FORMATTER.format(Date(time))
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(orderId)
        dest.writeString(conidEx)
        dest.writeString(secType)
        dest.writeString(symbol)
        dest.writeString(description1)
        dest.writeString(description2)
        dest.writeString(description4)
        dest.writeString(orderAccount)
        dest.writeString(impactPrimaryDescription)
        dest.writeLong(time)
        dest.writeString(status)
        // The Boolean is stored as one byte, 1 for true and 0 for false; createFromParcel treats
        // only 1 as true.
        dest.writeByte((if (isEventTrader) 1 else 0).toByte())
    }

    override fun describeContents() = 0

    companion object {
        private val DATE_FORMATTER = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
        private val TIME_FORMATTER = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)
        fun createOrderData(
            orderId: Long, conidEx: String, secType: String, symbol: String,
            description1: String?, description2: String?, description4: String?,
            orderAccount: String, impactPrimaryDescription: String, time: Long, status: String,
            isEventTrader: Boolean
        ) = UnsupportedOrderData(
            orderId, conidEx, secType, symbol, description1, description2, description4,
            orderAccount, impactPrimaryDescription, time, status, isEventTrader
        )

        @JvmField
        val CREATOR: Parcelable.Creator<UnsupportedOrderData> = object :
            Parcelable.Creator<UnsupportedOrderData> {

            // Reads in exactly the order writeToParcel writes. The !! on the non-null fields
            // throws NullPointerException if the parcel holds null at that slot.
            override fun createFromParcel(source: Parcel) = UnsupportedOrderData(
                source.readLong(),
                source.readString()!!,
                source.readString()!!,
                source.readString()!!,
                source.readString(),
                source.readString(),
                source.readString(),
                source.readString()!!,
                source.readString()!!,
                source.readLong(),
                source.readString()!!,
                (source.readByte() == 1.toByte()))

            override fun newArray(size: Int) = arrayOfNulls<UnsupportedOrderData>(size)
        }
    }
}
