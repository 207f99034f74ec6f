/*
 * Switches the player screen to the English lyric. It clears showRomanLyric so that songs picked
 * after completion also show English, highlights the English button, greys the Roman one and
 * displays lyricEnglish.
 */
package app.songlist;

import android.view.View;

import com.sellebex.seventeen.ActivityMusicPlayer;
import com.sellebex.seventeen.R;

//show english lyric handler
public final class EnglishLyricToggleListener implements View.OnClickListener {
    public final ActivityMusicPlayer activity;
    public EnglishLyricToggleListener(ActivityMusicPlayer activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(final View view) {
        activity.showRomanLyric = false;
        activity.englishButton.setTextColor(activity.getResources().getColor(R.color.colorAccent));
        activity.romanButton.setTextColor(activity.getResources().getColor(R.color.grey_20));
        activity.lyricView.setText(activity.lyricEnglish);
    }
}
