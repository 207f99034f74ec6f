/*
 * Starts a background download of every song whose file is missing from the song folder. A
 * shared-preferences flag, isdownloading, turns away further taps while a run is going; permission
 * and network are checked before the flag is set. The task collects the missing songs when built,
 * fetches each over HTTP on a pool thread, then on the main thread marks the fetched ones as
 * downloaded and hands a summary to the screen's download receiver, by local broadcast or by a
 * direct call.
 */
package app.songlist.core;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.sellebex.seventeen.ActivityMain;
import com.sellebex.seventeen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

//downloads every missing song in the background
public final class DownloadClickListener implements View.OnClickListener {

    public final ActivityMain activity;
    public final SharedPreferences sharedpref;
    public final SharedPreferences.Editor editor;

    public DownloadClickListener(ActivityMain activity, SharedPreferences sharedpref, SharedPreferences.Editor editor) {
        this.activity = activity;
        this.sharedpref = sharedpref;
        this.editor = editor;
    }

    @Override
    public void onClick(View v) {
        if (sharedpref.getBoolean("isdownloading", false)) {
            Toast.makeText(activity, "Songs are being downloaded, please wait..", Toast.LENGTH_SHORT).show();
        } else if (!activity.hasAllPermissions(AdapterListener.PERMISSIONS)) {
            ActivityCompat.requestPermissions(activity, AdapterListener.PERMISSIONS, AdapterListener.REQUEST_ALL);
        } else if (!activity.isNetworkConnected()) {
            Toast.makeText(activity, "Please turn on your internet connection to download the songs", Toast.LENGTH_SHORT).show();
        } else {
            // Set before the task starts, so a second tap gets the waiting toast.
            editor.putBoolean("isdownloading", true).apply();
            activity.isReceiverActive = true;
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            Toast.makeText(activity, "Downloading all songs in the background..", Toast.LENGTH_SHORT).show();
            // The thread pool lets this run beside other AsyncTasks instead of queuing behind them
            // on the default serial executor.
            new DownloadAllTask(activity).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static class DownloadAllTask extends AsyncTask<Void, Void, String> {
        public final ActivityMain activity;
        public final String url, folder;
        public final List<String> titles = new ArrayList<>(), paths = new ArrayList<>(), done = new ArrayList<>();

        /**
         * Built on the main thread: the constructor reads mastermusic there and keeps the title
         * and path of each song whose file does not exist, index by index, so titles.get(i) names
         * paths.get(i).
         */
        public DownloadAllTask(ActivityMain activity) {
            this.activity = activity;
            url = activity.getString(R.string.url2);
            // the same folder DownloadSongTask and the player use
            folder = Environment.getExternalStorageDirectory() + "/" + activity.getString(R.string.dir_name);
            if (!activity.database.isOpen()) activity.database = activity.dbHelper.getWritableDatabase();
            Cursor cursor = activity.database.rawQuery("select title,path from mastermusic", null);
            while (cursor.moveToNext()) {
                if (!new File(folder, cursor.getString(1)).exists()) {
                    titles.add(cursor.getString(0));
                    paths.add(cursor.getString(1));
                }
            }
            cursor.close();
            // Closing here closes the shared database object, so its next user has to reopen it.
            activity.database.close();
        }

        @Override
        public String doInBackground(Void... voids) {
            // mkdir just returns false when the folder already exists.
            new File(folder).mkdir();
            List<String> came = new ArrayList<>(), failed = new ArrayList<>();
            for (int i = 0; i < paths.size(); i++) {
                File file = new File(folder, paths.get(i));
                try {
                    // The path must resolve inside the folder; "../songs/song06.wav", for example,
                    // resolves to a sibling folder, fails this check and counts as failed.
                    if (!file.getCanonicalPath().startsWith(new File(folder).getCanonicalPath() + File.separator)) {
                        throw new Exception("Invalid file name");
                    }
                    // The download URL is the base address from resources with the stored path
                    // appended.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url + paths.get(i)).openConnection();
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception("Server returned HTTP " + connection.getResponseCode());
                    }
                    try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[4096];
                        int count;
                        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                    }
                    // Only songs whose whole body was written reach done, the list onPostExecute
                    // marks.
                    done.add(paths.get(i));
                    came.add(titles.get(i));
                } catch (Exception e) {
                    // no partial file is left behind
                    file.delete();
                    failed.add(titles.get(i));
                }
            }
            String message = "";
            // With Blue Morning and Quiet River fetched and Paper Sky failed, the message is
            // "Downloaded: Blue Morning, Quiet River. Failed: Paper Sky."; with no song missing it
            // stays empty.
            if (came.size() > 0) message = "Downloaded: " + String.join(", ", came) + ".";
            if (failed.size() > 0) message += (message.isEmpty() ? "" : " ") + "Failed: " + String.join(", ", failed) + ".";
            return message;
        }

        @Override
        public void onPostExecute(String message) {
            if (!activity.database.isOpen()) activity.database = activity.dbHelper.getWritableDatabase();
            SQLiteDatabase database = activity.database;
            for (String path : done) {
                // Matched by path, so every song row that shares a fetched path is marked.
                database.execSQL("update mastermusicsorting set isdownload = 'true' where seqno in (select seqno from mastermusic where path = ?)", new String[]{path});
            }
            database.close();
            Intent intent = new Intent("fVBZr6JfZm");
            intent.putExtra("broadcastMessage", message);
            // sendBroadcast returns false when no receiver is registered for the action.
            if (!LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)) {
                // the list is stopped (a song is open), so its receiver is not registered now
                activity.downloadReceiver.onReceive(activity, intent);
            }
        }
    }
}
