/*
 * When a network connection is available, this starts an UpdateSongsTask for the main activity.
 * Without one, it only shows a short toast asking the user to turn on the internet.
 */
package app.songlist;

import android.view.View;
import android.widget.Toast;

import com.sellebex.seventeen.ActivityMain;

//onlistener of refresh list button
public final class SongListRefreshListener implements View.OnClickListener {

    public final ActivityMain activity;

    public SongListRefreshListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (activity.isNetworkConnected())
        {
            new ActivityMain.UpdateSongsTask(activity).execute();
        }
        else
        {
            Toast.makeText(activity,"Please turn on your internet connection to get updated song list !", Toast.LENGTH_SHORT).show();
        }

    }

}
