/*
 * Startup screen that chooses between an online and an offline start. When a network is connected
 * it runs InitialDataTask: onPreExecute builds a small JSON request from the mastermusic row
 * count, and doInBackground POSTs it and returns the raw reply. onPostExecute then parses that
 * reply, seeds or rewrites the mastermusic and mastermusicsorting tables, saves server flags to
 * default SharedPreferences and opens ActivityMain. With no network, or no usable reply, it posts
 * a DatabaseInitTask after one second instead. The activity and task share one DatabaseHelper and
 * SQLiteDatabase, which the task closes and reopens as it goes; onPause cancels the task and
 * onResume starts a new one.
 */
package com.sellebex.seventeen;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.widget.Toast;

import ui.base.activity.BaseActivity;
import ui.utils.ScreenUtils;

import app.songlist.DatabaseHelper;

import app.songlist.DatabaseInitTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityWelcome extends BaseActivity {
    public static final int initialIndex = 0;
    /**
     * Must be set before any InitialDataTask is built, since the task copies this and database in
     * its constructor.
     */
    public transient DatabaseHelper dbHelper;
    /**
     * Shared with InitialDataTask, whose onPostExecute closes it; later users check isOpen and
     * reopen through dbHelper.
     */
    public SQLiteDatabase database;

    /**
     * Stays null on the offline path, so onResume restarts nothing there; it is replaced only
     * after a cancel.
     */
    public InitialDataTask loadTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        ScreenUtils.setStatusBarColor(this, R.color.grey_10);

        ScreenUtils.applyStatusBarStyle(this);

        getTitleBar().hide();

        // Opened ahead of the network check because InitialDataTask's constructor reads both
        // fields.
        dbHelper = DatabaseHelper.getInstance(getApplicationContext());
        database = dbHelper.getWritableDatabase();

        ConnectivityManager conectivtyManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = conectivtyManager.getActiveNetworkInfo();

        // A null active network, or one that is not connected, counts as offline.
        boolean isOnline = (activeNetwork != null && activeNetwork.isConnected());

        if (isOnline) {
            if (loadTask == null) {
                loadTask = new InitialDataTask(ActivityWelcome.this);
                // execute runs onPreExecute on the main thread first, then doInBackground on a
                // worker thread.
                loadTask.execute();
            }

        }

        else {
            // Offline start: the Runnable runs on this thread's looper after 1000 ms, without
            // contacting the server.
            new Handler().postDelayed(new DatabaseInitTask(ActivityWelcome.this), 1000);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the worker, so a pending Thread.sleep in doInBackground
        // ends early.
        if (loadTask != null) loadTask.cancel(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A cancelled task skips onPostExecute. Leaving the screen before the reply arrives
        // therefore means no table update and no navigation until onResume sends it again.
        if (loadTask != null) loadTask.cancel(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only a task cancelled by onPause is replaced; on the first onResume after onCreate the
        // task is not cancelled, so no second request is sent.
        if (loadTask != null && loadTask.isCancelled()) {
            loadTask = new InitialDataTask(ActivityWelcome.this);
            loadTask.execute();
        }
    }

    /**
     * Static, so it holds the activity only through welcomeRef; every callback still calls
     * welcomeRef.get() directly and needs the activity to be reachable.
     */
    public static class InitialDataTask extends AsyncTask<Void, Void, String> {
        /**
         * Shared by all task instances: onPreExecute sets it on the main thread before
         * doInBackground reads it, so each run sends the request built just before it.
         */
        public static String jsonRequest;
        public SQLiteDatabase database;
        public WeakReference<ActivityWelcome> welcomeRef;
        public final DatabaseHelper dbHelper;

        public InitialDataTask(ActivityWelcome context) {

            this.welcomeRef = new WeakReference<>(context);
            // The helper and database are copied at construction, so later reassignments of the
            // activity's fields are not seen through these.
            this.dbHelper = welcomeRef.get().dbHelper;
            this.database = welcomeRef.get().database;
        }

        /**
         * Runs on a worker thread and returns the raw reply body, or null on any failure; no
         * exception leaves this method.
         */
        @Override
        public String doInBackground(Void[] params) {
            HttpURLConnection httpURLConnection = null;
            InputStream inputStream = null;
            BufferedReader reader = null;
            String result = null;

            try {
                // The endpoint is the url string resource with a fixed path appended.
                String urlString = welcomeRef.get().getString(R.string.url) + "/InitialMusicSeventeen";
                URL url = new URL(urlString);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // setDoOutput(true) lets the request carry the JSON body written below.
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type", "application/json");
                // Each timeout is 5000 ms; hitting either throws an IOException, caught below, and
                // the method returns null.
                httpURLConnection.setReadTimeout(5000);
                httpURLConnection.setConnectTimeout(5000);
                httpURLConnection.connect();

                //Write
                DataOutputStream dataOutputStream = new DataOutputStream(httpURLConnection.getOutputStream());
                // writeBytes keeps only the low byte of each char; the request holds only ASCII
                // keys and digit strings.
                dataOutputStream.writeBytes(jsonRequest);
                dataOutputStream.flush();
                dataOutputStream.close();

                //Read
                inputStream = httpURLConnection.getInputStream();
                StringBuilder stringBuilder = new StringBuilder();

                // getInputStream throws for HTTP status 400 or above, so reaching here means a
                // readable body.
                if (inputStream != null) {
                    reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;

                    // readLine strips line ends and each line is re-joined with \n, so a body "x"
                    // becomes "x\n".
                    while ((line = reader.readLine()) != null) {
                        stringBuilder.append(line).append("\n");
                    }

                    // An empty body leaves result null, which onPostExecute treats like no
                    // connection.
                    if (stringBuilder.length() != 0) {
                        // The pause comes before result is set, so an interrupt from cancel(true)
                        // here makes the method return null.
                        Thread.sleep(1000);
                        httpURLConnection.disconnect();

                        result = stringBuilder.toString();
                    }

                    else {
                        httpURLConnection.disconnect();
                    }
                }

            } catch (IOException | InterruptedException e) {
                // Any IO failure or interrupt is only logged and result stays null.
                e.printStackTrace();
            } finally {
                // The finally runs on every path, releasing the connection and closing both
                // streams.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }

            return result;
        }

        /**
         * Runs on the main thread before doInBackground, so the count query and request building
         * happen there.
         */
        @Override
        public void onPreExecute() {
            // The fixed value 8 is sent under "a" and the mastermusic row count under "b", both as
            // strings; with 120 rows the values are "8" and "120".
            String version = String.valueOf(8);
            String count = "0";

            // Reopens the task's copy of the database if an earlier close left it shut.
            if (!database.isOpen()) {
                database = dbHelper.getWritableDatabase();
            }

            Cursor cursor = database.rawQuery("select count(*) from mastermusic", null);

            // getString reads the numeric count as text, e.g. "120"; count stays "0" if no row can
            // be read.
            if (cursor.moveToFirst()) {
                count = cursor.getString(0);
            }
            cursor.close();

            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("a", version);
                jsonObject.put("b", count);

            } catch (JSONException e) {
                e.printStackTrace();
            }

            jsonRequest = jsonObject.toString();
        }

        /**
         * Runs on the main thread with doInBackground's result and is skipped entirely once the
         * task is cancelled.
         */
        @Override
        public void onPostExecute(String result) {
            // A null result covers timeouts, IO errors, error statuses and empty bodies; all of
            // them lead to the offline branch at the end.
            if (result != null) {

                String lyric;
                String lyricEnglish;
                boolean isUpdateData = false;
                boolean isDeleteData = false;
                boolean isVisible = false;
                boolean isShowNotification = false;
                // Keeps this default, later shown in a toast, when the reply fails to parse before
                // "message" is read.
                String status = "Connection failed..";
                String messageBody = "";
                String messageTitle = "";
                String inMobiBanner1 = "";
                String inMobiBanner2 = "";
                String inMobiInters = "";
                String[] title = null;
                String[] description = null;
                String[] album = null;
                String[] year = null;
                String[] path = null;
                String[] favsequence = null;
                String[] lyric1 = null;
                String[] imageid = null;
                String[] isadmob = null;
                String[] lyricenglish = null;
                String[] songduration = null;
                JSONArray jsonArray;

                try {
                    // The reply must be an object whose "getinitial" key holds an array of
                    // objects; a missing key or wrong type throws JSONException.
                    JSONObject jsonObject = new JSONObject(result);
                    jsonArray = jsonObject.getJSONArray("getinitial");

                    // Each element overwrites every value, so only the last one counts; an empty
                    // array keeps all defaults, and the default status then ends the activity.
                    for (int x = 0; x < jsonArray.length(); x++) {

                        JSONObject obj = jsonArray.getJSONObject(x);
                        status = obj.getString("message");
                        isShowNotification = obj.getBoolean("isshownotification");
                        isVisible = obj.getBoolean("isvisible");
                        messageBody = obj.getString("messagebody");
                        messageTitle = obj.getString("messagetitle");
                        inMobiBanner1 = obj.getString("isinmobibanner1");
                        inMobiBanner2 = obj.getString("isinmobibanner2");
                        inMobiInters = obj.getString("isinmobiinters");
                        isUpdateData = obj.getBoolean("isupdatedata");
                        isDeleteData = obj.getBoolean("isdeletedata");
                        // The split pattern is a regex, so the pipe is escaped. The -1 limit
                        // keeps trailing empty entries, e.g. "a|b||" gives ["a","b","",""].
                        title = obj.getString("title").split("\\|", -1);
                        description = obj.getString("description").split("\\|", -1);
                        album = obj.getString("album").split("\\|", -1);
                        year = obj.getString("year").split("\\|", -1);
                        path = obj.getString("path").split("\\|", -1);
                        favsequence = obj.getString("favsequence").split("\\|", -1);
                        lyric1 = obj.getString("lyric").split("\\|", -1);
                        imageid = obj.getString("imageid").split("\\|", -1);
                        isadmob = obj.getString("isadmob").split("\\|", -1);
                        lyricenglish = obj.getString("lyricenglish").split("\\|", -1);
                        songduration = obj.getString("songduration").split("\\|", -1);

                    }

                } catch (JSONException e) {
                    // A parse error is only logged; values read before it are kept and used below.
                    e.printStackTrace();
                }

                // Only the exact status "sukses" leads to database work and navigation.
                if (status.equals("sukses")) {
                    // Reopens the activity's database, since an earlier run may have closed it.
                    if (!welcomeRef.get().database.isOpen()) {
                        welcomeRef.get().database = welcomeRef.get().dbHelper.getWritableDatabase();
                    }

                    // Only whether mastercontrol has any row matters; the selected column is a
                    // constant.
                    Cursor mastercontrolCurr = welcomeRef.get().database.rawQuery("select '' from mastercontrol", null);

                    //Seed mastermusic from the bundled resources when mastercontrol has no rows
                    if (!mastercontrolCurr.moveToFirst()) {
                        //Read data from raw
                        lyric = welcomeRef.get().readRawResource(R.raw.lyric);
                        lyricEnglish = welcomeRef.get().readRawResource(R.raw.lyricenglish);

                        //Master music
                        // Every bundled list is indexed by title position below. Each must
                        // therefore split into at least as many entries as offtitle, or indexing
                        // throws.
                        String[] title1 = welcomeRef.get().getString(R.string.offtitle).split("\\|");
                        String[] descArray1 = welcomeRef.get().getString(R.string.offdesc).split("\\|");
                        String[] albumArray1 = welcomeRef.get().getString(R.string.offalbum).split("\\|");
                        String[] yearArray1 = welcomeRef.get().getString(R.string.offyear).split("\\|");
                        String[] pathArray1 = welcomeRef.get().getString(R.string.offpath).split("\\|");
                        String[] favseqArray1 = welcomeRef.get().getString(R.string.offfavseq).split("\\|");
                        String[] imageid1 = welcomeRef.get().getString(R.string.offimageid).split("\\|");
                        String[] isadmob1 = welcomeRef.get().getString(R.string.offisadmob).split("\\|");
                        String[] songduration1 = welcomeRef.get().getString(R.string.offsongduration).split("\\|");
                        // These two lists come from the raw files read above rather than from
                        // string resources.
                        String[] lyricArray1 = lyric.split("\\|");
                        String[] lyricEngArray1 = lyricEnglish.split("\\|");

                        try {
                            if (!welcomeRef.get().database.isOpen()) {
                                welcomeRef.get().database = welcomeRef.get().dbHelper.getWritableDatabase();
                            }

                            //Delete all row in mastermusic
                            welcomeRef.get().database.delete("mastermusic", "", new String[]{});
                            ContentValues content = new ContentValues();

                            // The inserts and the mastermusicsorting update commit together;
                            // endTransaction in the finally rolls them back unless
                            // setTransactionSuccessful was reached.
                            welcomeRef.get().database.beginTransaction();

                            // The bundled lists are split without a limit, so trailing empty
                            // entries are dropped, e.g. "a|b||" gives ["a","b"]; that can make a
                            // list shorter than title1.
                            for (int i = 0; i < title1.length; i++) {
                                // On this path seqno takes the same value as favsequence for each
                                // bundled song.
                                content.put("seqno", favseqArray1[i]);
                                content.put("title", title1[i]);
                                content.put("description", descArray1[i]);
                                content.put("album", albumArray1[i]);
                                content.put("year", yearArray1[i]);
                                content.put("path", pathArray1[i]);
                                content.put("favsequence", favseqArray1[i]);
                                content.put("lyric", lyricArray1[i]);
                                content.put("imageid", imageid1[i]);
                                content.put("isadmob", isadmob1[i]);
                                content.put("lyricenglish", lyricEngArray1[i]);
                                content.put("songduration", songduration1[i]);

                                welcomeRef.get().database.insert("mastermusic", null, content);

                                // One ContentValues is reused, so clearing it keeps one row's
                                // values from carrying into the next.
                                content.clear();
                            }

                            //Add songs that mastermusicsorting does not have yet
                            Cursor sortCursor = welcomeRef.get().database.rawQuery("select '' from mastermusicsorting", null);

                            String sql;
                            // An empty mastermusicsorting takes every song. Otherwise the left
                            // join keeps only songs whose seqno is absent: with seqno 1, 2, 3 in
                            // mastermusic and 1, 2 in mastermusicsorting, only 3 is added, with
                            // 'false','false' in the last two columns.
                            if (!sortCursor.moveToFirst()) {
                                sql = "INSERT INTO mastermusicsorting SELECT seqno,favsequence,title,'false','false' FROM mastermusic";
                            }

                            else {
                                sql = "INSERT INTO mastermusicsorting SELECT a.seqno,a.favsequence,a.title,'false','false' FROM mastermusic a left join mastermusicsorting b on b.seqno = a.seqno where b.seqno is null ";
                            }

                            welcomeRef.get().database.execSQL(sql);

                            welcomeRef.get().database.setTransactionSuccessful();

                            sortCursor.close();

                        }

                        finally {
                            welcomeRef.get().database.endTransaction();
                        }
                    }

                    // Closes the activity's database; the update block below reopens its own
                    // reference if it finds it closed.
                    mastercontrolCurr.close();
                    welcomeRef.get().database.close();

                    // Uses the server arrays parsed above. Each is indexed by title position, so
                    // it needs at least title.length entries; with the -1 split, n separators give
                    // n+1 entries, e.g. "a|b" gives 2 and "" gives 1.
                    if (isUpdateData) {
                        try {
                            if (!database.isOpen()) {
                                database = dbHelper.getWritableDatabase();
                            }

                            // Begun before the delete, so a failure in the loop below rolls the
                            // delete back too.
                            database.beginTransaction();
                            // With isDeleteData false, the server rows are added on top of the
                            // existing mastermusic rows.
                            if (isDeleteData) {
                                database.delete("mastermusic", "", new String[]{});
                            }

                            ContentValues contentValues = new ContentValues();

                            for (int i = 0; i < title.length; i++) {

                                // No seqno is written on this path, unlike the bundled seeding
                                // above.
                                contentValues.put("title", title[i]);
                                contentValues.put("description", description[i]);
                                contentValues.put("album", album[i]);
                                contentValues.put("year", year[i]);
                                contentValues.put("path", path[i]);
                                contentValues.put("favsequence", favsequence[i]);
                                contentValues.put("lyric", lyric1[i]);
                                contentValues.put("imageid", imageid[i]);
                                contentValues.put("isadmob", isadmob[i]);
                                contentValues.put("lyricenglish", lyricenglish[i]);
                                contentValues.put("songduration", songduration[i]);

                                database.insert("mastermusic", null, contentValues);

                                contentValues.clear();
                            }

                            //Add songs that mastermusicsorting does not have yet

                            Cursor sortCursor = database.rawQuery("select '' from mastermusicsorting", null);

                            String sql;
                            // Same rule as the bundled path: every song goes into an empty table,
                            // otherwise only songs whose seqno is not there yet.
                            if (!sortCursor.moveToFirst()) {
                                sql = "INSERT INTO mastermusicsorting SELECT seqno,favsequence,title,'false','false' FROM mastermusic";
                            }

                            else {
                                sql = "INSERT INTO mastermusicsorting SELECT a.seqno,a.favsequence,a.title,'false','false' FROM mastermusic a left join mastermusicsorting b on b.seqno = a.seqno where b.seqno is null ";
                            }

                            database.execSQL(sql);
                            database.setTransactionSuccessful();

                            sortCursor.close();

                        }

                        finally {
                            // Commits only if setTransactionSuccessful ran, then closes the
                            // database either way.
                            database.endTransaction();
                            database.close();
                        }
                    }

                    // Saved on every successful reply, whether or not the tables changed.
                    SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(welcomeRef.get()).edit();
                    // Each apply writes the editor's pending changes asynchronously; readers must
                    // use these exact key strings.
                    sharedPreferencesEditor.putBoolean("isshownotification", isShowNotification).apply();
                    sharedPreferencesEditor.putBoolean("isvisible", isVisible).apply();
                    sharedPreferencesEditor.putString("messageBody", messageBody).apply();
                    sharedPreferencesEditor.putString("messsageTitle", messageTitle).apply();
                    sharedPreferencesEditor.putString("isinmobibanner1", inMobiBanner1).apply();
                    sharedPreferencesEditor.putString("isinmobibanner2", inMobiBanner2).apply();
                    sharedPreferencesEditor.putString("isinmobiinters", inMobiInters).apply();

                    // Navigation happens only on the "sukses" path, after any database work has
                    // finished.
                    Intent intent = new Intent(welcomeRef.get(), ActivityMain.class);
                    welcomeRef.get().startActivity(intent);
                }

                else {
                    Toast.makeText(welcomeRef.get(), status, Toast.LENGTH_SHORT).show();
                    // Any other status, including the parse-failure default, ends the welcome
                    // screen after the toast.
                    welcomeRef.get().finish();
                }
            }

            else {
                // Same offline start as in onCreate, used when no usable reply arrived.
                Toast.makeText(welcomeRef.get().getApplicationContext(), "Offline mode..", Toast.LENGTH_SHORT).show();
                new Handler().postDelayed(new DatabaseInitTask(welcomeRef.get()), 1000);
            }
        }

        /**
         * Nothing is undone on cancel; onResume sees the cancelled state through isCancelled and
         * starts a new task.
         */
        @Override
        public void onCancelled() {


        }
    }

    /**
     * Reads a raw resource fully in 1024-byte chunks and decodes it as UTF-8. It returns null if
     * the resource is missing, a read fails or UTF-8 is unsupported.
     */
    public final String readRawResource(int rawResource) {
        InputStream inputStream;
        try {
            inputStream = getResources().openRawResource(rawResource);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            return null;
        }

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte buffer[] = new byte[1024];
        int count;

        try {
            // read returns -1 at end of stream; each chunk copies only the count bytes actually
            // read.
            while ((count = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, count);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                inputStream.close();
                // Closing a ByteArrayOutputStream has no effect, so toString below still returns
                // the collected bytes.
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            return byteArrayOutputStream.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

}
