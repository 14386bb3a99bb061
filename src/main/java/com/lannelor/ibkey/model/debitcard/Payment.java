/*
 * Holds a payment to pre-authorize: a PaymentType plus currency, amount or range, and merchant as
 * strings. The strings are set through the paired getter/setter methods after construction. They
 * travel through a Parcel as the type's ordinal followed by a three-element string array.
 */
package com.lannelor.ibkey.model.debitcard;

import AlvoVik.PaymentType;

import android.os.Parcel;
import android.os.Parcelable;

public class Payment implements Parcelable {

    public PaymentType m_type;

    public String m_currency;      // Currency.

    public String m_amount;        // Amount or range.

    public String m_merchant;      // Merchant.

    /**
     * Constructor.
     */
    public Payment(PaymentType type) {
        m_type = type;
    }

    /**
     * Constructor. For Parcelable.
     */
    public Payment(Parcel in) {
        // The ordinal mapping holds only if writer and reader share the same PaymentType constant
        // order.
        m_type = PaymentType.values()[in.readInt()];               // Properly initializes the enum

        String[] properties = new String[3];
        // readStringArray needs an array whose length matches what writeToParcel wrote, which is
        // exactly three.
        in.readStringArray(properties);

        m_currency = properties[0];
        m_amount   = properties[1];
        m_merchant = properties[2];
    }

    public PaymentType type() { return m_type; }

    // Currency.
    public String currency()                { return m_currency; }
    public void   currency(String currency) { m_currency = currency; }

    // Amount or range.
    public String amountOrRange()              { return m_amount; }
    public void   amountOrRange(String range)  { m_amount = range; }

    // Merchant.
    public String merchant()                { return m_merchant; }
    public void   merchant(String merchant) { m_merchant = merchant; }

    //////////////////////////////////////////////
    // Parcelable boilerplate follows
    //////////////////////////////////////////////

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The enum is written by its ordinal.
        out.writeInt(m_type.ordinal());

        // Order here must match the indices read in the parcel constructor: currency, amount,
        // merchant.
        out.writeStringArray(new String[] {m_currency, m_amount, m_merchant});
    }

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel in) { return new Payment(in); }
        @Override
        public Payment[] newArray(int size) { return new Payment[size]; }
    };
}
