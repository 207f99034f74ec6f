// The calls the app offers to other code, over binders in this process.
package app;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.support.v4.os.ResultReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.customtabs.CustomTabsCallback;
import app.customtabs.CustomTabsService;
import app.mediasession.MediaSession;
import app.resultreceiver.ResultReceiverCallback;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BinderTest {

    /**
     * Interface tokens each binder checks first in its incoming data.
     */
    static final String TABS = "android.support.customtabs.ICustomTabsService";
    static final String SESSION = "android.support.v4.media.session.IMediaSession";
    static final String RECEIVER = "android.support.v4.os.IResultReceiver";

    // a custom tabs service: answers warmup (2) and newSession (3) with what it is told to
    static class Service extends Binder {
        final List<Object> seen = new ArrayList<>();
        int answer = 1;
        RuntimeException failure;

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            // enforceInterface throws SecurityException when the caller wrote another token.
            data.enforceInterface(TABS);
            // Code 2 carries the warmup flags as a long, code 3 the session callback binder; other
            // codes are left unhandled.
            if (code == 2) seen.add(data.readLong());
            else if (code == 3) seen.add(data.readStrongBinder());
            else return false;
            // flags is 0 for a two-way call, so the test can tell the proxy waits for the reply.
            seen.add(flags);
            if (failure != null) {
                // A written exception makes the proxy's readException throw it on the caller's
                // side.
                reply.writeException(failure);
            } else {
                reply.writeNoException();
                // The first test expects 1 to come back as true and 0 as false.
                reply.writeInt(answer);
            }
            return true;
        }
    }

    @Test
    public void customTabsProxyWarmupAndNewSession() throws Exception {
        Service service = new Service();
        CustomTabsService proxy = new CustomTabsService.Stub.Proxy(service);
        CustomTabsCallback.Stub callback = new CustomTabsCallback.Stub() {
        };
        assertTrue(proxy.warmup(42L));
        assertTrue(proxy.newSession(callback));
        service.answer = 0;
        assertFalse(proxy.warmup(7L));
        // Each call records its argument and then its flags: 42 and 0 for the first warmup, the
        // callback and 0 for newSession, 7 and 0 for the second warmup.
        assertEquals(List.of(42L, 0, callback, 0, 7L, 0), service.seen);
        assertSame(service, proxy.asBinder());
    }

    @Test
    public void warmupRethrowsTheRemoteException() throws Exception {
        Service service = new Service();
        // SecurityException is one of the types a Parcel can carry back, so it is rethrown as
        // itself with its message.
        service.failure = new SecurityException("not allowed");
        try {
            new CustomTabsService.Stub.Proxy(service).warmup(0L);
            fail("no exception");
        } catch (SecurityException e) {
            assertEquals("not allowed", e.getMessage());
        }
    }

    static class Session extends MediaSession.Stub {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    @Test
    public void mediaSessionAsInterface() {
        // null gives null, a local stub is returned as itself, and a binder with no local
        // MediaSession gets a proxy that wraps it.
        assertNull(MediaSession.Stub.asInterface(null));
        Session local = new Session();
        assertSame(local, MediaSession.Stub.asInterface(local));

        Binder remote = new Binder();
        MediaSession proxy = MediaSession.Stub.asInterface(remote);
        assertTrue(proxy instanceof MediaSession.Stub.Proxy);
        assertSame(remote, proxy.asBinder());

        // registered under the name, but not a MediaSession: still a proxy
        Binder other = new Binder();
        // The lambda is an IInterface but not a MediaSession, so the lookup still falls back to a
        // proxy.
        other.attachInterface(() -> other, SESSION);
        assertTrue(MediaSession.Stub.asInterface(other) instanceof MediaSession.Stub.Proxy);
    }

    @Test
    public void resultReachesTheResultReceiver() throws Exception {
        List<Object> got = new ArrayList<>();
        IBinder receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                got.add(resultCode);
                got.add(resultData == null ? null : resultData.getString("song"));
            }
        }.new MyResultReceiver();
        // The receiver answers its own token with itself, the way a local caller finds it.
        assertSame(receiver, receiver.queryLocalInterface(RECEIVER));

        Bundle bundle = new Bundle();
        bundle.putString("song", "Blue Morning");
        // One-way calls with no reply parcel; the second sends no bundle, so onReceiveResult gets
        // null and records null.
        assertTrue(receiver.transact(1, result(RECEIVER, 5, bundle), null, IBinder.FLAG_ONEWAY));
        assertTrue(receiver.transact(1, result(RECEIVER, 9, null), null, IBinder.FLAG_ONEWAY));
        assertEquals(List.of(5, "Blue Morning", 9), got.subList(0, 3));
        assertNull(got.get(3));

        // a caller with another interface token is refused (the exception goes back in the
        // reply), and nothing arrives
        Parcel reply = Parcel.obtain();
        receiver.transact(1, result("other.Interface", 1, null), reply, 0);
        try {
            reply.readException();
            fail("no exception");
        } catch (SecurityException e) {
            assertEquals(4, got.size());
        }
    }

    // a result as ResultReceiver's send writes it: the code, then the bundle flag and bundle
    static Parcel result(String token, int code, Bundle bundle) {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(token);
        data.writeInt(code);
        // 0 marks a missing bundle, 1 a bundle that follows.
        data.writeInt(bundle == null ? 0 : 1);
        if (bundle != null) bundle.writeToParcel(data, 0);
        return data;
    }
}
