/*
 * Sends the text the user typed into the rating dialog's custom feedback box to the server. The
 * request body is a JSON object holding the app's package name and the feedback, and it goes to
 * the GetAppFeedBack path appended to the url string resource. The call returns at once. The JSON
 * reply is handled later by a FeedbackResultCallback bound to the same main activity.
 */
package app.songlist;

import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;
import com.koushikdutta.ion.future.ResponseFuture;
import com.sellebex.seventeen.ActivityMain;
import com.sellebex.seventeen.R;
import com.suddenh4x.ratingdialog.buttons.CustomFeedbackButtonClickListener;

import java.io.Serializable;

//sends the entered feedback to the server
public final class FeedbackSender implements CustomFeedbackButtonClickListener, Serializable {

    public final ActivityMain activity;

    public FeedbackSender(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(String result) {
        JsonObject body = new JsonObject();
        body.addProperty("appname", activity.getPackageName());
        body.addProperty("feedback", result);
        LoadBuilder<Builders.Any.B> builder = Ion.with(activity.getApplicationContext());
        String url = activity.getString(R.string.url) + "/GetAppFeedBack";
        Builders.Any.B request = builder.load(url);
        ResponseFuture<JsonObject> future = request.setJsonObjectBody(body).asJsonObject();
        FeedbackResultCallback callback = new FeedbackResultCallback(activity);
        future.setCallback(callback);
    }
}
