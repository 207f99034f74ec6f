package app.songlist;

import android.widget.SeekBar;

import com.sellebex.seventeen.ActivityMusicPlayer;

//dragging the player's progress bar
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final ActivityMusicPlayer activity;

    public SeekBarListener(ActivityMusicPlayer activity) {
        this.activity = activity;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // the updater would move the bar back while it is held
        activity.handler.removeCallbacks(activity.progressUpdater);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // the bar runs 0..10000 over the song, as updateProgress sets it
        long position = (long) seekBar.getProgress() * activity.mediaPlayer.getDuration() / 10000;
        activity.mediaPlayer.seekTo((int) position);
        activity.handler.post(activity.progressUpdater);
    }
}
