/*
 * Parcelable order edit state that adds one flag on top of the base state. The flag is written
 * after the base fields and read back in the same place. Restored objects come from CREATOR, and
 * the flag defaults to true in a new instance.
 */
package com.lannelor.impact.orders;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannelor.shared.activity.orders.BaseOrderEditState;

/**
 * Order edit state that also keeps whether the screen is in order status mode.
 */
public class ImpactOrderEditState extends BaseOrderEditState {

    /**
     * New states start in order status mode until isOrderStatusMode(false) is called.
     */
    public boolean m_isOrderStatusMode = true;

    public ImpactOrderEditState() {
        super();
    }

    public ImpactOrderEditState(Parcel source) {
        super(source);

        // Must be read after the base fields and match the int written in writeToParcel; changing
        // either order would shift every value after it.
        m_isOrderStatusMode = BaseOrderEditState.fromStream(source);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeInt(BaseOrderEditState.toStream(m_isOrderStatusMode));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds a state through the Parcel constructor, so the flag is restored together with the
     * base fields.
     */
    public static final Parcelable.Creator<ImpactOrderEditState> CREATOR = new Parcelable.Creator<ImpactOrderEditState>() {
        public ImpactOrderEditState createFromParcel(Parcel source) {
            return new ImpactOrderEditState(source);
        }

        public ImpactOrderEditState[] newArray(int size) {
            return new ImpactOrderEditState[size];
        }
    };

    public void isOrderStatusMode(boolean status) {
        m_isOrderStatusMode = status;
    }

    public boolean isOrderStatusMode() {
        return m_isOrderStatusMode;
    }

}
