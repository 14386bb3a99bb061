/*
 * Holds the details of a scanned check together with an account as transaction data, and caches
 * the routing and account numbers. Parcelable support has to keep two halves in step.
 * writeToParcel writes seven check fields, then the transaction state, then an updating byte. The
 * Parcel constructor reads them back in the same order through readCheckScanDetailsFromParcel,
 * IbKeyTransactionState.CREATOR and readByte. init merges the routing and account numbers from a
 * CheckScanDetails through updateString, and is called from both constructors and from update.
 */
package com.lannelor.ibkey.model.depositcheck;

import AlvoVik.CheckScanDetails;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannelor.ibkey.model.directdebit.IbKeyDdAccount;
import com.lannelor.ibkey.model.directdebit.IbKeyTransactionData;
import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

public class IbKeyCheckDetails extends IbKeyTransactionData implements Parcelable {
    public String m_routingNumber;
    public String m_accountNumber;

    public static final Creator<IbKeyCheckDetails> CREATOR = new Creator<IbKeyCheckDetails>() {
        @Override
        public IbKeyCheckDetails createFromParcel(Parcel in) {
            return new IbKeyCheckDetails(in);
        }

        @Override
        public IbKeyCheckDetails[] newArray(int size) {
            return new IbKeyCheckDetails[size];
        }
    };

    /**
     * Java evaluates the arguments left to right, so the reads follow the write order in
     * writeCheckScanDetailsToParcel: id, amount, currency, date, routing, account, check number.
     * The second argument is always null because nothing is written for it.
     */
    public static CheckScanDetails readCheckScanDetailsFromParcel(Parcel in) {
        return new CheckScanDetails(
            in.readLong(),
            null,
            in.readFloat(),
            in.readString(),
            in.readLong(),
            in.readString(),
            in.readString(),
            in.readString()
        );
    }

    /**
     * Any field added here needs a matching read, at the same position, in
     * readCheckScanDetailsFromParcel.
     */
    public static void writeCheckScanDetailsToParcel(IbKeyCheckDetails details, Parcel parcel) {
        parcel.writeLong(details.getId());
        parcel.writeFloat(details.getAmount());
        parcel.writeString(details.getCurrency());
        parcel.writeLong(details.getDate());
        parcel.writeString(details.getRoutingNumber());
        parcel.writeString(details.getAccountNumber());
        parcel.writeString(details.getCheckNumber());
    }

    public IbKeyCheckDetails(CheckScanDetails details, IbKeyDdAccount account) {
        super(details, account);
        init(details);
    }

    public final void init(CheckScanDetails details) {
        // Both fields start null when the constructors call this, so the first call merges each
        // value against null.
        m_routingNumber = updateString(m_routingNumber, details.routingNumber);
        m_accountNumber = updateString(m_accountNumber, details.accountNumber);
    }

    public IbKeyCheckDetails(Parcel in) {
        super(
            readCheckScanDetailsFromParcel(in),
            IbKeyTransactionState.CREATOR.createFromParcel(in)
        );
        // The transaction was rebuilt from the parcel just above, so init fills the cached numbers
        // from it.
        init((CheckScanDetails)getTransaction());
        // The last byte is the updating flag, written as 1 for true and 0 for false.
        setUpdating(in.readByte() != 0);
    }

    public String getAccountNumber() {
        return m_accountNumber;
    }

    public String getRoutingNumber() {
        return m_routingNumber;
    }

    @Override
    public int getType() {
        return isUpdating() ? 10 : 9;
    }

    public String getCheckNumber() {
        return ((CheckScanDetails)getTransaction()).checkNumber;
    }

    @Override
    public String createContent() {
        // The result is the localized prefix followed by the check number, or the localized N/A
        // string when the check number is null.
        return L.getString(R.string.IBKEY_DIRECTDEBIT_CHECK_PREFIX)+(((CheckScanDetails)getTransaction()).checkNumber != null ? ((CheckScanDetails)getTransaction()).checkNumber : L.getString(R.string.N_A));
    }

    @Override
    public boolean hasAllData() {
        // Besides the base checks, both the routing number and the account number must be
        // non-null.
        return super.hasAllData() && m_routingNumber != null && m_accountNumber != null;
    }

    public void update(CheckScanDetails data) {
        super.update(data);
        init(data);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here, check fields then state then the updating byte, must mirror the Parcel
        // constructor.
        writeCheckScanDetailsToParcel(this, dest);
        getState().writeToParcel(dest, flags);
        dest.writeByte((byte)(isUpdating() ? 1 : 0));
    }
}
