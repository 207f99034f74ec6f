/*
 * Toggles playback on the player screen. If the media player is playing, it pauses it and shows
 * the play icon. Otherwise it starts the player, shows the pause icon and posts progressUpdater to
 * the handler so progress updates resume.
 */
package app.songlist;

import android.view.View;

import com.sellebex.seventeen.ActivityMusicPlayer;
import com.sellebex.seventeen.R;

//play-pause onclick handler
public final class PlayPauseListener implements View.OnClickListener {

    public final ActivityMusicPlayer activity;

    public PlayPauseListener(ActivityMusicPlayer activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        if (activity.mediaPlayer.isPlaying()) {
            activity.mediaPlayer.pause();
            activity.playButton.setImageResource(R.drawable.ic_play_arrow);
        } else {
            activity.mediaPlayer.start();
            activity.playButton.setImageResource(R.drawable.ic_pause);
            activity.handler.post(activity.progressUpdater);
        }

    }

}
