/*
 * Wraps a DebitCard so it can be passed between Android components as a Parcelable, and keeps a
 * masked PRN computed once at construction. The parcel form is the PRN string followed by one byte
 * for the locked flag, and it is read back in that same order.
 */
package com.lannelor.ibkey.model.debitcard;

import AlvoVik.DebitCard;

import android.os.Parcel;
import android.os.Parcelable;

import com.connection.util.BaseUtils;

public class CardItem implements Parcelable {
    public final DebitCard m_debitCard;
    /**
     * Not written to the parcel; it is recomputed from the PRN when the item is read back.
     */
    public String m_maskedPrn;

    public String getPrn() {
        return m_debitCard.PRN;
    }

    public boolean getDisabled() {
        return m_debitCard.locked;
    }

    public void setDisabled(boolean disabled) {
        m_debitCard.locked = disabled;
    }

    public CardItem(final DebitCard debitCard) {
        m_debitCard = debitCard;
        m_maskedPrn = maskPrn(debitCard.PRN);
    }

    public CardItem(final String prn, final boolean disabled) {
        m_debitCard = new DebitCard(prn, disabled);
        m_maskedPrn = maskPrn(prn);
    }

    /**
     * Passes on other's DebitCard reference instead of building a new card, so setDisabled on
     * either item changes both.
     */
    public CardItem(final CardItem other) {
        this(other.m_debitCard);
    }

    public CardItem(Parcel in) {
        final String prn = in.readString();
        final boolean disabled = in.readByte() != 0;
        m_debitCard = new DebitCard(prn, disabled);
        m_maskedPrn = maskPrn(prn);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_debitCard.PRN);
        dest.writeByte((byte) (m_debitCard.locked ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Overwrites the leading characters with 'x': seven when the PRN is 12 characters long,
     * otherwise half its length rounded down. For example, "123456789012" becomes "xxxxxxx89012",
     * and a 9-character PRN gets its first 4 masked. A value that BaseUtils.isNotNull rejects is
     * returned unchanged.
     */
    public static String maskPrn(String prn)
    {
        if(BaseUtils.isNotNull(prn))
        {
            int len = prn.length();
            int n = (len == 12) ? 7 : len / 2;

            StringBuilder sb = new StringBuilder(prn);
            for(int i = 0; i < n; i++)
                sb.setCharAt(i, 'x');
            prn = sb.toString();
        }
        return prn;
    }

    public String getMaskedPrn() {
        return m_maskedPrn;
    }

    public static final Creator<CardItem> CREATOR = new Creator<CardItem>() {
        @Override
        public CardItem createFromParcel(Parcel in) {
            return new CardItem(in);
        }

        @Override
        public CardItem[] newArray(int size) {
            return new CardItem[size];
        }
    };
}
