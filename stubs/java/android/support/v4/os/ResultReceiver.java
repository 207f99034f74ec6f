// Stand-in for the support library's ResultReceiver: the served one's binder is not the app's
// ResultReceiverCallback.Stub, which casts itself to MyResultReceiver.
package android.support.v4.os;

import android.os.Bundle;
import android.os.Handler;

import app.resultreceiver.ResultReceiverCallback;

public class ResultReceiver {

    public final Handler handler;

    public ResultReceiver(Handler handler) {
        this.handler = handler;
    }

    // the result, on the handler's thread when there is one
    protected void onReceiveResult(int resultCode, Bundle resultData) {
    }

    // the binder that carries a result to this receiver
    public class MyResultReceiver extends ResultReceiverCallback.Stub {

        public void send(final int resultCode, final Bundle resultData) {
            if (handler == null) {
                onReceiveResult(resultCode, resultData);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onReceiveResult(resultCode, resultData);
                    }
                });
            }
        }
    }
}
