/*
 * Parcelable holder for the editor type a pager opens on. It writes the type as its enum ordinal
 * and reads it back by indexing Oe2EditorType.values().
 */
package com.lannelor.shared.activity.orders.oe2

import android.os.Parcel
import android.os.Parcelable

class Oe2EditorControlInfo(val startingEditorType: Oe2EditorType) : Parcelable{
    /**
     * An ordinal outside the range of values() throws here.
     */
    constructor(parcel: Parcel):this(Oe2EditorType.values()[parcel.readInt()])

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(startingEditorType.ordinal)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Oe2EditorControlInfo> = object : Parcelable.Creator<Oe2EditorControlInfo> {
            override fun createFromParcel(parcel: Parcel) = Oe2EditorControlInfo(parcel)
            override fun newArray(size: Int) = arrayOfNulls<Oe2EditorControlInfo>(size)
        }
    }
}
