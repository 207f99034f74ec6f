/*
 * Resumes the action that asked for storage permission: REQUEST_SONG goes on with the tapped
 * song's download, and any other code clicks the download-all button again, which repeats its own
 * checks.
 */
package app.songlist.core;

import com.sellebex.seventeen.ActivityMain;
import com.sellebex.seventeen.R;

//goes on with what asked for the storage permission
public final class PermissionRunnable implements Runnable {

    public final ActivityMain activity;
    public final int requestCode;

    public PermissionRunnable(ActivityMain activity, int requestCode) {
        this.activity = activity;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        if (requestCode == AdapterListener.REQUEST_SONG) {
            activity.adapter.listener.download();
        } else {
            activity.findViewById(R.id.fab_download).performClick();
        }
    }
}
