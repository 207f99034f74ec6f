/*
 * Keeps the app's song data in one SQLite file: a playback settings table, the song details, each
 * song's place in the full list with its favourite and downloaded flags, and each favourite's
 * place in the favourites list. getInstance hands every caller one helper built on the application
 * context. getSongs joins the tables into SongItem rows in the order the chosen list keeps. The
 * helper reuses one database object, so getSongs closing it closes it for every holder, which is
 * why other code checks isOpen and reopens before use.
 */
package app.songlist;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

//the app's song database
public final class DatabaseHelper extends SQLiteOpenHelper {

    public static DatabaseHelper instance;

    /**
     * Synchronized so two threads cannot each build a helper; the application context keeps the
     * singleton from holding on to an activity.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    public DatabaseHelper(Context context) {
        // Schema version 1; onCreate runs only when the file does not exist yet.
        super(context, "seventeen.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table mastercontrol (isshuffle text, isrepeat text)");
        // the server's songs come without seqno, so it numbers them
        db.execSQL("create table mastermusic (seqno integer primary key, title text, description text, album text, year text, path text, favsequence text, lyric text, imageid text, isadmob text, lyricenglish text, songduration text)");
        db.execSQL("create table mastermusicsorting (seqno integer, songorder integer, title text, isfavourite text, isdownload text)");
        db.execSQL("create table mastermusicfavourite (seqno integer, favsongorder integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void deleteWhere(SQLiteDatabase db, String where, String table) {
        db.delete(table, where, null);
    }

    // list 1: every song in its order; any other: the favourites in their order
    public static List<SongItem> getSongs(Context context, int list) {
        String query = "select a.seqno,b.songorder,b.isfavourite,a.title,a.description,a.album,a.year,a.path,a.lyric,a.isadmob,a.lyricenglish,a.songduration,";
        if (list == 1) {
            // Column 12 is the constant 0 here, so every song of the full list gets favSongOrder
            // 0; the inner join drops songs that have no sorting row.
            query += "0 from mastermusic a inner join mastermusicsorting b on b.seqno = a.seqno order by b.songorder";
        } else {
            // The extra join keeps only songs that have a favourite row, ordered by their
            // favourite position.
            query += "c.favsongorder from mastermusic a inner join mastermusicsorting b on b.seqno = a.seqno inner join mastermusicfavourite c on c.seqno = a.seqno order by c.favsongorder";
        }
        SQLiteDatabase database = getInstance(context).getWritableDatabase();
        List<SongItem> songs = new ArrayList<>();
        Cursor cursor = database.rawQuery(query, null);
        while (cursor.moveToNext()) {
            SongItem song = new SongItem();
            song.seqNo = cursor.getInt(0);
            song.songOrder = cursor.getInt(1);
            song.favourite = cursor.getString(2);
            song.title = cursor.getString(3);
            song.description = cursor.getString(4);
            song.album = cursor.getString(5);
            song.year = cursor.getString(6);
            song.path = cursor.getString(7);
            song.lyric = cursor.getString(8);
            song.isAdmob = cursor.getString(9);
            song.lyricEnglish = cursor.getString(10);
            song.songDuration = cursor.getString(11);
            song.favSongOrder = cursor.getInt(12);
            songs.add(song);
        }
        cursor.close();
        database.close();
        return songs;
    }
}
