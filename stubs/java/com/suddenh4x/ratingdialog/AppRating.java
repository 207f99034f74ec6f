// Stand-in for the rating-dialog library's builder and dialog: no registry serves the library here.
package com.suddenh4x.ratingdialog;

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

import com.suddenh4x.ratingdialog.buttons.CustomFeedbackButtonClickListener;
import com.suddenh4x.ratingdialog.buttons.RateButton;
import com.suddenh4x.ratingdialog.preferences.PreferenceUtil;
import com.suddenh4x.ratingdialog.preferences.RatingThreshold;

public class AppRating {

    public static class DialogOptions {
        public Drawable iconDrawable;
        public boolean countAppLaunch = true;
        public boolean cancelable;
        public RateButton rateNeverButton;              // or null
        public int showRateNeverButtonAfterNTimes;      // later clicks before the never button shows
        public CustomFeedbackButton customFeedbackButton = new CustomFeedbackButton();
    }

    public static class CustomFeedbackButton {
        public CustomFeedbackButtonClickListener customFeedbackButtonClickListener;
    }

    public static class Builder {

        public AppCompatActivity activity;
        public DialogOptions dialogOptions = new DialogOptions();

        // last shown dialog, its rating bar and the feedback dialog's field
        public Dialog dialog;
        public RatingBar ratingBar;
        public EditText feedbackField;

        private RatingThreshold threshold = RatingThreshold.FOUR;
        private boolean customFeedback;

        public Builder(AppCompatActivity activity) {
            this.activity = activity;
        }

        public void setRatingThreshold(RatingThreshold threshold) {
            this.threshold = threshold;
        }

        // turns the in-app feedback field on or off
        public void setUseCustomFeedback(boolean useCustomFeedback) {
            customFeedback = useCustomFeedback;
        }

        public void showNow() {
            ratingBar = new RatingBar(activity);
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1f);
            FrameLayout box = new FrameLayout(activity);
            box.addView(ratingBar, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // A plain AlertDialog with fixed English texts; the library shows its dialogs as
            // fragments, with texts from its own resources.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setIcon(dialogOptions.iconDrawable)
                    .setTitle("Rate this app")
                    .setMessage("How many stars would you give it?")
                    .setView(box)
                    .setCancelable(dialogOptions.cancelable)
                    .setPositiveButton("Rate", (dlg, which) -> onRate())
                    .setNeutralButton("Later", (dlg, which) -> onLater());
            if (dialogOptions.rateNeverButton != null && prefs().getInt("later_button_clicks", 0) >= dialogOptions.showRateNeverButtonAfterNTimes) {
                builder.setNegativeButton(dialogOptions.rateNeverButton.textId, (dlg, which) -> onNever(dlg));
            }
            dialog = builder.create();
            dialog.show();
        }

        private SharedPreferences prefs() {
            return PreferenceUtil.getPreferences(activity);
        }

        private void onRate() {
            prefs().edit().putBoolean("dialog_agreed", true).apply();
            // A rating at or above the threshold opens the store page at once; the library first
            // shows a store dialog, and only its button opens the page.
            if (ratingBar.getRating() >= threshold.stars) {
                Uri page = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName());
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, page));
                } catch (ActivityNotFoundException ignored) {
                    // no app can open the store page
                }
            } else if (customFeedback) {
                feedbackField = new EditText(activity);
                dialog = new AlertDialog.Builder(activity)
                        .setTitle("What could be better?")
                        .setView(feedbackField)
                        .setCancelable(dialogOptions.cancelable)
                        .setPositiveButton("Send", (dlg, which) -> {
                            if (dialogOptions.customFeedbackButton.customFeedbackButtonClickListener != null) {
                                dialogOptions.customFeedbackButton.customFeedbackButtonClickListener.onClick(feedbackField.getText().toString());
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
            if (dialogOptions.rateNeverButton.rateDialogClickListener != null) {
                dialogOptions.rateNeverButton.rateDialogClickListener.onClick(dlg);
            }
        }
    }
}
