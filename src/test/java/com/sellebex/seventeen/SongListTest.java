/*
 * Robolectric tests of the main song list, each starting from StartTest.start with the song server
 * up and the device prepared. rows forces a measure and layout so the RecyclerView binds its
 * children before their titles are read. column reads the first column of any SQL query from the
 * app's database, and type and favourite drive the search field and a row's heart icon. The tests
 * cover the order and details of rows, search and clear, favourites stored in mastermusicfavourite
 * and mastermusicsorting with their view, reordering by drag, refresh messages from the server,
 * and leaving with two back presses.
 */
package com.sellebex.seventeen;

import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.songlist.DatabaseHelper;
import host.Device;
import songserver.SongServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SongListTest {

    SongServer server;
    ActivityMain main;

    @Before
    public void setUp() throws Exception {
        server = Device.startServer();
        Device.prepare(true);
        main = StartTest.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // the rows on screen: title, then details
    List<String> rows() {
        RecyclerView list = main.recyclerView;
        // A fixed 1080 × 4000 px layout without a window lets the list bind rows; 4000 px holds
        // the ten rows the refresh test reads.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_song_title)).getText().toString());
        }
        return rows;
    }

    List<String> column(String query) {
        List<String> values = new ArrayList<>();
        // Each result row gives its first column as a string, in query order.
        Cursor cursor = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().rawQuery(query, null);
        while (cursor.moveToNext()) values.add(cursor.getString(0));
        cursor.close();
        return values;
    }

    void type(String text, int rows) throws InterruptedException {
        main.searchField.setText(text);
        // Waits on the adapter's count, not on children, since the children change only at the
        // next layout in rows.
        Device.idleUntil(() -> main.adapter.getItemCount() == rows);
    }

    void favourite(int row) {
        // Lays the list out first so the row index exists as a child.
        rows();
        main.recyclerView.getChildAt(row).findViewById(R.id.iv_song_fav).performClick();
    }

    @Test
    public void listShowsTheSongsInTheirOrderWithDetails() {
        List<String> rows = rows();
        assertEquals(List.of("Blue Morning", "Quiet River", "Summer Road", "Night Train", "Paper Sky",
                "Golden Field", "Winter Lamp", "Open Door"), rows);
        // Details join the description and the duration with a dash.
        assertEquals("A slow opening song - 3:05",
                ((TextView) main.recyclerView.getChildAt(0).findViewById(R.id.tv_song_details)).getText().toString());
    }

    @Test
    public void searchNarrowsTheRowsAndClearBringsThemBack() throws Exception {
        // Search ignores case: RIVER finds Quiet River.
        type("RIVER", 1);
        assertEquals(List.of("Quiet River"), rows());
        assertEquals(View.VISIBLE, main.clearButton.getVisibility());
        // Clear empties the field, brings back all 8 songs and hides itself.
        main.clearButton.performClick();
        Device.idleUntil(() -> main.adapter.getItemCount() == 8);
        assertEquals("", main.searchField.getText().toString());
        assertEquals(8, rows().size());
        assertEquals(View.GONE, main.clearButton.getVisibility());
        // whitespace hides the button but still filters: every title here has a space
        type(" ", 8);
        assertEquals(View.GONE, main.clearButton.getVisibility());
        assertEquals(8, rows().size());
        type("zz", 0);
        assertEquals(0, rows().size());
    }

    @Test
    public void favouriteIsStoredAndRenumbered() {
        favourite(0);
        favourite(2);
        favourite(4);
        // seqno follows list position from 1, so rows 0, 2 and 4 are stored as 1, 3 and 5 in the
        // order marked, and that song's isfavourite turns to true.
        assertEquals(List.of("1", "3", "5"), column("select seqno from mastermusicfavourite order by favsongorder"));
        assertEquals(List.of("true"), column("select isfavourite from mastermusicsorting where seqno = 3"));
        // removing the middle one closes the gap
        favourite(2);
        assertEquals(List.of("1", "2"), column("select favsongorder from mastermusicfavourite order by favsongorder"));
        assertEquals(List.of("1", "5"), column("select seqno from mastermusicfavourite order by favsongorder"));
        assertEquals(List.of("false"), column("select isfavourite from mastermusicsorting where seqno = 3"));
    }

    @Test
    public void favouritesViewShowsOnlyTheFavouritesAndBack() throws Exception {
        // Night Train is marked before Quiet River, and the favourites view lists them in that
        // marking order, not by list position.
        favourite(3);
        favourite(1);
        main.favImage.performClick();
        Device.idleUntil(() -> main.adapter.getItemCount() == 2);
        assertTrue(main.isFavourite);
        assertEquals(List.of("Night Train", "Quiet River"), rows());
        main.favImage.performClick();
        Device.idleUntil(() -> main.adapter.getItemCount() == 8);
        assertFalse(main.isFavourite);
        assertEquals(8, rows().size());
    }

    @Test
    public void draggingTheHandleReordersAndStoresTheOrder() throws Exception {
        rows();
        // touch the first row's handle and move down by one and a half rows
        View handle = main.recyclerView.getChildAt(0).findViewById(R.id.iv_drag);
        // The touch starts at the handle's centre; ten moves of 0.15 row height each reach 1.5
        // rows down, where the up event ends the drag, and idling after each move runs the work it
        // posts.
        float x = handle.getLeft() + handle.getWidth() / 2f, y = handle.getTop() + handle.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        main.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        int rowHeight = main.recyclerView.getChildAt(0).getHeight();
        for (int step = 1; step <= 10; step++) {
            main.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, x, y + step * rowHeight * 0.15f, 0));
            Device.idleUntil(() -> true);
        }
        main.recyclerView.dispatchTouchEvent(MotionEvent.obtain(now, now + 300, MotionEvent.ACTION_UP, x, y + rowHeight * 1.5f, 0));
        Device.idleUntil(() -> true);
        // Blue Morning moves below Quiet River both in the static songList and in the stored
        // songorder; the third song is untouched.
        assertEquals("Quiet River", ActivityMain.songList.get(0).title);
        assertEquals("Blue Morning", ActivityMain.songList.get(1).title);
        assertEquals(List.of("Quiet River", "Blue Morning", "Summer Road"),
                column("select title from mastermusicsorting order by songorder limit 3"));
    }

    @Test
    public void refreshAddsNewSongsOrSaysTheListIsUpToDate() throws Exception {
        // With the catalogue unchanged, refresh reports the list is up to date.
        main.refreshButton.performClick();
        Device.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your song list is up to date", ShadowToast.getTextOfLatestToast());

        // the server gains two songs, the last without lyrics
        java.nio.file.Path catalogue = new java.io.File(server.dataDir, "catalogue.tsv").toPath();
        // Each appended line has eleven tab-separated fields; the second leaves both lyric fields
        // empty and still becomes a row.
        java.nio.file.Files.write(catalogue, ("New Song\tA new song\tNew\t2020\tsong01.wav\t9\tla\t9\tfalse\tla\t1:00\n"
                        + "Last Song\tNo words\tNew\t2020\tsong02.wav\t10\t\t10\tfalse\t\t1:00\n").getBytes(),
                java.nio.file.StandardOpenOption.APPEND);
        // Resetting toasts makes the wait below end on this refresh's message, not on the earlier
        // one.
        ShadowToast.reset();
        main.refreshButton.performClick();
        Device.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The latest song list has been successfully updated", ShadowToast.getTextOfLatestToast());
        // The two new songs follow the original 8, at positions 8 and 9.
        assertEquals(List.of("New Song", "Last Song"), rows().subList(8, 10));

        // the server's own message is shown as it is
        java.nio.file.Path settings = new java.io.File(server.dataDir, "settings.properties").toPath();
        // Replacing status=sukses in the settings makes refresh show the status text itself as the
        // toast.
        java.nio.file.Files.write(settings, new String(java.nio.file.Files.readAllBytes(settings)).replace("status=sukses", "status=Try again later").getBytes());
        ShadowToast.reset();
        main.refreshButton.performClick();
        Device.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Try again later", ShadowToast.getTextOfLatestToast());

        Device.setOnline(false);
        // Offline, the toast is there at once, with no wait for the server.
        main.refreshButton.performClick();
        assertEquals("Please turn on your internet connection to get updated song list !", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backTwiceLeaves() {
        // The first back press only shows a snackbar; the second finishes the activity.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertTrue(main.snackbar.isShownOrQueued());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
