/*
 * Client-side binder calls to a remote service. Each Proxy method writes a fixed interface token
 * and its argument into a pooled Parcel. It then sends a numbered transaction through the held
 * IBinder and decodes a boolean from the reply. Stub contributes only the flag constant that Proxy
 * passes to transact.
 */
package app.customtabs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface CustomTabsService extends IInterface
{
    boolean warmup(long flags) throws RemoteException;

    boolean newSession(CustomTabsCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements CustomTabsService {
        /**
         * Zero requests a two-way call, so transact blocks until the remote side has filled the
         * reply.
         */
        public static final int NO_FLAGS = 0;

        public static class Proxy implements CustomTabsService
        {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public boolean warmup(long flags) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                boolean result = false;
                try {
                    // The token must match the descriptor the receiving side enforces, or that
                    // side rejects the call.
                    _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    _data.writeLong(flags);
                    // Transaction code 2 is sent for warmup and 3 for newSession; the receiving
                    // side must use the same numbering.
                    if (!remote.transact(2, _data, _reply, Stub.NO_FLAGS)) {
                        // No fallback when the call is not handled remotely
                    }
                    // Rethrows any exception the remote side recorded in the reply, before the
                    // result int is read.
                    _reply.readException();
                    // The boolean travels as an int: any nonzero value means true, 0 means false.
                    if (_reply.readInt() != 0)
                        result = true;
                }

                finally {
                        // Both pooled parcels are recycled in finally, so they go back even when
                        // transact or readException throws.
                        _reply.recycle();
                        _data.recycle();
                    }
                return result;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean newSession(CustomTabsCallback callback) throws RemoteException{
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result = false;
                try {
                    _data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // The callback must be a CustomTabsCallback.Stub or this cast throws
                    // ClassCastException; its binder is what the remote side can call back on.
                    _data.writeStrongBinder((CustomTabsCallback.Stub) callback);
                    if (!remote.transact(3, _data, _reply, Stub.NO_FLAGS)) {
                        // No fallback when the call is not handled remotely
                    }
                    _reply.readException();
                    if (_reply.readInt() != 0)
                        _result = true;
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }

    }
}
