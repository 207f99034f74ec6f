/*
 * Decides what plays after the current song ends. It reads the shuffle and repeat flags from
 * mastercontrol and restarts the same track when repeat is on. Otherwise it picks the next
 * position and looks that song up in mastermusic, joined with either the favourites table or the
 * full sorting table. It then refreshes the activity's song fields and views and calls playSong.
 * The activity's songOrder, songCount and isFavourite decide which list and which position are
 * used.
 */
package app.songlist;

import android.database.Cursor;
import android.media.MediaPlayer;

import com.sellebex.seventeen.ActivityMusicPlayer;
import com.sellebex.seventeen.R;

import java.util.Random;

//when song completed
public final class SongCompletionListener implements MediaPlayer.OnCompletionListener {

    public final ActivityMusicPlayer activity;

    public SongCompletionListener(ActivityMusicPlayer activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mediaplayer) {
        activity.playButton.setImageResource(R.drawable.ic_play_arrow);
        String query;
        // Both flags stay false when mastercontrol has no row.
        boolean isShuffle = false;
        boolean isRepeat = false;

        if (!activity.database.isOpen()) activity.database = activity.databaseHelper.getWritableDatabase();
        Cursor cursor = activity.database.rawQuery("select isshuffle,isrepeat from mastercontrol", null);
        if (cursor.moveToFirst())
        {
            isShuffle = Boolean.parseBoolean(cursor.getString(0));
            isRepeat = Boolean.parseBoolean(cursor.getString(1));
        }
        cursor.close();

        if (isRepeat)
        {
            // Repeat takes priority over shuffle. Starting the completed player plays the same
            // track again, and progressUpdater is posted again to resume progress updates.
            mediaplayer.start();
            activity.playButton.setImageResource(R.drawable.ic_pause);
            activity.handler.post(activity.progressUpdater);
        }
        else {
            if (isShuffle) {
                // nextInt returns 0 to songCount - 1, so the 1-based position runs from 1 to
                // songCount; with 10 songs, any of 1 to 10 can be picked. songCount must be
                // positive, or nextInt throws.
                int random = new Random().nextInt(activity.songCount);
                activity.songOrder = random + 1;
                if (activity.isFavourite)
                    query = "where b.favsongorder = " + activity.songOrder;
                else
                    query = "where b.songorder = " + activity.songOrder;
            } else {
                // Sequential play wraps around: with 10 songs, position 10 moves to 1 and any
                // other position moves up by one.
                if (activity.songOrder == activity.songCount)
                    activity.songOrder = 1;
                else
                    activity.songOrder += 1;

                if (activity.isFavourite)
                    query = "where b.favsongorder = " + activity.songOrder;
                else
                    query = "where b.songorder = " + activity.songOrder;
            }
            String table;
            // songOrder is matched against favsongorder in the favourites table or songorder in
            // the sorting table, so it is a 1-based index into whichever list is playing.
            if (activity.isFavourite) table = "mastermusicfavourite";
            else table = "mastermusicsorting";

            cursor = activity.database.rawQuery("select a.title,album,year,lyric,path,isadmob,lyricenglish from mastermusic a inner join " + table + " b on b.seqno = a.seqno " + query, null);
            // If no row matches, the previous song's fields are kept and playSong still runs with
            // them.
            if (cursor.moveToFirst()) {
                activity.songTitle = cursor.getString(0);
                activity.album = cursor.getString(1);
                activity.year = cursor.getString(2);
                activity.lyric = cursor.getString(3);
                activity.songPath = cursor.getString(4);
                activity.adMobEnabled = Boolean.parseBoolean(cursor.getString(5));
                activity.lyricEnglish = cursor.getString(6);
            }
            cursor.close();
            String albumYear = activity.album + " - " + activity.year;
            activity.titleView.setText(activity.songTitle);
            activity.albumView.setText(albumYear);
            // The lyric shown follows the language last chosen with the lyric toggle buttons.
            if (activity.showRomanLyric)
                activity.lyricView.setText(activity.lyric);
            else
                activity.lyricView.setText(activity.lyricEnglish);
            activity.playSong();
        }
        activity.database.close();
    }

}
