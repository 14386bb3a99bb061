/*
 * Carries an id, an hour and a minute between the time picker dialog and its caller as a
 * Parcelable, so the value can sit in fragment arguments and result bundles. writeToParcel and
 * CREATOR must handle the fields in the same order.
 */
package utils

import android.os.Parcel
import android.os.Parcelable

data class TimePickerDialogFragmentParams(
    val id: String,
    val hourOfDay: Int,
    val minute: Int
): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order String, Int, Int must match the reads in createFromParcel.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeInt(hourOfDay)
        out.writeInt(minute)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<TimePickerDialogFragmentParams> =
            object : Parcelable.Creator<TimePickerDialogFragmentParams> {
                override fun createFromParcel(parcel: Parcel): TimePickerDialogFragmentParams {
                    return TimePickerDialogFragmentParams(
                        parcel.readString()!!,
                        parcel.readInt(),
                        parcel.readInt()
                    )
                }

                override fun newArray(size: Int): Array<TimePickerDialogFragmentParams?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
