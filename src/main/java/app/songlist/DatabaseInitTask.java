/*
 * On first launch, this decides whether setup still has to run and then opens the main screen. If
 * mastercontrol already has a row, it goes straight to the main activity. Otherwise it writes
 * default preferences, seeds mastermusic from pipe-separated bundled resources, copies new songs
 * into mastermusicsorting, and then opens the main activity. All database work uses the welcome
 * activity's shared database field, which is reopened from dbHelper whenever it is found closed.
 * The inserts and the sorting copy run in one transaction, so a failure before
 * setTransactionSuccessful rolls them back.
 */
package app.songlist;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.sellebex.seventeen.ActivityMain;
import com.sellebex.seventeen.ActivityWelcome;
import com.sellebex.seventeen.R;

//Initial database transactions
public final class DatabaseInitTask implements Runnable {

    public final ActivityWelcome activity;

    public DatabaseInitTask(ActivityWelcome activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The shared connection may have been closed elsewhere, so it is reopened before the first
        // query.
        if (!activity.database.isOpen())
            activity.database = activity.dbHelper.getWritableDatabase();
        // Only whether a row exists matters; the selected constant is never read.
        Cursor cursor = activity.database.rawQuery("select '' from mastercontrol", null);
        // A row in mastercontrol means setup has already run, so seeding is skipped.
        if (cursor.moveToFirst()) {
            Intent intent = new Intent(activity.getApplicationContext(), ActivityMain.class);
            activity.startActivity(intent);
        } else {
            // The same editor is used throughout, so each asynchronous apply writes every value
            // put so far.
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit();

            editor.putBoolean("isshownotification", false).apply();
            editor.putBoolean("isvisible", true).apply();
            editor.putString("messageBody", "").apply();
            editor.putString("messsageTitle", "").apply();
            editor.putString("isinmobibanner1", "false").apply();
            editor.putString("isinmobibanner2", "false").apply();
            editor.putString("isinmobiinters", "false").apply();

            //putting saved song details to local database
            String lyric = activity.readRawResource(R.raw.lyric);
            String lyricEnglish = activity.readRawResource(R.raw.lyricenglish);
            // Every array is split on the pipe and indexed by the same position, so entry i of
            // each resource describes the same song. The title array decides how many rows are
            // written. For example, a title string "A|B" gives two rows, so every other array
            // needs at least two entries or the loop throws ArrayIndexOutOfBoundsException.
            // Trailing empty fields are dropped by split, so "A|B|" also gives two entries.
            final String[] title = activity.getString(R.string.offtitle).split("\\|");
            final String[] description = activity.getString(R.string.offdesc).split("\\|");
            final String[] album = activity.getString(R.string.offalbum).split("\\|");
            final String[] year = activity.getString(R.string.offyear).split("\\|");
            final String[] path = activity.getString(R.string.offpath).split("\\|");
            final String[] favSequence = activity.getString(R.string.offfavseq).split("\\|");
            final String[] lyricRoman = lyric.split("\\|");
            final String[] imageid = activity.getString(R.string.offimageid).split("\\|");
            final String[] isadmob = activity.getString(R.string.offisadmob).split("\\|");
            final String[] lyricEnglishSplit = lyricEnglish.split("\\|");
            final String[] songDuration = activity.getString(R.string.offsongduration).split("\\|");
            ContentValues values = new ContentValues();
            try {
                if (!activity.database.isOpen())
                    activity.database = activity.dbHelper.getWritableDatabase();
                // Clearing mastermusic keeps reseeding from duplicating songs. This delete runs
                // before beginTransaction, so it is outside the rollback.
                activity.database.delete("mastermusic", "", new String[0]);
                activity.database.beginTransaction();
                for (int i = 0; i < title.length; i++) {

                    // Both seqno and favsequence take their value from the favourite-sequence
                    // resource.
                    values.put("seqno", favSequence[i]);
                    values.put("title", title[i]);
                    values.put("description", description[i]);
                    values.put("album", album[i]);
                    values.put("year", year[i]);
                    values.put("path", path[i]);
                    values.put("favsequence", favSequence[i]);
                    values.put("lyric", lyricRoman[i]);
                    values.put("imageid", imageid[i]);
                    values.put("isadmob", isadmob[i]);
                    values.put("lyricenglish", lyricEnglishSplit[i]);
                    values.put("songduration", songDuration[i]);
                    activity.database.insert("mastermusic", null, values);
                    // One ContentValues object is reused for every row and emptied after each
                    // insert.
                    values.clear();
                }
                String insertQuery;
                Cursor sortingCursor = activity.database.rawQuery("select '' from mastermusicsorting", null);
                // When the sorting table is empty, it is copied whole from mastermusic. Otherwise
                // the left join with "b.seqno is null" adds only songs whose seqno is missing, and
                // existing rows keep their flags. For example, if sorting holds seqnos 1 and 2 and
                // mastermusic holds 1 to 3, only 3 is added with both flags set to 'false'.
                if (!sortingCursor.moveToFirst()) {
                    insertQuery = "INSERT INTO mastermusicsorting SELECT seqno,favsequence,title,'false','false' FROM mastermusic";
                } else {
                    insertQuery = "INSERT INTO mastermusicsorting SELECT a.seqno,a.favsequence,a.title,'false','false' FROM mastermusic a left join mastermusicsorting b on b.seqno = a.seqno where b.seqno is null ";
                }
                activity.database.execSQL(insertQuery);

                activity.database.setTransactionSuccessful();
                sortingCursor.close();

            } finally {
                // endTransaction commits only if setTransactionSuccessful was reached, and rolls
                // back otherwise; the connection is then closed.
                activity.database.endTransaction();
                activity.database.close();
            }

            Intent intent = new Intent(activity.getApplicationContext(), ActivityMain.class);
            activity.startActivity(intent);
        }
        cursor.close();
        // This close covers the branch that skipped seeding.
        activity.database.close();
    }
}
