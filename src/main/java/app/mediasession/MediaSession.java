/*
 * Binder glue for a remote interface that declares no calls of its own. Stub registers itself
 * under a descriptor, and asInterface turns an IBinder into either that local Stub or a Proxy
 * around the binder.
 */
package app.mediasession;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface MediaSession extends IInterface {
    abstract class Stub extends Binder implements MediaSession {
        public Stub() {
            // Registering lets queryLocalInterface in asInterface find this object by the same
            // descriptor.
            attachInterface(this, "android.support.v4.media.session.IMediaSession");
        }

        /**
         * Returns null for a null binder and the Stub itself when it lives in this process;
         * otherwise it wraps the binder in a new Proxy.
         */
        public static MediaSession asInterface(IBinder binder) {
        if (binder != null) {
            IInterface ii = binder.queryLocalInterface("android.support.v4.media.session.IMediaSession");
            if (ii != null && ii instanceof MediaSession) {
                return (MediaSession)ii;
            }
            return new Proxy(binder);
        }
        return null;
    }

        public static class Proxy implements MediaSession {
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
