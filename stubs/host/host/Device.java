// Stand-in for the device around the app (the host's part, not the app's): the song server
// running, network on, storage permission granted, a media player that knows the length of song
// files that exist, and a launcher that starts the manifest's launcher activity.
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import app.songlist.DatabaseHelper;
import com.sellebex.seventeen.R;
import songserver.SongServer;

import static org.robolectric.Shadows.shadowOf;

public final class Device {

    // a copy of stubs/server/data served on the app's port
    public static SongServer startServer() throws Exception {
        Path data = Files.createTempDirectory("songserver");
        Path from = new File("stubs/server/data").toPath();
        try (java.util.stream.Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        SongServer server = new SongServer(data.toFile());
        server.start(SongServer.PORT);
        return server;
    }

    public static void prepare(boolean online) {
        // each run is a fresh process: a new database file and no receivers of earlier runs
        DatabaseHelper.instance = null;
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setOnline(online);
        // the song files are 8 kHz 8-bit mono WAV: a second is 8000 bytes after the 44-byte header
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            File[] files = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.dir_name)).listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (source.equals(DataSource.toDataSource(Environment.getExternalStorageDirectory() + "/" + app.getString(R.string.dir_name) + "/" + file.getName()))) {
                    return new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) / 8), 0);
                }
            }
            return null;
        });
    }

    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    // the launcher: the manifest's MAIN/LAUNCHER activity
    public static ActivityController<? extends Activity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(main, intent).setup();
    }

    // runs what the app posts to its main thread until the condition holds
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
    }

    // the screen that an activity started, brought up as the system would
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) throws InterruptedException {
        idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup();
    }
}
