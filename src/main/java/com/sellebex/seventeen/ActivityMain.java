/*
 * Runs the main song list screen. onCreate wires the views, shows a notification stored in
 * preferences, decides whether to show the rating prompt, makes sure the mastercontrol table has a
 * row, loads songs from the local database into a shared static list shown by SongAdapter, and
 * loads ads. UpdateSongsTask posts the local song count to the server, rebuilds the mastermusic
 * and mastermusicsorting tables from the pipe-separated reply and refreshes that same list in
 * place. DownloadSongTask streams one song file into a folder on external storage and then opens
 * ActivityMusicPlayer with the song's details, which songTask copies from the activity's fields. A
 * local broadcast receiver, registered from onStart to onStop, turns a download result message
 * into a notification once.
 */
package com.sellebex.seventeen;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.suddenh4x.ratingdialog.AppRating;
import com.suddenh4x.ratingdialog.buttons.RateButton;
import com.suddenh4x.ratingdialog.preferences.PreferenceUtil;
import com.suddenh4x.ratingdialog.preferences.RatingThreshold;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.koushikdutta.async.util.FileCache;
import com.koushikdutta.ion.Ion;

import ui.utils.ScreenUtils;

import app.songlist.DatabaseHelper;
import app.songlist.core.FavClickListener;
import app.songlist.DefaultCallback;
import app.songlist.FeedbackSender;
import app.songlist.SongAdapter;
import app.songlist.SongItem;
import app.songlist.SongListRefreshListener;
import app.songlist.TouchHelperOwner;
import app.songlist.core.SwipeCallback;
import app.songlist.TitleComparator;
import app.songlist.core.AdapterListener;
import app.songlist.core.ClearClickListener;
import app.songlist.core.DownloadClickListener;
import app.songlist.core.PermissionRunnable;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the screen state in public fields. The listener objects built in onCreate receive this
 * activity as an argument, and both task classes read dbHelper, database, adapter, recyclerView,
 * itemTouchHelper, favImage and isFavourite through a weak reference to it.
 */
public class ActivityMain extends AppCompatActivity implements Serializable {

    public RecyclerView recyclerView;
    public EditText searchField;
    public ImageButton clearButton;
    public ImageButton refreshButton;
    public ImageView favImage;
    public transient DatabaseHelper dbHelper;
    /**
     * Opened in onCreate and closed again once mastercontrol is seeded. Each block that uses it
     * checks isOpen, reopens it through dbHelper if needed, and closes it when done.
     */
    public SQLiteDatabase database;
    /**
     * UpdateSongsTask sets this back to false after a successful refresh. songTask copies it into
     * each DownloadSongTask.
     */
    public boolean isFavourite = false;
    public transient SongAdapter adapter;
    /**
     * Static, so every instance shares one counter. showNotification posts with the current value
     * and then increments it, so each notification gets its own id instead of replacing the
     * previous one.
     */
    public static int notificationId = 1;
    public Snackbar snackbar;
    public AdView adView;
    /**
     * A new receiver is created and stored here on each onStart, and onStop unregisters it.
     */
    public ActivityMain.DownloadResultReceiver downloadReceiver;
    public InterstitialAd interstitialAd;
    /**
     * isReceiverActive starts true and is set false after the first broadcast is handled; nothing
     * in this file sets it back. isVisible comes from the "isvisible" preference and controls the
     * interstitial, the download button and the flag passed to the player.
     */
    public boolean isReceiverActive = true,isVisible;
    /**
     * Both hold the strings "true" or "false" read from preferences. inMobiInters chooses which
     * interstitial onCreate loads, and DownloadSongTask passes both on to the player.
     */
    public String inMobiBanner2,inMobiInters;

    /**
     * Details of the song to download. songTask copies them when it is called, so they must be set
     * before startDownload, and later changes do not reach a task that is already running.
     */
    public String path, songTitle, album, year, lyric, isAdmob, lyricEnglish;
    public int favSequence, pendingCount;

    /**
     * One list shared by every instance and by UpdateSongsTask. onCreate gives this list to
     * SongAdapter, so it is only changed in place with clear and addAll and never reassigned.
     * onDestroy empties it.
     */
    public static final transient List<SongItem> songList = new ArrayList<>();
    public ItemTouchHelper itemTouchHelper;

    /**
     * Returns false both when there is no active network (getActiveNetworkInfo gives null) and
     * when the active network is not connected.
     */
    public final boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo ni = cm.getActiveNetworkInfo();

        return ni != null && ni.isConnected();

    }

    /**
     * Posts msg as the short text and again as the expanded big text. Only the exact title "New
     * App Version Available" gets a tap action, which opens the app's Play Store page; any other
     * title gets an empty Intent.
     */
    public final void showNotification(String msg, String title) {
        PendingIntent contentIntent;
        if(title.equals("New App Version Available")) {
            final String appPackageName = getPackageName();
            Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName);
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        }else {
            contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        final String CHANNEL_ID = "seventeen";

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.ic_notif);
        builder.setAutoCancel(true);
        builder.setSound(notificationSound);
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setColor(getResources().getColor(R.color.yellow_500));
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.bigText(msg);
        builder.setStyle(style);
        builder.setContentIntent(contentIntent);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O on. The channel is created on every call with
        // the same id the builder already uses, low importance, and this message as its
        // description.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,
                    CHANNEL_ID, importance);
            mChannel.setDescription(msg);
            mChannel.enableLights(true);
            mChannel.setLightColor(ContextCompat.getColor(getApplicationContext(), R.color.yellow_500));

            manager.createNotificationChannel(mChannel);
        }
        // Wraps the counter to 0 once it passes 1073741824. The largest id ever posted is
        // therefore 1073741824, and the post-increment cannot overflow into negative ids.
        if(notificationId > 1073741824){
            notificationId = 0;
        }
        manager.notify(notificationId++, builder.build());
    }

    @Override
    public void onBackPressed() {
        // leave when the exit hint is already showing, otherwise show it
        if (snackbar.isShown()) {
            // The snackbar is LENGTH_LONG, so the second press has to come while it is still on
            // screen. After it hides, the next press only shows it again.
            super.onBackPressed();
        } else {
            snackbar.show();
        }
    }

    /**
     * Builds a new prompt and calls showNow() without the day and launch checks done in onCreate.
     * Launches are not counted on this path.
     */
    public void onClickRate(View view) {
        AppRating.Builder rate = new AppRating.Builder(this);
        Drawable rateIcon = getApplicationContext().getResources().getDrawable(R.drawable.seventeen_logo);
        rate.dialogOptions.iconDrawable = rateIcon;
        Log.d("awesome_app_rating", "Use custom icon drawable.");
        // Uses the same icon, threshold and custom feedback listener as onCreate. This prompt can
        // also be cancelled, and no "never" button is configured here.
        rate.setRatingThreshold(RatingThreshold.FOUR);
        rate.dialogOptions.countAppLaunch = false;
        Log.d("awesome_app_rating",
                "countAppLaunch is now set to false. This setting will be reset next time you call the Builder constructor.");
        rate.dialogOptions.cancelable = true;
        Log.d("awesome_app_rating", "Set cancelable to true.");
        rate.setUseCustomFeedback(true);
        FeedbackSender feedbackSender = new FeedbackSender(this);
        rate.dialogOptions.customFeedbackButton.customFeedbackButtonClickListener = feedbackSender;
        rate.showNow();
    }

    public void onClickShare(View view) {
        // Any exception while building or starting the chooser is caught and ignored, so the tap
        // then does nothing visible.
        try {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Seventeen Songs");
            String shareMessage = "Let me recommend you this awesome Seventeen Song App\n\n";
            shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=" + "com.sellebex.seventeen";
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            startActivity(Intent.createChooser(shareIntent, "Choose one"));
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        recyclerView = findViewById(R.id.recyclerView);
        searchField = findViewById(R.id.et_search);
        clearButton = findViewById(R.id.bt_clear);
        refreshButton = findViewById(R.id.bt_refresh);
        favImage = findViewById(R.id.iv_fav);
        ScreenUtils.setStatusBarColor(this, R.color.grey_10);
        ScreenUtils.applyStatusBarStyle(this);

        getSupportActionBar().hide();

        // walk up to a CoordinatorLayout or the content frame to host the exit snackbar
        View view = findViewById(android.R.id.content);
        ViewGroup snackbarParent = null;
        // A CoordinatorLayout, or a FrameLayout with the content id, ends the walk at once. Any
        // other FrameLayout is kept as a fallback while the walk continues upward, so the
        // outermost one wins if neither is found. The start view has the content id, so if it is a
        // FrameLayout the loop ends on the first pass.
        do {
            if (view instanceof CoordinatorLayout) {
                snackbarParent = (ViewGroup) view;
                break;
            }
            if (view instanceof FrameLayout) {
                if (view.getId() == android.R.id.content) {
                    snackbarParent = (ViewGroup) view;
                    break;
                }
                snackbarParent = (ViewGroup) view;
            }
            if (view != null) {
                ViewParent parent = view.getParent();
                if (parent instanceof View) {
                    view = (View) parent;
                } else {
                    view = null;
                }
            }
        } while (view != null);
        if (snackbarParent == null) {
            // Reached only when no FrameLayout or CoordinatorLayout lies on the path up from the
            // content view.
            throw new IllegalArgumentException("No suitable parent found from the given view. Please provide a valid view.");
        }
        // onBackPressed uses this snackbar as the exit hint.
        snackbar = Snackbar.make(snackbarParent, "Press BACK again to exit", Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));

        dbHelper = DatabaseHelper.getInstance(getApplicationContext());
        database = dbHelper.getWritableDatabase();

        favImage.setOnClickListener(new FavClickListener(this));

        // The editor is handed to DownloadClickListener along with the preferences.
        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sharedpref.edit();
        // Defaults: no notification, interstitial and download button hidden, empty message and
        // title, and all three ad switches set to the string "true".
        boolean isShowNotification = sharedpref.getBoolean("isshownotification", false);
        isVisible = sharedpref.getBoolean("isvisible", false);
        String message = sharedpref.getString("messageBody", "");
        String title = sharedpref.getString("messsageTitle", "");
        String isInMobiBanner1 = sharedpref.getString("isinmobibanner1", "true");
        inMobiBanner2 = sharedpref.getString("isinmobibanner2", "true");
        inMobiInters = sharedpref.getString("isinmobiinters","true");
        // The stored notification is shown on every creation while "isshownotification" stays
        // true; nothing in this file clears that flag.
        if (isShowNotification) {
            showNotification(message, title);
        }

        // Runs only on a fresh creation, so a restore after rotation neither counts a launch nor
        // shows the prompt again.
        if (savedInstanceState == null) {
            // rating prompt: store its thresholds, count this launch and show it once the conditions hold
            AppRating.Builder rate = new AppRating.Builder(this);
            Drawable rateIcon = getApplicationContext().getResources().getDrawable(R.drawable.seventeen_logo);
            rate.dialogOptions.iconDrawable = rateIcon;
            Log.d("awesome_app_rating", "Use custom icon drawable.");

            // The four thresholds are written to the "awesome_app_rate" preferences on every fresh
            // creation, overwriting earlier values: 5 launches and 7 days before the first prompt,
            // then 5 launches and 15 days before it shows again after a "later" click.
            Context launchTimesContext = rate.activity;
            Log.v("awesome_app_rating", "Set minimum launch times to 5.");
            SharedPreferences.Editor launchTimesEditor = launchTimesContext
                    .getSharedPreferences("awesome_app_rate", Context.MODE_PRIVATE).edit();
            launchTimesEditor.putInt("minimum_launch_times", 5);
            launchTimesEditor.apply();

            Context daysContext = rate.activity;
            Log.v("awesome_app_rating", "Set minimum days to 7.");
            SharedPreferences.Editor daysEditor = daysContext
                    .getSharedPreferences("awesome_app_rate", Context.MODE_PRIVATE).edit();
            daysEditor.putInt("minimum_days", 7);
            daysEditor.apply();

            Context launchTimesAgainContext = rate.activity;
            String launchTimesAgainMessage = "Set minimum launch times to show the dialog again to " + 5 + ".";
            Log.v("awesome_app_rating", launchTimesAgainMessage);
            SharedPreferences.Editor launchTimesAgainEditor = launchTimesAgainContext
                    .getSharedPreferences("awesome_app_rate", Context.MODE_PRIVATE).edit();
            launchTimesAgainEditor.putInt("minimum_launch_times_to_show_again", 5);
            launchTimesAgainEditor.apply();

            Context daysAgainContext = rate.activity;
            Log.v("awesome_app_rating", "Set minimum days to show the dialog again to 15.");
            SharedPreferences.Editor daysAgainEditor = daysAgainContext
                    .getSharedPreferences("awesome_app_rate", Context.MODE_PRIVATE).edit();
            daysAgainEditor.putInt("minimum_days_to_show_again", 15);
            daysAgainEditor.apply();

            rate.setRatingThreshold(RatingThreshold.FOUR);
            rate.setUseCustomFeedback(true);
            rate.dialogOptions.rateNeverButton = new RateButton(R.string.nevershow, DefaultCallback.instance);
            rate.dialogOptions.showRateNeverButtonAfterNTimes = 5;
            Log.d("awesome_app_rating", "Show rate never button after 5 later button clicks.");
            FeedbackSender feedbackListener = new FeedbackSender(this);
            rate.dialogOptions.customFeedbackButton.customFeedbackButtonClickListener = feedbackListener;

            // When counting is on, launch_times goes up by one per fresh creation, for example
            // from 4 to 5. apply updates the in-memory preferences at once, so later reads of this
            // file in the same process see the new count.
            if (rate.dialogOptions.countAppLaunch) {
                Log.d("awesome_app_rating", "App launch will be counted: countAppLaunch is true.");
                Context countContext = rate.activity;
                int launchTimes = countContext.getSharedPreferences("awesome_app_rate", Context.MODE_PRIVATE)
                        .getInt("launch_times", 0);
                SharedPreferences.Editor countEditor = countContext
                        .getSharedPreferences("awesome_app_rate", Context.MODE_PRIVATE).edit();
                int newLaunchTimes = launchTimes + 1;
                countEditor.putInt("launch_times", newLaunchTimes);
                countEditor.apply();
                Log.v("awesome_app_rating", "Increased launch times by 1. It's now " + newLaunchTimes + ".");
            } else {
                Log.i("awesome_app_rating", "App launch not counted this time: countAppLaunch has been set to false.");
            }

            AppCompatActivity rateActivity = rate.activity;
            Log.i("awesome_app_rating", "Checking conditions.");
            // Once the user has agreed, or has chosen not to see the prompt again, it is never
            // shown.
            boolean isAgreed = PreferenceUtil.getPreferences(rateActivity).getBoolean("dialog_agreed", false);
            boolean isDoNotShowAgain = PreferenceUtil.getPreferences(rateActivity).getBoolean("dialog_do_not_show_again", false);
            long remindTimestamp = PreferenceUtil.getPreferences(rateActivity).getLong("timestamp", -1L);
            // With no stored timestamp it is set to now, so daysPassed below is 0 on that run and
            // fails any day minimum above 0.
            if (remindTimestamp == -1L) {
                Log.d("awesome_app_rating", "First app start. Set initial remind timestamp.");
                remindTimestamp = System.currentTimeMillis();
                SharedPreferences.Editor timestampEditor = PreferenceUtil.getPreferences(rateActivity).edit();
                timestampEditor.putLong("timestamp", remindTimestamp);
                timestampEditor.apply();
            }
            boolean isShowLater = PreferenceUtil.getPreferences(rateActivity).getBoolean("dialog_show_later", false);
            long currentTimeMillis = System.currentTimeMillis();
            Date remindDate = new Date(remindTimestamp);
            Date nowDate = new Date(currentTimeMillis);
            // toDays truncates. 6 days 23 hours counts as 6, so a 7-day minimum is met only after
            // 7 full days.
            long daysPassed = TimeUnit.MILLISECONDS.toDays(nowDate.getTime() - remindDate.getTime());
            Log.v("awesome_app_rating", "Is dialog agreed: " + isAgreed + ".");
            Log.v("awesome_app_rating", "Do not show again: " + isDoNotShowAgain + ".");
            boolean showRateDialog;
            // After a "later" click the "again" thresholds apply; otherwise the first-time ones
            // do. The defaults 14, 3 and 5 are used only when the key is missing from the
            // preferences PreferenceUtil returns. Example: with the 15-day setting, 15 days and 5
            // launches show the prompt, but 14 days does not.
            if (isShowLater) {
                Log.d("awesome_app_rating", "Show later button has already been clicked.");
                Log.v("awesome_app_rating", "Days between later button click and now: " + daysPassed + ".");
                Log.d("awesome_app_rating", "No custom condition to show again was set.");
                if (isAgreed || isDoNotShowAgain) {
                    showRateDialog = false;
                } else if (daysPassed < PreferenceUtil.getPreferences(rateActivity).getInt("minimum_days_to_show_again", 14)) {
                    showRateDialog = false;
                } else {
                    int launchCount = PreferenceUtil.getLaunchTimes(rateActivity);
                    showRateDialog = launchCount >= PreferenceUtil.getPreferences(rateActivity)
                            .getInt("minimum_launch_times_to_show_again", 5);
                }
            } else {
                Log.d("awesome_app_rating", "No custom condition was set.");
                Log.v("awesome_app_rating", "Days between first app start and now: " + daysPassed + ".");
                Log.d("awesome_app_rating", "Show later button hasn't been clicked until now.");
                if (isAgreed || isDoNotShowAgain) {
                    showRateDialog = false;
                } else if (daysPassed < PreferenceUtil.getPreferences(rateActivity).getInt("minimum_days", 3)) {
                    showRateDialog = false;
                } else {
                    int launchCount = PreferenceUtil.getLaunchTimes(rateActivity);
                    showRateDialog = launchCount >= PreferenceUtil.getPreferences(rateActivity).getInt("minimum_launch_times", 5);
                }
            }
            if (showRateDialog) {
                Log.i("awesome_app_rating", "Show rating dialog now: Conditions met.");
                rate.showNow();
            } else {
                Log.i("awesome_app_rating", "Don't show rating dialog: Conditions not met.");
            }
        }

        // Reopens the handle through the helper only if it is closed, following the same pattern
        // as every other database block in this file.
        if (!database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
        // This only checks whether mastercontrol has any row. On the first run one row with
        // isshuffle and isrepeat set to "false" is inserted, and later runs skip the insert, so
        // exactly one such row is created.
        Cursor cur = database.rawQuery("select '' from mastercontrol", null);
        if (!cur.moveToFirst()) {
            ContentValues values = new ContentValues();
            values.put("isshuffle", "false");
            values.put("isrepeat", "false");
            database.insert("mastercontrol", null, values);
            values.clear();
        }
        cur.close();
        // Closed here; UpdateSongsTask reopens it when it needs the database.
        database.close();

        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration mDivider = new DividerItemDecoration(getApplicationContext(), DividerItemDecoration.VERTICAL);
        Drawable shape = getApplicationContext().getResources().getDrawable(R.drawable.line_divider);
        if (shape == null) {
            throw new IllegalArgumentException("Drawable cannot be null.");
        }
        mDivider.setDrawable(shape);
        recyclerView.addItemDecoration(mDivider);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Cleared before filling, because the static list may still hold songs left by an earlier
        // instance.
        final List<SongItem> songList = ActivityMain.songList;
        songList.clear();
        songList.addAll(DatabaseHelper.getSongs(getApplicationContext(),1));
        // Sorted by TitleComparator. UpdateSongsTask sorts with the same comparator after a
        // refresh, so the order stays the same.
        Collections.sort(songList, TitleComparator.instance);
        // The adapter receives the shared list itself. That is why later refreshes must change
        // this list in place and then notify the adapter.
        adapter = new SongAdapter(getApplicationContext(), songList, 0);
        recyclerView.setAdapter(adapter);

        adapter.touchListener = new TouchHelperOwner(this);
        // Swipes are handled by a SwipeCallback bound to this adapter, attached to the list
        // through itemTouchHelper, which UpdateSongsTask attaches again after a refresh.
        final SwipeCallback swipeDetector = new SwipeCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(swipeDetector);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        adapter.listener = new AdapterListener(this);
        searchField.addTextChangedListener(searchWatcher);

        // Hidden at start because the search field starts empty; searchWatcher shows it once text
        // is typed.
        clearButton.setVisibility(View.GONE);
        clearButton.setOnClickListener(new ClearClickListener(this));

        refreshButton.setOnClickListener(new SongListRefreshListener(this));

        FloatingActionButton fabDownload = findViewById(R.id.fab_download);

        fabDownload.setOnClickListener(new DownloadClickListener(this, sharedpref, editor));

        // isVisible decides both whether an interstitial loads at launch and whether the download
        // button appears.
        if (isVisible){
            // Boolean.parseBoolean accepts "true" in any letter case. That value picks the
            // com.facebook.ads interstitial; anything else, including null, picks the Google
            // Mobile Ads one.
            if (Boolean.parseBoolean(inMobiInters)){
                String adFacebookInterstisialKey = getString(R.string.audienceNetworkInterstisialKey);
                // This local variable hides the interstitialAd field inside this block, so the
                // field stays untouched on this path.
                com.facebook.ads.InterstitialAd interstitialAd = new com.facebook.ads.InterstitialAd(this, adFacebookInterstisialKey);
                // Create listeners for the Interstitial Ad
                InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
                    @Override
                    public void onInterstitialDisplayed(Ad ad) {
                        // Interstitial ad displayed callback
                    }

                    @Override
                    public void onInterstitialDismissed(Ad ad) {
                        // Interstitial dismissed callback
                    }

                    @Override
                    public void onError(Ad ad, AdError adError) {
                        // Ad error callback
                    }

                    @Override
                    public void onAdLoaded(Ad ad) {
                        // Interstitial ad is loaded and ready to be displayed
                        interstitialAd.show();
                    }

                    @Override
                    public void onAdClicked(Ad ad) {
                        // Ad clicked callback
                    }

                    @Override
                    public void onLoggingImpression(Ad ad) {
                        // Ad impression logged callback
                    }
                };
                // Loading is asynchronous. The listener shows the ad as soon as it is ready, and
                // only this block and its listener hold a reference to it.
                interstitialAd.loadAd(interstitialAd.buildLoadAdConfig().withAdListener(interstitialAdListener).build());
            }else{
                AdRequest adRequest = new AdRequest.Builder().build();
                // The loaded ad is stored in the field and shown right away. A failed load leaves
                // the field null, so nothing is shown.
                InterstitialAd.load(this, getString(R.string.adMobInterstisialKey), adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        interstitialAd = ad;
                        interstitialAd.show(ActivityMain.this);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        interstitialAd = null;
                    }
                });
            }
            fabDownload.setVisibility(View.VISIBLE);
        }else{
            fabDownload.setVisibility(View.GONE);
        }

        // The same string switch chooses the banner: "true" adds a com.facebook.ads banner to
        // banner_container, and any other value loads the Google adView from the layout.
        if (Boolean.parseBoolean(isInMobiBanner1)){
            String adFacebookBannerKey = getString(R.string.audienceNetworkBannerKey);
            com.facebook.ads.AdView adViewBanner = new com.facebook.ads.AdView(this, adFacebookBannerKey, AdSize.BANNER_HEIGHT_50);
            LinearLayout adContainer = findViewById(R.id.banner_container);
            adContainer.addView(adViewBanner);
            adViewBanner.loadAd();
        }else{
            AdRequest adRequest = new AdRequest.Builder().build();
            // adView is assigned only in this branch, which is why onPause, onResume and onDestroy
            // check it for null.
            adView = findViewById(R.id.adView);
            adView.loadAd(adRequest);
        }

    }

    /**
     * Each change filters through a new SongFilter from the adapter. The clear button follows the
     * trimmed text, so a query of only spaces still filters but keeps the button hidden.
     */
    public TextWatcher searchWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            adapter.new SongFilter().filter(s);
            if (s.toString().trim().length() == 0) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (adView != null) {
            adView.destroy();
        }

        interstitialAd = null;

        // The static list outlives the activity, so it is emptied and the adapter is detached from
        // the view.
        songList.clear();
        recyclerView.setAdapter(null);

        // Clears the cache of the default Ion instance, if it has one.
        FileCache cache = Ion.getDefault(getApplicationContext()).getCache();
        if (cache != null) {
            cache.clear();
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Sets "isdownloading" to false, as the receiver does when a download result arrives.
        SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        sharedpref.edit().putBoolean("isdownloading", false).apply();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked. A denial, or the empty result of an interrupted
        // request, does nothing. On a grant, PermissionRunnable runs 500 ms later on this thread's
        // looper with the request code.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Handler handler = new Handler();
            handler.postDelayed(new PermissionRunnable(this, requestCode), 500);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A new receiver is registered each time the activity starts, and onStop removes it, so
        // broadcasts are handled only while the activity is started. Any exception during
        // registration is swallowed.
        try {

        /* Define a new Receiver */
            downloadReceiver = new DownloadResultReceiver();

            // Specify an Action
            IntentFilter intentFilter = new IntentFilter();
            // The action string must match the one the sender broadcasts with; it is used exactly
            // as written.
            intentFilter.addAction("fVBZr6JfZm");

        /* Register your Broadcast Receiver to the app */
            LocalBroadcastManager.getInstance(ActivityMain.this).registerReceiver(downloadReceiver, intentFilter);
        } catch (Exception e) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Handles only the first broadcast this activity receives. An empty message skips the
     * notification, but the flag is still cleared, keep-screen-on is removed and "isdownloading"
     * is set to false.
     */
    public class DownloadResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isReceiverActive){
                String message = intent.getStringExtra("broadcastMessage");
                if (message.length() > 0) {
                    showNotification(message,"Songs Download Result");
                }
                isReceiverActive = false;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                SharedPreferences sharedpref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                sharedpref.edit().putBoolean("isdownloading", false).apply();
            }
        }
    }

    /**
     * Stops at the first permission that is not granted. An empty array returns true.
     */
    public final boolean hasAllPermissions(String[] permissions) {
        for (String permission : permissions) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public final void startDownload() {
        // Each call builds a new task from the current field values, because an AsyncTask can be
        // executed only once.
        songTask().execute();
    }

    public final DownloadSongTask songTask() {
        return new DownloadSongTask(this, path, isVisible, songTitle, album, year, lyric, isAdmob, favSequence,
                lyricEnglish, isFavourite, inMobiBanner2, inMobiInters);
    }

    /**
     * Works in three steps. onPreExecute, on the main thread, shows a dialog that cannot be
     * cancelled and stores the local row count in requestJson. doInBackground posts it.
     * onPostExecute closes the dialog and applies the reply to the database and the shared list.
     */
    public static class UpdateSongsTask extends AsyncTask<Void, Void, String> {
        public final DatabaseHelper dbHelper;
        public WeakReference<ActivityMain> activityRef;
        public SQLiteDatabase database;
        public Dialog progressDialog;
        /**
         * Static, so all instances share it. Each run sets it in onPreExecute before its own
         * doInBackground reads it.
         */
        public static String requestJson;

        /**
         * Reads dbHelper and database from the activity, so the activity must exist and onCreate
         * must have run.
         */
        public UpdateSongsTask(ActivityMain context) {
            activityRef = new WeakReference<>(context);
            dbHelper = activityRef.get().dbHelper;
            database = activityRef.get().database;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new Dialog(activityRef.get(), R.style.lightbox_dialog);
            progressDialog.setContentView(R.layout.lightbox_dialog);
            ((TextView) progressDialog.findViewById(R.id.dialogText)).setText("Getting newest song list..");
            progressDialog.setCancelable(false);
            progressDialog.show();

            if (!database.isOpen()) {
                database = dbHelper.getWritableDatabase();
            }
            // The value sent is the row count of mastermusic. With 120 rows the request body is
            // {"a":"120"}, and with an empty table it is {"a":"0"}.
            Cursor cur = database.rawQuery("select count(*) from mastermusic", null);
            String maxSeqNo = "0";
            if (cur.moveToFirst()) {
                maxSeqNo = cur.getString(0);
            }
            cur.close();
            database.close();
            JSONObject jsonRequest = new JSONObject();
            try {
                jsonRequest.put("a", maxSeqNo);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            requestJson = jsonRequest.toString();
        }

        @Override
        public String doInBackground(Void... voids) {
            String responseJson = "";

            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            BufferedReader bufferedReader = null;

            try {
                URL url = new URL(activityRef.get().getString(R.string.url) + "/SeventeenGetUpdateSongs");
                urlConnection = (HttpURLConnection) url.openConnection();
                // Enables the request body; with POST, the JSON is written after connect.
                urlConnection.setDoOutput(true);
                urlConnection.setRequestMethod("POST");
                //setRequestProperty membuat header request
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // Both the connect and the read time out after 5 seconds, and a timeout lands in
                // the IOException catch.
                urlConnection.setReadTimeout(5000 /* milliseconds */);
                urlConnection.setConnectTimeout(5000 /* milliseconds */);

                urlConnection.connect();

                //membuat object data output stream
                DataOutputStream dos = new DataOutputStream(urlConnection.getOutputStream());
                dos.writeBytes(requestJson);
                dos.flush();  // kosongkan baffer
                dos.close(); // menutup koneksi

                // For an HTTP error status getInputStream throws IOException, so such replies go
                // to the catch and return null.
                inputStream = urlConnection.getInputStream();

                if (inputStream == null) {
                    // Nothing to do.
                    urlConnection.disconnect();
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }

                StringBuilder buffer = new StringBuilder();
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    buffer.append(line).append("\n");
                }

                if (buffer.length() == 0) {
                    // Stream was empty.  No point in parsing.
                    urlConnection.disconnect();
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (bufferedReader != null) {
                        try {
                            bufferedReader.close();
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                } else {
                    // Waits one second before returning a non-empty reply. An interrupt during the
                    // wait goes to the catch, and the reply is dropped.
                    Thread.sleep(1000);
                }
                urlConnection.disconnect();
                responseJson = buffer.toString();

            } catch (IOException | InterruptedException e) {
                // If the code didn't successfully get the data, there's no point in attempting to parse it.
                e.printStackTrace();
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (final IOException e1) {
                        e1.printStackTrace();
                    }
                }
                if (bufferedReader != null) {
                    try {
                        bufferedReader.close();
                    } catch (final IOException e2) {
                        e2.printStackTrace();
                    }
                }
                return null;
            }
            // Cleanup for the success path. The stream and reader are closed here after the body
            // has been read in full.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
            return responseJson;
        }

        /**
         * Only the last element of the getupdatesongs array takes effect, because each pass
         * overwrites every variable. If the reply is null, or parsing fails before message is
         * read, message stays "Connection failed.." and is shown as a toast.
         */
        public void onPostExecute(String response) {
            String responseJson = response;
            if (progressDialog.isShowing())
                progressDialog.dismiss();
            // Both flags default to true, so a reply that omits the array but still yields
            // "sukses" is not possible; they matter only once the loop has read them.
            boolean isUpdateData = true;
            boolean isDeleteData = true;
            String[] musicTitles = null, musicDescriptions = null, albums = null, path = null, lyric = null,
                    years = null, favSequence = null, imageIds = null, isAdmob = null, lyricEnglish = null,
                    durations = null;
            String message = "Connection failed..";

            if (responseJson != null) {
                try {
                    JSONObject rootJsonObj = new JSONObject(responseJson);
                    JSONArray jsonArray = rootJsonObj.getJSONArray("getupdatesongs");

                    for (int arr = 0; arr < jsonArray.length(); arr++) {
                        JSONObject obj = jsonArray.getJSONObject(arr);
                        message = obj.getString("message");
                        isUpdateData = obj.getBoolean("isupdatedata");
                        isDeleteData = obj.getBoolean("isdeletedata");
                        String sTitles = obj.getString("title");
                        musicTitles = sTitles.split("\\|", -1);
                        String sDescription = obj.getString("description");
                        musicDescriptions = sDescription.split("\\|", -1);
                        String sAlbum = obj.getString("album");
                        albums = sAlbum.split("\\|", -1);
                        String sYear = obj.getString("year");
                        years = sYear.split("\\|", -1);
                        String sPath = obj.getString("path");
                        path = sPath.split("\\|", -1);
                        String sfavSequence = obj.getString("favsequence");
                        favSequence = sfavSequence.split("\\|", -1);
                        String sLyric = obj.getString("lyric");
                        lyric = sLyric.split("\\|", -1);
                        String sImageId = obj.getString("imageid");
                        imageIds = sImageId.split("\\|", -1);
                        String sIsAdmob = obj.getString("isadmob");
                        isAdmob = sIsAdmob.split("\\|", -1);
                        String sLyricEnglish = obj.getString("lyricenglish");
                        lyricEnglish = sLyricEnglish.split("\\|", -1);
                        String sDuration = obj.getString("songduration");
                        durations = sDuration.split("\\|", -1);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Data is applied only for the exact message "sukses". Any other server message is
            // shown to the user as it is.
            if (message.equals("sukses")) {
                if (isUpdateData) {
                    try {
                        if (!database.isOpen()) {
                            database = dbHelper.getWritableDatabase();
                        }
                        // The delete runs inside the transaction, so it is undone if the loop
                        // below fails. An empty where clause removes every row.
                        database.beginTransaction();
                        // When true, every existing row is removed before the new ones are
                        // inserted; when false, the new rows are added to those already present.
                        if (isDeleteData) {
                            database.delete("mastermusic", "", new String[]{});
                        }
                        ContentValues values = new ContentValues();
                        // Every field is a pipe-separated list, read in parallel by index. Each
                        // list needs at least as many items as titles, or this throws
                        // ArrayIndexOutOfBoundsException. The -1 limit keeps trailing empty items,
                        // so "a|b||" gives four items. An empty string still gives one empty item,
                        // which inserts one row.
                        for (int i = 0; i < musicTitles.length; i++) {
                            values.put("title", musicTitles[i]);
                            values.put("description", musicDescriptions[i]);
                            values.put("album", albums[i]);
                            values.put("year", years[i]);
                            values.put("path", path[i]);
                            values.put("favsequence", favSequence[i]);
                            values.put("lyric", lyric[i]);
                            values.put("imageid", imageIds[i]);
                            values.put("isadmob", isAdmob[i]);
                            values.put("lyricenglish", lyricEnglish[i]);
                            values.put("songduration", durations[i]);
                            database.insert("mastermusic", null, values);
                            values.clear();
                        }
                        // mastermusicsorting is filled from mastermusic. If it is empty, every row
                        // is copied; otherwise the left join keeps only mastermusic rows whose
                        // seqno is not present yet. Example: with sorting holding seqno 1 to 3 and
                        // mastermusic 1 to 5, rows 4 and 5 are added, each with two 'false'
                        // columns.
                        String sqlSorting;
                        Cursor cur = database.rawQuery("select '' from mastermusicsorting", null);
                        if (!cur.moveToFirst()) {
                            sqlSorting = "INSERT INTO mastermusicsorting SELECT seqno,favsequence,title,'false','false' FROM mastermusic";
                        } else {
                            sqlSorting = "INSERT INTO mastermusicsorting SELECT a.seqno,a.favsequence,a.title,'false','false' FROM mastermusic a left join mastermusicsorting b on b.seqno = a.seqno where b.seqno is null ";
                        }
                        database.execSQL(sqlSorting);
                        // Marked successful only after both inserts, so a failure in either rolls
                        // back everything since beginTransaction, the delete included.
                        database.setTransactionSuccessful();
                        cur.close();
                    } finally {
                        // The finally block always ends the transaction and closes the database,
                        // whether or not the inserts succeeded.
                        database.endTransaction();
                        database.close();
                    }
                    // After a refresh the full list is shown, so favourite mode is turned off and
                    // favImage gets the grey_20 tint with MULTIPLY.
                    if (activityRef.get().isFavourite) {
                        activityRef.get().isFavourite = false;
                        activityRef.get().favImage.setColorFilter(ContextCompat.getColor(activityRef.get(), R.color.grey_20), android.graphics.PorterDuff.Mode.MULTIPLY);
                    }
                    // onCreate handed this static list to SongAdapter. It is cleared and refilled
                    // here rather than replaced, sorted as onCreate sorts it, and then the
                    // adapter is told the data changed.
                    final List<SongItem> songList = ActivityMain.songList;
                    songList.clear();
                    songList.addAll(DatabaseHelper.getSongs(activityRef.get(),1));
                    Collections.sort(songList, TitleComparator.instance);
                    // Attaches the swipe helper to the list again before the adapter is told the
                    // data changed.
                    activityRef.get().itemTouchHelper.attachToRecyclerView(activityRef.get().recyclerView);
                    activityRef.get().adapter.notifyDataSetChanged();
                    Toast.makeText(activityRef.get(), "The latest song list has been successfully updated", Toast.LENGTH_SHORT).show();
                } else {
                    // isupdatedata was false, so the database and the list stay as they are.
                    Toast.makeText(activityRef.get(), "Your song list is up to date", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activityRef.get(), message, Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onCancelled() {
            // The dialog may not exist yet if the task is cancelled before onPreExecute runs,
            // hence the null check.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Values are copied at construction, so later changes to the activity's fields do not affect a
     * running download. Every step except doInBackground runs on the main thread and reaches the
     * activity through activityRef.
     */
    public static class DownloadSongTask extends AsyncTask<Void, Integer, String> {
        public WeakReference<ActivityMain> activityRef;
        public ProgressDialog progressDialog;
        public final String songTitle, album, year, lyric, fileName, isAdmob, lyricEnglish, inMobiBanner2,inMobiInters;
        public final boolean isVisible;
        public final int favSequence;
        public final boolean isFavourite;

        public DownloadSongTask(ActivityMain context, String fileName, boolean isAds, String songTitle,
                         String album, String year, String lyric, String isAdmob, int favSequence,
                         String lyricEnglish, boolean isFavourite, String inMobiBanner2,String inMobiInters) {
            activityRef = new WeakReference<>(context);

            this.fileName = fileName;
            // The isAds argument is stored as isVisible and passed to the player under
            // "isvisible".
            this.isVisible = isAds;
            this.songTitle = songTitle;
            this.album = album;
            this.year = year;
            this.lyric = lyric;
            this.isAdmob = isAdmob;
            this.favSequence = favSequence;
            this.lyricEnglish = lyricEnglish;
            this.isFavourite = isFavourite;
            this.inMobiBanner2 = inMobiBanner2;
            this.inMobiInters = inMobiInters;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(activityRef.get());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.setProgressNumberFormat(null);
            progressDialog.setMessage("Downloading...");
            progressDialog.show();
            // mkdir creates only the last folder level, so the storage root must already exist.
            // resolveSongFile builds the same folder path.
            File folder = new File(Environment.getExternalStorageDirectory() + "/" + activityRef.get().getString(R.string.dir_name));
            if (!folder.exists()) {
                folder.mkdir();
            }
        }

        @Override
        public String doInBackground(Void... voids) {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                // resolveSongFile runs before any network work, so a rejected file name fails at
                // once without a request being made.
                File fileToSave = resolveSongFile();
                // The download address is the url2 string resource with fileName appended
                // directly.
                String url = activityRef.get().getString(R.string.url2) + fileName;
                URL mUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) mUrl.openConnection();
                connection.connect();
                // Any status other than 200 is returned as text, for example "Server returned HTTP
                // 404 Not Found", which onPostExecute treats as a failure.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode() + " "
                            + connection.getResponseMessage();
                }

                // This is -1 when the server sends no length. Progress then stays at 0 while the
                // file still downloads.
                int fileLength = connection.getContentLength();

                inputStream = connection.getInputStream();

                outputStream = new FileOutputStream(fileToSave);

                byte[] buffer = new byte[4096];
                long total = 0;
                int count;
                while ((count = inputStream.read(buffer)) != -1) {
                    // On cancel the loop stops and null is returned. AsyncTask then calls
                    // onCancelled instead of onPostExecute.
                    if (isCancelled()) {
                        inputStream.close();
                        break;
                    }
                    total += count;
                    if (fileLength > 0) {   // only if total length is known
                        // The product is computed as a long before the cast. 250,000 of 1,000,000
                        // bytes gives 25; an int product would overflow once total passed about 21
                        // million bytes.
                        progressDialog.setProgress((int) (total * 100 / fileLength));
                    }
                    outputStream.write(buffer, 0, count);
                }
                try {
                    outputStream.close();
                    inputStream.close();
                } catch (IOException e) {
                    // the file is already written, so this still counts as done
                }
                // null tells onPostExecute the download succeeded.
                return null;
            } catch (Exception e) {
                // Any exception, including the file name check, becomes a non-null error string,
                // which onPostExecute treats as a failure.
                return e.toString();
            } finally {
                // Closes both streams again on every exit path. This covers early returns and
                // exceptions that skipped the close above.
                try {
                    if (outputStream != null)
                        outputStream.close();
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Resolves fileName inside the download folder and rejects any name whose canonical path
         * leaves it. "a.mp3" becomes the folder's a.mp3 and passes, while "../a.mp3" lands beside
         * the folder and throws IOException. The separator is added so a sibling folder whose name
         * only starts with the same text does not pass.
         */
        private File resolveSongFile() throws IOException {
            File base = new File(Environment.getExternalStorageDirectory().getPath() + "/" + activityRef.get().getString(R.string.dir_name));
            File target = new File(base, fileName);
            String basePath = base.getCanonicalPath();
            if (!target.getCanonicalPath().startsWith(basePath + File.separator)) {
                throw new IOException("Invalid file name: " + fileName);
            }
            return target;
        }

        @Override
        public void onCancelled() {
            // Besides closing the dialog, cancelling finishes the whole activity.
            Toast.makeText(activityRef.get(), "Download cancelled", Toast.LENGTH_SHORT).show();
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            activityRef.get().finish();
        }

        @Override
        public void onPostExecute(String result) {
            progressDialog.dismiss();

            // A non-null result means failure. Any partial file for this name is deleted so that a
            // later attempt starts from an empty file.
            if (result != null) {
                Toast.makeText(activityRef.get(), "Download failed, please try again..", Toast.LENGTH_SHORT).show();
                try {
                    File f = resolveSongFile();
                    if (f.exists()) {
                        f.delete();
                    }
                } catch (IOException e) {
                    // nothing was written for this name
                }
            } else {
                openPlayer();
            }
        }

        // opens the player with this song
        public void openPlayer() {
            Bundle bolderData = new Bundle();
            bolderData.putString("songtitle", songTitle);
            bolderData.putString("album", album);
            bolderData.putString("year", year);
            bolderData.putString("lyric", lyric);
            // The player receives the bare file name under "path", not a full path into the
            // download folder.
            bolderData.putString("path", fileName);
            bolderData.putString("isadmob", isAdmob);
            bolderData.putBoolean("isvisible", isVisible);
            bolderData.putInt("favsequence", favSequence);
            bolderData.putString("lyricenglish", lyricEnglish);
            bolderData.putBoolean("isfavourite", isFavourite);
            bolderData.putString("isinmobibanner2", inMobiBanner2);
            bolderData.putString("isinmobiinters", inMobiInters);
            Intent intent = new Intent(activityRef.get(), ActivityMusicPlayer.class);
            intent.putExtras(bolderData);
            activityRef.get().startActivity(intent);
        }
    }

}
