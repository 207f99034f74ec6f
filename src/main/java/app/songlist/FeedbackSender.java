package app.songlist;

import com.sellebex.seventeen.ActivityMain;
import com.sellebex.seventeen.R;

import java.io.Serializable;

//sends the entered feedback to the server
public final class FeedbackSender implements e.h.a.b.d_2, Serializable {

    public final ActivityMain activity;

    public FeedbackSender(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void k(String result) {
        e.d.e.t body = new e.d.e.t();
        body.b("appname", activity.getPackageName());
        body.b("feedback", result);
        e.e.b.t.b_2 builder = e.e.b.f_2.c(activity.getApplicationContext());
        // The base url resource must not end with a slash, or the path gets a double slash.
        String url = activity.getString(R.string.url) + "/GetAppFeedBack";
        e.e.b.q request = (e.e.b.q) builder;
        request.e(url);
        request.h(body);
        e.e.b.w.a<e.d.e.t> future = request.a();
        FeedbackResultCallback callback = new FeedbackResultCallback(activity);
        ((e.e.a.i0.r) future).m(callback);
    }
}
