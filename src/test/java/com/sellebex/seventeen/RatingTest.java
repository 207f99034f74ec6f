/*
 * Robolectric tests of the app's rating and sharing prompts on the main screen, run against the
 * song server started in setUp. A low star rating leads from the rating dialog to a feedback
 * dialog, and the server writes its text to feedback.txt. opensOnStart seeds the awesome_app_rate
 * preferences and reports whether building a new ActivityMain shows a fresh dialog. Sharing starts
 * a chooser around a send intent. find walks the view tree so tapText and the dialog steps can
 * reach views by type or text, and press drains the main looper after each positive button.
 */
package com.sellebex.seventeen;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import host.Device;
import songserver.SongServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatingTest {

    private SongServer server;

    @Before
    public void setUp() throws Exception {
        server = Device.startServer();
        Device.prepare(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Depth-first, parent before children; returns the first match or null, and a view that is not
     * a group skips the loop through its condition.
     */
    private static View find(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    private static void tapText(ActivityMain main, String text) {
        find(main.getWindow().getDecorView(), v -> v instanceof TextView && text.contentEquals(((TextView) v).getText())).performClick();
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, such as showing the next dialog,
        // before getLatestAlertDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lowRatingAsksForFeedbackThatReachesTheServer() throws Exception {
        ActivityMain main = StartTest.start();
        tapText(main, "Rate this app");
        AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) find(rate.getWindow().getDecorView(), v -> v instanceof RatingBar)).setRating(2);
        press(rate);
        // two stars: the feedback dialog
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        // A different latest dialog shows that the two-star answer opened the feedback dialog.
        assertNotSame(rate, feedback);
        ((EditText) find(feedback.getWindow().getDecorView(), v -> v instanceof EditText)).setText("More songs please");
        press(feedback);
        Device.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Thank you, your feedback has been sent", ShadowToast.getTextOfLatestToast());
        // The server keeps one line per feedback: the package name, a tab, the text and a newline.
        assertEquals("com.sellebex.seventeen\tMore songs please\n",
                Files.readString(new File(server.dataDir, "feedback.txt").toPath()));
    }

    // a fresh start after these launches and days, with an answer flag
    private static boolean opensOnStart(int launches, int days, String flag) {
        // The preferences are cleared, then seeded with the launch count and a timestamp the given
        // days back; commit writes them before the activity is built.
        SharedPreferences.Editor prefs = RuntimeEnvironment.getApplication().getSharedPreferences("awesome_app_rate", 0)
                .edit().clear().putInt("launch_times", launches)
                .putLong("timestamp", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        if (flag != null) prefs.putBoolean(flag, true);
        prefs.commit();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Robolectric.buildActivity(ActivityMain.class).setup();
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        // Only a new dialog that is showing counts, since getLatestAlertDialog still returns
        // dialogs from earlier starts.
        return after != before && after.isShowing();
    }

    @Test
    public void opensByItselfOnceLaunchesAndDaysAreReached() {
        // this start makes the fifth launch, on the seventh day
        assertTrue(opensOnStart(4, 7, null));
        // Three stored launches make this start only the fourth, and six days are one too few; an
        // agreed or do-not-show answer blocks the dialog even after 30 days.
        assertFalse(opensOnStart(3, 7, null));
        assertFalse(opensOnStart(4, 6, null));
        assertFalse(opensOnStart(4, 30, "dialog_agreed"));
        assertFalse(opensOnStart(4, 30, "dialog_do_not_show_again"));
        // after "later" it waits 15 days
        assertFalse(opensOnStart(4, 14, "dialog_show_later"));
        assertTrue(opensOnStart(4, 15, "dialog_show_later"));
    }

    @Test
    public void shareOpensChooserWithStoreLink() throws Exception {
        ActivityMain main = StartTest.start();
        tapText(main, "Share this app");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(
                "https://play.google.com/store/apps/details?id=com.sellebex.seventeen"));
    }
}
