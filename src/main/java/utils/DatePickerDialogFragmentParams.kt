/*
 * Carries a date, an id that ties a result to its request, and an optional minimum date in
 * milliseconds. It moves through bundles by hand-written Parcelable code, so writeToParcel and
 * CREATOR must keep the same field order.
 */
package utils

import android.os.Parcel
import android.os.Parcelable

data class DatePickerDialogFragmentParams(
    val id: String,
    val year: Int,
    val monthValue: Int,
    val dayOfMonth: Int,
    val minDateMillisInDefaultTimeZone: Long? = null,
) : Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DatePickerDialogFragmentParams> {

            override fun createFromParcel(source: Parcel): DatePickerDialogFragmentParams =
                DatePickerDialogFragmentParams(
                    source.readString()!!,
                    source.readInt(),
                    source.readInt(),
                    source.readInt(),
                    source.readInt().let {
                        // The int flag comes before the optional long: 0 means no minimum date and
                        // no long follows, and 1 means a long follows.
                        if (it == 0) {
                            null
                        } else {
                            source.readLong()
                        }
                    },
                )

            override fun newArray(size: Int): Array<DatePickerDialogFragmentParams?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeInt(year)
        out.writeInt(monthValue)
        out.writeInt(dayOfMonth)
        if (minDateMillisInDefaultTimeZone == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(minDateMillisInDefaultTimeZone)
        }
    }
}
