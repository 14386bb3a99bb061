/*
 * Wraps a DirectDebitsAccount as a list row that can be sent through a Parcel, building request
 * and check child objects that point back to this account. The direct constructor creates the
 * children from the account's arrays. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, rebuilds the account with null child arrays, and then re-links every
 * parceled child to the new instance with setAccount. Eligibility and limit getters read the
 * wrapped account, and direct-debit eligibility is derived from whether requests exist.
 */
package com.lannelor.ibkey.model.directdebit;

import AlvoVik.DirectDebitsAccount;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannelor.ibkey.model.depositcheck.IbKeyCheckDetails;
import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;
import com.lannelor.shared.ui.ExpandableAdapter;

import utils.S;

public class IbKeyDdAccount extends ExpandableAdapter.SimpleData implements IbKeyDdData, Parcelable
{
    public final DirectDebitsAccount m_account;
    public final IbKeyDdRequest[] m_requests;
    public final IbKeyCheckDetails[] m_checks;
    /**
     * Lazily filled by initIdText; null means the text has not been built yet.
     */
    public String m_idText;

    public String getId()
    {
        return m_account.ib_acct_id;
    }

    public String getIdText()
    {
        return m_idText == null ? initIdText() : m_idText;
    }

    /**
     * An account counts as eligible whenever a directDebits array was supplied, even an empty one.
     */
    public boolean isDirectDebitsEligible()
    {
        return m_requests != null;
    }

    public boolean isDirectDebitsEnrolled()
    {
        return m_account.directDebitsEnrolled;
    }

    public boolean isDepositCheckEligible()
    {
        // Logs when the flag disagrees with the request array, but still returns the account's own
        // flag.
        if ( (m_requests == null) == m_account.depositCheckEligible )
            S.err( "account.depositCheckEligible is " + m_account.depositCheckEligible + ", but m_requests = " + m_requests );

        return m_account.depositCheckEligible;
    }

    public String getDepositCheckLimit()
    {
        return m_account.depositCheckLimit;
    }

    public IbKeyCheckDetails[] getChecks()
    {
        return m_checks;
    }

    public IbKeyDdRequest[] getRequests()
    {
        return m_requests;
    }

    public IbKeyDdAccount( final DirectDebitsAccount account )
    {
        m_account = account;

        if ( account.directDebits != null )
        {
            m_requests = new IbKeyDdRequest[ account.directDebits.length ];

            for ( int i = 0; i < m_requests.length; i++ )
                m_requests[ i ] = new IbKeyDdRequest( account.directDebits[i], this );
        }
        else
            m_requests = null;

        if ( account.checks != null )
        {
            m_checks = new IbKeyCheckDetails[ account.checks.length ];

            for ( int i = 0; i < m_checks.length; i++ )
                m_checks[i] = new IbKeyCheckDetails( account.checks[i], this);
        }
        else
            m_checks = null;
    }

    /**
     * The read order must match writeToParcel field by field; any mismatch shifts every later
     * value. The child arrays come from the typed arrays, not from the rebuilt account.
     */
    public IbKeyDdAccount( final Parcel in )
    {
        final String acct_id = in.readString();
        final String ib_acct_id = in.readString();
        final String routing_num = in.readString();
        final boolean directDebitsEnrolled = in.readByte() != 0;
        final boolean depositCheckEligible = in.readByte() != 0;
        final boolean depositCheckDisclaimerReviewed = in.readByte() != 0;
        final String depositCheckLimit = in.readString();
        final int daysBack = in.readInt();
        // createTypedArray returns null when writeTypedArray was given null, which keeps the null
        // meaning "not eligible".
        m_requests = in.createTypedArray( IbKeyDdRequest.CREATOR );
        m_checks = in.createTypedArray( IbKeyCheckDetails.CREATOR );

        m_account = new DirectDebitsAccount( acct_id,
            ib_acct_id,
            routing_num,
            directDebitsEnrolled,
            depositCheckEligible,
            depositCheckDisclaimerReviewed,
            depositCheckLimit,
            daysBack,
            null,
            null );

        if ( m_requests != null )
        {
            for ( int i = m_requests.length - 1; i >= 0; i-- )
                m_requests[ i ].setAccount( this );
        }

        if ( m_checks != null )
        {
            for ( int i = m_checks.length - 1; i >= 0; i-- )
                m_checks[ i ].setAccount( this );
        }
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        dest.writeString( m_account.acct_id );
        dest.writeString( m_account.ib_acct_id );
        dest.writeString( m_account.routing_num );
        dest.writeByte( ( byte ) ( m_account.directDebitsEnrolled ? 1 : 0 ) );
        dest.writeByte( ( byte ) ( m_account.depositCheckEligible ? 1 : 0 ) );
        dest.writeByte( ( byte ) ( m_account.depositCheckDisclaimerReviewed ? 1 : 0 ) );
        dest.writeString( m_account.depositCheckLimit );
        dest.writeInt( m_account.days_back );
        dest.writeTypedArray(m_requests, flags );
        dest.writeTypedArray(m_checks, flags );
    }

    public static final Creator< IbKeyDdAccount > CREATOR = new Creator< IbKeyDdAccount >()
    {
        @Override
        public IbKeyDdAccount createFromParcel( final Parcel in )
        {
            return new IbKeyDdAccount( in );
        }

        @Override
        public IbKeyDdAccount[] newArray( final int size )
        {
            return new IbKeyDdAccount[ size ];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Builds and caches the localized account label followed by a space and the IB account id.
     */
    public final String initIdText()
    {
        return m_idText = L.getString( R.string.ACCOUNT_CAPS ) + " " + m_account.ib_acct_id;
    }

    /**
     * Type 0 marks account rows; the enroll item uses 5 and the empty item uses 7.
     */
    public int getType() { return 0; }
}
