/*
 * Drives the app's start from the launcher's activity through the welcome screen to the song list,
 * with Robolectric and a song server that each test gets fresh. setUp starts the server on a temp
 * copy of the data folder and calls Device.prepare(true), which resets the database helper and
 * broadcast manager, grants storage and turns the network on; tearDown stops the server. A test
 * changes what the server answers by rewriting settings.properties or catalogue.tsv in
 * server.dataDir before it starts the app. It then checks the songs through the static
 * ActivityMain.songList and with counts run straight on the app's database.
 */
package com.sellebex.seventeen;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import app.songlist.DatabaseHelper;
import app.songlist.SongItem;
import host.Device;
import songserver.SongServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Started in setUp for each test; noAnswerStartsOffline stops it before launching, and
     * tearDown stops it again.
     */
    SongServer server;

    @Before
    public void setUp() throws Exception {
        server = Device.startServer();
        Device.prepare(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // the app's start as the launcher starts it, up to the song list
    static ActivityMain start() throws Exception {
        // setup() has already run create, start and resume, so the welcome screen has sent its
        // request before Device.next idles the main looper, in rounds of 100 ms, until the welcome
        // screen starts ActivityMain.
        Activity welcome = Device.launch().get();
        return Device.next(welcome, ActivityMain.class).get();
    }

    /**
     * Reads the static list that ActivityMain fills, in its order, so it shows what the last
     * started screen loaded.
     */
    static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (SongItem song : ActivityMain.songList) titles.add(song.title);
        return titles;
    }

    /**
     * Uses the first column of the first row, as select count(*) gives, so the query must return
     * at least one row.
     */
    static int count(String query) {
        SQLiteDatabase database = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        android.database.Cursor cursor = database.rawQuery(query, null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }

    /**
     * (?m) lets ^ and $ match at each line, so only the key's line is replaced: setting("status",
     * "Server under maintenance") turns "status=..." into "status=Server under maintenance". A key
     * with no line changes nothing, and the key is read as a regex, the value as a replacement.
     */
    void setting(String key, String value) throws Exception {
        File file = new File(server.dataDir, "settings.properties");
        String text = new String(Files.readAllBytes(file.toPath())).replaceAll("(?m)^" + key + "=.*$", key + "=" + value);
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void onlineStartSeedsBundledSongsAndTakesTheServersOnes() throws Exception {
        ActivityMain main = start();
        // the first run sends b=0, so the whole catalogue replaces the seeded songs
        assertEquals(List.of("Blue Morning", "Quiet River", "Summer Road", "Night Train", "Paper Sky",
                "Golden Field", "Winter Lamp", "Open Door"), titles());
        // The server's 8 songs have replaced the seeded ones in both tables, with none left over.
        assertEquals(8, count("select count(*) from mastermusic"));
        assertEquals(8, count("select count(*) from mastermusicsorting"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("isvisible", false));
        // The server's isinmobibanner1 flag is kept as the string "false", not as a boolean.
        assertEquals("false", PreferenceManager.getDefaultSharedPreferences(main).getString("isinmobibanner1", ""));
    }

    @Test
    public void lastServerSongWithoutLyricsIsStillTaken() throws Exception {
        File catalogue = new File(server.dataDir, "catalogue.tsv");
        List<String> lines = new ArrayList<>(Files.readAllLines(catalogue.toPath()));
        // The limit -1 keeps trailing empty fields, so the rejoined line has as many columns as
        // before.
        String[] last = lines.get(lines.size() - 1).split("\t", -1);
        last[6] = "";
        last[9] = "";
        lines.set(lines.size() - 1, String.join("\t", last));
        Files.write(catalogue.toPath(), lines);
        start();
        assertEquals(8, titles().size());
        // The blanked song is still the last of the list, at index 7, with an empty English lyric
        // rather than none.
        assertEquals("", ActivityMain.songList.get(7).lyricEnglish);
    }

    @Test
    public void welcomeCoveredWhileItAsksTheServerStillGoesOn() throws Exception {
        // covered before the answer comes: nothing is run on the main thread in between
        ActivityController<ActivityWelcome> welcome = Robolectric.buildActivity(ActivityWelcome.class).create().start().resume();
        // The screen is covered and shown again before the looper is idled, so the server's answer
        // comes after the pause.
        welcome.pause().resume();
        Device.next(welcome.get(), ActivityMain.class);
        assertEquals(8, titles().size());
    }

    @Test
    public void anotherStatusIsToldAndTheScreenCloses() throws Exception {
        setting("status", "Server under maintenance");
        Activity welcome = Device.launch().get();
        // idleUntil returns quietly when its 300 rounds run out, so the next line checks that the
        // screen really closed.
        Device.idleUntil(welcome::isFinishing);
        assertTrue(welcome.isFinishing());
        assertEquals("Server under maintenance", ShadowToast.getTextOfLatestToast());
        // Nothing was started after the toast, so the song list is never reached.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void noAnswerStartsOffline() throws Exception {
        // The network stays on; only the request fails, and the app falls back to the bundled
        // songs.
        server.stop();
        ActivityMain main = start();
        assertEquals("Offline mode..", ShadowToast.getTextOfLatestToast());
        // The 5 bundled songs were seeded.
        assertEquals(5, titles().size());
    }

    @Test
    public void offlineStartSeedsOnlyOnce() throws Exception {
        Device.setOnline(false);
        start();
        assertEquals(5, titles().size());
        // a second start keeps what the first left, it does not seed again
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase()
                .execSQL("delete from mastermusic where title = ?", new Object[]{"Paper Sky"});
        // The row deleted before this start stays deleted, which shows the start found songs and
        // did not seed again.
        start();
        assertEquals(List.of("Blue Morning", "Quiet River", "Summer Road", "Night Train"), titles());
    }

    @Test
    public void laterStartAddsOnlyNewSongsOrReplacesThemWhenTheServerSaysSo() throws Exception {
        Device.setOnline(false);
        start();
        Device.setOnline(true);
        // The app holds the 5 bundled songs; the online start adds the catalogue's last 3, giving
        // 8.
        start();
        // the app held 5: the 3 after them are added
        assertEquals(8, count("select count(*) from mastermusic"));
        // the app now holds more than the catalogue: isdeletedata replaces the songs
        File catalogue = new File(server.dataDir, "catalogue.tsv");
        List<String> lines = Files.readAllLines(catalogue.toPath());
        // The first 7 lines leave 6 songs, as the count after the next start shows, fewer than the
        // 8 the app now holds.
        Files.write(catalogue.toPath(), lines.subList(0, 7));
        start();
        assertEquals(6, count("select count(*) from mastermusic"));
    }

    @Test
    public void serverMessageIsNotifiedAndANewVersionOpensTheStore() throws Exception {
        start();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Welcome", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Thank you for listening", notification.extras.getString(Notification.EXTRA_TEXT));

        // With latestversion at 9 the next start notifies a new version in place of the server's
        // message.
        setting("latestversion", "9");
        // Clears the first notification so that get(0) below is the one from the second start.
        manager.cancelAll();
        start();
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("New App Version Available", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent store = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.sellebex.seventeen", store.getDataString());
    }

    // the player of the first song, its file already downloaded
    static ActivityMusicPlayer play(ActivityMain main) throws Exception {
        // Device's media info provider only knows files in this folder and derives their length
        // from the size, so an 8044-byte file would play for (8044 - 44) / 8 = 1000 ms.
        File song = new File(Environment.getExternalStorageDirectory(), "Seventeen/song01.wav");
        song.getParentFile().mkdirs();
        // REPLACE_EXISTING because the ad test plays twice and the file is already there the
        // second time.
        Files.copy(new File("stubs/server/data/songs/song01.wav").toPath(), song.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Clicks the first song through the adapter's listener, without laying out the list.
        main.adapter.listener.onItemClick(ActivityMain.songList.get(0));
        ActivityMusicPlayer player = Device.next(main, ActivityMusicPlayer.class).get();
        // One round of 100 ms on the main looper, enough for the player to run what it posted.
        Device.idleUntil(() -> true);
        return player;
    }

    @Test
    public void adPlacesFollowTheServersFlags() throws Exception {
        // AdMob: the layout's banner is loaded, no fill, the list goes on
        ActivityMain main = start();
        assertNotNull(main.adView);
        // The ad stubs never fill, so the banner container stays empty and the list still shows
        // all 8 songs.
        assertEquals(0, ((LinearLayout) main.findViewById(R.id.banner_container)).getChildCount());
        assertEquals(8, main.adapter.getItemCount());
        ActivityMusicPlayer player = play(main);
        assertNotNull(player.bannerAdView);
        assertTrue(player.mediaPlayer.isPlaying());

        // Audience Network: a banner is put in the container
        setting("isinmobibanner1", "true");
        setting("isinmobiinters", "true");
        main = start();
        assertNull(main.adView);
        assertTrue(((LinearLayout) main.findViewById(R.id.banner_container)).getChildAt(0) instanceof com.facebook.ads.AdView);
        // With isinmobiinters on, the interstitial field stays null after the start.
        assertNull(main.interstitialAd);
        assertEquals(8, main.adapter.getItemCount());
        setting("isinmobibanner2", "true");
        player = play(start());
        assertNull(player.bannerAdView);
        assertTrue(((LinearLayout) player.findViewById(R.id.banner_container)).getChildAt(0) instanceof com.facebook.ads.AdView);
        assertTrue(player.mediaPlayer.isPlaying());
    }
}
