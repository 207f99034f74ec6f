/*
 * Receiving side of a result callback over binder. onTransact unpacks call code 1 and hands its
 * result code and optional Bundle to this object, which must be a ResultReceiver.MyResultReceiver,
 * or the cast throws ClassCastException. It answers the standard interface query with its
 * descriptor and passes every other code to Binder. Proxy only wraps a remote binder.
 */
package app.resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.support.v4.os.ResultReceiver;

public interface ResultReceiverCallback extends IInterface
{
    abstract class Stub extends Binder implements ResultReceiverCallback
    {
        public static final int NO_FLAGS = 0;

        public Stub()
        {
            // Attaching under the descriptor makes queryLocalInterface return this Stub to callers
            // in the same process.
            attachInterface(this, "android.support.v4.os.IResultReceiver");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            Bundle bundle = null;
            switch (code) {
                case 1:
                    data.enforceInterface("android.support.v4.os.IResultReceiver");
                    // The parcel holds the result code, then a presence int, then the Bundle only
                    // when that int is nonzero; a 0 leaves bundle null.
                    int resultCode = data.readInt();
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    }
                    // Hand the result to the owning ResultReceiver
                    ResultReceiver.MyResultReceiver receiver = (ResultReceiver.MyResultReceiver) this;
                    receiver.send(resultCode, bundle);
                    // Code 1 writes nothing to the reply; returning true tells Binder the call was
                    // handled.
                    return true;
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers the interface query with the same descriptor enforced for code 1.
                    reply.writeString("android.support.v4.os.IResultReceiver");
                    return true;
                default:
                    // Unknown codes get Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        public static class Proxy implements ResultReceiverCallback {
            public IBinder binder;

            public Proxy(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }
        }
    }
}
