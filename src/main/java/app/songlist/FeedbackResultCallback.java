/*
 * Reports the outcome of a feedback request in a short toast: success only when the call had no
 * error and the JSON answer's message field reads "sukses"; an error, a missing result or any
 * other message shows the retry toast.
 */
package app.songlist;

import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.sellebex.seventeen.ActivityMain;

//tells the user whether the feedback was sent
public final class FeedbackResultCallback implements FutureCallback<JsonObject> {

    public final ActivityMain activity;

    public FeedbackResultCallback(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onCompleted(Exception e, JsonObject result) {
        if (e == null && result != null && result.has("message") && result.get("message").getAsString().equals("sukses")) {
            Toast.makeText(activity, "Thank you, your feedback has been sent", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Feedback could not be sent, please try again..", Toast.LENGTH_SHORT).show();
        }
    }
}
