// The player and its rules, reached from the song list.
package com.sellebex.seventeen;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Environment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.songlist.DatabaseHelper;
import host.Device;
import songserver.SongServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * Started in setUp and stopped in tearDown; it stays null if startServer throws, which is why
     * tearDown checks it.
     */
    SongServer server;
    /**
     * The main activity from the latest launch; tap and the tests read its list and adapter
     * through it.
     */
    ActivityMain main;
    /**
     * The Seventeen folder in external storage; tests delete song02.wav here to make a song
     * missing, then check that a download puts it back.
     */
    File dir;

    // the server up and every song file in the download folder, as downloads leave them
    @Before
    public void setUp() throws Exception {
        server = Device.startServer();
        Device.prepare(true);
        dir = new File(Environment.getExternalStorageDirectory(), "Seventeen");
        dir.mkdirs();
        // Each file under stubs/server/data/songs is copied under its own name, so the local
        // song02.wav matches the server's copy by name and length.
        for (File song : new File("stubs/server/data/songs").listFiles()) {
            Files.copy(song.toPath(), new File(dir, song.getName()).toPath());
        }
    }

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    // the app launched up to its song list
    void launch() throws Exception {
        // Device.next turns the launched activity into the ActivityMain it leads to; the wait ends
        // once the RecyclerView has bound a row, so tap has children to index.
        main = Device.next(Device.launch().get(), ActivityMain.class).get();
        Device.idleUntil(() -> main.recyclerView.getChildCount() > 0);
    }

    // a tap on a row of the list, and the player it opens
    ActivityMusicPlayer tap(int row) throws Exception {
        // row counts visible children of the RecyclerView, not adapter positions; with the list at
        // its top, row 0 is the first song.
        main.recyclerView.getChildAt(row).performClick();
        return Device.next(main, ActivityMusicPlayer.class).get();
    }

    static void click(ActivityMusicPlayer player, int id) {
        player.findViewById(id).performClick();
    }

    static String title(ActivityMusicPlayer player) {
        return player.titleView.getText().toString();
    }

    static int icon(ActivityMusicPlayer player) {
        // Reads, through Robolectric's drawable shadow, the resource id the play button's current
        // drawable was created from, so tests can compare it with ic_play_arrow or ic_pause.
        return shadowOf(player.playButton.getDrawable()).getCreatedFromResId();
    }

    static String[] flags() {
        // Reads the first row of mastercontrol, where the player keeps its shuffle and repeat
        // flags as text; tests expect "true" or "false" for each.
        Cursor cursor = DatabaseHelper.instance.getReadableDatabase().rawQuery("select isshuffle,isrepeat from mastercontrol", null);
        cursor.moveToFirst();
        String[] flags = {cursor.getString(0), cursor.getString(1)};
        cursor.close();
        return flags;
    }

    @Test
    public void tappedSongPlaysPausesAndSeeks() throws Exception {
        launch();
        ActivityMusicPlayer player = tap(0);
        // Row 0 is Blue Morning; opening it fills the title, the album with its year and the lyric
        // from the adapter's first song, and starts playback at once.
        assertEquals("Blue Morning", title(player));
        assertEquals("First Light - 2015", player.albumView.getText().toString());
        assertEquals(main.adapter.songs.get(0).lyric, player.lyricView.getText().toString());
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(player));

        // bt_play toggles: pausing swaps the icon to play, and a second tap resumes and restores
        // the pause icon.
        click(player, R.id.bt_play);
        assertFalse(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_play_arrow, icon(player));
        click(player, R.id.bt_play);
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(R.drawable.ic_pause, icon(player));

        // 1500 ms into a 2 s song the elapsed text shows 0:01; the bar runs from 0 to 10000, so
        // 1500 / 2000 × 10000 = 7500, checked within 500.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("0:01", player.currentDurationView.getText().toString());
        assertEquals("0:02", player.totalDurationView.getText().toString());
        assertEquals(7500, player.progressBar.getProgress(), 500);

        // the bar dragged back to a quarter of the 2 s song
        SeekBar bar = player.progressBar;
        // SeekBar has no getter for its listener, so the player's listener is read from the
        // private framework field by reflection and called as a touch drag would.
        SeekBar.OnSeekBarChangeListener drag = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        drag.onStartTrackingTouch(bar);
        // Progress 2500 of 10000 is a quarter, and 2000 ms × 0.25 = 500 ms, which the position
        // must match within 20 ms once stop tracking applies it.
        bar.setProgress(2500);
        drag.onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper();
        assertEquals(500, player.mediaPlayer.getCurrentPosition(), 20);
    }

    @Test
    public void nextAndPreviousInOrderOrShuffled() throws Exception {
        launch();
        // Row 1 is Quiet River; next moves to Summer Road and previous comes back.
        ActivityMusicPlayer player = tap(1);
        click(player, R.id.bt_next);
        assertEquals("Summer Road", title(player));
        click(player, R.id.bt_prev);
        assertEquals("Quiet River", title(player));
        // with shuffle, some of 20 nexts leave the order (all in order: a chance of 8^-20)
        click(player, R.id.bt_shuffle);
        boolean random = false;
        // last holds songOrder before each next; songOrder counts from 1, so the in-order
        // successor among 8 songs is last % 8 + 1, e.g. 3 → 4 and 8 → 1, and any other step marks
        // a shuffled move.
        for (int i = 0, last = player.songOrder; i < 20; i++, last = player.songOrder) {
            click(player, R.id.bt_next);
            assertEquals(main.adapter.songs.get(player.songOrder - 1).title, title(player));
            random |= player.songOrder != last % 8 + 1;
        }
        assertTrue(random);
        assertTrue(player.mediaPlayer.isPlaying());
    }

    @Test
    public void shuffleAndRepeatStoredAndShownByTheNextPlayer() throws Exception {
        launch();
        ActivityMusicPlayer player = tap(0);
        click(player, R.id.bt_shuffle);
        click(player, R.id.bt_repeat);
        // Both flags are already in the database right after the two taps.
        assertArrayEquals(new String[]{"true", "true"}, flags());
        // finish closes this player; tapping row 0 again builds a new one that has to take both
        // flags from storage.
        player.finish();

        player = tap(0);
        // A selected button is tinted with colorAccent in SRC_ATOP mode; PorterDuffColorFilter
        // compares by colour and mode, so a freshly built filter can be asserted equal.
        PorterDuffColorFilter accent = new PorterDuffColorFilter(player.getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        for (int id : new int[]{R.id.bt_shuffle, R.id.bt_repeat}) {
            ImageButton button = player.findViewById(id);
            // The selected state is kept as the tag stored under the button's own id.
            assertEquals("selected", button.getTag(id));
            assertEquals(accent, button.getColorFilter());
        }
        click(player, R.id.bt_repeat);
        // Turning repeat off rewrites only its flag; shuffle stays stored as true.
        assertArrayEquals(new String[]{"true", "false"}, flags());
    }

    @Test
    public void lyricLanguageKeptForTheNextSong() throws Exception {
        launch();
        ActivityMusicPlayer player = tap(0);
        // The English choice stays in force after next, so song 2 opens with its English lyric;
        // the roman choice shows the lyric field and likewise carries over to song 3.
        click(player, R.id.bt_english);
        assertEquals(main.adapter.songs.get(0).lyricEnglish, player.lyricView.getText().toString());
        click(player, R.id.bt_next);
        assertEquals(main.adapter.songs.get(1).lyricEnglish, player.lyricView.getText().toString());
        click(player, R.id.bt_roman);
        assertEquals(main.adapter.songs.get(1).lyric, player.lyricView.getText().toString());
        click(player, R.id.bt_next);
        assertEquals(main.adapter.songs.get(2).lyric, player.lyricView.getText().toString());
    }

    @Test
    public void missingSongDownloadedThenPlayedUnlessOfflineOrFailed() throws Exception {
        // song02.wav is the file behind the second song, Quiet River, so deleting the local copy
        // makes next from song 1 need a download.
        File song = new File(dir, "song02.wav"), onServer = new File(server.dataDir, "songs/song02.wav");
        File aside = new File(server.dataDir, "aside.wav");
        song.delete();
        launch();
        ActivityMusicPlayer player = tap(0);

        // With the device offline, next only raises the no-connection toast.
        Device.setOnline(false);
        click(player, R.id.bt_next);
        assertEquals("No internet connection, please try again...", ShadowToast.getTextOfLatestToast());

        Device.setOnline(true);
        // Moving the server's file aside makes the download fail while the device is online.
        assertTrue(onServer.renameTo(aside));
        // previous first puts the player back on song 1, since previous stays on the first song,
        // so the following next asks for song02.wav again.
        click(player, R.id.bt_prev);
        click(player, R.id.bt_next);
        Device.idleUntil(() -> "Download failed, please try again..".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Download failed, please try again..", ShadowToast.getTextOfLatestToast());
        // A failed download leaves no file behind.
        assertFalse(song.exists());

        // With the file restored, the same steps download and play it; equal lengths show the
        // whole file arrived.
        assertTrue(aside.renameTo(onServer));
        click(player, R.id.bt_prev);
        click(player, R.id.bt_next);
        Device.idleUntil(() -> player.mediaPlayer.isPlaying() && song.exists());
        assertEquals("Quiet River", title(player));
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(onServer.length(), song.length());
    }

    // rules: a player closed while its song downloads does not play it when it comes
    @Test
    public void playerClosedWhileItsSongDownloadsPlaysNothing() throws Exception {
        File song = new File(dir, "song02.wav"), onServer = new File(server.dataDir, "songs/song02.wav");
        song.delete();
        launch();
        // Clicked directly instead of through tap so the ActivityController is kept to drive the
        // player's lifecycle.
        main.recyclerView.getChildAt(0).performClick();
        ActivityController<ActivityMusicPlayer> player = Device.next(main, ActivityMusicPlayer.class);
        click(player.get(), R.id.bt_next);
        // The player is paused, stopped and destroyed right after next has started the download of
        // song02.wav.
        player.pause().stop().destroy();
        // The download is over once the local file reaches the server file's length; the sleep and
        // a one-second idle of the main looper give any completion callback time to run before
        // playback is checked.
        Device.idleUntil(() -> song.length() == onServer.length());
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(player.get().mediaPlayer.isPlaying());
    }

    @Test
    public void lyricsOnlyMode() throws Exception {
        File settings = new File(server.dataDir, "settings.properties");
        // isvisible=false is written into the server settings before launch, so the app reads it
        // when it starts.
        Files.writeString(settings.toPath(), Files.readString(settings.toPath()).replace("isvisible=true", "isvisible=false"));
        launch();
        ActivityMusicPlayer player = tap(0);
        // In lyrics-only mode the control bar is gone, the title scroll view is laid out directly
        // below ll_title, and no MediaPlayer is created.
        assertEquals(View.GONE, player.findViewById(R.id.ll_player_control).getVisibility());
        assertEquals(main.adapter.songs.get(0).lyric, player.lyricView.getText().toString());
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) player.findViewById(R.id.sv_title).getLayoutParams();
        assertEquals(R.id.ll_title, params.getRule(RelativeLayout.BELOW));
        assertNull(player.mediaPlayer);
    }

    // rules: next wraps from the last song to the first; previous stays on the first
    @Test
    public void nextWrapsToTheFirstAndPreviousStaysOnTheFirst() throws Exception {
        launch();
        ActivityMusicPlayer player = tap(0);
        // previous on song 1 keeps Blue Morning; seven nexts then reach song 8, Open Door, and the
        // eighth wraps to songOrder 1.
        click(player, R.id.bt_prev);
        assertEquals("Blue Morning", title(player));
        for (int i = 0; i < 7; i++) click(player, R.id.bt_next);
        assertEquals("Open Door", title(player));
        click(player, R.id.bt_next);
        assertEquals("Blue Morning", title(player));
        assertEquals(1, player.songOrder);
    }

    // rules: at a song's end, repeat replays it, otherwise the next in order plays
    @Test
    public void songEndPlaysTheNextOrRepeats() throws Exception {
        launch();
        ActivityMusicPlayer player = tap(0);
        // Blue Morning lasts 2 s, so idling 2100 ms runs past its end and the completion starts
        // Quiet River.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals("Quiet River", title(player));
        assertTrue(player.mediaPlayer.isPlaying());

        // With repeat on, the next end restarts Quiet River; a position under 1000 ms shows it
        // began again rather than moving on.
        click(player, R.id.bt_repeat);
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
        assertEquals("Quiet River", title(player));
        assertTrue(player.mediaPlayer.isPlaying());
        assertTrue(player.mediaPlayer.getCurrentPosition() < 1000);
    }

    // rules: in the favourites view, next goes through the favourites in favsongorder
    @Test
    public void favouritesViewNextGoesThroughTheFavourites() throws Exception {
        launch();
        // Summer Road (row 2) is marked before Blue Morning (row 0), so it gets the lower
        // favsongorder and leads the favourites view.
        main.recyclerView.getChildAt(2).findViewById(R.id.iv_song_fav).performClick();
        main.recyclerView.getChildAt(0).findViewById(R.id.iv_song_fav).performClick();
        main.favImage.performClick();
        Device.idleUntil(() -> main.recyclerView.getChildCount() == 2);
        ActivityMusicPlayer player = tap(0);
        assertEquals("Summer Road", title(player));
        click(player, R.id.bt_next);
        // Blue Morning is the last of the two favourites, so the next tap wraps back to Summer
        // Road instead of leaving the favourites.
        assertEquals("Blue Morning", title(player));
        click(player, R.id.bt_next);
        assertEquals("Summer Road", title(player));
    }
}
