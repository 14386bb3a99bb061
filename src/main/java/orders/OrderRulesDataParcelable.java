/*
 * Carries an order rules message string and its timestamp through an Android Parcel. writeToParcel
 * writes the string and then the long, and CREATOR reads them back in that same order, so any
 * added field must be written and read at the same position in both. Both fields are final, so an
 * instance never changes after construction.
 */
package orders;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderRulesDataParcelable implements Parcelable {
    public static final Creator<OrderRulesDataParcelable> CREATOR = new Creator<OrderRulesDataParcelable>() {
        @Override // android.os.Parcelable.Creator
        public OrderRulesDataParcelable createFromParcel(Parcel parcel) {
            return new OrderRulesDataParcelable(parcel.readString(), parcel.readLong());
        }

        @Override // android.os.Parcelable.Creator
        public OrderRulesDataParcelable[] newArray(int i) {
            return new OrderRulesDataParcelable[i];
        }
    };
    public final String m_message;
    public final long m_timeStamp;

    public OrderRulesDataParcelable(String message, long timeStamp) {
        this.m_message = message;
        this.m_timeStamp = timeStamp;
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        // Zero, because the contents hold no file descriptors.
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.m_message);
        dest.writeLong(this.m_timeStamp);
    }

    public String message() {
        return this.m_message;
    }

    public long timeStamp() {
        return this.m_timeStamp;
    }
}
