/*
 * Handles a tap on a song row: copies the song's details into the screen's fields, then opens the
 * player, asks for storage permission or downloads the file. download is also the step
 * PermissionRunnable resumes once a REQUEST_SONG permission request is granted.
 */
package app.songlist.core;

import android.Manifest;
import android.app.AlertDialog;
import android.os.Environment;

import androidx.core.app.ActivityCompat;

import com.sellebex.seventeen.ActivityMain;
import com.sellebex.seventeen.R;

import app.songlist.RetryConnectionListener;
import app.songlist.SongItem;

import java.io.File;

//a tap on a song row
public final class AdapterListener {

    /**
     * REQUEST_SONG resumes one song's download after the permission answer; REQUEST_ALL repeats
     * the download-all tap.
     */
    public static final int REQUEST_SONG = 1, REQUEST_ALL = 2;
    public static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    public final ActivityMain activity;

    public AdapterListener(ActivityMain activity) {
        this.activity = activity;
    }

    public void onItemClick(SongItem song) {
        activity.path = song.path;
        activity.songTitle = song.title;
        activity.album = song.album;
        activity.year = song.year;
        activity.lyric = song.lyric;
        activity.isAdmob = song.isAdmob;
        activity.lyricEnglish = song.lyricEnglish;
        // the position the player goes on from
        activity.favSequence = activity.isFavourite ? song.favSongOrder : song.songOrder;

        File file = new File(Environment.getExternalStorageDirectory() + "/" + activity.getString(R.string.dir_name) + "/" + song.path);
        // The player opens at once when isVisible is false, whatever the file, or when the file is
        // already in the song folder.
        if (!activity.isVisible || file.exists()) {
            activity.songTask().openPlayer();
        } else if (!activity.hasAllPermissions(PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, PERMISSIONS, REQUEST_SONG);
        } else {
            download();
        }
    }

    public void download() {
        // Offline, a dialog offers Retry instead of starting anything.
        if (activity.isNetworkConnected()) {
            activity.startDownload();
        } else {
            new AlertDialog.Builder(activity)
                    .setMessage("No internet connection, please check your connection and try again")
                    .setPositiveButton("Retry", new RetryConnectionListener(activity))
                    .setNegativeButton("Cancel", null)
                    .show();
        }
    }
}
