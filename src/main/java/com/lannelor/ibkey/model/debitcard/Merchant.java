/*
 * Parcelable view of a debit-card merchant: raw name, display name and a readable expiration
 * period built from the merchant's timeout in seconds. Only a translated display name goes into
 * the parcel; otherwise the name is reused when the parcel is read back.
 */
package com.lannelor.ibkey.model.debitcard;

import AlvoVik.DebitCardMerchant;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import utils.S;
import utils.TimeUtilities;

public class Merchant implements Parcelable {
    public final String m_name;
    public final String m_displayName;
    public final String m_displayPeriod;

    public static String MERCHANT_STANDARD = "standard purchase";

    //=========== constructor ============//

    public Merchant(DebitCardMerchant merchant) {
        m_name = merchant.name;
        m_displayName = createDisplayName(m_name, merchant.translateName);
        // The timeout is widened to long before multiplying by 1000, so large second counts cannot
        // overflow int.
        m_displayPeriod = TimeUtilities.createPeriod(((long)merchant.timeout) * 1000L);
        if(m_displayPeriod == null)
            S.warning("Expiration period (timeout) is " + merchant.timeout + "ms for " + merchant.name + " merchant.");
    }

    public final String createDisplayName(String name, boolean translated) {
        // Only the standard-purchase merchant (case-insensitive match) is localized, and only when
        // flagged for translation; every other name is returned as the same object, which
        // isGeneral relies on.
        if (translated && MERCHANT_STANDARD.equalsIgnoreCase(name)) {
            return L.getString(R.string.IBKEY_DEBITCARD_MERCHANT_STANDARD);
        }
        return name;
    }

    //=========== Parcel constructor ============//

    public Merchant(Parcel in) {
        m_name = in.readString();
        String displayName = in.readString();
        m_displayPeriod = in.readString();
        // A null display name means it was not translated, so the name object itself is reused,
        // keeping isGeneral false after unparcelling.
        m_displayName = (displayName != null) ? displayName : m_name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(m_name);
        // Writes null for untranslated names; the parcel constructor restores them from m_name.
        dest.writeString(isGeneral() ? m_displayName : null);
        dest.writeString(m_displayPeriod);
    }

	// Parcelable.Creator implementation ===========
    public static final Parcelable.Creator<Merchant> CREATOR = new Parcelable.Creator<Merchant>() {
        @Override
        public Merchant createFromParcel(Parcel in) {
            return new Merchant(in);
        }

        @Override
        public Merchant[] newArray(int size) {
            return new Merchant[size];
        }
    };

    //=========== getters/setters ============//

    public String getDisplayName() {
        return m_displayName;
    }

    public String getDisplayPeriod() {
        return m_displayPeriod;
    }

    public String getName() {
        return m_name;
    }

    public boolean isGeneral() {
        // Reference comparison on purpose: it is true only when m_displayName is a distinct
        // object, i.e. a localized string replaced the name.
        return m_name != m_displayName;
    }

    @Override
    public String toString() {return m_displayName;}
}
