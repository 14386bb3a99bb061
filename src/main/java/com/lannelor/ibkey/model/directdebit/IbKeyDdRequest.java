/*
 * Wraps a DirectDebitsRequest as a list item and adds four flags (update allowed, update required,
 * authorizable, deniable) plus nested aggregated requests of the same type. Construction and
 * update() call the base init first, then init(DirectDebitsRequest), which merges the flags and
 * rebuilds the nested requests with this item's account. The Parcel constructor and writeToParcel
 * share one fixed field order: request fields, then state, then five flag bytes, then the
 * aggregated array. createInfo and getType use the transaction state and the flags to pick the
 * displayed text and the item type.
 */
package com.lannelor.ibkey.model.directdebit;

import AlvoVik.DirectDebitsRequest;

import android.os.Parcel;
import android.os.Parcelable;

import com.lannelor.shared.R;
import com.lannelor.shared.i18n.L;

import java.text.DateFormat;
import java.util.Date;

public class IbKeyDdRequest extends IbKeyTransactionData implements Parcelable {
    /**
     * Used by the Android Parcel machinery, and also by createTypedArray when the nested
     * aggregated requests are read back.
     */
    public static final Creator<IbKeyDdRequest> CREATOR = new Creator<IbKeyDdRequest>() {
        @Override
        public IbKeyDdRequest createFromParcel(final Parcel in) {
            return new IbKeyDdRequest(in);
        }

        @Override
        public IbKeyDdRequest[] newArray(final int size) {
            return new IbKeyDdRequest[size];
        }
    };

    public boolean m_isUpdateAllowed;
    public boolean m_isUpdateRequired;
    public boolean m_isAuthorizable;
    public boolean m_isDeniable;
    public IbKeyDdRequest[] m_aggregatedRequests;

    // ===========================================================================================
    //                                              Override
    //                                     IbKeyTransactionData
    // ===========================================================================================

    @Override
    public String createInfo(final DateFormat dateFormat) {
        // PENDING shows the update-required title with the deadline. PROCESSED shows the
        // update-possible title only when updates are allowed. Every other case falls back to the
        // base state text.
        switch (getTransactionStateType()) {
            case PENDING:
                return createDateInfo(R.string.IBKEY_DIRECTDEBIT_UPDATE_REQUIED_TITLE, dateFormat);
            case PROCESSED:
                if (m_isUpdateAllowed) {
                    return createDateInfo(R.string.IBKEY_DIRECTDEBIT_UPDATE_POSSIBLE_TITLE, dateFormat);
                }
                else {
                    return super.createInfo(dateFormat);
                }
            default:
                return super.createInfo(dateFormat);
        }
    }




    @Override
    public String createContent() {
        // The cast holds because both constructors hand the base class a DirectDebitsRequest.
        return ((DirectDebitsRequest) getTransaction()).fromBank;
    }


    @Override
    public int getType() {
        // Returns 1 when updates are not allowed; otherwise 4 while updating and 3 when not. For
        // example, allowed and not updating gives 3.
        return m_isUpdateAllowed ?
                isUpdating() ? 4 : 3 :
                1;
    }

    // ===========================================================================================
    //                                              Create
    // ===========================================================================================


    public static void writeDirectDebitsRequestToParcel(final IbKeyDdRequest request, final Parcel dest) {
        // Writes six values whose order must match readDirectDebitsRequestFromParcel exactly.
        // Changing one side without the other misreads every later field, including the state and
        // flags.
        dest.writeLong(request.getId());
        dest.writeFloat(request.getAmount());
        dest.writeString(request.getCurrency());
        dest.writeLong(request.getDate());
        dest.writeString(((DirectDebitsRequest) request.getTransaction()).fromBank);
        dest.writeLong(((DirectDebitsRequest) request.getTransaction()).updateDeadline);
    }


    public static DirectDebitsRequest readDirectDebitsRequestFromParcel(final Parcel in) {
        // Read in the order written by writeDirectDebitsRequestToParcel
        final long id = in.readLong();
        final float amount = in.readFloat();
        final String currency = in.readString();
        final long date = in.readLong();
        final String fromBank = in.readString();
        final long updateDeadline = in.readLong();
        // Fields that are not parceled are rebuilt as null. Boxing the amount makes it non-null,
        // so the base init always takes it, even when it is NaN.
        return new DirectDebitsRequest(id, null, Float.valueOf(amount), currency, fromBank,
                date, updateDeadline, null, null, null, null, null);
    }

    public long getDeadline() {
        return ((DirectDebitsRequest)getTransaction()).updateDeadline;
    }

    public IbKeyDdRequest(final DirectDebitsRequest data, final IbKeyDdAccount account) {
        super(data, account);
        init(data);
    }

    public IbKeyDdRequest(final Parcel in) {
        // The parceled state is passed in directly, so the base init uses it instead of the
        // request's own state. This path never calls init(DirectDebitsRequest) and never sets an
        // account; the flags come from the bytes below.
        super(readDirectDebitsRequestFromParcel(in),
                IbKeyTransactionState.CREATOR.createFromParcel(in));
        // Each boolean travels as one byte, and any nonzero value reads as true.
        setUpdating(in.readByte() != 0);
        m_isUpdateAllowed = in.readByte() != 0;
        m_isUpdateRequired = in.readByte() != 0;
        m_isAuthorizable = in.readByte() != 0;
        m_isDeniable = in.readByte() != 0;
        m_aggregatedRequests = in.createTypedArray(IbKeyDdRequest.CREATOR);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        writeDirectDebitsRequestToParcel(this, dest);
        // The state must sit between the request fields and the flag bytes, mirroring the Parcel
        // constructor.
        getState().writeToParcel(dest, flags);
        dest.writeByte((byte) (isUpdating() ? 1 : 0));
        dest.writeByte((byte) (m_isUpdateAllowed ? 1 : 0));
        dest.writeByte((byte) (m_isUpdateRequired ? 1 : 0));
        dest.writeByte((byte) (m_isAuthorizable ? 1 : 0));
        dest.writeByte((byte) (m_isDeniable ? 1 : 0));
        dest.writeTypedArray(m_aggregatedRequests, flags);
    }

    public final boolean updateBoolean(final boolean oldVal, final Boolean newVal) {
        // A null from the server keeps the current value. A missing flag therefore does not reset
        // one that was already known.
        return newVal != null ? newVal : oldVal;
    }

    public final void init(final DirectDebitsRequest data) {
        m_isUpdateAllowed = updateBoolean(m_isUpdateAllowed, data.updateAllowed);
        m_isUpdateRequired = updateBoolean(m_isUpdateRequired, data.updateRequired);
        m_isAuthorizable = updateBoolean(m_isAuthorizable, data.allowAuthAction);
        m_isDeniable = updateBoolean(m_isDeniable, data.allowDenyAction);

        // The array is rebuilt on every init, with length 0 when the list is null. Earlier nested
        // objects are replaced rather than updated, and each new one gets this request's account.
        m_aggregatedRequests = new IbKeyDdRequest[data.aggregatedList == null ? 0 : data.aggregatedList.size()];
        for (int i = 0; i < m_aggregatedRequests.length; ++i) {
            m_aggregatedRequests[i] = new IbKeyDdRequest((DirectDebitsRequest)data.aggregatedList.get(i), getAccount());
        }
    }

    public final String createDateInfo(final int formatStringId, final DateFormat formatter) {
        // The deadline is treated as epoch milliseconds, formatted, and inserted into the
        // localized title.
        return L.getString(formatStringId, formatter.format(new Date(((DirectDebitsRequest)getTransaction()).updateDeadline)));
    }

    @Override
    public void setAccount(final IbKeyDdAccount account) {
        super.setAccount(account);
        // Passes the account down recursively so nested requests stay on the same account as their
        // parent.
        for (int i = m_aggregatedRequests.length - 1; i>= 0; --i) {
            m_aggregatedRequests[i].setAccount(account);
        }
    }

    public void update(final DirectDebitsRequest data) {
        // The base update clears the caches and re-inits the shared fields first; the flags and
        // nested requests are then refreshed from the same data.
        super.update(data);
        init(data);
    }


    @Override
    public int describeContents() {
        return 0;
    }



    // ===========================================================================================
    //                                              Get-Set
    // ===========================================================================================


    public IbKeyDdRequest[] getAggregatedRequests() {
        return m_aggregatedRequests;
    }


    public boolean isAuthorizable() {
        return m_isAuthorizable;
    }

    public boolean isDeniable() {
        return m_isDeniable;
    }
}
