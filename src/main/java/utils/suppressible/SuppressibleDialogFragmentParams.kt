/*
 * Carries the id and texts that configure a suppressible dialog and flattens them into a Parcel so
 * they can travel as a fragment argument. The write and read sides are purely positional: six
 * strings in constructor order, then a presence marker for the optional colour.
 */
package utils.suppressible

import android.os.Parcel
import android.os.Parcelable
import com.lannelor.shared.R
import com.lannelor.shared.i18n.L

/**
 * Use this data class to set up a SuppressibleDialogFragment
 * You can pass it as an argument to the fragment
 */
data class SuppressibleDialogFragmentParams(val id: String,
                                            val dialogTitle: String,
                                            val desc: String,
                                            val okText: String = L.getString(R.string.OK),
                                            val cancelText: String = L.getString(R.string.CANCEL),
                                            val neverShowAgainText: String = L.getString(R.string.NEVER_SHOW_AGAIN),
                                            val alternativeOkColor: Int? = null
) : Parcelable {
    /**
     * Strings are written in constructor order and read back in that same order, so adding or
     * reordering a field means changing both sides together.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.id)
        out.writeString(this.dialogTitle)
        out.writeString(this.desc)
        out.writeString(this.okText)
        out.writeString(this.cancelText)
        out.writeString(this.neverShowAgainText)
        // A nullable Int has no direct parcel encoding, so a marker comes first: null writes only
        // 0, while a colour of 5 writes 1 and then 5.
        if (alternativeOkColor == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(alternativeOkColor)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<SuppressibleDialogFragmentParams> {
        override fun createFromParcel(parcel: Parcel): SuppressibleDialogFragmentParams {
            // Each !! throws NullPointerException if a string slot reads back as null. The last
            // argument reads the marker first and reads the colour only when the marker is
            // non-zero, mirroring writeToParcel.
            return SuppressibleDialogFragmentParams(parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<SuppressibleDialogFragmentParams?> {
            return arrayOfNulls(size)
        }
    }
}
