package app.songlist.core;

import android.view.View;

import com.sellebex.seventeen.ActivityMain;

//empties the search field, the watcher then shows every row
public final class ClearClickListener implements View.OnClickListener {

    public final ActivityMain activity;

    public ClearClickListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.searchField.setText("");
    }
}
