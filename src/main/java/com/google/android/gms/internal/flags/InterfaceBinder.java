/*
 * A Binder that registers itself as the local interface for a descriptor. It checks each
 * user-range call's interface token, then hands the call to the subclass's dispatchTransaction.
 */
package com.google.android.gms.internal.flags;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class InterfaceBinder extends Binder implements IInterface
{
    public InterfaceBinder(String descriptor)
    {
        // Makes queryLocalInterface(descriptor) return this object for callers in the same
        // process.
        this.attachInterface(this, descriptor);
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
    {
        // codes above the user range go to Binder first
        if (code > 16777215) {
            // Binder's own handling covers system codes; if it declines, the subclass still gets
            // the call.
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // Throws SecurityException if the parcel's interface token names a different
            // descriptor.
            data.enforceInterface(this.getInterfaceDescriptor());
        }
        return dispatchTransaction(code, data, reply, flags);
    }

    public abstract boolean dispatchTransaction(int code, Parcel data, Parcel reply, int flags);

    @Override
    public IBinder asBinder()
    {
        return this;
    }
}
