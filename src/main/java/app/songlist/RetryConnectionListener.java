/*
 * Handles the retry button of a connection dialog. If a network is available, it restarts the
 * download through the main activity; otherwise it only shows a short toast.
 */
package app.songlist;

import android.content.DialogInterface;
import android.widget.Toast;

import com.sellebex.seventeen.ActivityMain;

//retry on internet connection issue
public final class RetryConnectionListener implements DialogInterface.OnClickListener {

    public final ActivityMain activity;

    public RetryConnectionListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (activity.isNetworkConnected()) {
            activity.startDownload();
        } else {
            Toast.makeText(activity, "No internet connection, please try again...", Toast.LENGTH_SHORT).show();
        }

    }

}
