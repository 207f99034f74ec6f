package app.customtabs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

//the callback a custom tabs session sends to the service
public interface CustomTabsCallback extends IInterface {

    abstract class Stub extends Binder implements CustomTabsCallback {

        public Stub() {
            attachInterface(this, "android.support.customtabs.ICustomTabsCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
