/*
 * Plays one song from the app's folder on external storage and shows its title, album, year and
 * lyrics. It also moves through a song list kept in SQLite. onCreate reads the song from the
 * intent extras, marks it as downloaded, reads the song count and the shuffle and repeat flags,
 * prepares a MediaPlayer and starts a Handler loop that refreshes the seek bar while audio plays.
 * controlClick picks the next, previous or a random song from the sorting table or the favourite
 * table and hands it to playSong, which reloads the player. When loading or playing throws,
 * DownloadTask fetches the file over HTTP into the same folder, records it as downloaded and calls
 * playSong again; every database use reopens the shared connection if it is closed and closes it
 * afterwards.
 */
package com.sellebex.seventeen;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.async.util.FileCache;
import com.koushikdutta.ion.Ion;

import ui.utils.ScreenUtils;

import app.songlist.SeekBarListener;
import app.songlist.DatabaseHelper;
import app.songlist.TimeFormatter;
import app.songlist.SongCompletionListener;
import app.songlist.EnglishLyricToggleListener;
import app.songlist.OriginalLyricToggleListener;
import app.songlist.PlayPauseListener;
import app.songlist.AdInitListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

/**
 * The current song lives in mutable fields. Its metadata, path, 1-based position and mode are
 * overwritten by onCreate and by each next or previous step in controlClick. playSong and
 * DownloadTask read these fields when they run.
 */
public class ActivityMusicPlayer extends AppCompatActivity {

    /**
     * Redraws the durations and seek bar, then reposts itself only while audio is playing. The
     * loop therefore stops by itself after a pause or at the end of a track. Posting it again, as
     * playSong and onCreate do, restarts it.
     */
    public final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            updateProgress();
            // The check comes after the redraw, so the last position is drawn once even when
            // playback has just stopped.
            if (mediaPlayer.isPlaying()) {
                handler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Created with no arguments while the activity is constructed, so it is bound to the main
     * thread's looper. progressUpdater therefore runs on the UI thread and may touch views.
     */
    public final Handler handler = new Handler();

    /**
     * Only songTitle starts as an empty string; the others stay null until onCreate copies them
     * from the extras. useFacebookInterstitial is read with Boolean.parseBoolean, so null or any
     * text other than "true" (in any case) means false.
     */
    public String songTitle = "", album, year, lyric, songPath, useFacebookInterstitial,
            lyricEnglish;
    public boolean adMobEnabled = false, isFavourite;
    /**
     * Upper bound for shuffling and the wrap point for next. The default of 28 stays in effect
     * when the count query in onCreate returns no row, or when that query is skipped because
     * isvisible is false.
     */
    public int songCount = 28;
    /**
     * 1-based position of the current song: favsongorder in mastermusicfavourite when isFavourite
     * is set, otherwise songorder in mastermusicsorting.
     */
    public int songOrder;
    public FloatingActionButton playButton;
    public AppCompatSeekBar progressBar;
    public TextView currentDurationView, totalDurationView;
    public SQLiteDatabase database;
    /**
     * Comes from DatabaseHelper.getInstance in onCreate. It is used to reopen database, because
     * each block that uses the connection closes it when done.
     */
    public transient DatabaseHelper databaseHelper;
    public MediaPlayer mediaPlayer;
    public TimeFormatter timeFormatter;
    
    public AdView bannerAdView;
    public InterstitialAd interstitialAd;

    public Button romanButton, englishButton;
    public TextView titleView, albumView, lyricView;
    /**
     * Chooses which of lyric or lyricEnglish controlClick shows for a newly selected song. It
     * starts true to match onCreate, which first shows lyric.
     */
    public boolean showRomanLyric = true;

    // Loads and starts playing a song.
    public final void playSong() {
        // reset puts the player back in the idle state, which setDataSource requires. Removing the
        // pending updater keeps it from reading a player that is being reset. The path is the
        // external storage root, then the dir_name folder, then songPath.
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
            handler.removeCallbacks(progressUpdater);
            mediaPlayer.setDataSource(Environment.getExternalStorageDirectory() + "/" + getString(R.string.dir_name) + "/" + songPath);
            // prepare is synchronous. If the file is missing it throws here, and the catch block
            // turns that into a download.
            mediaPlayer.prepare();
            mediaPlayer.start();
            playButton.setImageResource(R.drawable.ic_pause);
            // Restarts the progress loop that stopped when the previous track was halted.
            handler.post(progressUpdater);

            //for admod interstitial
            if (adMobEnabled) {
                // The "true" or "false" text from the extras chooses between the com.facebook.ads
                // interstitial and the Google Mobile Ads one. Either way, an interstitial is
                // requested every time playSong runs for a song whose isadmob flag is true.
                if (Boolean.parseBoolean(useFacebookInterstitial)) {
                    final com.facebook.ads.InterstitialAd facebookAd = new com.facebook.ads.InterstitialAd(this, getString(R.string.audienceNetworkInterstisialKey));
                    InterstitialAdListener listener = new InterstitialAdListener() {
                        @Override
                        public void onInterstitialDisplayed(Ad ad) {
                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            // The ad is shown as soon as it loads, with no separate show step
                            // elsewhere.
                            facebookAd.show();
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {
                        }
                    };

                    facebookAd.loadAd(
                            facebookAd.buildLoadAdConfig()
                                    .withAdListener(listener)
                                    .build());

                } else {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    // The loaded ad is stored in the field, so onDestroy can drop it, and is shown
                    // immediately on this activity.
                    InterstitialAd.load(this, getString(R.string.adMobInterstisialKey), adRequest,
                            new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    // Handle the error
                                    interstitialAd = null;
                                }

                                @Override
                                public void onAdLoaded(InterstitialAd interstitialAd) {
                                    ActivityMusicPlayer.this.interstitialAd = interstitialAd;
                                    ActivityMusicPlayer.this.interstitialAd.show(ActivityMusicPlayer.this);
                                }
                            });
                }
            }


        } catch (Exception error) {
            // Any exception in the block ends up here, including one thrown by the ad code. When
            // online, the file is downloaded and DownloadTask calls playSong again on success.
            // When offline, only a message is shown.
            if (isNetworkAvailable()) {
                startDownload();
            } else {
                Toast.makeText(getApplicationContext(), "No internet connection, please try again...", Toast.LENGTH_SHORT).show();
            }
        }
    }

    // Toggles the visual state of the given button between 'selected' and 'unselected'.
    public final void toggleButtonTint(ImageButton button) {
        // The view's own id is the tag key. A non-null value marks the button as selected and null
        // marks it as unselected. onCreate sets this same tag from mastercontrol, and controlClick
        // reads it before toggling.
        String tag = (String) button.getTag(button.getId());
        if (tag != null) {
            button.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
            button.setTag(button.getId(), null);
        } else {
            button.setTag(button.getId(), "selected");
            button.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
        }
    }

    // Updates the progress bar's position and synchronizes it with the current playback time.
    public final void updateProgress() {

        // Both values are in milliseconds and come from the player, so mediaPlayer, timeFormatter
        // and both duration views must be set before the first call.
        long totalDuration = mediaPlayer.getDuration();
        long currentDuration = mediaPlayer.getCurrentPosition();
        totalDurationView.setText(timeFormatter.formatTime(totalDuration));
        currentDurationView.setText(timeFormatter.formatTime(currentDuration));
        // progress on a scale of 0 to 10000
        int progress = (int) ((double) currentDuration / totalDuration * 10000.0);
        progressBar.setProgress(progress);

    }

    // Handles clicks on navigation buttons like next, previous, shuffle, and repeat.
    public void controlClick(View view) {
        // The shuffle and repeat cases store the new flag in mastercontrol. The next and previous
        // cases load another song's row and start it through playSong.
        switch (view.getId()) {

            case R.id.bt_shuffle:

                // Every branch closes database when it finishes, so it is reopened here before
                // use.
                if (!database.isOpen()) {
                    database = databaseHelper.getWritableDatabase();
                }

                ContentValues contentValues_shuffle = new ContentValues();
                // The tag still holds the state from before this click. A non-null tag means
                // shuffle is on now, so "false" is stored, and toggleButtonTint then clears the
                // tag to match.
                String value_shuffle = (String) view.getTag(view.getId());
                if (value_shuffle != null) {
                    contentValues_shuffle.put("isshuffle", "false");
                    // An empty where clause puts no WHERE on the update, so every row of
                    // mastercontrol is changed.
                    database.update("mastercontrol", contentValues_shuffle, "", new String[]{});
                } else {
                    contentValues_shuffle.put("isshuffle", "true");
                    database.update("mastercontrol", contentValues_shuffle, "", new String[]{});
                }
                contentValues_shuffle.clear();
                database.close();
                toggleButtonTint((ImageButton) view);
                break;

            case R.id.bt_next:

                if (!database.isOpen()) {
                    database = databaseHelper.getWritableDatabase();
                }

                String query_select;
                // Only the first row's isshuffle is read. It stays false when mastercontrol has no
                // rows.
                Cursor nextCursor = database.rawQuery("select isshuffle from mastercontrol", null);
                boolean isshuffle = false;
                if (nextCursor.moveToFirst()) {
                    isshuffle = Boolean.parseBoolean(nextCursor.getString(0));
                }
                nextCursor.close();

                if (isshuffle) {
                    Random random = new Random();
                    // nextInt gives 0 to songCount−1, and the increment makes it 1-based; with
                    // songCount 28 the result is 1 to 28. The current song can be picked again.
                    songOrder = random.nextInt(songCount);
                    songOrder++;
                    if (isFavourite) {
                        query_select = "where b.favsongorder = " + songOrder;
                    } else {
                        query_select = "where b.songorder = " + songOrder;
                    }
                } else {
                    // Wraps at the end: with songCount 28, position 28 goes to 1 and 5 goes to 6.
                    if (songOrder == songCount) {
                        songOrder = 1;
                    } else {
                        songOrder++;
                    }
                    if (isFavourite) {
                        query_select = "where b.favsongorder = " + songOrder;
                    } else {
                        query_select = "where b.songorder = " + songOrder;
                    }
                }

                // The favourite table is joined with favsongorder and the sorting table with
                // songorder. Both are matched to mastermusic through seqno.
                String nextTable = "mastermusicsorting";
                if (isFavourite) {
                    nextTable = "mastermusicfavourite";
                }

                // The columns are read by index in the order selected. If no row matches
                // songOrder, the fields keep the previous song's values, and that song is played
                // again.
                Cursor cursor = database.rawQuery("select a.title,album,year,lyric,path,isadmob,lyricenglish from mastermusic a inner join " + nextTable + " b on b.seqno = a.seqno " + query_select, null);
                if (cursor.moveToFirst()) {
                    songTitle = cursor.getString(0);
                    album = cursor.getString(1);
                    year = cursor.getString(2);
                    lyric = cursor.getString(3);
                    songPath = cursor.getString(4);
                    adMobEnabled = Boolean.parseBoolean(cursor.getString(5));
                    lyricEnglish = cursor.getString(6);
                }
                cursor.close();
                // Closed before playSong. A download started from there reopens the connection
                // itself in onPostExecute.
                database.close();

                // The album line is built in the same "album - year" form that onCreate uses.
                String title_album = album + " - " + year;
                titleView.setText(songTitle);
                albumView.setText(title_album);
                // Unlike onCreate, this honours the current lyric language choice for the new
                // song.
                if (showRomanLyric) {
                    lyricView.setText(lyric);
                } else {
                    lyricView.setText(lyricEnglish);
                }
                playSong();

                break;
            case R.id.bt_prev:

                if (!database.isOpen()) {
                    database = databaseHelper.getWritableDatabase();
                }

                // Same shuffle lookup as the next case. The first row's flag is read and defaults
                // to false.
                Cursor prevCursor = database.rawQuery("select isshuffle from mastercontrol", null);
                boolean isshuffles = false;
                if (prevCursor.moveToFirst()) {
                    isshuffles = Boolean.parseBoolean(prevCursor.getString(0));
                }
                prevCursor.close();

                String query;
                if (isshuffles) {
                    Random random = new Random();
                    songOrder = random.nextInt(songCount);
                    songOrder++;
                    if (isFavourite) {
                        query = "where b.favsongorder = " + songOrder;
                    } else {
                        query = "where b.songorder = " + songOrder;
                    }
                } else {
                    // Previous does not wrap: at position 1 it stays at 1, so the same song
                    // restarts, while other positions step down by one.
                    if (songOrder == 1) {
                        songOrder = 1;
                    } else {
                        songOrder--;
                    }
                    if (isFavourite) {
                        query = "where b.favsongorder = " + songOrder;
                    } else {
                        query = "where b.songorder = " + songOrder;
                    }
                }

                // The table and the order column are chosen exactly as in the next case, so both
                // directions walk the same list.
                String prevTable = "mastermusicsorting";
                if (isFavourite) {
                    prevTable = "mastermusicfavourite";
                }

                Cursor cursor1 = database.rawQuery("select a.title,album,year,lyric,path,isadmob,lyricenglish from mastermusic a inner join " + prevTable + " b on b.seqno = a.seqno " + query, null);
                if (cursor1.moveToFirst()) {
                    songTitle = cursor1.getString(0);
                    album = cursor1.getString(1);
                    year = cursor1.getString(2);
                    lyric = cursor1.getString(3);
                    songPath = cursor1.getString(4);
                    adMobEnabled = Boolean.parseBoolean(cursor1.getString(5));
                    lyricEnglish = cursor1.getString(6);
                }
                cursor1.close();
                database.close();

                String title_album2 = album + " - " + year;
                titleView.setText(songTitle);
                albumView.setText(title_album2);
                if (showRomanLyric) {
                    lyricView.setText(lyric);
                } else {
                    lyricView.setText(lyricEnglish);
                }
                playSong();

                break;
            case R.id.bt_repeat:

                if (!database.isOpen()) {
                    database = databaseHelper.getWritableDatabase();
                }

                ContentValues contentValues_repeat = new ContentValues();
                // Same tag rule as the shuffle case. A non-null tag means repeat is on now, so
                // "false" is written before the tint is toggled.
                String value_repeat = (String) view.getTag(view.getId());
                if (value_repeat != null) {
                    contentValues_repeat.put("isrepeat", "false");
                    database.update("mastercontrol", contentValues_repeat, "", new String[]{});
                } else {
                    contentValues_repeat.put("isrepeat", "true");
                    database.update("mastercontrol", contentValues_repeat, "", new String[]{});
                }
                contentValues_repeat.clear();
                database.close();
                toggleButtonTint((ImageButton) view);
                break;

        }
    }

    // Handles the back button press.
    @Override
    public void onBackPressed() {
        // Only defers to the default behaviour. Player and ad cleanup happens in onDestroy.
        super.onBackPressed();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The starting intent must carry extras. All song data and display flags come from them,
        // and getExtras is dereferenced without a check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_music);

        databaseHelper = DatabaseHelper.getInstance(getApplicationContext());
        // Opened here but closed inside the isvisible branch. Later code reopens the connection
        // when it needs it.
        database = databaseHelper.getWritableDatabase();
        Bundle bundle_db = getIntent().getExtras();
        songTitle = bundle_db.getString("songtitle");
        album = bundle_db.getString("album");
        year = bundle_db.getString("year");
        lyric = bundle_db.getString("lyric");
        songPath = bundle_db.getString("path");
        adMobEnabled = Boolean.parseBoolean(bundle_db.getString("isadmob"));
        // The extra "favsequence" holds the position for both modes. getInt gives 0 when it is
        // absent.
        songOrder = bundle_db.getInt("favsequence");
        lyricEnglish = bundle_db.getString("lyricenglish");
        isFavourite = bundle_db.getBoolean("isfavourite");
        //for facebook interstitial use
        useFacebookInterstitial = bundle_db.getString("isinmobiinters");
        // Read now and used only at the end, to choose the banner ad source.
        String useFacebookBanner = bundle_db.getString("isinmobibanner2");

        // When false, the screen shows lyrics only. No MediaPlayer is created, mediaPlayer stays
        // null, and onDestroy checks for that before releasing.
        boolean isvisible = bundle_db.getBoolean("isvisible");

        titleView = findViewById(R.id.tv_title);
        albumView = findViewById(R.id.tv_album);
        lyricView = findViewById(R.id.tv_lyric);

        String title_album = album + " - " + year;
        titleView.setText(songTitle);
        albumView.setText(title_album);
        // The first lyric shown is always lyric, matching the initial showRomanLyric value of
        // true.
        lyricView.setText(lyric);




        ScreenUtils.setStatusBarColor(this, android.R.color.black);
        getSupportActionBar().hide();

        romanButton = findViewById(R.id.bt_roman);
        englishButton = findViewById(R.id.bt_english);
        romanButton.setOnClickListener(new OriginalLyricToggleListener(this));
        englishButton.setOnClickListener(new EnglishLyricToggleListener(this));

        LinearLayout player_control = findViewById(R.id.ll_player_control);

        if (isvisible) {
            //execute iklan
            if (adMobEnabled) {
                // Same interstitial choice as in playSong, made once when the screen opens.
                if (Boolean.parseBoolean(useFacebookInterstitial)) {
                    final com.facebook.ads.InterstitialAd facebookAd = new com.facebook.ads.InterstitialAd(ActivityMusicPlayer.this, getString(R.string.audienceNetworkInterstisialKey));
                    InterstitialAdListener listener = new InterstitialAdListener() {
                        @Override
                        public void onInterstitialDisplayed(Ad ad) {
                        }

                        @Override
                        public void onInterstitialDismissed(Ad ad) {
                        }

                        @Override
                        public void onError(Ad ad, AdError adError) {
                        }

                        @Override
                        public void onAdLoaded(Ad ad) {
                            facebookAd.show();
                        }

                        @Override
                        public void onAdClicked(Ad ad) {
                        }

                        @Override
                        public void onLoggingImpression(Ad ad) {
                        }
                    };

                    facebookAd.loadAd(
                            facebookAd.buildLoadAdConfig()
                                    .withAdListener(listener)
                                    .build());

                } else {
                    AdRequest adRequest = new AdRequest.Builder().build();
                    InterstitialAd.load(this, getString(R.string.adMobInterstisialKey), adRequest,
                            new InterstitialAdLoadCallback() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError loadAdError) {
                                    // Handle the error
                                    interstitialAd = null;
                                }

                                @Override
                                public void onAdLoaded(InterstitialAd interstitialAdNext) {
                                    interstitialAd = interstitialAdNext;
                                    interstitialAd.show(ActivityMusicPlayer.this);
                                }
                            });
                }
            }
            // Opened in onCreate but possibly closed by an earlier call, so it is checked before
            // use.
            if (!database.isOpen()) {
                database = databaseHelper.getWritableDatabase();
            }

            String query;
            String query_toupdate;
            // In favourites mode the count is the highest favsongorder, and the subquery maps that
            // favourite position to its seqno. Otherwise the count is MAX(SeqNo) of
            // mastermusicsorting, and the row is matched on songorder. The update marks the song
            // as downloaded, and songCount becomes the bound for next and shuffle.
            if (isFavourite) {
                query = "select MAX(favsongorder) from mastermusicfavourite";
                query_toupdate = "update mastermusicsorting set isdownload = 'true' where seqno = (select seqno from mastermusicfavourite where favsongorder = " + songOrder + " )";
            } else {
                query = "select MAX(SeqNo) from mastermusicsorting";
                query_toupdate = "update mastermusicsorting set isdownload = 'true' where songorder = " + songOrder;
            }

            //set value to update
            database.execSQL(query_toupdate);

            //select total song
            Cursor cursor = database.rawQuery(query, null);
            // The first column of the single-row result becomes songCount. If there is no row, the
            // default is kept.
            if (cursor.moveToFirst()) {
                songCount = cursor.getInt(0);
            }

            cursor.close();
            database.close();

            if (!database.isOpen()) {
                database = databaseHelper.getWritableDatabase();
            }

            boolean isshuffle = false;
            boolean isrepeat = false;
            // Reads both flags from the first row of mastercontrol. Each stays false when the
            // table is empty.
            Cursor cursor1 = database.rawQuery("select isshuffle,isrepeat from mastercontrol", null);
            if (cursor1.moveToFirst()) {
                isshuffle = Boolean.parseBoolean(cursor1.getString(0));
                isrepeat = Boolean.parseBoolean(cursor1.getString(1));
            }

            cursor1.close();
            database.close();

            ImageButton shuffleButton = findViewById(R.id.bt_shuffle);
            ImageButton repeatButton = findViewById(R.id.bt_repeat);

            // The stored flags are copied into the button tags, so later clicks in controlClick
            // and toggleButtonTint start from the saved state.
            if (isshuffle) {
                shuffleButton.setTag(shuffleButton.getId(), "selected");
                shuffleButton.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            } else {
                shuffleButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                shuffleButton.setTag(shuffleButton.getId(), null);
            }

            if (isrepeat) {
                repeatButton.setTag(repeatButton.getId(), "selected");
                repeatButton.setColorFilter(getResources().getColor(R.color.colorAccent), PorterDuff.Mode.SRC_ATOP);
            } else {
                //set false
                repeatButton.setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
                repeatButton.setTag(repeatButton.getId(), null);
            }

            // Initializes the progress bar and related elements.
            progressBar = findViewById(R.id.seek_song_progressbar);
            playButton = findViewById(R.id.bt_play);
            progressBar.setProgress(0);
            // The maximum of 10000 is the scale that updateProgress writes to, so the two values
            // must change together.
            progressBar.setMax(10000);
            currentDurationView = findViewById(R.id.tv_song_current_duration);
            totalDurationView = findViewById(R.id.tv_song_total_duration);

            // Creates a new MediaPlayer instance and prepares the file.
            mediaPlayer = new MediaPlayer();
            // The listener receives the activity itself. A new player is built here, and playSong
            // later reuses it through reset.
            mediaPlayer.setOnCompletionListener(new SongCompletionListener(this));
            try {
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(Environment.getExternalStorageDirectory() + "/" + getString(R.string.dir_name) + "/" + songPath);
                mediaPlayer.prepare();
            } catch (Exception error) {
                // A file that cannot be set or prepared leads to a download when the device is
                // online, the same as in playSong.
                if (isNetworkAvailable()) {
                    startDownload();
                } else {
                    Toast.makeText(getApplicationContext(), "No internet connection, please try again...", Toast.LENGTH_SHORT).show();
                }
            }

            // Must exist before updateProgress is called below, because that method formats both
            // durations with it.
            timeFormatter = new TimeFormatter();
            progressBar.setOnSeekBarChangeListener(new SeekBarListener(this));
            playButton.setOnClickListener(new PlayPauseListener(this));

            // Initiates song playback and displays the progress bar.
            updateProgress();
            // Draws the initial times and bar, then reveals the controls and starts playback and
            // the refresh loop.
            player_control.setVisibility(View.VISIBLE);
            mediaPlayer.start();
            playButton.setImageResource(R.drawable.ic_pause);
            handler.post(progressUpdater);

        } else {
            player_control.setVisibility(View.GONE);
            // This local name hides the lyricView field. Here it refers to the ScrollView
            // sv_title, which is placed directly below ll_title because the controls are hidden.
            ScrollView lyricView = findViewById(R.id.sv_title);
            RelativeLayout.LayoutParams layoutParams;
            layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.ll_title);

            float scale = Resources.getSystem().getDisplayMetrics().density;
            // Converts 50 dp to pixels with the system density. At density 2.0 this is 100 px of
            // bottom padding, which leaves room above the banner.
            int dpAsPixels = (int) (scale * 50);

            lyricView.setLayoutParams(layoutParams);
            lyricView.setPadding(0, 0, 0, dpAsPixels);

        }

        //for facebook banner ads
        if (Boolean.parseBoolean(useFacebookBanner)) {
            // When the "isinmobibanner2" extra is "true", a 50-high com.facebook.ads banner is
            // added to banner_container. Otherwise MobileAds.initialize is called with an
            // AdInitListener for this activity.
            com.facebook.ads.AdView adView = new com.facebook.ads.AdView(ActivityMusicPlayer.this, getString(R.string.audienceNetworkBannerKey), AdSize.BANNER_HEIGHT_50);
            LinearLayout adContainer = findViewById(R.id.banner_container);
            // Add the ad view to your activity layout
            adContainer.addView(adView);
            // Request an ad
            adView.loadAd();
        } else {
            // Admob
            MobileAds.initialize(this, new AdInitListener(this));
        }
    }

    // Release media resources and clean up unused objects to free memory.
    @Override
    public void onDestroy() {
        // Pending updater posts are removed before the player is released, so the loop does not
        // read a released player. The shared Ion disk cache is then cleared.
        super.onDestroy();
        //Handler release
        if (handler != null)
            handler.removeCallbacks(progressUpdater);
        //mediaplayer release
        if (mediaPlayer != null)
            mediaPlayer.release();
        //admob view release
        if (bannerAdView != null)
            bannerAdView.destroy();
        //admob release
        interstitialAd = null;
        // clears the files kept in the disk cache
        FileCache cache = Ion.getDefault(getApplicationContext()).getCache();
        // getCache can give null here, so the clear is guarded.
        if (cache != null) {
            cache.clear();
        }
        
    }

    // Shows the options menu without adding items.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true keeps the menu enabled, but no items are inflated.
        return true;
    }

    // Leaves menu item handling to the superclass.
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    // Pause advert when activity paused
    @Override
    public void onPause() {
        super.onPause();
        // bannerAdView is not assigned in this class's own code, so the pause happens only when
        // something else has set it.
        if (bannerAdView != null)
            bannerAdView.pause();
    }

    // Resuming advert when activity resumed
    @Override
    public void onResume() {
        super.onResume();
        // Same null guard as onPause, so resume is skipped when no banner view was set.
        if (bannerAdView != null)
            bannerAdView.resume();
    }

    // Starts download
    public final void startDownload() {
        // The current songPath and songOrder are passed as values. Later changes to these fields,
        // for example from another next click, do not affect this download.
        new DownloadTask(this, songPath, songOrder).execute((Void) null);
    }

    // Checks for internet connection
    public final boolean isNetworkAvailable() {

        // Returns true only when there is an active network and it reports itself connected. A
        // null network info gives false.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    // Asynchronously download an audio stream file to storage
    public static class DownloadTask extends AsyncTask<Void,Integer,String> {
        /**
         * Runs the HTTP copy off the main thread and reports the outcome as a string: null means
         * the file was saved, and any other value is an error message. The progress dialog lives
         * from onPreExecute until onPostExecute or onCancelled.
         */
        public ProgressDialog progressDialog;
        public final String fileName;
        public final DatabaseHelper databaseHelper;
        public SQLiteDatabase database;

        public final int songOrder ;
        /**
         * A weak reference, so a pending download does not keep a closed activity in memory.
         * onPostExecute checks it for null.
         */
        public WeakReference<ActivityMusicPlayer> activityRef;

        /**
         * The activity must still exist when the task is built. Its database helper and its
         * current connection reference are copied at this point.
         */
        public DownloadTask( ActivityMusicPlayer activity,String fileName,int songOrder ) {
            this.activityRef = new WeakReference<>( activity);
            this.fileName = fileName;
            this.databaseHelper = this.activityRef.get().databaseHelper;
            this.database = this.activityRef.get().database;
            this.songOrder = songOrder;
        }
        /**
         * A non-200 response returns early with a message, so an error page is never saved as the
         * song file.
         */
        @Override
        public String doInBackground(Void... voids) {
            FileOutputStream out = null;
            InputStream in = null;
            try {
                // The download address is the url2 string resource with the file name appended.
                // The file is saved under the same dir_name folder that playSong reads from.
                String url = activityRef.get().getString(R.string.url2) + this.fileName;
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.connect();
                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }
                // this will be useful to display download percentage
                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();
                String createFilePath = Environment.getExternalStorageDirectory() + "/" + activityRef.get().getString(R.string.dir_name);
                File rootDir = new File(createFilePath);
                // mkdir creates only this last folder level, directly under the external storage
                // root.
                if (!rootDir.exists()) {
                    rootDir.mkdir();
                }
                // download the file
                in = connection.getInputStream();
                out = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/" + activityRef.get().getString(R.string.dir_name) + "/" + this.fileName);
                // The body is copied in 4096-byte chunks until read returns -1.
                byte[] data = new byte[4096];
                long total = 0;
                int count;
                while ((count = in.read(data)) != -1) {
                    // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so this
                    // null is not taken as success.
                    if (isCancelled()) {
                        in.close();
                        return null;
                    }
                    // total is a long, so total × 100 cannot overflow int. For example, 1048576
                    // bytes of 4194304 gives 25 percent. The update is skipped when the length is
                    // unknown, which is reported as -1.
                    total += count;
                    // updating the dialog's progress
                    if (fileLength > 0) // only if total length is known
                        progressDialog.setProgress((int) (total * 100 / fileLength));
                    out.write(data, 0, count);
                }
            } catch (Exception error) {
                // Any failure, including a bad URL or storage error, becomes a non-null result
                // that onPostExecute treats as failed.
                return error.toString();
            } finally {
                // Both streams are closed whether the copy ended, returned early or threw. Errors
                // while closing are ignored.
                try {
                    if (out != null)
                        out.close();
                    if (in != null)
                        in.close();
                } catch (IOException ignored) {
                }
            }
            // Null is the success marker.
            return null;
        }

        /**
         * Runs on the main thread before the background work. The dialog cannot be dismissed by
         * the user and runs from 0 to 100. A null number format hides the count text, so only the
         * percentage bar shows.
         */
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Creates Progress Dialog
            progressDialog = new ProgressDialog(activityRef.get());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setMessage("Downloading...");
            progressDialog.show(); // Shows Progress Dialog Box
        }

        @Override
        public void onPostExecute(String string) {
            // Nothing is done once the activity has been collected.
            ActivityMusicPlayer activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // A screen rotated or closed meanwhile has lost the dialog's window and released its
            // player, so only the file and the database are seen to then.
            boolean isShown = !activity.isDestroyed();
            if (isShown)
                progressDialog.dismiss(); // Helps you to remove dialog box
            // A failed download deletes whatever was written. A later playSong then finds no file,
            // rather than a truncated one, and downloads again.
            if (string != null) { // Shows error if download is not successful
                Toast.makeText(activityRef.get(), "Download failed, please try again..", Toast.LENGTH_SHORT).show();
                String path2 = Environment.getExternalStorageDirectory().getPath() + "/" + activityRef.get().getString(R.string.dir_name) + "/" + this.fileName;
                File file = new File(path2);
                if (file.exists()) {
                    file.delete();
                }
            } else { // Play the song if download is successful
                // The connection reference was copied from the activity at construction. The
                // activity may have closed it since, so it is reopened if needed.
                if (!this.database.isOpen()) {
                    this.database = databaseHelper.getWritableDatabase();
                }
                // Create a query to update your database
                String query_isdownload = "update mastermusicsorting set isdownload = 'true' where songorder = " + songOrder;
                // Outside favourites mode, songOrder is a songorder value in mastermusicsorting,
                // and the concatenated update above is used directly.
                if (activity.isFavourite) {
                    // In favourites mode the order is a favourite position, mapped to its song as
                    // in playSong.
                    this.database.execSQL("update mastermusicsorting set isdownload = 'true' where seqno = (select seqno from mastermusicfavourite where favsongorder = ?)", new Object[]{songOrder});
                } else {
                    this.database.execSQL(query_isdownload); // Updates your database
                }
                this.database.close(); // Closes sqlite connection
                // playSong is retried only on a screen that is still alive. It now finds the saved
                // file and starts it.
                if (isShown)
                    this.activityRef.get().playSong();
            }
        }


        /**
         * Runs instead of onPostExecute after cancel. It tells the user, removes the dialog if it
         * is still up, and closes the player screen.
         */
        @Override
        public void onCancelled() {
            Toast.makeText(activityRef.get(), "Download cancelled", Toast.LENGTH_SHORT).show();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Dereferences the activity without a null check, unlike onPostExecute.
            this.activityRef.get().finish();
        }
    }

}
