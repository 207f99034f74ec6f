// Stand-in for the rating-dialog library's builder and dialog: no registry serves the library here.
package e.h.a.a;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;

import androidx.appcompat.app.AppCompatActivity;

import e.h.a.b.d_2;
import e.h.a.b.e_2;
import e.h.a.d.b_2;

public class a_2 {

    public AppCompatActivity c;
    public Options b = new Options();

    // last shown dialog, its rating bar and the feedback dialog's field
    public Dialog dialog;
    public RatingBar ratingBar;
    public EditText feedbackField;

    private b_2 threshold = b_2.FOUR;
    private boolean customFeedback;

    public a_2(AppCompatActivity activity) {
        c = activity;
    }

    public static class Options {
        public Drawable a;          // icon
        public boolean e_4 = true;  // whether launches are counted
        public boolean m;           // cancelable
        public e_2 c;               // never button, or null
        public int f;               // later clicks before the never button shows
        public Feedback l = new Feedback();
    }

    public static class Feedback {
        public d_2 a;               // feedback listener
    }

    // sets the rating threshold
    public void a(b_2 threshold) {
        this.threshold = threshold;
    }

    // turns the in-app feedback field on or off
    public void b(boolean useCustomFeedback) {
        customFeedback = useCustomFeedback;
    }

    // shows the rating dialog
    public void c() {
        ratingBar = new RatingBar(c);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        FrameLayout box = new FrameLayout(c);
        box.addView(ratingBar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        AlertDialog.Builder builder = new AlertDialog.Builder(c)
                .setIcon(b.a)
                .setTitle("Rate this app")
                .setMessage("How many stars would you give it?")
                .setView(box)
                .setCancelable(b.m)
                .setPositiveButton("Rate", (dlg, which) -> onRate())
                .setNeutralButton("Later", (dlg, which) -> onLater());
        if (b.c != null && prefs().getInt("later_button_clicks", 0) >= b.f) {
            builder.setNegativeButton(b.c.textId, (dlg, which) -> onNever(dlg));
        }
        dialog = builder.create();
        dialog.show();
    }

    private SharedPreferences prefs() {
        return e.h.a.d.a.b(c);
    }

    private void onRate() {
        prefs().edit().putBoolean("dialog_agreed", true).apply();
        if (ratingBar.getRating() >= threshold.stars) {
            Uri page = Uri.parse("https://play.google.com/store/apps/details?id=" + c.getPackageName());
            try {
                c.startActivity(new Intent(Intent.ACTION_VIEW, page));
            } catch (ActivityNotFoundException ignored) {
                // no app can open the store page
            }
        } else if (customFeedback) {
            feedbackField = new EditText(c);
            dialog = new AlertDialog.Builder(c)
                    .setTitle("What could be better?")
                    .setView(feedbackField)
                    .setCancelable(b.m)
                    .setPositiveButton("Send", (dlg, which) -> {
                        if (b.l.a != null) {
                            b.l.a.k(feedbackField.getText().toString());
                        }
                    })
                    .create();
            dialog.show();
        }
    }

    private void onLater() {
        SharedPreferences prefs = prefs();
        prefs.edit()
                .putBoolean("dialog_show_later", true)
                .putLong("timestamp", System.currentTimeMillis())
                .putInt("launch_times", 0)
                .putInt("later_button_clicks", prefs.getInt("later_button_clicks", 0) + 1)
                .apply();
    }

    private void onNever(DialogInterface dlg) {
        prefs().edit().putBoolean("dialog_do_not_show_again", true).apply();
        if (b.c.listener != null) {
            b.c.listener.a(dlg);
        }
    }
}
