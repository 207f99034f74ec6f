package app.songlist;

import com.sellebex.seventeen.ActivityMain;

//gives the song rows the screen's touch helper
public final class TouchHelperOwner {

    public final ActivityMain activity;

    public TouchHelperOwner(ActivityMain activity) {
        this.activity = activity;
    }
}
