/*
 * Stamps outgoing parcels with the fixed interface token of the service named by DESCRIPTOR and
 * sends them over the wrapped binder. Callers get a parcel from zza(), write their arguments into
 * it, then hand it to zzb() for a one-way send.
 */
package com.google.android.play.core.review.internal;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class zza implements IInterface {
    private static final String DESCRIPTOR = "com.google.android.play.core.inappreview.protocol.IInAppReviewService";

    private final IBinder zza;
    private final String zzb;

    public final Parcel zza() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(this.zzb);
        return parcel;
    }

    public final void zzb(int code, Parcel parcel) throws RemoteException {
        try {
            // Always sent as one-way transaction 2, whatever code is passed
            this.zza.transact(2, parcel, (Parcel) null, 1);
        } finally {
            // The parcel is recycled even if transact throws, so callers must not use it after zzb
            // returns.
            parcel.recycle();
        }

    }

    public zza(IBinder binder, String descriptor) {
        this.zza = binder;
        // The passed descriptor is ignored; the fixed service descriptor is used
        this.zzb = DESCRIPTOR;
    }

    @Override
    public final IBinder asBinder() {
        return this.zza;
    }
}
