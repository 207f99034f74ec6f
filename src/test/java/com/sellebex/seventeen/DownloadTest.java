/*
 * Drives the song list screen under Robolectric against a song server started in setUp and stopped
 * after each test, checking the whole download path. A tapped song is fetched then played, an
 * existing file or lyrics-only mode skips the fetch, a missing storage permission is asked for and
 * then resumed, and an offline tap offers Retry. Failed fetches leave no file, and the
 * download-all button fetches every song, refuses a second run and delivers its result even when
 * the list was stopped meanwhile. Helpers reach rows, dialogs, started activities and
 * notifications through Robolectric shadows.
 */
package com.sellebex.seventeen;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import app.songlist.DatabaseHelper;
import host.Device;
import songserver.SongServer;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private SongServer server;
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        server = Device.startServer();
        Device.prepare(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // from the launcher to the song list
    private ActivityController<ActivityMain> start() throws Exception {
        var list = Device.next(Device.launch().get(), ActivityMain.class);
        // main is kept so the helpers below can reach the list screen's fields and shadow.
        main = list.get();
        return list;
    }

    private static File file(String name) {
        // Where the app writes songs on external storage.
        return new File(Environment.getExternalStorageDirectory(), "Seventeen/" + name);
    }

    private File served(String name) {
        // The server's own copy of a song, compared byte for byte with the download.
        return new File(server.dataDir, "songs/" + name);
    }

    // taps the row showing this title
    private void tap(String title) {
        // An exact 4000 by 4000 measure and layout make the list create its row views, so
        // getChildAt finds them without a real window.
        int spec = View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY);
        main.recyclerView.measure(spec, spec);
        main.recyclerView.layout(0, 0, 4000, 4000);
        for (int i = 0; i < main.recyclerView.getChildCount(); i++) {
            View row = main.recyclerView.getChildAt(i);
            if (title.contentEquals(((TextView) row.findViewById(R.id.tv_song_title)).getText())) {
                row.performClick();
                return;
            }
        }
        fail("no row " + title);
    }

    private static void press(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted before the test looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent player() throws InterruptedException {
        // Waits until some activity was started, then takes it and checks it is the player.
        Device.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityMusicPlayer.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static boolean downloading() {
        // A progress dialog as the latest dialog means a single song is being fetched.
        return ShadowDialog.getLatestDialog() instanceof ProgressDialog;
    }

    private long downloaded() {
        return DatabaseUtils.longForQuery(main.dbHelper.getReadableDatabase(),
                "select count(*) from mastermusicsorting where isdownload = 'true'", null);
    }

    // the "Songs Download Result" notifications
    private List<Notification> results() {
        // Only the download-all result notifications, found by their title.
        return shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "Songs Download Result".equals(n.extras.getString(Notification.EXTRA_TITLE))).toList();
    }

    @Test
    public void openSongDownloadsItThenPlays() throws Exception {
        start();
        tap("Golden Field");
        // a progress dialog while the file comes
        assertTrue(downloading() && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Golden Field", player().getStringExtra("songtitle"));
        // Files.mismatch returns -1 when both files are identical.
        assertEquals(-1L, Files.mismatch(served("song06.wav").toPath(), file("song06.wav").toPath()));
    }

    @Test
    public void downloadedFileOrLyricsOnlyOpensPlayerWithoutDownload() throws Exception {
        start();
        // file("") is the song folder itself, created so the copy can land in it.
        file("").mkdirs();
        Files.copy(served("song07.wav").toPath(), file("song07.wav").toPath());
        tap("Winter Lamp");
        assertEquals("Winter Lamp", shadowOf(main).getNextStartedActivity().getStringExtra("songtitle"));
        assertFalse(downloading());
        // the server turns lyrics-only mode on: the next start opens songs as they are
        File settings = new File(server.dataDir, "settings.properties");
        // The next start reads this setting; with isvisible=false the player opens with isvisible
        // false and without a download, so song08.wav never appears.
        Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace("isvisible=true", "isvisible=false"));
        start();
        tap("Open Door");
        var intent = player();
        assertEquals("Open Door", intent.getStringExtra("songtitle"));
        assertFalse(intent.getBooleanExtra("isvisible", true));
        assertFalse(downloading());
        assertFalse(file("song08.wav").exists());
    }

    @Test
    public void missingPermissionIsAskedAndGrantingGoesOnWithDownload() throws Exception {
        start();
        var app = shadowOf(RuntimeEnvironment.getApplication());
        app.denyPermissions(WRITE_EXTERNAL_STORAGE);
        tap("Golden Field");
        var request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        shadowOf(main).getNextStartedActivity(); // the system's permission screen
        assertFalse(downloading());
        // the user allows it
        app.grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Reporting the grant by hand, then idling 500 ms of main-looper time, lets the screen go
        // on with the download.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("Golden Field", player().getStringExtra("songtitle"));
        assertTrue(file("song06.wav").exists());
    }

    @Test
    public void offlineShowsRetryDialogThatDownloadsOnceOnline() throws Exception {
        start();
        Device.setOnline(false);
        tap("Golden Field");
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No internet connection, please check your connection and try again",
                shadowOf(dialog).getMessage().toString());
        // Retry while still offline gives a toast, checked next.
        press(dialog);
        assertEquals("No internet connection, please try again...", ShadowToast.getTextOfLatestToast());
        // back online, Retry downloads and plays
        tap("Golden Field");
        // Going online before pressing Retry lets the second attempt download.
        Device.setOnline(true);
        press(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Golden Field", player().getStringExtra("songtitle"));
        assertTrue(file("song06.wav").exists());
    }

    @Test
    public void failedDownloadSaysSoAndLeavesNoFile() throws Exception {
        start();
        // a path out of the folder, into one beside it that the server serves
        File outside = new File(Environment.getExternalStorageDirectory(), "songs/song06.wav");
        outside.getParentFile().mkdirs();
        // The stored path "../songs/song06.wav" leaves the song folder; the fetch must fail with a
        // toast and write nothing beside it.
        main.dbHelper.getWritableDatabase().execSQL("update mastermusic set path = ? where title = ?",
                new Object[]{"../songs/song06.wav", "Golden Field"});
        // The sixth song of the full list in song order goes straight to the listener, without a
        // row tap.
        main.adapter.listener.onItemClick(DatabaseHelper.getSongs(main, 1).get(5));
        Device.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Download failed, please try again..", ShadowToast.getTextOfLatestToast());
        assertFalse(outside.exists());
        // the connection drops in the middle of the file
        server.stop();
        // A bare socket on the server's port takes over: it reads the request, announces a chunk
        // of hex 1000, that is 4096 bytes, sends only 100 and closes.
        try (ServerSocket socket = new ServerSocket(SongServer.PORT)) {
            new Thread(() -> {
                try (Socket s = socket.accept(); OutputStream out = s.getOutputStream()) {
                    s.getInputStream().read(new byte[4096]);
                    out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\n".getBytes());
                    out.write(new byte[100]);
                } catch (Exception ignored) {
                }
            }).start();
            // Cleared so the toast checked below comes from this attempt.
            ShadowToast.reset();
            tap("Winter Lamp");
            Device.idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals("Download failed, please try again..", ShadowToast.getTextOfLatestToast());
        assertFalse(file("song07.wav").exists());
        // A failed fetch starts no player.
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void downloadAllFetchesEveryMissingSongAndNotifies() throws Exception {
        start();
        View fab = main.findViewById(R.id.fab_download);
        fab.performClick();
        assertEquals("Downloading all songs in the background..", ShadowToast.getTextOfLatestToast());
        Device.idleUntil(() -> !results().isEmpty());
        // All eight titles appear in one notification, in the order mastermusic returns them, and
        // each file then matches the server's.
        assertEquals("Downloaded: Blue Morning, Quiet River, Summer Road, Night Train, Paper Sky, Golden Field, Winter Lamp, Open Door.", results().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        for (int i = 1; i <= 8; i++) {
            assertEquals(-1L, Files.mismatch(served("song0" + i + ".wav").toPath(), file("song0" + i + ".wav").toPath()));
        }
        // Every fetched song is marked isdownload = 'true'.
        assertEquals(8, downloaded());
    }

    @Test
    public void secondTapWhileDownloadingStartsNothing() throws Exception {
        start();
        View fab = main.findViewById(R.id.fab_download);
        fab.performClick();
        // The second tap meets the isdownloading flag and only shows the waiting toast.
        fab.performClick();
        assertEquals("Songs are being downloaded, please wait..", ShadowToast.getTextOfLatestToast());
        Device.idleUntil(() -> !results().isEmpty());
        // the result frees the button again
        fab.performClick();
        assertEquals("Downloading all songs in the background..", ShadowToast.getTextOfLatestToast());
        // Waiting for isReceiverActive to drop lets the second run end before tearDown stops the
        // server.
        Device.idleUntil(() -> !main.isReceiverActive);
    }

    @Test
    public void resultComesAlsoWhenTheListWasLeftMeanwhile() throws Exception {
        var list = start();
        main.findViewById(R.id.fab_download).performClick();
        // the user opens a song meanwhile and comes back when all is fetched
        list.pause().stop();
        // the stopped list's receiver is unregistered
        assertFalse(LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("fVBZr6JfZm").putExtra("broadcastMessage", "")));
        // The count reaches 8 once onPostExecute has marked every song.
        Device.idleUntil(() -> downloaded() == 8);
        list.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // After the restart exactly one result notification is there.
        assertEquals(1, results().size());
    }
}
