/*
 * Toggles between the full song list and the favourites: flips the screen's mode and the button
 * colour, refills the shared song list in place from the database, and reruns the current search
 * so the rows show the new list.
 */
package app.songlist.core;

import android.graphics.PorterDuff;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.sellebex.seventeen.ActivityMain;
import com.sellebex.seventeen.R;

import app.songlist.DatabaseHelper;

//switches the favourites view on and off
public final class FavClickListener implements View.OnClickListener {

    public final ActivityMain activity;

    public FavClickListener(ActivityMain activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.isFavourite = !activity.isFavourite;
        int color = activity.isFavourite ? R.color.blue_400 : R.color.grey_20;
        activity.favImage.setColorFilter(ContextCompat.getColor(activity, color), PorterDuff.Mode.MULTIPLY);
        ActivityMain.songList.clear();
        // 2 selects the favourites query, 1 the full list.
        ActivityMain.songList.addAll(DatabaseHelper.getSongs(activity, activity.isFavourite ? 2 : 1));
        // the search text still applies to the new list
        activity.adapter.new SongFilter().filter(activity.searchField.getText());
    }
}
